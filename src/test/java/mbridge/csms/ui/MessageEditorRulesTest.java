/*
 * Checks helpers of the message editor against fixed tables, with the app started and showing
 * screen 13 so that ColorSMS.messageForm exists. The tests cover setColorAt on the shared
 * BaseScreen.charColors, countWords against splitWords, wordLengthAt on BaseScreen.messageText,
 * and drawWrapped drawn into a recording Graphics.
 */
package mbridge.csms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The colour and word rules of the message editor. */
public class MessageEditorRulesTest extends AppHarness {
    private static MessageEditorScreen editor;

    @BeforeClass
    public static void startApp() throws Exception {
        start();
        app.showScreen(13);
        editor = ColorSMS.messageForm;
    }

    @Test
    public void setColorAtKeepsBoldUnderAColourAndFourTogglesIt() {
        // Traced from 0: 2 gives 2, 4 adds the 4 flag (6), 1 keeps it (5), 4 clears it (1), 4 sets
        // it again (5), 5 leaves 5, 3 gives 7.
        int[] steps = {2, 4, 1, 4, 4, 5, 3};
        int[] after = {2, 6, 5, 1, 5, 5, 7};
        // charColors is static, so cell 0 is reset to start the trace from a known value.
        BaseScreen.charColors[0] = 0;
        for (int k = 0; k < steps.length; k++) {
            editor.setColorAt(steps[k], 0);
            assertEquals("after " + steps[k], after[k], BaseScreen.charColors[0]);
        }
    }

    @Test
    public void countWordsAndSplitWordsAgreeOnWordStarts() {
        String[] texts = {"", "hi there", "a b", " hi  you", "ab ", "one two three"};
        // Leading and doubled spaces start no word, so " hi  you" has words at 1 and 5, and a
        // trailing space adds none.
        int[][] starts = {{}, {0, 3}, {0, 1}, {1, 5}, {0}, {0, 4, 8}};
        for (int k = 0; k < texts.length; k++) {
            int words = editor.countWords(texts[k]);
            assertEquals(texts[k], starts[k].length, words);
            assertArrayEquals(texts[k], starts[k], editor.splitWords(texts[k], words));
        }
    }

    @Test
    public void wordLengthAtRunsFromTheSpaceToTheNextSpaceOrTheLastCharacter() {
        BaseScreen.messageText = "ab cd ef";
        // The length runs from the given space to the next space, 5 - 2 = 3; with no later space
        // it runs to the last index, 7 - 5 = 2.
        assertEquals(3, editor.wordLengthAt(2));
        assertEquals(2, editor.wordLengthAt(5));
        BaseScreen.messageText = "ab cd";
        assertEquals(2, editor.wordLengthAt(2));
    }

    @Test
    public void aNoticeOfManyLinesIsDrawnWhole() throws Exception {
        Field built = MessageEditorScreen.class.getDeclaredField("linesBuilt");
        built.setAccessible(true);
        // Clears the static flag so the next drawWrapped call wraps the text afresh instead of
        // using lines built by earlier tests.
        built.set(null, false);
        String text = String.join(" ", Collections.nCopies(60, "notice"));
        Consumer<Graphics> draw = g -> editor.drawWrapped(4, 0, 12, g, Font.getDefaultFont(), text);
        new RegistrationTest.Drawn(draw); // the first call only wraps
        List<String> lines = new RegistrationTest.Drawn(draw).texts;
        assertTrue(lines.size() > 10);
        // Joining the drawn lines gives back the exact text, so no characters are dropped or added
        // at line breaks.
        assertEquals(text, String.join("", lines));
    }
}
