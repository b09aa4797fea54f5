/*
 * Tests LicenseManager's date helpers and period arithmetic on its single instance. Each test sets
 * the status and dates it reads, because all three share that instance.
 */
package mbridge.csms.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** The licence rules jobs 16 and 17 rest on (no emulator: loading the config fails quietly). */
public class LicenseManagerTest {
    private static LicenseManager lm;

    @BeforeClass
    public static void create() {
        // The zone is set before the instance is fetched, so parsed, formatted and day()-built
        // dates all fall in one zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // whole days, no daylight saving
        lm = LicenseManager.getInstance();
    }

    /**
     * Today plus offset calendar days, as the same dd-MM-yyyy text that parseDate reads.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return lm.formatDateNumeric(c.getTimeInMillis());
    }

    @Test
    public void datesParseFormatAddAndSetThePeriod() {
        Calendar c = lm.parseDate("07-03-2026");
        assertEquals(2026, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(7, c.get(Calendar.DATE));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.MILLISECOND));
        assertEquals(0L, lm.parseDate("").getTimeInMillis());
        assertEquals("07-03-2026", lm.formatDateNumeric(c.getTimeInMillis()));
        assertEquals("12-11-2026", lm.formatDateNumeric(lm.parseDate("12-11-2026").getTimeInMillis()));
        // addDays rolls over the month and the year: 28-02-2026 plus one day is 01-03-2026.
        assertEquals("01-03-2026", lm.formatDateNumeric(lm.addDays("28-02-2026", 1).getTime()));
        assertEquals("01-01-2027", lm.formatDateNumeric(lm.addDays("31-12-2026", 1).getTime()));
        // The end is the start plus the period (16-12-2026 plus 30 days is 15-01-2027), and the
        // last active day is the day before, written month name first.
        lm.setPeriod("16-12-2026", 30);
        assertEquals("15-01-2027", lm.getEndDate());
        assertEquals("Jan-14-2027", lm.getLastActiveDay());
    }

    @Test
    public void daysRemainingBeforeInsideAndAfterThePeriod() {
        // A start two days ahead gives -1; a period from two days ago to five ahead gives 5.
        lm.setStatus(2);
        lm.setStartDate(day(2));
        lm.setEndDate(day(9));
        assertEquals(-1, lm.getDaysRemaining());
        lm.setStartDate(day(-2));
        lm.setEndDate(day(5));
        assertEquals(5, lm.getDaysRemaining());
        // Status 15, an end already past, and an empty end each give 0.
        lm.setStatus(15);
        assertEquals(0, lm.getDaysRemaining());
        lm.setStatus(2);
        lm.setEndDate(day(-1));
        assertEquals(0, lm.getDaysRemaining());
        lm.setEndDate("");
        assertEquals(0, lm.getDaysRemaining());
    }

    @Test
    public void verifyLicenseWithoutInfoDatIsFalse() {
        // With no stored licence data the check fails and leaves status 1 as it was.
        lm.setStatus(1);
        assertFalse(lm.verifyLicense());
        assertEquals(1, lm.getStatus());
    }
}
