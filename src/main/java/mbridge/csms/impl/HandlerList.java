/*
 * Keeps handlers in insertion order in a Vector, so each can be fetched later by the index that
 * addHandler returned.
 */
package mbridge.csms.impl;

import java.util.Vector;

import mbridge.csms.api.CsmsMessage;

/**
 * Holds registered entries, addressed by their index.
 */
public final class HandlerList {

	/**
	 * Handlers list
	 */
	private Vector handlers;

	public HandlerList() {
		handlers = new Vector();
	}

	/**
	 * Appends an entry and returns its index.
	 * @param handler the entry to add
	 * @param priority not used
	 */
	public synchronized int addHandler(CsmsMessage handler, int priority) {
		handlers.addElement(handler);
		// indexOf returns the first match, so adding a handler that is already present returns its
		// earlier index.
		return handlers.indexOf(handler);
	}
	
	/**
	 * Retrieves a handler referenced by its index.
	 * @param index the index of handler
	 */
	public synchronized CsmsMessage getHandler(int index) {
		return (CsmsMessage) handlers.elementAt(index);		
	}
	
	public boolean isEmpty() {
		if (handlers.size() == 0)
			return true;
		return false;
	}
}
