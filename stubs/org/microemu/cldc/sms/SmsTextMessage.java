/*
 * STAND-IN, not part of ColorSMS: the text message of the stand-in SMS network (see Connection in
 * this folder). It carries an address, a payload text and, for a received message, the time it was
 * delivered. Only what the WMA TextMessage interface asks for.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class SmsTextMessage implements TextMessage {
	private String address;
	private String payloadText;
	private Date timestamp;

	public SmsTextMessage(String address) {
		this.address = address;
	}

	SmsTextMessage(String address, String payloadText, Date timestamp) {
		this.address = address;
		this.payloadText = payloadText;
		this.timestamp = timestamp;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPayloadText() {
		return payloadText;
	}

	public void setPayloadText(String payloadText) {
		this.payloadText = payloadText;
	}

	/** The delivery time of a received message; null for a message made here to be sent. */
	public Date getTimestamp() {
		return timestamp;
	}
}
