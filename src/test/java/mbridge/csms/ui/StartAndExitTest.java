/*
 * Walks the app from start to exit through the harness: the three-item registration form appears
 * first, one command leads to the eight-item main menu, another ends the MIDlet, and a message
 * sent afterwards must stay undelivered.
 */
package mbridge.csms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartAndExitTest extends AppHarness {
    @BeforeClass
    public static void startApp() throws Exception {
        start();
    }

    @Test
    public void startShowsRegistrationThenSkipShowsMainMenuAndExitEndsTheApp() throws Exception {
        NumberInputForm form = showing(NumberInputForm.class);
        assertEquals(3, form.size());
        assertEquals(s(5022), ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
        assertTrue(offers(2002));
        press(2003);
        MainMenu menu = showing(MainMenu.class);
        assertEquals(8, menu.size());
        press(2013);
        waitUntil("the MIDlet has ended", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != app);
        // the SMS connection is closed: a message to this phone stays undelivered
        receive("0911111111", "hello");
        Thread.sleep(600);
        assertEquals(1, sentTo(OWN).size());
    }
}
