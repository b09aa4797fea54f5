/*
 * Covers registration, nickname, help, about and licence-SMS handling on a phone started with no
 * licence, checking both screens and the CSMS_CONFIG record. Drawn records what a paint call
 * draws, so Canvas screens can be checked for their strings, positions and colours. The tests
 * share one app and run in name order: job02 must run first, while the start form is showing, and
 * job17 expects the nickname Zed that job03 stores.
 */
package mbridge.csms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.LicenseServer;

import mbridge.csms.impl.LicenseManager;

/** Jobs 2, 3, 4, 5 and 17 on a phone with no licence; job 2 runs first, on the start form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest extends AppHarness {
    @BeforeClass
    public static void startApp() throws Exception {
        start();
    }

    /** What a paint drew: the strings, their y and the colours set. */
    static final class Drawn extends Graphics {
        final List<String> texts = new ArrayList<>();
        final List<Integer> ys = new ArrayList<>();
        final Set<Integer> colours = new HashSet<>();
        final List<Integer> textColours = new ArrayList<>();
        /**
         * The colour last set, logged with each string; it starts at 0, so text drawn before any
         * setColor is recorded with 0.
         */
        private int colour;

        Drawn(java.util.function.Consumer<Graphics> paint) {
            paint.accept(this);
        }

        public void setColor(int rgb) {
            colours.add(rgb);
            colour = rgb;
        }

        public void setFont(Font f) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawImage(Image i, int x, int y, int anchor) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
            ys.add(y);
            textColours.add(colour);
        }
    }

    /** CSMS_CONFIG's record as status|start|end|nickname. */
    private static String config() throws Exception {
        // Opens the store without creating it, so a phone with no saved config fails here, and
        // reads the first record the enumeration returns.
        RecordStore rs = RecordStore.openRecordStore("CSMS_CONFIG", false);
        byte[] b = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        // The record is read in field order: an int that is skipped, the status, a UTF string that
        // is skipped, then start, end and nickname.
        in.readInt();
        int status = in.readInt();
        in.readUTF();
        return status + "|" + in.readUTF() + "|" + in.readUTF() + "|" + in.readUTF();
    }

    private static void misc(int row) throws Exception {
        mainMenu();
        // Main menu entry 7 is the menu whose rows the tests pick by index.
        select(7);
        showing(MiscMenu.class);
        select(row);
    }

    /** Waits for the licence server stand-in's refusal (type 3) in a confirm. */
    private static ConfirmScreen refusal() throws Exception {
        // Checks both screen type and text, because another confirm can be on display before the
        // answer arrives.
        waitUntil("the refusal shows", () -> current() instanceof ConfirmScreen
                && LicenseServer.REFUSAL.equals(popupText()));
        return (ConfirmScreen) current();
    }

    private static void submit(String nickname) throws Exception {
        NumberInputForm form = showing(NumberInputForm.class);
        // Field 1 of the form holds the nickname.
        TextField field = (TextField) form.get(1);
        // Raises the field's limit so setString does not throw for a longer nickname, which lets
        // the app's own length check answer instead.
        field.setMaxSize(Math.max(10, nickname.length()));
        field.setString(nickname);
        press(2002);
    }

    /** The text last given to the notice screen, shown or since covered. */
    private static String noticeText() throws Exception {
        return (String) field(MessagePopup.class, NoticeScreen.getInstance(), "text");
    }

    @Test
    public void job02Register() throws Exception {
        submit("");
        assertPopup(4020);
        press(2000);
        // the field holds 10 characters; a longer one (a field that takes more) gives 4019
        submit("abcdefghijk");
        assertPopup(4019);
        press(2000);
        submit("Nick");
        ConfirmScreen confirm = refusal();
        // The notice read through reflection still holds the text shown while waiting, even though
        // the confirm now covers it.
        assertEquals(s(5034), noticeText()); // the notice shown before the answer came
        assertEquals("Nick", LicenseManager.getInstance().getSerialNumber());
        assertEquals("1|||Nick", config());
        // Clears the confirm's text so the next refusal() waits for a fresh answer instead of
        // matching the old one at once.
        confirm.setText("");
        press(2002); // yes: "color reg" again, answered by a new refusal
        refusal();
        // Row 0 of the misc menu registers again, and the new nickname replaces the stored one
        // while the status stays 1.
        misc(0);
        submit("Bo");
        refusal();
        assertEquals("1|||Bo", config());
        assertEquals(1, LicenseManager.getInstance().getStatus());
    }

    @Test
    public void job03Nickname() throws Exception {
        misc(3);
        TextField field = (TextField) showing(NumberInputForm.class).get(0);
        field.setString("Zed");
        press(2000);
        showing(MiscMenu.class);
        assertEquals("1|||Zed", config());
        select(3);
        ((TextField) showing(NumberInputForm.class).get(0)).setString("Other");
        // 2001 leaves the form without saving, so the config keeps Zed.
        press(2001);
        showing(MiscMenu.class);
        assertEquals("1|||Zed", config());
    }

    @Test
    public void job04Help() throws Exception {
        misc(1);
        HelpScreen help = showing(HelpScreen.class);
        // The help text carries colour tags that paint must apply rather than draw.
        assertTrue(s(9000).startsWith("<color=9900CC>") && s(9000).contains("<color=003366>"));
        Drawn top = new Drawn(help::paint);
        assertTrue(top.texts.get(0).startsWith("Lam cach nao"));
        assertTrue(top.colours.contains(0x9900CC) && top.colours.contains(0x003366));
        for (String t : top.texts) {
            assertFalse(t, t.contains("<color"));
        }
        // a tag after other text on a line: that text keeps its colour, the tag is not drawn
        Drawn mixed = new Drawn(g -> help.drawWrappedText(g, "ab <color=FF0000>cd", 0, 0, 200, 2));
        assertEquals(Arrays.asList("ab ", "cd"), mixed.texts);
        assertEquals(Arrays.asList(0, 0xFF0000), mixed.textColours);
        key(Canvas.DOWN);
        // Pressing down moves the first line up the screen, and up brings it back to the same y.
        assertTrue(new Drawn(help::paint).ys.get(0) < top.ys.get(0));
        key(Canvas.UP);
        assertEquals(top.ys.get(0), new Drawn(help::paint).ys.get(0));
        press(2000);
        showing(MiscMenu.class);
    }

    @Test
    public void job05About() throws Exception {
        misc(2);
        AboutScreen about = showing(AboutScreen.class);
        assertTrue(new Drawn(about::paint).texts.contains(s(8005)));
        LicenseManager lm = LicenseManager.getInstance();
        // The about screen is painted again after each licence change, so each paint reflects the
        // current status and end date.
        lm.setStatus(2);
        lm.setEndDate("16-12-2026");
        List<String> registered = new Drawn(about::paint).texts;
        // The date shown is one day before the stored end date, written with the month's name
        // first.
        assertTrue(registered.contains(s(8008)) && registered.contains("Dec-15-2026"));
        lm.setEndDate("");
        assertTrue(new Drawn(about::paint).texts.contains(s(8004)));
        // Status goes back to 1 so later tests still see an unregistered phone.
        lm.setStatus(1);
        press(2000);
        showing(MiscMenu.class);
    }

    @Test
    public void job17LicenceMessages() throws Exception {
        // type 3 comes from the refusing stand-in in job02Register; 1, 2 and 4 are written here
        mainMenu();
        LicenseManager lm = LicenseManager.getInstance();
        receive("6795", "<csmslicense>1|5|16-12-2026|30|activated");
        waitUntil("activated", () -> "activated".equals(popupText()));
        assertEquals(2, lm.getStatus());
        // Type 1 sets status 2 and takes the end as the start plus the day count in field four, 30
        // days here; the nickname Zed is kept from job03.
        assertEquals("2|16-12-2026|15-01-2027|Zed", config());
        receive("6795", "<csmslicense>2|6|20-01-2027|0|stopped");
        waitUntil("stopped", () -> "stopped".equals(popupText()));
        // Type 2 sets status 15 and replaces only the end date, keeping the start.
        assertEquals("15|16-12-2026|20-01-2027|Zed", config());
        receive("6795", "<csmslicense>4|7|01-02-2027|10|renewed");
        waitUntil("renewed", () -> "renewed".equals(popupText()));
        // Type 4 sets status 2 again with a new start and an end 10 days after it.
        assertEquals("2|01-02-2027|11-02-2027|Zed", config());
        press(2000);
        showing(MainMenu.class);
    }
}
