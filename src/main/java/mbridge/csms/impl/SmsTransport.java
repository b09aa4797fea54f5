/*
 * Sends and receives SMS over a WMA MessageConnection on a single worker thread. start stores the
 * callback, the listener and the port, opens the connection, and only if that succeeds starts the
 * thread. enqueue queues outgoing messages and notifyIncomingMessage counts arrivals; both wake
 * the worker through notify on this object. The worker first sends every queued message, then
 * performs one receive per counted arrival, and reports results to the listener, the UI and the
 * callback. stop detaches and closes the connection, then wakes the worker so its loop ends.
 */
package mbridge.csms.impl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import mbridge.csms.api.CsmsCallback;
import mbridge.csms.api.CsmsCodec;
import mbridge.csms.api.CsmsMessage;
import mbridge.csms.api.MessageListener2;
import mbridge.csms.ui.ColorSMS;

public class SmsTransport implements MessageListener, Runnable {
	/**
	 * The worker removes a message from the front only after sending it.
	 */
	protected final Vector pendingMessages = new Vector();
	
	protected CsmsCallback callback;
	protected MessageListener2 uiListener;
	
	protected String port = null;
	protected volatile boolean stopped = false;
	/**
	 * The number of receive calls still owed. It is raised by the platform's listener thread and
	 * lowered by the worker, both while holding this object's lock.
	 */
	protected volatile int pendingNotifications = 0;
	
	private MessageConnection connection;
	private ColorSMS ui;
	
	public SmsTransport(ColorSMS theUi) {
		ui = theUi;
	}
	
	public void start(CsmsCallback theCallback, MessageListener2 theListener, String clientPort) {
		this.callback = theCallback;
		this.uiListener = theListener;
		this.port = clientPort;
		
		// If the port cannot be opened, no worker starts, so messages passed to enqueue are queued
		// but never sent.
		if (openConnection()) {
			new Thread(this).start();
		}
		
	}
	
	public void run() {
		while (!stopped) {
			synchronized(this) {
				// The wait is skipped when work is already pending, so a notify that arrived
				// before the worker reached this block is not lost.
				if (pendingMessages.size() == 0 && pendingNotifications == 0) {
					try {
						this.wait();
					} catch (Exception ex) {
					}
				}
			}

			// Checked after waking so that a wake-up from stop exits without using the closed
			// connection.
			if (stopped) {
				// condition stop signalled
				break;
			}

			while (pendingMessages.size() > 0) {
				CsmsMessage m = (CsmsMessage) pendingMessages.firstElement();
				sendMessage(m);
				// Removing the message only after sendMessage returns keeps firstElement pointing
				// at the message in progress.
				pendingMessages.removeElementAt(0);
			}
			
			while (pendingNotifications > 0) {
				receiveMessage();
				synchronized(this) {
					// Decremented under the lock because notifyIncomingMessage may increment it at
					// the same moment from another thread.
					pendingNotifications--;
				}
			}
		} // ~ while (!stopped)
	}
	
	public void enqueue(String[] recipients, String content, int state) {
		LicenseManager mgr = LicenseManager.getInstance();
		
		// Null recipients are skipped: {"a", null, "b"} queues two messages. Content is encoded
		// unless state is 15 or it already starts with "<csms>".
		for (int i = 0; i < recipients.length; i++) {
			if (recipients[i] != null) {
				// the encoded content is carried over to the following recipients
				if (state != 15 && !content.startsWith("<csms>")) {
					content = CsmsCodec.insertEncoded(content, mgr.getActivationCode(), recipients[i]);
				}
				// The recipient becomes the subject, which sendMessage turns into the destination
				// address.
				CsmsMessage m = new CsmsMessage(0, 1, "", recipients[i], System.currentTimeMillis(), content, state);
				pendingMessages.addElement(m);
			}
		}
		
		synchronized(this) {
			this.notify();
		}
	}
	
	protected void sendMessage(CsmsMessage m)
	{
		synchronized(connection) {
			try {
				String subject = m.getSubject();
				if (!m.getContent().equals("color reg") && subject.indexOf(':') == -1) {
					subject += ":" + port;
				}
				
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setAddress("sms://" + subject);
				message.setPayloadText(m.getContent());
		
				connection.send(message);
				m.setTimestamp(System.currentTimeMillis());
				
				uiListener.onSent(m);
				// Only this exact combination of state, content and subject calls onRegistrationSent;
				// every other successful send calls showSent.
				if (m.getState() == 15 &&
						m.getContent().compareTo("color reg") == 0 &&
						m.getSubject().compareTo("6795") == 0) {
					ui.onRegistrationSent();
				} else {
					ui.showSent();
				}
			} catch (IllegalArgumentException ex) {
				m.setTimestamp(System.currentTimeMillis());
				uiListener.onFailed(m, ui.strings.lookupName(4008));
			} catch (InterruptedIOException ex) {
				m.setTimestamp(System.currentTimeMillis());
				uiListener.onCancelled(m, ui.strings.lookupName(4009));
			} catch (SecurityException ex) {
				m.setTimestamp(System.currentTimeMillis());
				uiListener.onCancelled(m, ui.strings.lookupName(4010));
			} catch (IOException ex) {
				m.setTimestamp(System.currentTimeMillis());
				uiListener.onFailed(m, ui.strings.lookupName(4007));
			} catch (Exception ex) {
				m.setTimestamp(System.currentTimeMillis());
				uiListener.onFailed(m, ui.strings.lookupName(4004));
			}
		}
	}
	
	protected void receiveMessage()
	{
		synchronized(connection) {
			try	{
				// receive blocks until a message is available, which is why it runs only once per
				// counted notification.
				Message message = connection.receive();
				
				String content, subject;
				if (message instanceof TextMessage)	{
					TextMessage textMessage = (TextMessage) message;
					content = textMessage.getPayloadText();
					subject = textMessage.getAddress();
				} else {
					// Any message that is not a TextMessage is cast to BinaryMessage. Its bytes
					// are decoded with the platform's default character encoding.
					BinaryMessage binaryMessage = (BinaryMessage) message;
					content = new String(binaryMessage.getPayloadData());
					subject = binaryMessage.getAddress();
				}
				
				int start = 0;
				String address;
				if (subject.startsWith("sms://")) start += "sms://".length();
				int end = subject.lastIndexOf(':');
				if (end > start) {
					address = subject.substring(start, end);
				} else {
					address = subject.substring(start);
				}
				
				CsmsMessage m = new CsmsMessage(0, 0, "", address, System.currentTimeMillis(), content, 0);
				callback.onMessage(m);
			} catch (InterruptedIOException ex) {
				callback.onError(ui.strings.lookupName(4012));
			} catch (SecurityException ex) {
				callback.onError(ui.strings.lookupName(4013));
			} catch (IOException ex) {
				callback.onError(ui.strings.lookupName(4011));
			} catch (Exception ex) {
				callback.onError(ui.strings.lookupName(4002));
			}
		}
	}
	
	/**
	 * Called by the WMA implementation on its own thread; it only counts and wakes the worker, so
	 * the actual receive never runs on the notifying thread.
	 */
	public synchronized void notifyIncomingMessage(MessageConnection conn) {
		pendingNotifications++;
		synchronized(this) {
			this.notify();
		}
	}
	
	// Opens the connection to MIDP WMA
	protected boolean openConnection() {
		try {
			connection = (MessageConnection) Connector.open("sms://:" + port);
			connection.setMessageListener(this);
		} catch (Exception ex) {
			connection = null;
		}
		return (connection != null);
	}

	public void stop() {
		if (connection != null) {
			try {
				connection.setMessageListener(null);
				connection.close();
			} catch (Exception ignored) {
			}

			connection = null;
		}

		// Set after the connection is closed, then the worker is woken so it sees the flag and
		// leaves its loop.
		stopped = true;
		synchronized (this) {
			this.notify();
		}				
	}
}
