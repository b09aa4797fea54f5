/*
 * Keeps messages in insertion order in a Vector, so each can be fetched later by the index that
 * addMessage returned.
 */
package mbridge.csms.impl;

import java.util.Vector;

import mbridge.csms.api.CsmsMessage;

/**
 * Holds registered entries, addressed by their index.
 */
public final class HandlerList {

	/**
	 * Messages list
	 */
	private Vector messages;

	public HandlerList() {
		messages = new Vector();
	}

	/**
	 * Appends an entry and returns its index.
	 * @param message the entry to add
	 * @param priority not used
	 */
	public synchronized int addMessage(CsmsMessage message, int priority) {
		messages.addElement(message);
		// indexOf returns the first match, so adding a message that is already present returns its
		// earlier index.
		return messages.indexOf(message);
	}
	
	/**
	 * Retrieves a message referenced by its index.
	 * @param index the index of message
	 */
	public synchronized CsmsMessage getMessage(int index) {
		return (CsmsMessage) messages.elementAt(index);		
	}
	
	public boolean isEmpty() {
		if (messages.size() == 0)
			return true;
		return false;
	}
}
