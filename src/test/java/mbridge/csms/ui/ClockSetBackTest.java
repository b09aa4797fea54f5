package mbridge.csms.ui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 16: a clock set back behind the time the licence last saw shows 4000 at start. */
public class ClockSetBackTest extends AppHarness {
    @BeforeClass
    public static void startApp() throws Exception {
        LicencePeriodTest.startRegistered(-2, 5, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
    }

    @Test
    public void licencePeriodAtStartClockSetBackShows4000() throws Exception {
        showing(NoticeScreen.class);
        assertEquals(s(4000) + ": " + s(4021), popupText());
    }
}
