package mbridge.csms.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import mbridge.csms.impl.LicenseManager;

/** Job 16: a registered phone whose period still has days left keeps status 2 at start. */
public class LicencePeriodTest extends AppHarness {
    @BeforeClass
    public static void startApp() throws Exception {
        startRegistered(-2, 5, 0);
    }

    /**
     * Starts the app registered (status 2) for the period from today + fromDay to today + toDay, set
     * from test code before the MIDlet's constructor; lastSeen, when not 0, is the clock time the
     * licence last saw.
     */
    static void startRegistered(int fromDay, int toDay, long lastSeen) throws Exception {
        start(() -> {
            LicenseManager lm = LicenseManager.getInstance();
            lm.setStatus(2);
            lm.setStartDate(day(lm, fromDay));
            lm.setEndDate(day(lm, toDay));
            if (lastSeen != 0) {
                try {
                    Field f = LicenseManager.class.getDeclaredField("lastSeenTime");
                    f.setAccessible(true);
                    f.setLong(null, lastSeen);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private static String day(LicenseManager lm, int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return lm.formatDateNumeric(c.getTimeInMillis());
    }

    @Test
    public void licencePeriodAtStartKeepsStatusWhileDaysRemain() throws Exception {
        showing(MainMenu.class);
        assertEquals(2, app.settings.getStatus());
    }
}
