/*
 * Plays a bundled MIDI resource once on a worker thread and vibrates the display on request. play
 * starts a thread whose run builds and starts the Player, then polls stopRequested every 100 ms.
 * When stop sets that flag, it waits on playLock until run has closed the player, cleared thread
 * and notified. While a player still exists, play starts it again instead of making a new thread;
 * that check and run's close both hold playLock, so play never starts a closed player.
 */
package mbridge.csms.api;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/* ===============================================================
 * MidiPlayer
 * =============================================================== */
public class MidiPlayer implements Runnable {
  private Player player;
  private Thread thread;

  /* Mutual exclusion */
  private Object playLock = new Object();
  private Object notifyLock = new Object();
  private volatile boolean stopRequested;

  private String resourcePath = "/snd/message.mid";
  private Display display;

  public MidiPlayer(MIDlet midlet) {
    display = Display.getDisplay(midlet);
  }

  public void vibrate() {
    display.vibrate(500);
  }

  public void vibrateThenPlay() {
    vibrate();
    try {
      // The sleep matches the 500 ms vibration, so the sound begins after it ends.
      Thread.sleep(500);
    } catch (Exception e) { }
    play();
  }

  public void play() {
    // run closes the player only after stop, so a later play reuses the still-open player.
    synchronized (playLock) {
      if (player != null) {
        /* player already exists - start it again */
        synchronized (notifyLock) {
          notifyLock.notify();
        }
        try {
          player.start();
        } catch (MediaException e) {
          e.printStackTrace();
        }
        return;
      }
      // Stopping first leaves at most one worker, because stop blocks until the old run notifies.
      stop(); /* interrupt current */
      stopRequested = false;

      thread = new Thread(this);
      thread.start();
    }
  }

  public void stop() {
    synchronized (playLock) {
      try {
        stopRequested = true;
        synchronized (notifyLock) {
          notifyLock.notify();
        }
        if (thread != null) {
          // wait releases playLock so run can enter its synchronized block and notify; with thread
          // null no worker exists to wake it.
          playLock.wait();
        }
      } catch (InterruptedException e) { }
    }
  }

  void createPlayer() {
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath),
                                    "audio/midi");
      player.setLoopCount(1);
    } catch (Exception e) {
      if (player != null) {
        player.close();
        player = null;
      }
    }
  }

  public void run() {
    createPlayer();
    if (player == null) {
      // Even when creation fails, run clears thread and notifies, so a stop waiting on playLock
      // wakes.
      synchronized (playLock) {
        thread = null;
        playLock.notify();
      }
      return;
    }

    try {
      player.realize();
      player.start();
    } catch (Exception e) { }

    while (!stopRequested) {
      try {
        Thread.sleep(100);
      } catch (Exception e) { }
    }

    synchronized (playLock) {
      player.close();
      player = null;
      thread = null;
      playLock.notify();
    }
  }
}
