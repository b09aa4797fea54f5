/*
 * The canvas under MessageEditorScreen: it holds the theme and emoticon tables, lays a message out
 * in cells (one per character, an emoticon text taking a run of cells drawn as one image) wrapped
 * to the screen width, and draws it in the theme's colours under the theme's picture band. Two
 * threads run beside it: cursorThread blinks the mode 3 highlight, and animThread steps the frame
 * of the emoticon strips and theme pictures; both repaint while the screen is shown and enabled.
 * The message and layout fields are static, so they hold whichever message was loaded last.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mbridge.csms.api.AbstractCsmsSource;
import mbridge.csms.api.CsmsCodec;
import mbridge.csms.api.ThemeConfig;

public abstract class BaseScreen extends Canvas implements CommandListener, Runnable {
  /**
   * Theme tables, all ThemeConfig's: group names, themes per group, theme names ("blank" marks an
   * empty slot), background colours, and the four text colours of each theme.
   */
  public static final String[] themeGroups = ThemeConfig.groupNames;
  public static final String[][] themeNames = ThemeConfig.themeNames;
  public static final int[] themeCounts = {themeNames[0].length, themeNames[1].length,
      themeNames[2].length};
  public static final int[][] themeBackgrounds = ThemeConfig.backgroundColors;
  public static final int[][][] themeColors = ThemeConfig.textColors;
  /**
   * The shown theme; themeCounter cycles 0 to 19 as MessageEditorScreen steps through themes.
   */
  public static int themeGroup = 0;
  public static int themeIndex = 0;
  public static int themeCounter = 0;
  /**
   * Set by applyTheme for the picture groups 1 and 2: the picture band stays at the top and only
   * the area below it is filled with the background.
   */
  public static boolean fillBelowHeader = false;

  /**
   * Emoticon texts as the user types them (also the emoticon grid's labels), and their names: the
   * image of emoticon i is /emt/<name with '_' for ' '>.png, a strip of 8 frames of
   * emoticonFrameHeight pixels each.
   */
  public static final String[] emoticonTexts = {"(^0^)~", "*^^*", "^^;", ":-)", ":-(", ";-)",
      ":-D", ":-P", ":-O", "T_T", "-_-", ">_<", "^_^", "o_O", ":-*", "<3", "|-)", "8-)", ":-|",
      "(^o^)/"};
  public static final String[] emoticonNames = {"cheer", "blush", "sweat", "smile", "sad", "wink",
      "big grin", "tongue", "surprise", "cry", "bored", "ouch", "happy", "confused", "kiss", "love",
      "sleepy", "cool", "neutral", "hooray"};
  public static final int emoticonFrameHeight = 16;

  /**
   * The message: its text, one colour code per character (0 to 3 pick a theme colour, 4 is added
   * for bold), its characters, true where a wrapped line starts, and per cell -2 for a character,
   * -1 for a later cell of an emoticon or the emoticon's id on its first cell. The arrays hold one
   * cell more than the text, and layoutText makes them longer for a text past maxLength.
   */
  public static int maxLength = 200;
  public static String messageText = "";
  public static int[] charColors = new int[maxLength + 1];
  public static char[] messageChars = new char[maxLength + 1];
  public static boolean[] lineStarts = new boolean[maxLength + 1];
  public static int[] emoticonIds = new int[maxLength + 1];

  /**
   * Fonts: the message text, the label rows and the theme name.
   */
  public static Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
      Font.SIZE_MEDIUM);
  public static Font infoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * Characters a line may break after, or before for the opening brackets ([{<.
   */
  public static char[] breakChars = " ,.!?;:-([{<)]}>/\\~*+=&".toCharArray();

  /**
   * Layout: lineCount is the index of the last line and currentLine the cursor's. A line is a font
   * or emoticon high plus 3 pixels, the last two holding the cursor underline at cursorOffset.
   * textTop is where line 0 starts, scrollOffset the (negative) scroll, and visibleHeight the
   * height refreshLayout finds once the screen is shown, 0 before.
   */
  public static int lineCount = 0;
  public static int currentLine = 0;
  public static int lineHeight = Math.max(messageFont.getHeight(), emoticonFrameHeight) + 3;
  public static int cursorOffset = lineHeight - 3;
  public static int textLeft = 4;
  public static int textTop = 0;
  public static int scrollOffset = 0;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static int visibleHeight = 0;

  /**
   * The threads; each loops while its field holds it, so clearing the field ends it.
   */
  public static Thread cursorThread = null;
  public Thread animThread = null;

  /** The app's string source. */
  public AbstractCsmsSource texts;
  /** Back to the list; added here, and MessageEditorScreen shows it in modes 4 to 6. */
  public Command defaultCommand;
  /** The loaded emoticon images. */
  public EmoticonTable emoticons = new EmoticonTable();
  /** Height of the picture band (0 without a picture) and the margin above the picture in it. */
  public int headerHeight = 0;
  public int headerOffset = 0;
  /** paint draws only while a message is loaded and laid out. */
  public boolean ready = false;
  /** Flipped by cursorThread; the mode 3 colour box is drawn white while it is set. */
  public boolean highlight = false;

  private static final int PICTURE_FRAMES = 2;
  // The frames of the shown theme picture, null when the theme has none.
  private Image[] pictureFrames = null;
  // Animation step 0 to 7: the emoticon frame; the picture frame is this modulo PICTURE_FRAMES.
  private int frame = 0;
  private boolean enabled = true;

  public BaseScreen(ColorSMS owner, String title) {
    setTitle(title);
    setCommandListener(this);
    texts = ColorSMS.strings;
    screenWidth = getWidth();
    screenHeight = getHeight();
    defaultCommand = new Command(texts.lookupName(2019), Command.BACK, 1);
    addCommand(defaultCommand);
    animThread = new Thread(this);
    animThread.start();
    if (cursorThread == null) {
      cursorThread = new Thread(this);
      cursorThread.start();
    }
  }

  protected abstract void paintBody(Graphics g);

  protected void paint(Graphics g) {
    if (ready) {
      paintBody(g);
    }
  }

  /**
   * Called once the screen is shown, when getHeight gives the visible height.
   */
  public void refreshLayout() {
    visibleHeight = getHeight();
    repaint();
  }

  /**
   * The loop of both threads: every 500 ms cursorThread flips highlight, every 200 ms animThread
   * steps the frame, and each repaints a shown, enabled screen.
   */
  public void run() {
    Thread self = Thread.currentThread();
    boolean blinker = self == cursorThread;
    while (blinker ? self == cursorThread : self == animThread) {
      try {
        Thread.sleep(blinker ? 500 : 200);
      } catch (InterruptedException e) {
      }
      if (blinker) {
        highlight = !highlight;
      } else {
        frame = (frame + 1) % 8;
      }
      if (enabled && ready && isShown()) {
        repaint();
      }
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Ends both threads and drops the images.
   */
  public void release() {
    enabled = false;
    cursorThread = null;
    animThread = null;
    pictureFrames = null;
    emoticons.load(null);
  }

  /**
   * Loads the picture frames /img/<theme name>Bg_<frame>.png for groups 1 and 2 and sizes the band
   * from frame 0; group 0, or a picture that cannot be read, leaves no band.
   */
  public void applyTheme() {
    fillBelowHeader = themeGroup != 0;
    pictureFrames = null;
    headerHeight = 0;
    headerOffset = 0;
    if (fillBelowHeader) {
      Image[] frames = new Image[PICTURE_FRAMES];
      for (int f = 0; f < PICTURE_FRAMES; f++) {
        frames[f] = CsmsCodec.loadImage("/img/" + themeNames[themeGroup][themeIndex] + "Bg_" + f
            + ".png");
      }
      if (frames[0] != null) {
        pictureFrames = frames;
        headerOffset = 2;
        headerHeight = frames[0].getHeight() + 2 * headerOffset;
      }
    }
  }

  /**
   * Draws the picture band at y, the current frame centred, on the theme background when fill is
   * set.
   */
  public void drawTitle(Graphics g, int x, int y, boolean fill) {
    if (pictureFrames == null) {
      return;
    }
    if (fill) {
      g.setColor(themeBackgrounds[themeGroup][themeIndex]);
      g.fillRect(x, y, screenWidth - x, headerHeight);
    }
    Image picture = pictureFrames[frame % PICTURE_FRAMES];
    if (picture == null) {
      picture = pictureFrames[0];
    }
    g.drawImage(picture, x + (screenWidth - x - picture.getWidth()) / 2, y + headerOffset,
        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Fills the cells of the first length characters of text and wraps them to the screen width
   * less textLeft on each side. A line breaks after '\n', else on overflow at the last place a
   * break is allowed (around a break character or an emoticon), or before the cell that overflows;
   * a space never overflows, so it stays at the end of its line.
   */
  public void layoutText(String text, int length, Font font) {
    if (length >= lineStarts.length) {
      charColors = new int[length + 1];
      messageChars = new char[length + 1];
      lineStarts = new boolean[length + 1];
      emoticonIds = new int[length + 1];
    }
    text.getChars(0, length, messageChars, 0);
    for (int i = 0; i <= length; i++) {
      lineStarts[i] = false;
      emoticonIds[i] = -2;
    }
    for (int i = 0; i < length; i++) {
      int id = indexOfTokenAt(text, i);
      if (id >= 0 && i + emoticonTexts[id].length() <= length) {
        emoticonIds[i] = id;
        for (int k = emoticonTexts[id].length() - 1; k > 0; k--) {
          emoticonIds[++i] = -1;
        }
      }
    }

    int maxWidth = screenWidth - 2 * textLeft;
    int lineWidth = 0;
    int breakAt = -1;
    int widthSinceBreak = 0;
    lineCount = 0;
    for (int i = 0; i < length; ) {
      int id = emoticonIds[i];
      int next = id >= 0 ? i + emoticonTexts[id].length() : i + 1;
      if (i > 0) {
        if (messageChars[i - 1] == '\n') {
          lineStarts[i] = true;
          lineWidth = 0;
          breakAt = -1;
        } else if (id >= 0 || emoticonIds[i - 1] != -2
            || isBreakAt(text, i - 1, breakChars, breakChars.length, true)
            || isBreakAt(text, i, breakChars, breakChars.length, false)) {
          breakAt = i;
          widthSinceBreak = 0;
        }
      }
      int width = textWidth(messageChars, i, next, 0, font);
      lineWidth += width;
      widthSinceBreak += width;
      if (lineWidth > maxWidth && messageChars[i] != ' ' && i > 0 && !lineStarts[i]) {
        if (breakAt > 0) {
          lineStarts[breakAt] = true;
          lineWidth = widthSinceBreak;
        } else {
          lineStarts[i] = true;
          lineWidth = width;
        }
        breakAt = -1;
      }
      i = next;
    }
    for (int i = 1; i < length; i++) {
      if (lineStarts[i]) {
        lineCount++;
      }
    }
  }

  /**
   * Whether the character at index is one of the first count in chars and a line may break after
   * it (after) or before it (otherwise): before the opening brackets ([{<, after all others.
   */
  public boolean isBreakAt(String text, int index, char[] chars, int count, boolean after) {
    if (index < 0 || index >= text.length()) {
      return false;
    }
    char c = text.charAt(index);
    for (int k = 0; k < count && k < chars.length; k++) {
      if (chars[k] == c) {
        return after == ("([{<".indexOf(c) < 0);
      }
    }
    return false;
  }

  /**
   * width plus the drawn width of cells from to to: a character its font width ('\n' none), an
   * emoticon its image width on its first cell and nothing on the others.
   */
  public int textWidth(char[] chars, int from, int to, int width, Font font) {
    for (int i = from; i < to; i++) {
      if (emoticonIds[i] >= 0) {
        width += emoticons.getWidth(emoticonIds[i]);
      } else if (emoticonIds[i] == -2 && chars[i] != '\n') {
        width += font.charWidth(chars[i]);
      }
    }
    return width;
  }

  /**
   * Draws the laid-out message with line 0 at top (already scrolled by the caller): a character in
   * the theme colour of its code & 3, bold from code 4, an emoticon as the current frame of its
   * strip, both centred in the line above the underline rows. Characters advance by their plain
   * width, as the cursor measures them.
   */
  public void drawMessage(Graphics g, int left, int top) {
    int[] colors = themeColors[themeGroup][themeIndex];
    Font bold = Font.getFont(messageFont.getFace(), Font.STYLE_BOLD, messageFont.getSize());
    int textShift = (cursorOffset - messageFont.getHeight()) / 2;
    int iconShift = (cursorOffset - emoticonFrameHeight) / 2;
    int x = left;
    int y = top;
    int length = messageText.length();
    for (int i = 0; i < length; i++) {
      if (lineStarts[i]) {
        x = left;
        y += lineHeight;
      }
      int id = emoticonIds[i];
      Image icon = id >= 0 ? emoticons.entries[id].icon : null;
      if (icon != null) {
        int frames = Math.max(1, icon.getHeight() / emoticonFrameHeight);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y + iconShift, icon.getWidth(), emoticonFrameHeight);
        g.drawImage(icon, x, y + iconShift - frame % frames * emoticonFrameHeight,
            Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
      } else if (id != -1 && messageChars[i] != '\n') {
        // A character, or an emoticon whose image is missing, drawn as its text
        g.setColor(colors[charColors[i] & 3]);
        g.setFont(charColors[i] >= 4 ? bold : messageFont);
        if (id >= 0) {
          g.drawString(emoticonTexts[id], x, y + textShift, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawChar(messageChars[i], x, y + textShift, Graphics.TOP | Graphics.LEFT);
        }
      }
      x += textWidth(messageChars, i, i + 1, 0, messageFont);
    }
  }

  /**
   * Lays the message out again once its emoticon images are loaded, since their widths move the
   * line breaks, and repaints.
   */
  public void updateLayout() {
    layoutText(messageText, messageText.length(), messageFont);
    repaint();
  }

  /**
   * Forgets the shown message's cells, lines, cursor line, scroll and emoticon images. The text
   * and colours stay while a message is ready, since the actions that leave the screen pass them
   * on after this call; loadMessage clears ready first, and then the colours are zeroed for the
   * next message.
   */
  public void clearState() {
    for (int i = 0; i < lineStarts.length; i++) {
      if (!ready) {
        charColors[i] = 0;
      }
      lineStarts[i] = false;
      emoticonIds[i] = -2;
    }
    lineCount = 0;
    currentLine = 0;
    scrollOffset = 0;
    emoticons.load(null);
  }

  /**
   * The id of the first emoticon text in text from index from, -1 when none.
   */
  public static int findEmoticon(String text, int from) {
    for (int i = from; i < text.length(); i++) {
      int id = indexOfTokenAt(text, i);
      if (id >= 0) {
        return id;
      }
    }
    return -1;
  }

  /**
   * The id of the longest emoticon text starting exactly at i, -1 when none.
   */
  public static int indexOfTokenAt(String text, int i) {
    int found = -1;
    for (int id = 0; id < emoticonTexts.length; id++) {
      if (text.startsWith(emoticonTexts[id], i)
          && (found < 0 || emoticonTexts[id].length() > emoticonTexts[found].length())) {
        found = id;
      }
    }
    return found;
  }

  /**
   * Holder for an indexed image with a selection flag. Plain holder with package-visible fields,
   * set either to zero, null and false or from the three constructor arguments.
   */
  static class EmoticonEntry {
    int index = 0;

    Image icon = null;

    boolean selected = false;

    public EmoticonEntry() {
      index = 0;
      icon = null;
      selected = false;
    }

    public EmoticonEntry(int index, Image icon, boolean selected) {
      this.index = index;
      this.icon = icon;
      this.selected = selected;
    }
  }

  /**
   * One EmoticonEntry per emoticon id: icon is its image strip, selected whether the shown
   * message uses it.
   */
  public static class EmoticonTable {
    EmoticonEntry[] entries = new EmoticonEntry[emoticonTexts.length];

    EmoticonTable() {
      for (int id = 0; id < entries.length; id++) {
        entries[id] = new EmoticonEntry(id, null, false);
      }
    }

    /**
     * Keeps the images of the ids found in cells (negative cells skipped), loading the missing
     * ones, and drops the others; null drops all.
     */
    public void load(int[] cells) {
      for (int id = 0; id < entries.length; id++) {
        entries[id].selected = false;
      }
      for (int i = 0; cells != null && i < cells.length; i++) {
        if (cells[i] >= 0) {
          entries[cells[i]].selected = true;
        }
      }
      for (int id = 0; id < entries.length; id++) {
        if (!entries[id].selected) {
          entries[id].icon = null;
        } else if (entries[id].icon == null) {
          entries[id].icon = MessageEditorScreen.getEmoticonImage(id);
        }
      }
    }

    /** The image width, or the text width when the image is missing. */
    public int getWidth(int id) {
      Image icon = entries[id].icon;
      return icon != null ? icon.getWidth() : messageFont.stringWidth(emoticonTexts[id]);
    }

    public String getText(int id) {
      return emoticonTexts[id];
    }
  }
}
