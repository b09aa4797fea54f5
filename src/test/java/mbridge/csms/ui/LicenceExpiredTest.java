package mbridge.csms.ui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 16: a registered phone whose period has ended turns to status 3 with alert 5041 at start. */
public class LicenceExpiredTest extends AppHarness {
    @BeforeClass
    public static void startApp() throws Exception {
        LicencePeriodTest.startRegistered(-40, -10, 0);
    }

    @Test
    public void licencePeriodAtStartExpiredTurnsToStatus3WithAlert() throws Exception {
        showing(ConfirmScreen.class);
        assertPopup(5041);
        assertEquals(3, app.settings.getStatus());
    }
}
