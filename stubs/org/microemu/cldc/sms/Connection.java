/*
 * STAND-IN, not part of ColorSMS: stands in for the SMS network. MicroEmulator opens every "sms:"
 * URL through this class (the one in microemu-jsr-120 returns null); this one, compiled ahead of
 * the emulator jars, carries text messages between phones on this machine as files.
 *
 * - A phone's own number is the system property csms.number (default 0900000001), read when the
 *   connection is opened. All phones share the folder csms.sms.dir (default target/sms); a phone's
 *   inbox is <dir>/<number>/.
 * - One file per message, UTF-8: the first line is the sender's address sms://<number>[:port], the
 *   rest of the file (which may hold newlines) is the payload text. Files are written under a
 *   hidden temporary name (starting with '.') and then renamed, so a reader never sees half a
 *   message; names starting with '.' are ignored. Names sort oldest first:
 *   <15-digit milliseconds>-<6-digit counter>-<writer id>.sms. A test can play another phone by
 *   writing such a file into a phone's folder.
 * - Messages to 6795 go to the licence server stand-in (LicenseServer), never to a folder "6795".
 *
 * Only the members ColorSMS's SmsTransport and the emulator call do real work. No sockets.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

// ClosedConnection is deprecated in MicroEmulator, but it is what its Connector calls.
@SuppressWarnings("deprecation")
public class Connection implements MessageConnection, ClosedConnection {
	public static final String NUMBER_PROPERTY = "csms.number";
	public static final String DEFAULT_NUMBER = "0900000001";
	public static final String DIR_PROPERTY = "csms.sms.dir";
	public static final String DEFAULT_DIR = "target/sms";

	private static final String PREFIX = "sms://";
	private static final long POLL_MILLIS = 150;

	private static final String WRITER_ID = Integer.toHexString(new Random().nextInt() & 0x7fffffff);
	private static long lastMillis = 0;
	private static int counter = 0;

	private String ownNumber;
	private String ownPort;        // null when the URL names no port
	private String defaultAddress; // the URL of a client connection ("sms://<number>[:port]"), else null
	private File dir;
	private File inbox;

	private volatile boolean closed = false;
	private volatile Object watchToken = null; // the running watcher's token; null when none
	private final Object lock = new Object();

	/* ---------------- ClosedConnection ---------------- */

	/** name is the whole URL, "sms://:<port>" (server) or "sms://<number>[:<port>]" (client). */
	public javax.microedition.io.Connection open(String name) throws IOException {
		if (name == null || !name.startsWith(PREFIX)) {
			throw new IllegalArgumentException("not an sms URL: " + name);
		}
		String rest = name.substring(PREFIX.length());
		int colon = rest.indexOf(':');
		String host = colon < 0 ? rest : rest.substring(0, colon);
		String port = colon < 0 ? null : rest.substring(colon + 1);
		if ((host.length() > 0 && !isNumber(host)) || (port != null && !isDigits(port))) {
			throw new IllegalArgumentException("not an sms URL: " + name);
		}
		ownNumber = System.getProperty(NUMBER_PROPERTY, DEFAULT_NUMBER);
		if (!isNumber(ownNumber)) {
			throw new IllegalArgumentException(NUMBER_PROPERTY + " is not a phone number: " + ownNumber);
		}
		ownPort = port;
		defaultAddress = host.length() > 0 ? name : null;
		dir = new File(System.getProperty(DIR_PROPERTY, DEFAULT_DIR));
		inbox = new File(dir, ownNumber);
		inbox.mkdirs();
		if (!inbox.isDirectory()) {
			throw new IOException("cannot create the SMS folder " + inbox);
		}
		return this;
	}

	/* ---------------- MessageConnection ---------------- */

	public Message newMessage(String type) {
		return newMessage(type, defaultAddress);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("this SMS network stand-in carries text messages only: " + type);
		}
		return new SmsTextMessage(address);
	}

	/** This stand-in network carries a text of any length as one message; anything else cannot be sent. */
	public int numberOfSegments(Message msg) {
		return msg instanceof TextMessage ? 1 : 0;
	}

	public void send(Message msg) throws IOException, InterruptedIOException {
		if (msg == null) {
			throw new NullPointerException("message is null");
		}
		checkOpen();
		if (!(msg instanceof TextMessage)) {
			throw new IllegalArgumentException("this SMS network stand-in carries text messages only");
		}
		String number = numberOf(msg.getAddress());
		String text = ((TextMessage) msg).getPayloadText();
		if (text == null) {
			text = "";
		}
		if (LicenseServer.NUMBER.equals(number)) {
			LicenseServer.answer(dir, ownNumber, text);
		} else {
			deliver(dir, number, PREFIX + ownNumber + (ownPort != null ? ":" + ownPort : ""), text);
		}
	}

	/**
	 * Hands over the oldest message in this phone's folder and removes it; waits while there is
	 * none. Closing the connection meanwhile ends the wait with InterruptedIOException.
	 */
	public Message receive() throws IOException, InterruptedIOException {
		checkOpen();
		while (true) {
			if (closed) {
				throw new InterruptedIOException("connection closed during receive");
			}
			File[] files = pending();
			for (int i = 0; i < files.length; i++) {
				// Renaming first claims the file, so two readers never hand over the same message.
				File claimed = new File(inbox, ".claimed-" + files[i].getName());
				if (files[i].renameTo(claimed)) {
					Message m;
					try {
						m = read(claimed);
					} catch (IOException ex) {
						claimed.renameTo(files[i]);
						throw ex;
					}
					claimed.delete();
					return m;
				}
			}
			synchronized (lock) {
				if (!closed) {
					try {
						lock.wait(POLL_MILLIS);
					} catch (InterruptedException ex) {
						throw new InterruptedIOException("interrupted during receive");
					}
				}
			}
		}
	}

	/**
	 * While a listener is set, a daemon thread watches this phone's folder and calls
	 * notifyIncomingMessage once per message file it has not reported yet (messages already
	 * waiting when the listener is set are reported too). null stops watching.
	 */
	public void setMessageListener(MessageListener l) throws IOException {
		checkOpen();
		if (l == null) {
			watchToken = null;
			return;
		}
		final Object token = new Object();
		final MessageListener listener = l;
		watchToken = token;
		Thread watcher = new Thread("sms stand-in watcher " + ownNumber) {
			public void run() {
				watch(token, listener);
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	public void close() throws IOException {
		closed = true;
		watchToken = null;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/* ---------------- the network ---------------- */

	private void watch(Object token, MessageListener listener) {
		Set<String> notified = new HashSet<String>();
		while (watchToken == token && !closed) {
			File[] files = pending();
			Set<String> present = new HashSet<String>();
			for (int i = 0; i < files.length && watchToken == token && !closed; i++) {
				String name = files[i].getName();
				present.add(name);
				if (notified.add(name)) {
					try {
						listener.notifyIncomingMessage(this);
					} catch (RuntimeException ex) {
						ex.printStackTrace();
					}
				}
			}
			notified.retainAll(present);
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	/** The message files in this phone's folder, oldest first. */
	private File[] pending() {
		File[] all = inbox.listFiles();
		if (all == null) {
			return new File[0];
		}
		int n = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i].isFile() && !all[i].getName().startsWith(".")) {
				all[n++] = all[i];
			}
		}
		File[] files = new File[n];
		System.arraycopy(all, 0, files, 0, n);
		Arrays.sort(files); // by path, i.e. by name within one folder
		return files;
	}

	private static SmsTextMessage read(File file) throws IOException {
		byte[] bytes;
		InputStream in = new FileInputStream(file);
		try {
			bytes = new byte[(int) file.length()];
			int off = 0;
			while (off < bytes.length) {
				int r = in.read(bytes, off, bytes.length - off);
				if (r < 0) {
					throw new IOException("message file shrank: " + file);
				}
				off += r;
			}
		} finally {
			in.close();
		}
		String content = new String(bytes, "UTF-8");
		int nl = content.indexOf('\n');
		String address = nl < 0 ? content : content.substring(0, nl);
		String text = nl < 0 ? "" : content.substring(nl + 1);
		if (address.endsWith("\r")) {
			address = address.substring(0, address.length() - 1);
		}
		return new SmsTextMessage(address, text, new Date(file.lastModified()));
	}

	/** Writes one message into the folder of toNumber under dir (also used by LicenseServer). */
	static void deliver(File dir, String toNumber, String fromAddress, String text) throws IOException {
		File folder = new File(dir, toNumber);
		folder.mkdirs();
		String name = nextName();
		File temp = new File(folder, "." + name + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try {
			out.write((fromAddress + "\n" + text).getBytes("UTF-8"));
		} finally {
			out.close();
		}
		if (!temp.renameTo(new File(folder, name))) {
			temp.delete();
			throw new IOException("cannot deliver into " + folder);
		}
	}

	private static synchronized String nextName() {
		long now = Math.max(System.currentTimeMillis(), lastMillis);
		if (now != lastMillis) {
			counter = 0;
		}
		lastMillis = now;
		counter++;
		String millis = Long.toString(now);
		String count = Integer.toString(counter);
		return "000000000000000".substring(millis.length()) + millis + "-"
				+ "000000".substring(Math.min(6, count.length())) + count + "-" + WRITER_ID + ".sms";
	}

	/** The number in "sms://<number>[:<port>]"; IllegalArgumentException for anything else. */
	private static String numberOf(String address) {
		if (address != null && address.startsWith(PREFIX)) {
			String rest = address.substring(PREFIX.length());
			int colon = rest.indexOf(':');
			String number = colon < 0 ? rest : rest.substring(0, colon);
			if (isNumber(number) && (colon < 0 || isDigits(rest.substring(colon + 1)))) {
				return number;
			}
		}
		throw new IllegalArgumentException("not a phone number address: " + address);
	}

	/** Optional '+', then one or more digits. */
	private static boolean isNumber(String s) {
		return s != null && isDigits(s.startsWith("+") ? s.substring(1) : s);
	}

	private static boolean isDigits(String s) {
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	private void checkOpen() throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
	}
}
