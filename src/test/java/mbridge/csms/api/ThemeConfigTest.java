package mbridge.csms.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThemeConfigTest {
    private static final String SAMPLE = "0912345678";

    @Test
    public void encodeNumberNormalizesThePrefixAndPacksThreeDigits() {
        for (String n : new String[] {SAMPLE, "+84912345678", "84912345678"}) {
            assertEquals(n, "eG", ThemeConfig.encodeNumber(n, true));
            assertEquals(n, "\u6547", ThemeConfig.encodeNumber(n, false));
        }
        assertEquals("+0912345678 is 84912345678", "eG", ThemeConfig.encodeNumber("+0912345678", true));
        // 0x60 goes as '\r': d0 = 8, d1 = 3 (b0) and d1 = 2, d2 = 0 (b1)
        assertEquals("\rv", ThemeConfig.encodeNumber("0881234567", true));
        assertEquals("d\r", ThemeConfig.encodeNumber("0981226508", true));
        // missing or non-digit characters count as 0; no number at all gives the "00" wildcard
        assertEquals("@@", ThemeConfig.encodeNumber("12", true));
        assertEquals("dG", ThemeConfig.encodeNumber("849123x5678", true));
        assertEquals("00", ThemeConfig.encodeNumber("", true));
        assertEquals("00", ThemeConfig.encodeNumber(null, true));
        assertEquals("0", ThemeConfig.encodeNumber(null, false));
    }

    @Test
    public void matchesNumberComparesOneHalfOfTheTag() {
        String narrow = ThemeConfig.encodeNumber(SAMPLE, false);
        // source half: the first two of four characters, or the first of two
        assertTrue(ThemeConfig.matchesNumber(true, "eGxx", SAMPLE));
        assertFalse(ThemeConfig.matchesNumber(true, "eHxx", SAMPLE));
        assertTrue(ThemeConfig.matchesNumber(true, narrow + "x", SAMPLE));
        assertFalse(ThemeConfig.matchesNumber(true, narrow + "x", "0812345678"));
        for (String wildcard : new String[] {"00xx", "WBxx", "0x", "Wx"}) {
            assertTrue(wildcard, ThemeConfig.matchesNumber(true, wildcard, SAMPLE));
        }
        assertFalse(ThemeConfig.matchesNumber(true, "0Bxx", SAMPLE));
        // target half: the last two of four characters, or the last of two
        assertTrue(ThemeConfig.matchesNumber(false, "00eG", "+84912345678"));
        assertFalse(ThemeConfig.matchesNumber(false, "eG00", SAMPLE));
        assertTrue(ThemeConfig.matchesNumber(false, "x" + narrow, SAMPLE));
        assertFalse(ThemeConfig.matchesNumber(false, narrow + "x", SAMPLE));
        assertTrue(ThemeConfig.matchesNumber(false, "xxyy", ""));
        // no tag at all is a plain SMS; a null tag never matches
        assertTrue(ThemeConfig.matchesNumber(true, "", SAMPLE));
        assertTrue(ThemeConfig.matchesNumber(false, "", SAMPLE));
        assertFalse(ThemeConfig.matchesNumber(true, null, SAMPLE));
        assertFalse(ThemeConfig.matchesNumber(false, null, SAMPLE));
    }
}
