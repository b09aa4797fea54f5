/*
 * Builds and reads the colour message format, loads images and holds small shared helpers.
 * parseMessage leaves the parts of the last message it read in the static fields below, which
 * the viewer reads while it paints.
 *
 * Layout of a colour message's content:
 *   [<csms>] TEXT "\n\n\n\n" TAG FIELDS "\n\n"
 * "<csms>" is put in front by insertEncoded when the message is stamped for sending. TAG is four
 * characters, "0000" until stamped: the first two of the sender's activation code ("00", which
 * matches any sender, when the code is shorter) and then ThemeConfig.encodeNumber(recipient, true).
 * FIELDS never hold '\n', so the separator is the last "\n\n\n\n" of the content and TEXT may
 * itself hold newlines. FIELDS is a row of 6-bit units, each written as encodeNumber writes its
 * bytes: the character 0x40 plus the value, with 0x60 sent as '\r' and 0x7F as ' '. In order:
 *   1 unit   theme group
 *   1 unit   theme index
 *   1 unit   order, the revision of this layout; this encoder writes 0
 *   n units  colour codes 0 to 7, two per unit (code 2i in bits 0-2, code 2i+1 in bits 3-5), one
 *            code per TEXT character, so n = (TEXT length + 1) / 2
 *   3 units per nickname character, its 16 bits as bits 12-15, 6-11 and 0-5
 *   2 units  check: h = (h * 31 + v) & 0xFFF over every TEXT character and then every unit above,
 *            starting from h = 0, written as bits 6-11 and 0-5
 * For example "Hi" in colours 1 and 6, theme 2/3, nickname "Bo", unstamped, is (Java escapes)
 *   "Hi\n\n\n\n0000BC@q@AB@Aol\r\n\n"
 * A content of that shape whose fields do not decode or check (such as the quick reply templates)
 * is still a colour message: its text comes back with no colour codes and verified false.
 */
package mbridge.csms.api;

import java.util.Random;

import javax.microedition.lcdui.Image;

import mbridge.csms.impl.LicenseManager;

public class CsmsCodec {
    /** The text of the last parsed content, or the content itself when it was no colour message. */
    public static String messageText = "";
    /** One colour code per messageText character, or null when the fields did not decode. */
    public static int[] charCodes = null;
    /** Theme group of the last parsed message. */
    public static int themeGroup = 0;
    /** Theme index of the last parsed message. */
    public static int themeIndex = 0;
    /** The sender's nickname of the last parsed message, "" when none. */
    public static String nickname = "";
    /** True when the fields of the last parsed message decoded in full and their check matched. */
    public static boolean verified = false;
    /** The order field of the last parsed message: the layout revision, 0 when not decoded. */
    public static int order = 0;
    /** Set by MessageEditorScreen when it falls back from a theme it cannot draw. */
    public static boolean fallback = false;

    /** Height of the sending screen's background; the status text starts below it. */
    public static int backgroundHeight = 40;

    private static final String PREFIX = "<csms>";
    private static final String SEPARATOR = "\n\n\n\n";
    private static final String END = "\n\n";
    private static Image background = null;
    private static final Random random = new Random();

    /**
     * Builds the content of a colour message, its tag "0000" until insertEncoded stamps it with the
     * sender's code and the recipient; code and recipient are not written here (the callers pass
     * null for recipient), nor is reserved (the callers pass ""). Missing colour codes are written
     * as 0.
     */
    public static String encodeMessage(String text, String code, String recipient, int[] codes,
            int group, int index, String reserved, String nickname) {
        if (text == null) { text = ""; }
        if (nickname == null) { nickname = ""; }
        int len = text.length();
        int[] units = new int[3 + (len + 1) / 2 + 3 * nickname.length()];
        int n = 0;
        units[n++] = group & 0x3F;
        units[n++] = index & 0x3F;
        units[n++] = 0;
        for (int i = 0; i < len; i += 2) {
            units[n++] = codeAt(codes, i) | codeAt(codes, i + 1) << 3;
        }
        for (int i = 0; i < nickname.length(); i++) {
            char c = nickname.charAt(i);
            units[n++] = c >> 12 & 0xF;
            units[n++] = c >> 6 & 0x3F;
            units[n++] = c & 0x3F;
        }
        int h = check(text, units, n);
        StringBuffer sb = new StringBuffer(text).append(SEPARATOR);
        sb.append("0000");
        for (int i = 0; i < n; i++) { sb.append(unitChar(units[i])); }
        sb.append(unitChar(h >> 6)).append(unitChar(h & 0x3F)).append(END);
        return sb.toString();
    }

    /**
     * The content stamped for sending: "<csms>" in front and the tag replaced by the sender's and
     * recipient's halves. Content with no colour layout comes back unchanged.
     */
    public static String insertEncoded(String content, String code, String recipient) {
        String body = strip(content);
        int sep = locate(body);
        if (sep < 0) { return content; }
        return PREFIX + body.substring(0, sep + 4) + tag(code, recipient) + body.substring(sep + 8);
    }

    /**
     * Whether content is a colour message; leaves its parts in the static fields. Content that is
     * none leaves messageText = content, no colour codes, theme 0/0 and no nickname.
     */
    public static boolean parseMessage(String content) {
        messageText = content == null ? "" : content;
        charCodes = null;
        themeGroup = 0;
        themeIndex = 0;
        nickname = "";
        verified = false;
        order = 0;
        String body = strip(messageText);
        int sep = locate(body);
        if (sep < 0) { return false; }
        String text = body.substring(0, sep);
        messageText = text;
        String fields = body.substring(sep + 8, body.length() - 2);
        int len = text.length();
        int colourUnits = (len + 1) / 2;
        int nickUnits = fields.length() - 5 - colourUnits;
        if (nickUnits < 0 || nickUnits % 3 != 0) { return true; }
        int[] units = new int[fields.length()];
        for (int i = 0; i < units.length; i++) {
            units[i] = unitValue(fields.charAt(i));
            if (units[i] < 0) { return true; }
        }
        int n = units.length - 2;
        if (check(text, units, n) != (units[n] << 6 | units[n + 1])) { return true; }
        int[] codes = new int[len];
        for (int i = 0; i < len; i++) {
            codes[i] = units[3 + i / 2] >> (i % 2) * 3 & 7;
        }
        StringBuffer nick = new StringBuffer();
        for (int i = 3 + colourUnits; i < n; i += 3) {
            nick.append((char) (units[i] << 12 | units[i + 1] << 6 | units[i + 2]));
        }
        themeGroup = units[0];
        themeIndex = units[1];
        order = units[2];
        charCodes = codes;
        nickname = nick.toString();
        verified = true;
        return true;
    }

    /** The text of a colour message's content, or the content itself when it is none. */
    public static String textOf(String content) {
        String body = strip(content);
        int sep = locate(body);
        return sep < 0 ? content : body.substring(0, sep);
    }

    /** The 4-character tag of a colour message's content, or "" when it is none. */
    public static String tagOf(String content) {
        String body = strip(content);
        int sep = locate(body);
        return sep < 0 ? "" : body.substring(sep + 4, sep + 8);
    }

    /** The image at that class-path resource, or null when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** The picture at the top of the sending screen, loaded once. */
    public static Image getBackground() {
        if (background == null) {
            background = loadImage("/img/sending_bg.png");
            if (background != null) { backgroundHeight = background.getHeight(); }
        }
        return background;
    }

    /** A random int from min up to max - 1; min when the range is empty. */
    public static int randomInRange(int min, int max) {
        if (max <= min) { return min; }
        return min + random.nextInt(max - min);
    }

    /** Are we enabled? */
    public static boolean isEnabled() {
        return LicenseManager.enabled;
    }

    // Content without a leading "<csms>"; null counts as "".
    private static String strip(String content) {
        if (content == null) { return ""; }
        return content.startsWith(PREFIX) ? content.substring(PREFIX.length()) : content;
    }

    // Index of the separator in body, or -1 when body is not TEXT, separator, 4-char tag, fields
    // without '\n', "\n\n".
    private static int locate(String body) {
        if (!body.endsWith(END)) { return -1; }
        int end = body.length() - 2;
        // The last '\n' before the end closes the separator, as tag and fields hold none.
        int sep = body.lastIndexOf('\n', end - 1) - 3;
        return sep >= 0 && end - sep >= 8 && body.startsWith(SEPARATOR, sep) ? sep : -1;
    }

    private static String tag(String code, String recipient) {
        String first = code != null && code.length() >= 2 ? code.substring(0, 2) : "00";
        return first + ThemeConfig.encodeNumber(recipient, true);
    }

    private static int codeAt(int[] codes, int i) {
        return codes != null && i < codes.length ? codes[i] & 7 : 0;
    }

    private static int check(String text, int[] units, int n) {
        int h = 0;
        for (int i = 0; i < text.length(); i++) { h = (h * 31 + text.charAt(i)) & 0xFFF; }
        for (int i = 0; i < n; i++) { h = (h * 31 + units[i]) & 0xFFF; }
        return h;
    }

    private static char unitChar(int v) {
        int c = 0x40 | v & 0x3F;
        return c == 0x60 ? '\r' : c == 0x7F ? ' ' : (char) c;
    }

    private static int unitValue(char c) {
        if (c == '\r') { return 0x20; }
        if (c == ' ') { return 0x3F; }
        return c >= 0x40 && c <= 0x7F ? c - 0x40 : -1;
    }
}
