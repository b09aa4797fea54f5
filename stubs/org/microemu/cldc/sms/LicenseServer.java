/*
 * STAND-IN, not part of ColorSMS: stands in for the licence server at number 6795. There is no
 * licence server here, so this one ALWAYS refuses. Every message sent to 6795 ("color reg",
 * "STOP", "color dovana <number>", anything) is answered, from sms://6795, into the sender's
 * folder of the stand-in SMS network with one licence message of type 3 in the layout CsmsMessage
 * defines:
 *   <csmslicense>3|0|<today DD-MM-YYYY>|0|Registration refused: this licence server does not activate phones.
 * It never activates or renews anything (never types 1, 2 or 4).
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseServer {
	/** The licence server's number. */
	public static final String NUMBER = "6795";

	public static final String REFUSAL =
			"Registration refused: this licence server does not activate phones.";

	private LicenseServer() {
	}

	/** The refusal as sent on the given day. */
	public static String refusal(Date day) {
		String date = new SimpleDateFormat("dd-MM-yyyy").format(day);
		return "<csmslicense>" + 3 + "|" + 0 + "|" + date + "|" + "0" + "|" + REFUSAL;
	}

	/**
	 * Called by the stand-in network for a message sent to 6795: whatever it says, the sender gets
	 * the refusal.
	 */
	static void answer(File dir, String senderNumber, String text) throws IOException {
		Connection.deliver(dir, senderNumber, "sms://" + NUMBER, refusal(new Date()));
	}
}
