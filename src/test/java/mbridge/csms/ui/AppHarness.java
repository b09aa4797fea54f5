/*
 * Starts ColorSMS once per test class in MicroEmulator's headless mode and drives it as a user
 * does: commands given to the screen on display, keys pressed on its canvases, SMS written into
 * and read from the SMS network stand-in's folder.
 */
package mbridge.csms.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.LcduiAccess;

import mbridge.csms.api.CsmsMessage;
import mbridge.csms.impl.LicenseManager;
import mbridge.csms.impl.MessageStore;
import mbridge.csms.impl.SmsTransport;

public abstract class AppHarness {
    static final String OWN = "0900000001";
    static File smsDir;
    static ColorSMS app;
    private static int written = 0;

    /** Starts the MIDlet; before runs first, in test code, ahead of the MIDlet's constructor. */
    public static void start(Runnable before) throws Exception {
        smsDir = Files.createTempDirectory("csms-sms").toFile();
        System.setProperty("csms.sms.dir", smsDir.getPath());
        System.setProperty("csms.number", OWN);
        System.setProperty("java.awt.headless", "true");
        if (before != null) {
            before.run();
        }
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                ColorSMS.class.getName()});
        waitUntil("the MIDlet shows a screen", () -> ColorSMS.instance != null && ColorSMS.display != null
                && ColorSMS.display.getCurrent() != null);
        app = ColorSMS.instance;
    }

    static void start() throws Exception {
        start(null);
    }

    /** Starts the MIDlet, skips the registration form and registers the phone, from test code. */
    static void startRegistered() throws Exception {
        start();
        showing(NumberInputForm.class);
        press(2003);
        showing(MainMenu.class);
        LicenseManager.getInstance().setStatus(2);
    }

    static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Waits until the app's SMS worker has sent every queued message and read every arrived one.
     * (Record stores are read only then: MicroEmulator's in-memory store is closed by any close, so
     * a test reading it while the app writes makes the app's write fail.)
     */
    static void idle() throws Exception {
        Object t = field(ColorSMS.class, null, "connection");
        waitUntil("the SMS worker is idle", () -> ((Vector<?>) field(SmsTransport.class, t, "pendingMessages"))
                .isEmpty() && (Integer) field(SmsTransport.class, t, "pendingNotifications") == 0);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + "; showing " + current());
            }
            Thread.sleep(20);
        }
    }

    static String s(int id) {
        return ColorSMS.strings.lookupName(id);
    }

    static Displayable current() {
        return ColorSMS.display == null ? null : ColorSMS.display.getCurrent();
    }

    /** Waits until the display has handled the screens asked for so far (setCurrent is queued). */
    static void settle() throws Exception {
        boolean[] done = {false};
        ColorSMS.display.callSerially(() -> done[0] = true);
        waitUntil("the display's queue is handled", () -> done[0]);
    }

    @SuppressWarnings("unchecked")
    static <T extends Displayable> T showing(Class<T> type) throws Exception {
        waitUntil("a " + type.getSimpleName() + " shows", () -> {
            settle();
            return type.isInstance(current());
        });
        return (T) current();
    }

    /** Presses the soft key labelled with text id on the screen on display. */
    static void press(int id) {
        Displayable d = current();
        Command c = LcduiAccess.command(d, s(id));
        assertNotNull("no command " + s(id) + " on " + d, c);
        LcduiAccess.fire(d, c);
    }

    static boolean offers(int id) {
        return LcduiAccess.command(current(), s(id)) != null;
    }

    /** Selects row index of the list on display and presses select. */
    static void select(int index) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        list.setSelectedIndex(index, true);
        LcduiAccess.fire(list, javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    static void key(int gameAction) {
        Displayable d = current();
        LcduiAccess.key(d, ((javax.microedition.lcdui.Canvas) d).getKeyCode(gameAction));
    }

    /** The text of the notice or confirm on display. */
    static String popupText() throws Exception {
        return (String) field(MessagePopup.class, showing(MessagePopup.class), "text");
    }

    static void assertPopup(int id) throws Exception {
        waitUntil("popup " + id + " shows", () -> current() instanceof MessagePopup
                && String.valueOf(popupText()).contains(s(id)));
    }

    static void mainMenu() throws Exception {
        app.showScreen(0);
        showing(MainMenu.class);
    }

    static CsmsMessage[] stored(String store) throws Exception {
        idle();
        return new MessageStore(store).loadMessages(null);
    }

    /** Another phone sends content to this one: a file in this phone's folder. */
    static void receive(String from, String content) throws Exception {
        File dir = new File(smsDir, OWN);
        dir.mkdirs();
        String name = String.format("%015d-%06d-test.sms", System.currentTimeMillis(), written++);
        File tmp = new File(dir, "." + name + ".tmp");
        Files.write(tmp.toPath(), ("sms://" + from + ":16666\n" + content).getBytes(StandardCharsets.UTF_8));
        assertTrue(tmp.renameTo(new File(dir, name)));
    }

    /** The payloads waiting in another phone's folder, oldest first. */
    static List<String> sentTo(String number) throws Exception {
        List<String> out = new ArrayList<>();
        String[] names = new File(smsDir, number).list();
        if (names == null) {
            return out;
        }
        Arrays.sort(names);
        for (String n : names) {
            if (!n.startsWith(".")) {
                String text = new String(Files.readAllBytes(new File(new File(smsDir, number), n).toPath()),
                        StandardCharsets.UTF_8);
                out.add(text.substring(text.indexOf('\n') + 1));
            }
        }
        return out;
    }
}
