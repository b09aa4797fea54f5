/*
 * Sends and receives colour SMS through the emulated SMS files with the app started registered.
 * Sending goes from the main menu through the compose box and the editor to the recipient form;
 * the test then reads what each number was sent and what the sent items and outbox hold. Receiving
 * writes an SMS into this phone's directory and waits until every file there is handled, then
 * checks the inbox, the main menu count and the editor's shared statics.
 */
package mbridge.csms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import mbridge.csms.api.CsmsCodec;
import mbridge.csms.api.CsmsMessage;

public class SendReceiveTest extends AppHarness {
    @BeforeClass
    public static void startApp() throws Exception {
        startRegistered();
    }

    /** New message with text, OK, then the editor's send: the recipient form. */
    private static RecipientForm compose(String text) throws Exception {
        // Entry 0 of the main menu opens the compose box; OK passes the text to the editor, whose
        // send opens the recipient form.
        mainMenu();
        select(0);
        showing(ComposeBox.class).setString(text);
        press(2000);
        showing(MessageEditorScreen.class);
        press(2023);
        return showing(RecipientForm.class);
    }

    private static void type(RecipientForm form, String number) {
        ((TextField) form.get(0)).setString(number);
    }

    /** Waits until the app has read and handled the SMS written to this phone. */
    private static void arrived() throws Exception {
        waitUntil("the app takes the SMS",
                () -> Arrays.stream(new File(smsDir, OWN).list()).allMatch(n -> n.startsWith(".")));
        idle();
    }

    @Test
    public void send() throws Exception {
        RecipientForm form = compose("Hi you two");
        // "Hi you two" has ten characters, so the first ten colour cells are exactly the codes the
        // sent message must carry.
        int[] colors = Arrays.copyOf(BaseScreen.charColors, 10);
        press(2030); // Add with an empty field (5033 and 5020 read alike: a notice, then a question)
        showing(NoticeScreen.class);
        assertPopup(5033);
        press(2000);
        showing(RecipientForm.class);
        press(2023); // Send with no recipient
        showing(ConfirmScreen.class);
        assertPopup(5020);
        press(2002);
        showing(RecipientForm.class);
        String[] to = {"0911111111", "0922222222"};
        // Each number is typed and then added, so both end up on the recipient list for one send.
        for (String n : to) {
            type(form, n);
            press(2030);
        }
        press(2023);
        idle();
        assertPopup(5036);
        for (String n : to) {
            List<String> got = sentTo(n);
            assertEquals(1, got.size());
            assertTrue(got.get(0).startsWith("<csms>"));
            // parseMessage fills the static messageText and charCodes read next, so each
            // recipient's message is checked before the next is parsed.
            assertTrue(CsmsCodec.parseMessage(got.get(0)));
            assertEquals("Hi you two", CsmsCodec.messageText);
            assertArrayEquals(colors, CsmsCodec.charCodes);
        }
        CsmsMessage[] sent = stored("CSMS_SENTITEMS");
        assertEquals(2, sent.length);
        for (CsmsMessage m : sent) {
            // One sent item is stored per recipient, with the number as its subject.
            assertTrue(Arrays.asList(to).contains(m.getSubject()));
        }
        // a number the network refuses: the message waits in the outbox
        type(compose("Again"), "12ab");
        press(2023);
        idle();
        assertPopup(4004);
        CsmsMessage[] out = stored("CSMS_OUTBOX");
        assertEquals(1, out.length);
        assertEquals(2, out[0].getState());
        assertEquals("12ab", out[0].getSubject());
        assertEquals(2, stored("CSMS_SENTITEMS").length);
    }

    /** A colour SMS as another phone sends it: encoded, then stamped for this phone. */
    private static String colour(String text, int[] codes, int group, int index, String nick, String code) {
        // The code passed in is also used to stamp the message for this phone; the "Fake" case
        // gives a code that does not match the sender's number.
        return CsmsCodec.insertEncoded(CsmsCodec.encodeMessage(text, code, null, codes, group, index, "", nick),
                code, OWN);
    }

    @Test
    public void receive() throws Exception {
        mainMenu();
        select(7);
        showing(MiscMenu.class);
        // While the misc menu is on display the message is only stored and counted; the screen
        // does not change.
        receive("0933333333", colour("Hello", new int[] {1, 6, 0, 3, 5}, 2, 3, "Bo", ""));
        arrived();
        assertEquals(1, stored("CSMS_INBOX").length);
        assertTrue(MainMenu.getInstance().getString(1).endsWith("(1)"));
        assertTrue(current() instanceof MiscMenu);
        // on the main menu a message opens at once
        mainMenu();
        // On the main menu the message opens at once, and the editor's statics carry its text,
        // colours, theme group and index, nickname and sender.
        receive("0944444444", colour("Hey", new int[] {2, 7, 4}, 1, 3, "Ann", ""));
        arrived();
        showing(MessageEditorScreen.class);
        assertEquals("Hey", BaseScreen.messageText);
        assertArrayEquals(new int[] {2, 7, 4}, Arrays.copyOf(BaseScreen.charColors, 3));
        assertEquals(1, BaseScreen.themeGroup);
        assertEquals(3, BaseScreen.themeIndex);
        assertEquals("Ann", MessageEditorScreen.customText);
        assertEquals("0944444444", field(MessageEditorScreen.class, null, "senderNumber"));
        CsmsMessage[] inbox = stored("CSMS_INBOX");
        assertEquals(2, inbox.length);
        assertEquals("0944444444", inbox[0].getSubject());
        // The opened message is stored first with state 1, the earlier one keeps 0, so the count
        // stays at one unread.
        assertEquals(1, inbox[0].getState());
        assertEquals(0, inbox[1].getState());
        assertTrue(MainMenu.getInstance().getString(1).endsWith("(1)"));
        // a sender whose tag does not match its number; then a plain SMS
        mainMenu();
        receive("0955555555", colour("Fake", null, 0, 0, "", "AB"));
        arrived();
        // A sender whose tag does not match its number gets notice 4017 and a plain SMS gets 4015.
        assertPopup(4017);
        mainMenu();
        receive("0966666666", "hello");
        arrived();
        assertPopup(4015);
    }
}
