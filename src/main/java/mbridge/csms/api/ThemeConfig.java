/*
 * Holds shared static theme tables and a phone-number encoding used to match a number against a
 * short tag. The name, background colour and text colour tables are indexed first by theme group
 * 0 to 2, whose rows hold 5, 10 and 20 slots. The icon tables hold 20 entries, one per slot of the largest theme.
 * matchesNumber splits a 2- or 4-character tag into two halves and compares one half with
 * encodeNumber of the target. encodeNumber turns a phone number into one or two characters
 * after normalizePhone rewrites its prefix.
 */
package mbridge.csms.api;

import mbridge.csms.impl.LicenseManager;

//=============================================================================
// ThemeConfig - pure utility class (pure logic, no UI dependency)
//=============================================================================

public class ThemeConfig {
    /**
     * Plain mutable statics shared by every user of the class; no code in this class reads them.
     */
    public static int weekLimit = 7;
    public static int colorSetIndex = 4;
    public static int year = 2007;
    public static int month = 12;

    // Theme groups (3 groups)
    public static final String[] groupNames = {"BASIC", "Festival", "Scenery"};

    // Placeholder labels per theme group
    public static final String[][] placeholderLabels = {
        {"Blue", "Orange", "Green", "Red", "Black"},
        {"blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank"},
        {"blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank", "blank"}
    };

    // Theme defaults
    public static final String[][] themeNames = {
        {"Blue", "Orange", "Green", "Red", "Black"},
        {"blank", "blank", "blank", "Xmas", "blank", "blank", "blank", "blank", "Newyear", "blank"},
        {"Puppies", "Bears", "blank", "Flower", "blank", "Smile", "Birth", "blank", "blank", "blank", "Sea", "blank", "blank", "blank", "Sunset", "Night", "blank", "blank", "blank", "blank"}
    };

    /**
     * Row lengths 5, 10 and 20 line up with themeNames, and rows 1 and 2 repeat row 0's five
     * values in order, so slot k of any theme gets value k mod 5.
     */
    public static final int[][] backgroundColors = {
        {0x00AEFF, 0xFE8F00, 0x69E000, 0xFF0000, 0x000000},
        {0x00AEFF, 0xFE8F00, 0x69E000, 0xFF0000, 0x000000, 0x00AEFF, 0xFE8F00, 0x69E000, 0xFF0000, 0x000000},
        {0x00AEFF, 0xFE8F00, 0x69E000, 0xFF0000, 0x000000, 0x00AEFF, 0xFE8F00, 0x69E000, 0xFF0000, 0x000000, 0x00AEFF, 0xFE8F00, 0x69E000, 0xFF0000, 0x000000, 0x00AEFF, 0xFE8F00, 0x69E000, 0xFF0000, 0x000000}
    };

    /**
     * Four values per slot with the last always 0xFFFFFF, repeating every five slots like
     * backgroundColors; final fixes only the array references, so elements stay writable.
     */
    public static final int[][][] textColors = {
        {{0x2D3CD3, 0x80FF2B, 0xFF0000, 0xFFFFFF}, {0xF0FF00, 0xED1C24, 0x0600FF, 0xFFFFFF}, {0x154B00, 0xD300D1, 0xD41900, 0xFFFFFF}, {0xFCFB91, 0xA2FFB6, 0x101C93, 0xFFFFFF}, {0x1CB41E, 0xFEE400, 0x6775E2, 0xFFFFFF}},
        {{0x2D3CD3, 0x80FF2B, 0xFF0000, 0xFFFFFF}, {0xF0FF00, 0xED1C24, 0x0600FF, 0xFFFFFF}, {0x154B00, 0xD300D1, 0xD41900, 0xFFFFFF}, {0xFCFB91, 0xA2FFB6, 0x101C93, 0xFFFFFF}, {0x1CB41E, 0xFEE400, 0x6775E2, 0xFFFFFF}, {0x2D3CD3, 0x80FF2B, 0xFF0000, 0xFFFFFF}, {0xF0FF00, 0xED1C24, 0x0600FF, 0xFFFFFF}, {0x154B00, 0xD300D1, 0xD41900, 0xFFFFFF}, {0xFCFB91, 0xA2FFB6, 0x101C93, 0xFFFFFF}, {0x1CB41E, 0xFEE400, 0x6775E2, 0xFFFFFF}},
        {{0x2D3CD3, 0x80FF2B, 0xFF0000, 0xFFFFFF}, {0xF0FF00, 0xED1C24, 0x0600FF, 0xFFFFFF}, {0x154B00, 0xD300D1, 0xD41900, 0xFFFFFF}, {0xFCFB91, 0xA2FFB6, 0x101C93, 0xFFFFFF}, {0x1CB41E, 0xFEE400, 0x6775E2, 0xFFFFFF}, {0x2D3CD3, 0x80FF2B, 0xFF0000, 0xFFFFFF}, {0xF0FF00, 0xED1C24, 0x0600FF, 0xFFFFFF}, {0x154B00, 0xD300D1, 0xD41900, 0xFFFFFF}, {0xFCFB91, 0xA2FFB6, 0x101C93, 0xFFFFFF}, {0x1CB41E, 0xFEE400, 0x6775E2, 0xFFFFFF}, {0x2D3CD3, 0x80FF2B, 0xFF0000, 0xFFFFFF}, {0xF0FF00, 0xED1C24, 0x0600FF, 0xFFFFFF}, {0x154B00, 0xD300D1, 0xD41900, 0xFFFFFF}, {0xFCFB91, 0xA2FFB6, 0x101C93, 0xFFFFFF}, {0x1CB41E, 0xFEE400, 0x6775E2, 0xFFFFFF}, {0x2D3CD3, 0x80FF2B, 0xFF0000, 0xFFFFFF}, {0xF0FF00, 0xED1C24, 0x0600FF, 0xFFFFFF}, {0x154B00, 0xD300D1, 0xD41900, 0xFFFFFF}, {0xFCFB91, 0xA2FFB6, 0x101C93, 0xFFFFFF}, {0x1CB41E, 0xFEE400, 0x6775E2, 0xFFFFFF}}
    };

    public static final int[] themeCounts = {5, 10, 20};
    /**
     * These three parallel tables have the same length as theme 2's rows, so an index valid in one
     * is valid in all three.
     */
    public static final int[] iconWidths = {14, 14, 32, 28, 14, 32, 22, 14, 24, 14, 14, 14, 32, 32, 22, 14, 14, 14, 17, 14};
    public static final int[] iconHeights = {16, 16, 36, 30, 16, 34, 24, 16, 25, 16, 16, 16, 33, 35, 25, 16, 16, 16, 19, 16};
    public static final int[] iconSizes = {20, 20, 45, 38, 20, 45, 31, 20, 32, 20, 20, 20, 42, 45, 30, 20, 20, 20, 24, 20};

    /* ===============================================================
     *  Number matching and normalization
     * =============================================================== */
    public static final boolean matchesNumber(boolean isSource, String source, String target) {
        // Trial mode accepts every tag before any argument is examined, even a null source.
        if (LicenseManager.trialMode) { return true; }
        if (source == null) { return false; }
        // An empty tag is a message that carries none (plain SMS): nothing to check here.
        if (source.length() == 0) { return true; }
        // For the target half, a null or empty target counts as a match whatever the tag holds.
        if (!isSource && (target == null || target.length() == 0)) { return true; }
        int len = source.length();
        String extract;
        if (isSource) {
            // A 4-character tag splits 2+2 and any other length splits 1+rest; for example, "00ab"
            // gives "00" here and "ab" in the else branch.
            extract = len == 4 ? source.substring(0, 2) : source.substring(0, 1);
            // The source halves "WB" or "00" (or "W" or "0" in a 2-character tag) match any target
            // without encoding it.
            if (len == 4 && (extract.equals("WB") || extract.equals("00"))) { return true; }
            if (len == 2 && (extract.equals("WB".substring(0, 1)) || extract.equals("0"))) { return true; }
        } else {
            extract = len == 4 ? source.substring(2) : source.substring(1);
        }
        // The encodeNumber flag follows the tag length: true for 4 characters and false otherwise,
        // so a 3-character tag also takes the false branch.
        if (len == 4) {
            return extract.equals(encodeNumber(target, true));
        }
        return extract.equals(encodeNumber(target, false));
    }

    /**
     * Drops a leading "+" and then replaces a leading 0 with 84, so "0912345678" becomes
     * "84912345678"; a null phone throws here, which encodeNumber avoids by checking first.
     */
    public static final String normalizePhone(String phone) {
        if (phone.startsWith("+")) { phone = phone.substring(1); }
        if (phone.startsWith("0")) { phone = new StringBuffer().append("84").append(phone.substring(1)).toString(); }
        return phone;
    }

    // Packs the digits at positions 2, 6 and 9 of the normalized number into two characters (or one wide char)
    public static final String encodeNumber(String phone, boolean isWide) {
        if (phone == null || phone.length() == 0) { return isWide ? "00" : "0"; }
        phone = normalizePhone(phone);
        int len = phone.length();
        // Positions refer to the normalized string, and a missing or non-digit character counts as
        // 0; for example, "0912345678" gives d0=9, d1=4 and d2=7.
        int d0 = len > 2 && Character.isDigit(phone.charAt(2)) ? Character.digit(phone.charAt(2), 10) : 0;
        int d1 = len > 6 && Character.isDigit(phone.charAt(6)) ? Character.digit(phone.charAt(6), 10) : 0;
        int d2 = len > 9 && Character.isDigit(phone.charAt(9)) ? Character.digit(phone.charAt(9), 10) : 0;
        // Both bytes keep 0x40 set: b0 takes d0 in bits 2-5 plus d1's top bits, and b1 takes d1's
        // low two bits plus d2, so 9, 4, 7 gives b0=0x65 and b1=0x47.
        byte b0 = (byte) (0x40 | (d0 & 0xF) << 2 | (d1 & 0xF) >> 2);
        byte b1 = (byte) (0x40 | (d1 & 0x3) << 4 | d2 & 0xF);
        // Both bytes stay within 0x40 to 0x7F, so the char casts never go negative; b0 is 0x60
        // when d0 is 8 and d1 is below 4.
        if (b0 == 0x60) { b0 = 0xD; } else if (b0 == 0x7F) { b0 = 0x20; }
        if (b1 == 0x60) { b1 = 0xD; } else if (b1 == 0x7F) { b1 = 0x20; }
        StringBuffer sb = new StringBuffer();
        // Wide output is two chars, "eG" for the sample; otherwise both bytes share one char,
        // 0x6547.
        if (isWide) {
            sb.append((char) b0).append((char) b1);
        } else {
            sb.append((char) (b0 << 8 | b1));
        }
        return sb.toString();
    }
}
