/*
 * Checks CsmsCodec's encoding round trip and its reading of other contents through the static
 * fields that parseMessage leaves behind. A stamped message parses back whole and checks, while
 * one changed character keeps the text but loses the codes and the check. Plain texts and the
 * bundled templates are told apart, and CsmsMessage splits licence messages from 6795 into their
 * fields.
 */
package mbridge.csms.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mbridge.csms.impl.StringResources;

public class CsmsCodecTest {
    @Test
    public void encodedMessageStampedForSendingParsesBackWithColoursThemeAndNickname() {
        // the example of CsmsCodec's header, byte for byte
        assertEquals("Hi\n\n\n\n0000BC@q@AB@Aol\r\n\n",
                CsmsCodec.encodeMessage("Hi", "", null, new int[] {1, 6}, 2, 3, "", "Bo"));

        // The second text holds single, doubled and trailing newlines, which must survive next to
        // the four-newline break that follows the text.
        String[] texts = {"Colours 0 to 7!", "line one\nline two\n\nend\n"};
        for (String text : texts) {
            // Codes cycle 0 to 7, so every code value appears.
            int[] codes = new int[text.length()];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = i % 8;
            }
            String content = CsmsCodec.encodeMessage(text, "AB1234", null, codes, 2, 17, "", "Nick\u1234");
            // The stamped form starts with <csms>, the text, four newlines, AB and the recipient
            // number's two-character encoding.
            String stamped = CsmsCodec.insertEncoded(content, "AB1234", "0912345678");
            assertTrue(stamped.startsWith("<csms>" + text + "\n\n\n\nAB" + ThemeConfig.encodeNumber("0912345678", true)));
            // A true result marks a colour message, and its parts are then read from CsmsCodec's
            // static fields; an unchanged stamped message is verified with order 0.
            assertTrue(CsmsCodec.parseMessage(stamped));
            assertEquals(text, CsmsCodec.messageText);
            assertArrayEquals(codes, CsmsCodec.charCodes);
            assertEquals(2, CsmsCodec.themeGroup);
            assertEquals(17, CsmsCodec.themeIndex);
            assertEquals("Nick\u1234", CsmsCodec.nickname);
            assertTrue(CsmsCodec.verified);
            assertEquals(0, CsmsCodec.order);

            // one field changed: still a colour message with its text, but it no longer checks
            int last = stamped.length() - 3;
            // This drops the last two characters, flips the lowest bit of the one before them and
            // puts \n\n back, so only that character differs.
            String corrupt = stamped.substring(0, last) + (char) (stamped.charAt(last) ^ 1) + "\n\n";
            assertTrue(CsmsCodec.parseMessage(corrupt));
            assertEquals(text, CsmsCodec.messageText);
            assertNull(CsmsCodec.charCodes);
            assertFalse(CsmsCodec.verified);
        }
    }

    @Test
    public void plainTextIsNoColourMessageAndTemplatesAreColourMessagesThatDoNotCheck() {
        // A colour message is parsed first, so the plain-text checks show that each static field
        // is reset rather than kept.
        CsmsCodec.parseMessage(CsmsCodec.encodeMessage("x", "", null, new int[] {5}, 1, 1, "", "n"));
        for (String plain : new String[] {"hello", "two\n\n\n\nparts", ""}) {
            assertFalse(CsmsCodec.parseMessage(plain));
            assertEquals(plain, CsmsCodec.messageText);
            assertNull(CsmsCodec.charCodes);
            assertEquals(0, CsmsCodec.themeGroup);
            assertEquals(0, CsmsCodec.themeIndex);
            assertEquals("", CsmsCodec.nickname);
            assertFalse(CsmsCodec.verified);
        }
        StringResources res = new StringResources();
        String[] keys = res.getKeys();
        String[] values = res.getValues();
        assertEquals(10, values.length);
        for (int i = 0; i < values.length; i++) {
            // Each of the ten template values is a colour message whose text is its key, with no
            // codes and no check.
            assertTrue(values[i], CsmsCodec.parseMessage(values[i]));
            assertEquals(keys[i], CsmsCodec.messageText);
            assertNull(CsmsCodec.charCodes);
            assertFalse(CsmsCodec.verified);
        }
    }

    @Test
    public void licenceMessageLayoutIsReadAndOrdinaryMessagesKeepTheirContent() {
        // Content from 6795 starting with <csmslicense> is split on | into type, sequence, date,
        // extra and message; the last field keeps its own |, and the state becomes 255 instead of
        // the 0 passed in.
        CsmsMessage lic = new CsmsMessage(7, 0, "t", "6795", 1L,
                "<csmslicense>3|42|16-12-2026|30|Not | registered", 0);
        assertEquals(255, lic.getState());
        assertEquals(3, lic.getType());
        assertEquals(42, lic.getSequence());
        assertEquals("16-12-2026", lic.getDate());
        assertEquals("30", lic.getExtra());
        assertEquals("Not | registered", lic.getMessage());

        // malformed layouts from the licence server, and a well-formed one from another number
        String[][] ordinary = {{"6795", "hello"}, {"6795", "<csmslicense>3|0|16-12-2026"},
                {"6795", "<csmslicense>x|0|d|0|m"}, {"0900000009", "<csmslicense>1|1|16-12-2026|30|ok"}};
        // A layout with three fields, a non-numeric type, or a good layout from another number
        // each stays ordinary: sequence 7 and state 0 as given, the content as text, and an empty
        // code.
        for (String[] from : ordinary) {
            String content = from[1];
            CsmsMessage m = new CsmsMessage(7, 0, "t", from[0], 1L, content, 0);
            assertEquals(0, m.getState());
            assertEquals(7, m.getSequence());
            assertEquals(content, m.getContent());
            assertEquals(content, m.getText());
            assertEquals("", m.getCode());
        }

        String stamped = CsmsCodec.insertEncoded(
                CsmsCodec.encodeMessage("a\nb", "Q", null, null, 0, 0, "", ""), "Q", "0912345678");
        CsmsMessage colour = new CsmsMessage(1, 0, "t", "0911111111", 1L, stamped, 0);
        assertEquals("a\nb", colour.getText());
        // The code is 00 followed by eG, which is 0912345678 encoded as in ThemeConfigTest.
        assertEquals("00eG", colour.getCode());
    }
}
