/*
 * Drives the running app through its six message folders from the main menu. Each test fills a
 * record store directly, then checks both the list rows on screen and what the store holds after
 * open, edit, reply, resend, archive, delete and delete-all commands. All tests share the app
 * started once by startRegistered and the static clock, so every added message gets a later time
 * than any before it. Lists and stores come back newest first, so rows read in the reverse of the
 * order they were added. Notices are ended by close, which presses OK, or by expire, which waits
 * for a timed notice to go by itself.
 */
package mbridge.csms.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import mbridge.csms.api.CsmsCodec;
import mbridge.csms.api.CsmsMessage;
import mbridge.csms.impl.MessageStore;

/** Jobs 10 to 15: the inbox, outbox, drafts, sent items, archive and templates folders. */
public class FoldersTest extends AppHarness {
    /**
     * Time stamp for the next added message; add takes one per message and counts up, never
     * resetting between tests, so order holds only within one test's adds.
     */
    private static long clock = 1000000;

    @BeforeClass
    public static void startApp() throws Exception {
        startRegistered();
    }

    @Test
    public void inbox() throws Exception {
        InboxMenu inbox = folder(1, InboxMenu.class);
        // The inbox is still empty, so the 2005 command (the delete, as the viewer's comment names
        // it) must not be offered yet.
        assertFalse(offers(2005));
        receive("0911111111", enc("first"));
        receive("0922222222", enc("second"));
        // A received SMS reaches the list asynchronously, so the test polls rather than reading
        // the list at once.
        waitUntil("two messages listed", () -> inbox.size() == 2);
        assertEquals(asList("second", "first"), rows());
        // A row holds the sender's number, a newline, then the text; rows() keeps only the part
        // after the newline.
        assertTrue(inbox.getString(0).startsWith("0922222222\n"));
        // Row 1 is "first", which has not been opened yet.
        assertSame(inbox.unreadMsgIcon, inbox.getImage(1));
        // The main menu label counts unread messages in brackets, here both received ones.
        assertEquals(s(1001) + "(2)", inboxLabel());
        select(1);
        assertViewer(4, "first");
        // The store also lists newest first, so the 1 belongs to "first", marked by opening it,
        // while "second" keeps 0; the label therefore drops to one unread.
        assertEquals(asList(0, 1), states("CSMS_INBOX"));
        assertEquals(s(1001) + "(1)", inboxLabel());
        // reply to the newer one: the text box, then the editor, then the recipient form with its sender
        folder(1, InboxMenu.class).setSelectedIndex(0, true);
        press(2006);
        showing(ComposeBox.class).setString("ok");
        press(2000);
        showing(MessageEditorScreen.class);
        press(2023);
        assertEquals("0922222222", ((TextField) showing(RecipientForm.class).get(0)).getString());
        folder(1, InboxMenu.class).setSelectedIndex(1, true);
        press(2007);
        assertEditor("first");
        folder(1, InboxMenu.class).setSelectedIndex(1, true);
        // 2012 moves the selected message to the archive: it leaves the inbox store and appears in
        // CSMS_ARCHIVE.
        press(2012);
        expire(5011);
        assertEquals(asList("second"), texts("CSMS_INBOX"));
        assertTrue(texts("CSMS_ARCHIVE").contains("first"));
        showing(InboxMenu.class);
        receive("0933333333", enc("third"));
        // A message arriving while the inbox is on display refreshes the list in place, and the
        // count goes back to 2 because "second" was never opened.
        waitUntil("the third listed", () -> rows().equals(asList("third", "second")));
        assertEquals(s(1001) + "(2)", inboxLabel());
        // Row 1 is now "second", the one deleted next, which leaves only "third" and one unread.
        inbox.setSelectedIndex(1, true);
        press(2005);
        expire(5002);
        assertEquals(asList("third"), texts("CSMS_INBOX"));
        assertEquals(s(1001) + "(1)", inboxLabel());
        showing(InboxMenu.class);
        press(2014);
        assertPopup(5015);
        press(2002);
        expire(5005);
        assertEquals(0, stored("CSMS_INBOX").length);
        // With no messages left the label has no bracketed count at all.
        assertEquals(s(1001), inboxLabel());
        assertEquals(0, showing(InboxMenu.class).size());
        assertFalse(offers(2005));
        press(2019);
        showing(MainMenu.class);
    }

    @Test
    public void outbox() throws Exception {
        // "alpha" alone gets state 2, the state a refused send leaves in the outbox (see
        // SendReceiveTest), and is added first so it is the oldest row.
        seed("CSMS_OUTBOX", 2, "alpha");
        add("CSMS_OUTBOX", 1, "beta", "gamma", "delta");
        folder(2, BoxMenu.class);
        assertEquals(asList("delta", "gamma", "beta", "alpha"), rows());
        // Row 2 is "beta", which opens in viewer mode 5.
        select(2);
        assertViewer(5, "beta");
        folder(2, BoxMenu.class).setSelectedIndex(1, true);
        press(2007);
        assertEditor("gamma");
        // resend: a message that did not fail is refused, a failed one goes and leaves the outbox
        folder(2, BoxMenu.class).setSelectedIndex(2, true);
        press(2009);
        expire(5003);
        folder(2, BoxMenu.class).setSelectedIndex(3, true);
        press(2009);
        // number() derives the recipient from the text, so the test can find what alpha was sent
        // to without reading the store.
        waitUntil("alpha sent", () -> sentTo(number("alpha")).size() == 1);
        close(5036);
        assertEquals("alpha", CsmsCodec.textOf(sentTo(number("alpha")).get(0)));
        assertTrue(sentTo(number("beta")).isEmpty());
        assertEquals(asList("delta", "gamma", "beta"), texts("CSMS_OUTBOX"));
        assertTrue(texts("CSMS_SENTITEMS").contains("alpha"));
        // After alpha left, row 1 is "gamma".
        folder(2, BoxMenu.class).setSelectedIndex(1, true);
        press(2012);
        expire(5011);
        assertEquals(asList("delta", "beta"), texts("CSMS_OUTBOX"));
        assertTrue(texts("CSMS_ARCHIVE").contains("gamma"));
        // Rows are now delta and beta, so index 1 is "beta".
        showing(BoxMenu.class).setSelectedIndex(1, true);
        press(2005);
        expire(5002);
        assertEquals(asList("delta"), texts("CSMS_OUTBOX"));
        assertEquals(asList("delta"), rows());
        press(2015);
        assertPopup(5016);
        press(2002);
        expire(5006);
        assertEquals(0, stored("CSMS_OUTBOX").length);
        assertEquals(0, showing(BoxMenu.class).size());
        assertFalse(offers(2005));
        press(2019);
        showing(MainMenu.class);
    }

    @Test
    public void drafts() throws Exception {
        // Drafts are stored with state 3; selecting one opens it straight in the editor rather
        // than a viewer.
        seed("CSMS_DRAFTS", 3, "d1", "d2", "d3", "d4");
        folder(3, DraftListScreen.class);
        assertEquals(asList("d4", "d3", "d2", "d1"), rows());
        select(1);
        assertEditor("d3");
        // The first send opens the recipient form, the second sends to the number typed into it,
        // and the sent draft leaves the drafts store.
        press(2023);
        ((TextField) showing(RecipientForm.class).get(0)).setString("0977777777");
        press(2023);
        waitUntil("the draft sent", () -> sentTo("0977777777").size() == 1);
        close(5036);
        assertEquals("d3", CsmsCodec.textOf(sentTo("0977777777").get(0)));
        assertEquals(asList("d4", "d2", "d1"), texts("CSMS_DRAFTS"));
        folder(3, DraftListScreen.class).setSelectedIndex(1, true);
        press(2005);
        // Here notice 5002 is closed with its key rather than left to expire.
        close(5002);
        assertEquals(asList("d4", "d1"), texts("CSMS_DRAFTS"));
        folder(3, DraftListScreen.class);
        press(2016);
        assertPopup(5017);
        press(2002);
        close(5007);
        assertEquals(0, stored("CSMS_DRAFTS").length);
        assertEquals(0, showing(DraftListScreen.class).size());
        assertFalse(offers(2005));
        press(2019);
        showing(MainMenu.class);
    }

    @Test
    public void sentItems() throws Exception {
        seed("CSMS_SENTITEMS", 1, "s1", "s2", "s3", "s4");
        folder(4, MessageListScreen.class);
        assertEquals(asList("s4", "s3", "s2", "s1"), rows());
        // Row 2 is "s2", opened in viewer mode 7.
        select(2);
        assertViewer(7, "s2");
        press(2005); // the viewer's delete
        close(5002);
        assertEquals(asList("s4", "s3", "s1"), texts("CSMS_SENTITEMS"));
        // After s2 was deleted, row 1 is "s3".
        folder(4, MessageListScreen.class).setSelectedIndex(1, true);
        press(2007);
        assertEditor("s3");
        folder(4, MessageListScreen.class).setSelectedIndex(1, true);
        press(2012);
        expire(5011);
        assertEquals(asList("s4", "s1"), texts("CSMS_SENTITEMS"));
        assertTrue(texts("CSMS_ARCHIVE").contains("s3"));
        // Row 1 is now "s1".
        showing(MessageListScreen.class).setSelectedIndex(1, true);
        press(2005);
        close(5002);
        assertEquals(asList("s4"), texts("CSMS_SENTITEMS"));
        assertEquals(asList("s4"), rows());
        press(2017);
        assertPopup(5018);
        press(2002);
        close(5008);
        assertEquals(0, stored("CSMS_SENTITEMS").length);
        assertEquals(0, showing(MessageListScreen.class).size());
        assertFalse(offers(2005));
        press(2019);
        showing(MainMenu.class);
    }

    @Test
    public void archive() throws Exception {
        // Archive messages are seeded with state 0, which the list shows with the unread icon.
        seed("CSMS_ARCHIVE", 0, "a1", "a2", "a3", "a4");
        ArchiveList archive = folder(6, ArchiveList.class);
        assertEquals(asList("a4", "a3", "a2", "a1"), rows());
        select(2);
        assertViewer(8, "a2");
        // Opening a2 sets only its state to 1; the others stay 0.
        assertEquals(asList(0, 0, 1, 0), states("CSMS_ARCHIVE"));
        folder(6, ArchiveList.class);
        // Back on the list, row 2 (a2, now state 1) shows selectedMsgIcon while row 1 (a3, still
        // 0) keeps unreadMsgIcon.
        assertSame(archive.selectedMsgIcon, archive.getImage(2));
        assertSame(archive.unreadMsgIcon, archive.getImage(1));
        archive.setSelectedIndex(1, true);
        press(2007);
        assertEditor("a3");
        folder(6, ArchiveList.class).setSelectedIndex(3, true);
        press(2023);
        ((TextField) showing(RecipientForm.class).get(0)).setString("0988888888");
        press(2023);
        waitUntil("a1 sent", () -> sentTo("0988888888").size() == 1);
        close(5036);
        assertEquals("a1", CsmsCodec.textOf(sentTo("0988888888").get(0)));
        // Row 1 is "a3", the one deleted.
        folder(6, ArchiveList.class).setSelectedIndex(1, true);
        press(2005);
        close(5002);
        assertEquals(asList("a4", "a2", "a1"), texts("CSMS_ARCHIVE"));
        assertEquals(asList("a4", "a2", "a1"), rows());
        press(2018);
        assertPopup(5019);
        press(2002);
        close(5009);
        assertEquals(0, stored("CSMS_ARCHIVE").length);
        assertEquals(0, showing(ArchiveList.class).size());
        assertFalse(offers(2005));
        press(2019);
        showing(MainMenu.class);
    }

    @Test
    public void templates() throws Exception {
        // The templates list is built in by the app rather than seeded, and holds ten fixed texts
        // in this order.
        RecordListScreen list = folder(5, RecordListScreen.class);
        assertEquals(10, list.size());
        assertEquals("Toi bi tre, doi o do nhe!", list.getString(0));
        assertEquals("Chuc ngu ngon va co cac giac mo dep!", list.getString(9));
        select(1);
        assertViewer(6, "Ban o dau?");
        folder(5, RecordListScreen.class).setSelectedIndex(3, true);
        press(2007);
        assertEditor("Gap lai sau");
        folder(5, RecordListScreen.class).setSelectedIndex(2, true);
        press(2023);
        ((TextField) showing(RecipientForm.class).get(0)).setString("0966666666");
        press(2023);
        waitUntil("the template sent", () -> sentTo("0966666666").size() == 1);
        close(5036);
        assertEquals("Vui long goi lai toi.", CsmsCodec.textOf(sentTo("0966666666").get(0)));
    }

    /** Opens the main menu entry and waits for its list. */
    private static <T extends javax.microedition.lcdui.List> T folder(int entry, Class<T> type) throws Exception {
        // Returns to the main menu first, so the entry index picks the same folder whichever
        // screen the test was on.
        mainMenu();
        select(entry);
        return showing(type);
    }

    private static void assertViewer(int mode, String text) throws Exception {
        showing(MessageEditorScreen.class);
        // The mode and the text are statics shared by the editor screens, so they reflect the last
        // screen opened.
        assertEquals(mode, MessageEditorScreen.mode);
        assertEquals(text, BaseScreen.messageText);
    }

    private static void assertEditor(String text) throws Exception {
        // Mode 2 is the one every edit and reply check expects, against viewer modes 4 to 8 for
        // the folders.
        assertViewer(2, text);
    }

    /** Waits for the notice with text id and closes it with its key. */
    private static void close(int id) throws Exception {
        assertPopup(id);
        press(2000);
        waitUntil("the notice closes", () -> !(current() instanceof MessagePopup));
    }

    /**
     * Waits for the notice with text id to go. A timed notice (state 2) is left to close itself: closing
     * it by key leaves the second timer its two showNotify calls start, which closes the next one early.
     */
    private static void expire(int id) throws Exception {
        assertPopup(id);
        waitUntil("the notice closes", () -> !(current() instanceof MessagePopup));
        // the second timer closes it once more a moment later, returning to the same screen
        Thread.sleep(300);
    }

    private static String inboxLabel() {
        // Row 1 of the main menu is the inbox entry, whose label carries the unread count.
        return MainMenu.getInstance().getString(1);
    }

    /** The text of each row of the list on display. */
    private static List<String> rows() {
        // Only works while a List is on display; any other screen makes the cast throw.
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            // Keeps the text after the first newline, e.g. "0922222222\nsecond" gives "second"; a
            // row with no newline, such as a template, gives indexOf -1, so the whole string is
            // kept.
            out.add(l.getString(i).substring(l.getString(i).indexOf('\n') + 1));
        }
        return out;
    }

    private static List<String> texts(String store) throws Exception {
        List<String> out = new ArrayList<>();
        for (CsmsMessage m : stored(store)) {
            // Uses the order the store returns, which the assertions expect newest first.
            out.add(m.getText());
        }
        return out;
    }

    private static List<Integer> states(String store) throws Exception {
        List<Integer> out = new ArrayList<>();
        for (CsmsMessage m : stored(store)) {
            out.add(m.getState());
        }
        return out;
    }

    private static String enc(String text) {
        // Encodes plain text with an empty code, no colour codes, theme group and index 0 and no
        // nickname, matching the argument order SendReceiveTest's colour helper uses.
        return CsmsCodec.encodeMessage(text, "", null, null, 0, 0, "", "");
    }

    private static String number(String text) {
        // Gives "09" and eight digits from the text's hash, e.g. a hash of 12345 gives
        // "0910012345", so the same text always maps to the same number.
        return "09" + (10000000 + Math.abs(text.hashCode()) % 90000000);
    }

    private static void seed(String store, int state, String... texts) {
        // Empties the store first so no messages left by earlier tests or runs change the rows.
        new MessageStore(store).clearAll();
        add(store, state, texts);
    }

    /** Adds the messages, each newer than the last, addressed to number(text). */
    private static void add(String store, int state, String... texts) {
        for (String t : texts) {
            // The number is the message's subject, which the send tests read back as the
            // recipient.
            new MessageStore(store).saveMessage(new CsmsMessage(0, 1, "", number(t), clock++, enc(t), state), 0);
        }
    }
}
