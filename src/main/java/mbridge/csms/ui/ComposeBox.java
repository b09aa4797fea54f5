/*
 * A text box of at most 200 characters for writing an SMS, with commands to send, clear, open
 * the emoticon grid for an insert, or go back. Text from elsewhere arrives through queueText or
 * queueMessage. When the platform property is missing or contains "Motorola", that text is
 * appended at once. Otherwise only waiting is set, and a worker thread started by the constructor
 * calls flushPending every pollMillis ms. flushPending forces this screen current and inserts the
 * text at the caret position saved when insert was pressed. The event thread writes pendingText
 * and waiting, and the worker reads them.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mbridge.csms.api.CsmsMessage;

/**
 * This class is used for the composing and editing the
 * SMS text. It also inserts a new edited paragragh to the
 * existing text
 */
public class ComposeBox extends TextBox
        implements Runnable, CommandListener {

    private final ColorSMS app;
    private final Command sendCommand;
    private final Command backCommand;
    private final Command clearCommand;
    private Command pendingCommand = null;
    private Command extraCommand = null;
    private Command insertCommand = null;
    /**
     * Holds text awaiting insertion; it is reset to "" once the text is inserted or dropped.
     */
    private String pendingText = "";
    /**
     * Static, so all instances share one worker, and startWorker creates it only while this is
     * null.
     */
    public static Thread worker = null;
    /**
     * 0 selects worker mode, 1 selects immediate insertion.
     */
    private int platformType = 0;
    /**
     * Caret position saved when insert is chosen; flushPending inserts there.
     */
    private static int lastCaret = 0;
    public static CsmsMessage source = null;

    int yieldCount = 0;

    /**
     * Caps the passes flushPending spends waiting for the caret to match lastCaret before
     * inserting anyway.
     */
    final int MAX_YIELDS = 5;

    public boolean waiting = false;
    public long pollMillis = 20;
    public boolean running = false;

    /**
     *
     * creates a new instance of the ComposeBox
     *
     */
    public ComposeBox(ColorSMS app) {
        // The 200-character limit matches the length checks before each insertion.
        super(ColorSMS.strings.get(3003),
                "",
                200,
                TextField.ANY);

        this.app = app;

        // creates a new command for the system's event
        backCommand = new Command(ColorSMS.strings.get(2019),
                Command.BACK,
                1);
        // creates a new command for the system's event
        sendCommand = new Command(ColorSMS.strings.get(2000),
                Command.OK,
                2);

        // creates a new command for the system's event
        clearCommand = new Command(ColorSMS.strings.get(2020),
                Command.ITEM,
                3);

        // creates a new command for the system's event
        insertCommand = new Command(ColorSMS.strings.get(2033),
                Command.ITEM,
                5);

        addCommand(sendCommand);

        addCommand(backCommand);

        addCommand(clearCommand);

        addCommand(insertCommand);

        setCommandListener(this);

        //no worker thread on Motorola or unknown platforms
        String pfName = System.getProperty("microedition.platform");
        // A missing platform property or one containing "Motorola" selects immediate mode, and
        // every other platform starts the worker.
        platformType = 0;
        if (pfName != null) {
            if (pfName.indexOf("Motorola") != -1) {
                platformType = 1;
            }
        }
        else {
            platformType = 1;
        }

        switch (platformType) {
        case 0:
            startWorker();
            break;
        case 1:
            break;
        }

    }

    /**
     * collects user commands and perform actions accrodingly
     */
    public void commandAction(Command c,
            Displayable s) {

        if (c != null) {
            // Each non-null command first yields the thread and requests garbage collection.
            yieldAndGc();
        }

        //ref to send action
        if (c == sendCommand) {

            app.sendText(getString());
        }
        // ref to clear screen action
        else if (c == clearCommand) {

            setString("");
        }
        //ref to insert action
        else if (c == insertCommand) {

            // An insert is allowed only while the text holds fewer than 10 tokens. The caret is
            // saved so flushPending can insert at that spot.
            if (isValidText(getString())) {

                app.showEmoticons();
                //set last caret position
                lastCaret = getCaretPosition();

            }
            else {
                app.showNotice(null,
                        ColorSMS.strings.get(5042),
                        2,
                        7);
            }

        }
        // back command
        else {

            // Any command other than send, clear and insert, including back, resets the compose
            // screen.
            app.resetCompose();
        }
    }

    /**
     * checks that the text holds fewer than 10 tokens
     */
    public boolean isValidText(String text) {

        // When a token matches, i jumps past its remaining characters so the token counts once.
        // For a 3-character token at 0, i becomes 2, and the loop increment moves it to 3.
        int counter = 0;
        for (int i = 0,
                len = text.length(); i < len; i++) {
            int idx = app.messageForm.indexOfTokenAt(text, i);
            if (idx >= 0) {
                counter = counter + 1;
                i += app.messageForm.emoticonTexts[idx].length() - 1;
            }
        }

        if (counter < 10) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * send the text of the box if it is not empty,
     * returns 0 when sent and -1 otherwise
     */
    static public int sendText(ColorSMS app, ComposeBox c) {
        // Returns 0 when the text was handed to the app, and -1 when the box is empty and nothing
        // was sent.
        int flag = 0;
        if (c.getString().length() > 0) {
            app.sendText(c.getString());
        }
        else {
            flag = -1;
        }
        return flag;
    }

    /**
     * queue text for insertion into the compose box
     * @param strToInsert string
     */
    public void queueText(String strToInsert) {

        //store it under a variable
        pendingText = strToInsert;

        //wait for compose screen to show up
        //set the flag if the insert must wait, then return.
        //the run method will pick it up once it returns
        if (platformType != 1) {
            // Worker mode only flags the text, and the worker later inserts it at lastCaret.
            waiting = true;
        }
        else {
            // Immediate mode appends at the end rather than at the caret. For example, 190 chars
            // plus 15 gives 205, which exceeds 200, so a notice is shown and pendingText is kept.
            app.display.setCurrent(this);
            //cache the sum size of both texts and compare with the total allowed
            if (getString().length() + pendingText.length() <= 200) {

                setString(getString() + pendingText);
                pendingText = "";
                waiting = false;
            }
            else {
                app.showNotice(null,
                        ColorSMS.strings.get(5046),
                        2,
                        7);
            }

        }
    }

    /**
     * insert paragraph into current text box
     */
    public void queueMessage(CsmsMessage msg) {

        //store it under a variable
        pendingText = msg.getText();
        // The whole message is kept in a static field alongside its text.
        source = msg;

        //wait for compose screen to show up
        //set the flag if the insert must wait, then return.
        //the run method will pick it up once it returns
        if (platformType != 1) {
            waiting = true;
        }
        else {
            app.display.setCurrent(this);
            //cache the sum size of both texts and compare with the total allowed
            if (getString().length() + pendingText.length() <= 200) {

                setString(getString() + pendingText);
                pendingText = "";
                waiting = false;
            }
            else {
                app.showNotice(null,
                        ColorSMS.strings.get(5046),
                        2,
                        7);
            }

        }

    }

    /**
     * inserts the pending text at the last caret position
     * once the compose box is shown.
     */
    void flushPending() {

        if (!waiting) {
            return;
        }

        while (waiting) {
            //try to get focus on the compose screen
            app.display.setCurrent(this);
            // Repeats until the display reports this box as current.
            if (app.display.getCurrent() != this) {
                continue; //try again
            }

            //try to ensure we are actually visible
            yieldCount++;
            // yieldCount grows on every pass. Passes 1 through 5 retry while the caret differs
            // from lastCaret, and pass 6 proceeds regardless.
            if (getCaretPosition() != lastCaret && yieldCount <= MAX_YIELDS) {
                continue;
            }

            //ok, we've got focus and we've waited long enough
            yieldCount = 0;
            if (getString().length() + pendingText.length() <= 200) {
                insert(pendingText, lastCaret);
            }
            else {
                app.showNotice(null,
                        ColorSMS.strings.get(5046),
                        2,
                        7);
            }
            // waiting is cleared even when the text was too long, so rejected text is dropped
            // here, unlike the immediate path.
            waiting = false;
            pendingText = "";
            break;
        }
    }

    /**
     * worker loop, polls for pending inserts
     */
    public void run() {

        // Only the thread stored in worker enters the loop; any other caller returns at once.
        // Setting running false stops the loop after the current sleep.
        running = false;
        if (Thread.currentThread() == worker) {
            running = true;
        }

        while (running) {
            flushPending();
            try {
                Thread.sleep(pollMillis);
            }
            catch (InterruptedException e) {
            }
        }
    }

    synchronized void startWorker() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
            // If the thread is not alive right after start, one replacement thread is created and
            // started.
            if (!worker.isAlive()) {
                //restart now
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    synchronized void yieldAndGc() {
        // Yields the processor, then asks the VM to collect garbage.
        Thread.yield();
        System.gc();
    }
}
