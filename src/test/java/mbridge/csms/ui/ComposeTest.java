/*
 * Drives the compose path as a user would: the text box, the colour editor with its themes, colour
 * mode, preview and the round trip back to editing. It then saves a draft that CsmsCodec reads
 * back, and inserts emoticons from the grid up to the limit. Most checks read static fields of
 * BaseScreen and MessageEditorScreen, so each step starts from the state the last one left. Both
 * tests begin at the main menu.
 */
package mbridge.csms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.LcduiAccess;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import mbridge.csms.api.CsmsCodec;
import mbridge.csms.api.CsmsMessage;

public class ComposeTest extends AppHarness {
    @BeforeClass
    public static void startApp() throws Exception {
        startRegistered();
    }

    private static String theme() {
        return BaseScreen.themeNames[BaseScreen.themeGroup][BaseScreen.themeIndex];
    }

    /**
     * One number per theme for comparing and for the set below; for example, group 2, index 5
     * gives 205.
     */
    private static int themeId() {
        return BaseScreen.themeGroup * 100 + BaseScreen.themeIndex;
    }

    /**
     * Sends a raw key code such as KEY_NUM2, whereas key() turns a game action into the canvas's
     * code.
     */
    private static void digit(int keyCode) {
        LcduiAccess.key(current(), keyCode);
    }

    @Test
    public void compose() throws Exception {
        mainMenu();
        // Row 0 of the main menu opens the compose box, which takes at most 200 characters.
        select(0);
        ComposeBox box = showing(ComposeBox.class);
        assertEquals(200, box.getMaxSize());
        // OK on an empty box shows notice 5021, and button 2002 returns to the same box instance.
        press(2000);
        assertPopup(5021);
        press(2002);
        assertSame(box, showing(ComposeBox.class));

        String text = "Hi COLOUR world\n2\n3\n4\n5\n6\n7\n8\n9\n10";
        box.setString(text);
        press(2000);
        showing(MessageEditorScreen.class);
        assertEquals(text, BaseScreen.messageText);
        int[] c = BaseScreen.charColors;
        // words "Hi ", "COLOUR " (capitals: bold) and the rest, each in one colour unlike its neighbour
        int[] starts = {0, 3, 10, text.length()};
        for (int w = 0; w < 3; w++) {
            for (int i = starts[w]; i < starts[w + 1]; i++) {
                assertEquals("cell " + i, c[starts[w]], c[i]);
            }
        }
        // Colours 1 to 3 are plain and 4 and up are bold (base plus 4); the bold capital word's
        // base differs from both of its neighbours.
        assertTrue(c[0] > 0 && c[0] < 4 && c[3] >= 4 && c[10] < 4);
        assertTrue(c[0] != c[3] - 4 && c[3] - 4 != c[10]);
        assertFalse(theme().equalsIgnoreCase("blank"));

        // down walks through every theme but the blank ones and comes back; up steps back
        int named = 0;
        // Counts the non-blank themes; that many DOWN presses must show as many distinct themes,
        // none blank, and end at the first.
        for (String[] group : BaseScreen.themeNames) {
            for (String name : group) {
                named += name.equalsIgnoreCase("blank") ? 0 : 1;
            }
        }
        int first = themeId();
        Set<Integer> seen = new HashSet<>();
        int before = first;
        for (int k = 0; k < named; k++) {
            // before holds the theme shown before the last DOWN, which UP must bring back.
            before = themeId();
            key(Canvas.DOWN);
            assertFalse(theme().equalsIgnoreCase("blank"));
            seen.add(themeId());
        }
        assertEquals(named, seen.size());
        assertEquals(first, themeId());
        key(Canvas.UP);
        assertEquals(before, themeId());

        // colour mode: 2 colours 'H' and moves on, 5 makes 'i' bold in place, right moves to the
        // space, 4 colours the word after it, left steps back, down goes to the next line
        press(2021);
        // In mode 3, digit n gives colour n-1 to the cursor cell and moves on, while 5 adds the
        // bold 4 in place.
        assertEquals(3, MessageEditorScreen.mode);
        int i1 = c[1];
        digit(Canvas.KEY_NUM2);
        assertEquals(1, c[0]);
        assertEquals(1, MessageEditorScreen.cursorIndex);
        digit(Canvas.KEY_NUM5);
        assertEquals(i1 + 4, c[1]);
        key(Canvas.RIGHT);
        assertEquals(2, MessageEditorScreen.cursorIndex);
        // From the space at cell 2, key 4 colours cells 3 to 9 with 3 plus the bold 4 and leaves
        // the cursor on the last of them.
        digit(Canvas.KEY_NUM4);
        for (int i = 3; i < 10; i++) {
            assertEquals(3 + 4, c[i]);
        }
        assertEquals(9, MessageEditorScreen.cursorIndex);
        key(Canvas.LEFT);
        assertEquals(8, MessageEditorScreen.cursorIndex);
        key(Canvas.DOWN);
        assertEquals(1, BaseScreen.currentLine);
        assertEquals(17, MessageEditorScreen.cursorIndex);
        digit(Canvas.KEY_NUM1);
        assertEquals(0, c[17]);
        // Runs the editor's drawing once over the changed cells.
        LcduiAccess.paint(current());

        // preview scrolls down and back
        press(2025);
        // In preview (mode 1), DOWN scrolls one line, adding one to scrollLines and taking
        // lineHeight off scrollOffset; UP restores the offset.
        assertEquals(1, MessageEditorScreen.mode);
        int lines = MessageEditorScreen.scrollLines;
        int offset = BaseScreen.scrollOffset;
        key(Canvas.DOWN);
        assertEquals(lines + 1, MessageEditorScreen.scrollLines);
        assertEquals(offset - BaseScreen.lineHeight, BaseScreen.scrollOffset);
        key(Canvas.UP);
        assertEquals(offset, BaseScreen.scrollOffset);

        // edit goes back to the text, and OK brings it back with its colours and theme
        int[] colours = Arrays.copyOf(c, text.length());
        // The colours and theme are kept before the round trip through the text box so they can be
        // compared after it.
        int theme = themeId();
        press(2024);
        assertEquals(text, showing(ComposeBox.class).getString());
        press(2000);
        showing(MessageEditorScreen.class);
        assertArrayEquals(colours, Arrays.copyOf(BaseScreen.charColors, text.length()));
        assertEquals(theme, themeId());

        // save to drafts
        press(2026);
        // Saving shows notice 5032, and its button returns to the editor.
        assertPopup(5032);
        press(2000);
        showing(MessageEditorScreen.class);
        // stored waits for the SMS worker to go idle before opening the store; the one draft must
        // decode to the same text, colours and theme.
        CsmsMessage[] drafts = stored("CSMS_DRAFTS");
        assertEquals(1, drafts.length);
        assertTrue(CsmsCodec.parseMessage(drafts[0].getContent()));
        assertEquals(text, CsmsCodec.messageText);
        assertArrayEquals(colours, CsmsCodec.charCodes);
        assertEquals(theme, CsmsCodec.themeGroup * 100 + CsmsCodec.themeIndex);
    }

    /** Puts the text box's caret at index, as the phone's cursor keys do (the emulator's own setter). */
    private static void caret(ComposeBox box, int index) throws Exception {
        // MIDP's TextBox has no public caret setter, so the emulator's method is fetched and
        // opened by reflection.
        Method m = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
        m.setAccessible(true);
        m.invoke(box, index);
    }

    @Test
    public void emoticons() throws Exception {
        mainMenu();
        select(0);
        ComposeBox box = showing(ComposeBox.class);
        box.setString("ab");
        // With the caret after "a", the emoticon picked goes in between.
        caret(box, 1);
        press(2033);
        showing(EmojiGridCanvas.class);
        // These moves end on the emoticon written *^^*; FIRE inserts it and returns to the same
        // box.
        key(Canvas.DOWN);
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.UP);
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        // MicroEmulator 2.0.4's TextField.insert drops the character at the caret ("b" here)
        waitUntil("the emoticon is inserted", () -> box.getString().startsWith("a*^^*"));
        assertSame(box, current());

        // A second pick at the end of the text, made with command 2030 this time, adds ^^;.
        String before = box.getString();
        caret(box, before.length());
        press(2033);
        showing(EmojiGridCanvas.class);
        key(Canvas.RIGHT);
        press(2030);
        waitUntil("the emoticon is inserted", () -> box.getString().equals(before + "^^;"));

        // the editor lays each emoticon out as one cell run with its image
        press(2000);
        MessageEditorScreen editor = showing(MessageEditorScreen.class);
        int end = before.length();
        // For each cell, the plain "a" holds -2, and an emoticon's first cell holds its id with -1
        // on the rest: *^^* is 1,-1,-1,-1 and the final ^^; is 2,-1,-1.
        assertArrayEquals(new int[] {-2, 1, -1, -1, -1}, Arrays.copyOf(BaseScreen.emoticonIds, 5));
        assertArrayEquals(new int[] {2, -1, -1}, Arrays.copyOfRange(BaseScreen.emoticonIds, end, end + 3));
        // Both emoticons used have their images loaded.
        assertNotNull(editor.emoticons.entries[1].icon);
        assertNotNull(editor.emoticons.entries[2].icon);
        LcduiAccess.paint(editor);

        // nine emoticons take one more, ten are the most a message may hold
        mainMenu();
        // A fresh text with nine emoticons takes a tenth from the grid; box still refers to this
        // compose box, because the app reuses it.
        select(0);
        showing(ComposeBox.class).setString(":-):-(;-):-D:-P:-OT_T-_->_<");
        press(2033);
        showing(EmojiGridCanvas.class);
        press(2030);
        waitUntil("the tenth is inserted", () -> box.getString().endsWith(">_<^^;"));
        // Opening the grid at ten emoticons shows notice 5042, and its button leads back to the
        // box.
        press(2033);
        assertPopup(5042);
        press(2000);
        showing(ComposeBox.class);
    }
}
