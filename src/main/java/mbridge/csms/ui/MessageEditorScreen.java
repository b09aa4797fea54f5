/*
 * Shows one coloured SMS message on a canvas screen and lets the user view it, recolour it
 * character by character and act on it, with behaviour chosen by the static mode value. A message
 * arrives through loadMessage or loadMessageWithTime, which pick a theme, lay out the text, set
 * the per-character colours and call setMode, which swaps the soft-key commands. keyPressed,
 * keyRepeated, paintBody and commandAction all branch on mode: mode 3 moves a cursor and colours
 * text, mode 2 cycles themes, modes 4 to 8 show sender and date rows, and mode 9 shows an emoticon
 * message. Key handlers change the cursor and scroll fields, and the next paint reads them.
 */
package mbridge.csms.ui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mbridge.csms.api.CsmsCodec;
import mbridge.csms.impl.LicenseManager;

/**
 * Works on the text, colour, theme and layout fields it inherits from BaseScreen; several of these
 * are static, as saveToDrafts shows, so they hold whichever message was loaded last.
 */
public class MessageEditorScreen extends BaseScreen {
  /**
   * Receives every action this screen hands on, such as composing, showing other screens or
   * opening store items.
   */
  private ColorSMS owner = null;
  /**
   * Sender drawn beside the phone icon in the label rows; loadMessageWithTime replaces it on every
   * call, so the default only shows before the first call.
   */
  private static String senderNumber = "010";
  /**
   * Date and time text drawn beside the clock icon; loadMessageWithTime rebuilds it from the
   * message timestamp.
   */
  private static String dateLabel = "00/00";
  /**
   * Current mode, 1 to 9, read by the key, paint and command dispatch; static, so every instance
   * shares it. setMode only stores 2 and 4 to 9, while 1 and 3 are reached through commandAction.
   */
  public static int mode = 0;
  /**
   * How many lineHeight steps the view is scrolled; each scroll down adds one and subtracts
   * lineHeight from scrollOffset, and the scroll-back methods undo a step only while it is above
   * zero.
   */
  public static int scrollLines = 0;

  private Command cmdPicture;
  private Command cmdFontStyle;
  private Command cmdEditText;
  private Command cmdSend;
  private Command cmdPreview;
  private Command cmdSaveDraft;
  private Command cmdBack;
  private Command cmdInboxReply;
  private Command cmdInboxForward;
  private Command cmdInboxDelete;
  private Command cmdOutboxForward;
  private Command cmdOutboxDelete;
  private Command cmdOutboxSend;
  private Command cmdTemplateSend;
  private Command cmdTemplateForward;
  private Command cmdEmoticonAdd;
  private Command cmdEmoticonBack;
  private Command cmdSentBack;
  private Command cmdSentForward;
  private Command cmdSentDelete;
  private Command cmdArchiveBack;
  private Command cmdArchiveForward;
  private Command cmdArchiveDelete;

  /**
   * Overlay drawn over the colour swatches in mode 3; its height also sets how far above the
   * bottom the cursor may go before the view scrolls.
   */
  public static Image selectedCheckIcon = null;
  /**
   * Marks drawn on the swatches for colours 0 to 3 when that swatch colour is in the light list.
   */
  public static Image digit1Icon = null;
  public static Image digit2Icon = null;
  public static Image digit3Icon = null;
  public static Image digit4Icon = null;
  /**
   * Background image behind the theme name in the mode 2 footer.
   */
  public static Image selectionBgIcon = null;
  /**
   * Label-row icons: dateIcon before dateLabel, toTelIcon when useCustomText is set and
   * fromTelIcon otherwise.
   */
  public static Image dateIcon = null;
  public static Image fromTelIcon = null;
  public static Image toTelIcon = null;
  /**
   * Pixel position of the cursor underline; cursorY is kept unscrolled and paintBody adds
   * scrollOffset when drawing it.
   */
  public static int cursorX = 0;
  public static int cursorY = 0;
  /**
   * Index of the cursor in messageChars; the movement methods step over an emoticon as a whole
   * rather than cell by cell.
   */
  public static int cursorIndex = 0;

  /**
   * Select the label layout in paintMessageInfo: useCustomText shows the to-icon rows, otherwise a
   * non-empty customText adds a row above the sender.
   */
  public static boolean useCustomText = false;
  public static String customText = "";

  /**
   * Lower edge of the header, recomputed on every paintHeader from scrollOffset and headerHeight.
   */
  int headerBottom = 0;

  /**
   * Cache used by drawWrapped and shared by all instances; loadMessageWithTime clears linesBuilt
   * so the next label paint wraps the notice text again.
   */
  private static boolean linesBuilt = false;
  private static String[] wrappedLines = null;

  // Light colours: on these backgrounds the cursor and digit marks are drawn dark
  final int[] selectedCheckColours = {16777215, 7993224, 16704512, 15793920, 16579473, 10682294, 8453931};

  /**
   * Starts in mode 2 with that mode's six commands, clears any custom label text, loads the icons
   * from resources and puts cursor and scroll at the top of the text. The paint and scroll methods
   * read these icons' sizes directly, so they are loaded here before any paint.
   */
  public MessageEditorScreen(ColorSMS owner, String title) {
    super(owner, title);
    this.owner = owner;
    mode = 2;
    useCustomText = false;
    customText = "";
    if (0 != 0) {
      cmdFontStyle = new Command(texts.lookupName(2021), Command.ITEM, 2);
      cmdPicture = new Command(texts.lookupName(2022), Command.ITEM, 2);
      cmdSend = new Command(texts.lookupName(2023), Command.ITEM, 3);
      cmdEditText = new Command(texts.lookupName(2024), Command.ITEM, 4);
      cmdPreview = new Command(texts.lookupName(2025), Command.ITEM, 5);
      cmdSaveDraft = new Command(texts.lookupName(2026), Command.ITEM, 6);
      cmdBack = new Command(texts.lookupName(2019), Command.EXIT, 7);
      // mode 4: inbox
      cmdInboxReply = new Command(texts.lookupName(2006), Command.ITEM, 3);
      cmdInboxForward = new Command(texts.lookupName(2007), Command.ITEM, 4);
      cmdInboxDelete = new Command(texts.lookupName(2005), Command.EXIT, 5);
      // mode 5: outbox
      cmdOutboxSend = new Command(texts.lookupName(2023), Command.ITEM, 3);
      cmdOutboxForward = new Command(texts.lookupName(2007), Command.ITEM, 4);
      cmdOutboxDelete = new Command(texts.lookupName(2005), Command.EXIT, 5);
      // mode 7: sent items
      cmdSentBack = new Command(texts.lookupName(2019), Command.BACK, 3);
      cmdSentForward = new Command(texts.lookupName(2007), Command.ITEM, 4);
      cmdSentDelete = new Command(texts.lookupName(2005), Command.EXIT, 5);
      // mode 6: templates
      cmdTemplateSend = new Command(texts.lookupName(2023), Command.ITEM, 3);
      cmdTemplateForward = new Command(texts.lookupName(2007), Command.EXIT, 4);
      // mode 8: archive
      cmdArchiveForward = new Command(texts.lookupName(2007), Command.ITEM, 4);
      cmdArchiveDelete = new Command(texts.lookupName(2005), Command.ITEM, 5);
      cmdArchiveBack = new Command(texts.lookupName(2019), Command.EXIT, 6);
      // mode 9: emoticon viewer
      cmdEmoticonAdd = new Command(texts.lookupName(2030), Command.ITEM, 3);
      cmdEmoticonBack = new Command(texts.lookupName(2019), Command.BACK, 4);
    }
    else {
      // Within one mode's set the text ids differ; the same ids are reused across modes because
      // setMode adds only one set at a time.
      cmdFontStyle = new Command(texts.lookupName(2021), Command.BACK, 1);
      cmdPicture = new Command(texts.lookupName(2022), Command.BACK, 1);
      cmdSend = new Command(texts.lookupName(2023), Command.ITEM, 2);
      cmdEditText = new Command(texts.lookupName(2024), Command.ITEM, 3);
      cmdPreview = new Command(texts.lookupName(2025), Command.ITEM, 4);
      cmdSaveDraft = new Command(texts.lookupName(2026), Command.ITEM, 5);
      cmdBack = new Command(texts.lookupName(2019), Command.ITEM, 6);
      // mode 4: inbox
      cmdInboxReply = new Command(texts.lookupName(2006), Command.ITEM, 2);
      cmdInboxForward = new Command(texts.lookupName(2007), Command.ITEM, 3);
      cmdInboxDelete = new Command(texts.lookupName(2005), Command.ITEM, 4);
      // mode 5: outbox
      cmdOutboxSend = new Command(texts.lookupName(2023), Command.ITEM, 2);
      cmdOutboxForward = new Command(texts.lookupName(2007), Command.ITEM, 3);
      cmdOutboxDelete = new Command(texts.lookupName(2005), Command.ITEM, 4);
      // mode 7: sent items
      cmdSentBack = new Command(texts.lookupName(2019), Command.BACK, 2);
      cmdSentForward = new Command(texts.lookupName(2007), Command.ITEM, 3);
      cmdSentDelete = new Command(texts.lookupName(2005), Command.ITEM, 4);
      // mode 6: templates
      cmdTemplateSend = new Command(texts.lookupName(2023), Command.ITEM, 2);
      cmdTemplateForward = new Command(texts.lookupName(2007), Command.ITEM, 3);
      // mode 8: archive
      cmdArchiveBack = new Command(texts.lookupName(2019), Command.BACK, 2);
      cmdArchiveForward = new Command(texts.lookupName(2007), Command.ITEM, 3);
      cmdArchiveDelete = new Command(texts.lookupName(2005), Command.ITEM, 4);
      // mode 9: emoticon viewer
      cmdEmoticonAdd = new Command(texts.lookupName(2030), Command.ITEM, 3);
      cmdEmoticonBack = new Command(texts.lookupName(2019), Command.BACK, 4);
    }

    // The base screen's default command is dropped here; setMode adds it back only for modes 4, 5
    // and 6.
    removeCommand(defaultCommand);
    addCommand(cmdFontStyle);
    addCommand(cmdEditText);
    addCommand(cmdSend);
    addCommand(cmdPreview);
    addCommand(cmdSaveDraft);
    addCommand(cmdBack);
    setTitle(texts.lookupName(3007));
    selectedCheckIcon = CsmsCodec.loadImage("/icons/cbSel.png");
    digit1Icon = CsmsCodec.loadImage("/icons/num1.png");
    digit2Icon = CsmsCodec.loadImage("/icons/num2.png");
    digit3Icon = CsmsCodec.loadImage("/icons/num3.png");
    digit4Icon = CsmsCodec.loadImage("/icons/num4.png");

    selectionBgIcon = CsmsCodec.loadImage("/icons/bgSel.png");

    // clock (time)
    dateIcon = CsmsCodec.loadImage("/icons/dec_Date.png");
    // phone (sender)
    fromTelIcon = CsmsCodec.loadImage("/icons/dec_TelFrom.png");
    // phone (recipient)
    toTelIcon = CsmsCodec.loadImage("/icons/dec_TelTo.png");

    // Derives cursorX, textTop and cursorY from the base screen's current layout values, after
    // mode has been set to 2 above.
    resetLayout();
  }

  /**
   * A null text is stored as empty, so paintMessageInfo can compare customText without a null check
   * and then uses the sender-and-date layout.
   */
  public void setCustomText(boolean boolValue, String stringValue) {
    useCustomText = boolValue;
    if (stringValue == null) {
      stringValue = "";
    }
    customText = stringValue;
  }

  /**
   * Resolves the game action once and passes it with isRepeat false to the current mode's handler.
   * Modes 4, 5, 7 and 8 share handleViewerKeys since all four draw label rows below the text; any
   * other mode value ignores the key.
   */
  protected void keyPressed(int keyCode) {
    int gameAction = getGameAction(keyCode);
    switch (mode) {
      case 6:
        handleTemplateKeys(keyCode, gameAction, false);
        return;
      case 9:
        handleEmoticonKeys(keyCode, gameAction, false);
        return;
      case 4:
      case 5:
      case 7:
      case 8:
        handleViewerKeys(keyCode, gameAction, false);
        return;
      case 2:
        handleThemeKeys(keyCode, gameAction, false);
        return;
      case 3:
        handleColorKeys(keyCode, gameAction, false);
        return;
      case 1:
        handlePreviewKeys(keyCode, gameAction, false);
        return;
      default:
        return;
    }
  }

  /**
   * Same dispatch as keyPressed with isRepeat true, so the colour keys in mode 3 then colour only
   * the cursor cell.
   */
  protected void keyRepeated(int keyCode) {
    boolean isEmulator = false;

    // Repeats are ignored on the Sun wireless toolkit emulator
    try {
      // A missing platform property makes indexOf throw, and the catch treats that as not the
      // emulator, so repeats are then handled.
      String deviceName = System.getProperty("microedition.platform");
      if (deviceName.indexOf("SunMicrosystems_wtk", 0) != -1) {
        isEmulator = true;
      }
    } catch (Exception e) {
      isEmulator = false;
    }

    if (isEmulator) {
      return;
    }

    int gameAction = getGameAction(keyCode);
    switch (mode) {
      case 6:
        handleTemplateKeys(keyCode, gameAction, true);
        return;
      case 9:
        handleEmoticonKeys(keyCode, gameAction, true);
        return;
      case 4:
      case 5:
      case 7:
      case 8:
        handleViewerKeys(keyCode, gameAction, true);
        return;
      case 2:
        handleThemeKeys(keyCode, gameAction, true);
        return;
      case 3:
        handleColorKeys(keyCode, gameAction, true);
        return;
      case 1:
        handlePreviewKeys(keyCode, gameAction, true);
        return;
      default:
        return;
    }
  }

  /**
   * Zeroes the header height and offset, so text starts at the very top, only when the background
   * fills the whole screen and mode is 1 to 9; with fillBelowHeader set the header keeps its size.
   */
  public void resetScroll() {
    if (!fillBelowHeader) {
      switch (mode) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          headerHeight = 0;
          headerOffset = 0;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Every mode paints the title, background and message first; mode 2 adds the theme-name footer,
   * mode 3 the cursor underline and colour swatches, modes 4, 5, 7 and 8 the sender and date rows,
   * and modes 6 and 9 the overlay, which draws nothing.
   */
  protected void paintBody(Graphics g) {
    switch (mode) {
      case 1:
        paintHeader(g);
        return;
      case 2:
        paintHeader(g);
        paintFooter(g);
        return;
      case 3:
        paintHeader(g);
        paintCursor(g, cursorX, cursorY + scrollOffset);
        paintSwatches(g);
        return;
      case 4:
        paintHeader(g);
        paintMessageInfo(g, textLeft, textTop, lineCount, lineHeight);
        return;
      case 5:
        paintHeader(g);
        paintMessageInfo(g, textLeft, textTop, lineCount, lineHeight);
        return;
      case 6:
        paintHeader(g);
        paintOverlay(g, textLeft, textTop, lineCount, lineHeight);
        return;
      case 7:
        paintHeader(g);
        paintMessageInfo(g, textLeft, textTop, lineCount, lineHeight);
        return;
      case 8:
        paintHeader(g);
        paintMessageInfo(g, textLeft, textTop, lineCount, lineHeight);
        return;
      case 9:
        paintHeader(g);
        paintOverlay(g, textLeft, textTop, lineCount, lineHeight);
        return;
      default:
        return;
    }
  }

  public void paintHeader(Graphics g) {
    // The title is drawn at scrollOffset, so it scrolls away together with the text.
    drawTitle(g, 0, scrollOffset, true);
    headerBottom = scrollOffset + headerHeight;
    // textTop is recomputed on every paint, so scroll methods only change scrollOffset, and scroll
    // checks that read textTop see the value from the last paint. Example: scrollOffset -16,
    // headerHeight 20 and lineHeight 16 give headerBottom 4 and textTop 12.
    textTop = headerBottom + lineHeight / 2;
    g.setColor(themeBackgrounds[themeGroup][themeIndex]);
    // With fillBelowHeader the title just drawn is kept and only the area below it is cleared.
    if (fillBelowHeader) {
      g.fillRect(0, headerBottom, screenWidth, screenHeight - headerBottom);
    } else {
      g.fillRect(0, 0, screenWidth, screenHeight);
    }

    drawMessage(g, textLeft, textTop);
  }

  /**
   * Draws the sender, date and an optional notice below the message, using infoFont in the theme's
   * fourth colour; icons sit 4 pixels in and text starts 3 pixels after the icon's width.
   */
  public void paintMessageInfo(Graphics g, int left, int top, int lines, int rowHeight) {
    int iconHeight = toTelIcon.getHeight();
    int baseline = infoFont.getBaselinePosition();
    g.setFont(infoFont);
    g.setColor(themeColors[themeGroup][themeIndex][3]);
    int firstRow = (lines + 2) * rowHeight;
    if (baseline >= iconHeight) {
      int secondRow = firstRow + baseline + 2;
      int thirdRow = secondRow + baseline + 2;
      int fourthRow = thirdRow + baseline + 2;
      int fifthRow = fourthRow + baseline + 2;
      int iconShift = (baseline - iconHeight) / 2;
      // Three layouts: useCustomText shows sender and date with the to-icon; a non-empty
      // customText takes the first row with sender second, date third and any notice on the fifth;
      // otherwise sender, date and the notice on the fourth row.
      if (useCustomText) {
        g.drawString(senderNumber, 7 + toTelIcon.getWidth(), top + firstRow, 20);
        g.drawString(dateLabel, 7 + dateIcon.getWidth(), top + secondRow, 20);
        g.drawImage(toTelIcon, 4, top + firstRow + iconShift, 20);
        g.drawImage(dateIcon, 4, top + secondRow + iconShift, 20);
      } else if (customText.compareTo("") != 0) {
        g.drawString(customText, 7 + fromTelIcon.getWidth(), top + firstRow, 20);
        g.drawString(senderNumber, 7 + fromTelIcon.getWidth(), top + secondRow, 20);
        g.drawString(dateLabel, 7 + dateIcon.getWidth(), top + thirdRow, 20);
        // The notice is text 5027 when CsmsCodec.verified is false, text 5028 when it is true
        // and fallback is set, and absent otherwise; drawWrapped keeps the first text it wraps
        // until linesBuilt is cleared.
        if (!CsmsCodec.verified) {
          drawWrapped(4, top + fifthRow, baseline + 2, g, messageFont, texts.lookupName(5027));
        } else if (CsmsCodec.fallback) {
          drawWrapped(4, top + fifthRow, baseline + 2, g, messageFont, texts.lookupName(5028));
        }
        g.drawImage(fromTelIcon, 4, top + firstRow + iconShift, 20);
        g.drawImage(dateIcon, 4, top + thirdRow + iconShift, 20);
      } else {
        g.drawString(senderNumber, 7 + fromTelIcon.getWidth(), top + firstRow, 20);
        g.drawString(dateLabel, 7 + dateIcon.getWidth(), top + secondRow, 20);
        if (!CsmsCodec.verified) {
          drawWrapped(4, top + fourthRow, baseline + 2, g, messageFont, texts.lookupName(5027));
        } else if (CsmsCodec.fallback) {
          drawWrapped(4, top + fourthRow, baseline + 2, g, messageFont, texts.lookupName(5028));
        }
        g.drawImage(fromTelIcon, 4, top + firstRow + iconShift, 20);
        g.drawImage(dateIcon, 4, top + secondRow + iconShift, 20);
      }
    } else {
      // When the icon is taller than the text, rows advance by the icon height and the text is
      // pushed down to centre it instead.
      int secondRow = firstRow + iconHeight + 2;
      int thirdRow = secondRow + iconHeight + 2;
      int fourthRow = thirdRow + iconHeight + 2;
      int fifthRow = fourthRow + iconHeight + 2;
      int textShift = (iconHeight - baseline) / 2;
      if (useCustomText) {
        g.drawString(senderNumber, 7 + toTelIcon.getWidth(), top + firstRow + textShift, 20);
        g.drawString(dateLabel, 7 + dateIcon.getWidth(), top + secondRow + textShift, 20);
        g.drawImage(toTelIcon, 4, top + firstRow, 20);
        g.drawImage(dateIcon, 4, top + secondRow, 20);
      } else if (customText.compareTo("") != 0) {
        g.drawString(customText, 7 + fromTelIcon.getWidth(), top + firstRow + textShift, 20);
        g.drawString(senderNumber, 7 + fromTelIcon.getWidth(), top + secondRow + textShift, 20);
        g.drawString(dateLabel, 7 + dateIcon.getWidth(), top + thirdRow + textShift, 20);
        if (!CsmsCodec.verified) {
          drawWrapped(4, top + fifthRow, iconHeight + 2, g, messageFont, texts.lookupName(5027));
        } else if (CsmsCodec.fallback) {
          drawWrapped(4, top + fifthRow, iconHeight + 2, g, messageFont, texts.lookupName(5028));
        }
        g.drawImage(fromTelIcon, 4, top + firstRow, 20);
        g.drawImage(dateIcon, 4, top + thirdRow, 20);
      } else {
        g.drawString(senderNumber, 7 + fromTelIcon.getWidth(), top + firstRow + textShift, 20);
        g.drawString(dateLabel, 7 + dateIcon.getWidth(), top + secondRow + textShift, 20);
        if (!CsmsCodec.verified) {
          drawWrapped(4, top + fourthRow, iconHeight + 2, g, messageFont, texts.lookupName(5027));
        } else if (CsmsCodec.fallback) {
          drawWrapped(4, top + fourthRow, iconHeight + 2, g, messageFont, texts.lookupName(5028));
        }
        g.drawImage(fromTelIcon, 4, top + firstRow, 20);
        g.drawImage(dateIcon, 4, top + secondRow, 20);
      }
    }
  }

  // The first call only splits the text into cached lines; later calls draw them
  public void drawWrapped(int left, int top, int spacing, Graphics g, Font font, String text) {
    // Each cached line is drawn one spacing below the previous one, anchored at its top-left
    // corner.
    if (linesBuilt) {
      if (wrappedLines != null) {
        for (int line = 0; line < wrappedLines.length; line++) {
          g.drawString(wrappedLines[line], left, top + line * spacing, 20);
        }
      }
    } else {
      // lineWidth is the width of the current line, breakAt the last place it may break, and
      // widthSinceBreak the width after that place, which becomes the new line's width if that
      // break is taken.
      int lineWidth = 0;
      int breakAt = -1;
      int widthSinceBreak = 0;
      char[] chars = text.toCharArray();
      int length = chars.length;
      int breakCount = 0;
      int[] breaks = new int[length + 1];
      // Lines may use the screen width less 4 pixels on each side; a 176-pixel screen gives 168.
      int maxWidth = screenWidth - 4 * 2;

      for (int index = 0; index < length; index++) {
        if (index > 0) {
          // A break is allowed just after a break character or just before one, as reported by
          // isBreakAt with the breakChars table.
          if (isBreakAt(text, index - 1, breakChars, 19, true)) {
            breakAt = index;
            widthSinceBreak = 0;
          } else if (isBreakAt(text, index, breakChars, 19, false)) {
            breakAt = index;
            widthSinceBreak = 0;
          }

          // A newline ends the line whatever its width; its own character adds no width.
          if (chars[index - 1] == '\n') {
            lineWidth = 0;
            breaks[breakCount++] = index;
            breakAt = -1;
            widthSinceBreak = 0;
          }
        }

        if (chars[index] != '\n') {
          lineWidth += font.charWidth(chars[index]);
          widthSinceBreak += font.charWidth(chars[index]);
        }

        // On overflow the line breaks at the last allowed point and the width after it moves to
        // the new line; with no such point it breaks before the current character, which starts
        // the new line. Example: maxWidth 168, a space seen at width 150 and 20 more pixels of
        // word reach 170, so the break is at the space and the new line starts at 20.
        if (lineWidth > maxWidth) {
          if (breakAt != -1) {
            lineWidth = widthSinceBreak;
            breaks[breakCount++] = breakAt;
            breakAt = -1;
            widthSinceBreak = 0;
          } else {
            lineWidth = font.charWidth(chars[index]);
            breaks[breakCount++] = index;
          }
        }
      }

      // One more line than there are breaks.
      if (wrappedLines == null) {
        wrappedLines = new String[breakCount + 1];
      } else {
        wrappedLines = null;
        wrappedLines = new String[breakCount + 1];
      }

      // Each line is the slice between consecutive breaks, the last running to the end of the
      // text; text with no break becomes a single line.
      int lineStart = 0;
      for (int line = 0; line < breakCount; line++) {
        wrappedLines[line] = text.substring(lineStart, breaks[line]);
        lineStart = breaks[line];
      }
      wrappedLines[breakCount] = text.substring(lineStart, text.length());

      linesBuilt = true;
    }
  }

  public void paintOverlay(Graphics g, int left, int top, int lines, int rowHeight) {
  }

  /**
   * Acts on the command only if it belongs to the current mode's set, since each case compares
   * against that mode's commands only.
   */
  public void commandAction(Command command, Displayable displayable) {
    switch (mode) {
      case 1:
      case 2:
      case 3:
        // Picture and font style switch between mode 2 and mode 3 and swap which of the two commands
        // is shown; cmdPreview enters mode 1 and leaves the commands as they are.
        if (command == cmdPicture) {
          mode = 2;
          removeCommand(cmdPicture);
          addCommand(cmdFontStyle);
        } else if (command == cmdFontStyle) {
          mode = 3;
          removeCommand(cmdFontStyle);
          addCommand(cmdPicture);
        } else if (command == cmdPreview) {
          mode = 1;
        } else if (command == cmdSend) {
          sendMessage();
        } else if (command == cmdEditText) {
          editText();
        } else if (command == cmdSaveDraft) {
          // Hands the text, colours and theme to the owner to save as a draft, then asks the owner to
          // show notice text 5032.
          this.owner.saveDraft(messageText, charColors, themeGroup, themeIndex);
          this.owner.showNotice(null, ColorSMS.strings.lookupName(5032), 2, 11);
        } else if (command == cmdBack) {
          goBack();
        }
        break;

      case 4:
        // In modes 4, 5 and 6 the default command opens the owner's screen 1, 2 and 5
        // respectively.
        if (command == defaultCommand) {
          backToInbox();
        } else if (command == cmdInboxReply) {
          replyToSender();
        } else if (command == cmdInboxDelete) {
          deleteFromInbox();
        } else if (command == cmdInboxForward) {
          forwardFromInbox();
        }
        break;

      case 5:
        if (command == defaultCommand) {
          backToOutbox();
        } else if (command == cmdOutboxForward) {
          forwardFromOutbox();
        } else if (command == cmdOutboxDelete) {
          deleteFromOutbox();
        } else if (command == cmdOutboxSend) {
          sendFromOutbox();
        }
        break;

      case 6:
        if (command == defaultCommand) {
          backToTemplates();
        } else if (command == cmdTemplateSend) {
          sendTemplate();
        } else if (command == cmdTemplateForward) {
          forwardTemplate();
        }
        break;

      case 7:
        if (command == cmdSentBack) {
          backToSentItems();
        } else if (command == cmdSentForward) {
          forwardFromSentItems();
        } else if (command == cmdSentDelete) {
          deleteFromSentItems();
        }
        break;

      case 8:
        if (command == cmdArchiveBack) {
          backToArchive();
        } else if (command == cmdArchiveForward) {
          forwardFromArchive();
        } else if (command == cmdArchiveDelete) {
          deleteFromArchive();
        }
        break;

      case 9:
        if (command == cmdEmoticonBack) {
          backToEmoticons();
        } else if (command == cmdEmoticonAdd) {
          addEmoticon();
        }
        break;
    }
  }

  /**
   * Static, yet reads messageText, charColors, themeGroup and themeIndex, so it passes on whatever
   * message was loaded last on any instance.
   */
  public static void saveToDrafts(ColorSMS owner) {
    owner.saveDraft(messageText, charColors, themeGroup, themeIndex);
  }

  /**
   * Each action below runs clearState first and then the owner call that moves away from this
   * screen.
   */
  public void editText() {
    clearState();
    this.owner.showText(messageText, charColors, themeGroup, themeIndex);
  }

  public void sendMessage() {
    clearState();
    this.owner.composeAndShow(messageText, charColors, themeGroup, themeIndex);
  }

  public void goBack() {
    clearState();
    this.owner.showLastScreen();
  }

  public void backToInbox() {
    clearState();
    this.owner.showScreen(1);
  }

  /**
   * Any exception from the owner is caught and dropped, leaving this screen shown in the state
   * clearState left.
   */
  public void replyToSender() {
    try {
      clearState();
      this.owner.setMode(3);
      this.owner.replyToInbox();
    } catch (Exception e) {
    }
  }

  public void deleteFromInbox() {
    try {
      clearState();
      this.owner.deleteInboxItem();
    } catch (Exception e) {
    }
  }

  public void forwardFromInbox() {
    try {
      clearState();
      this.owner.openStoreItem(1, 0);
    } catch (Exception e) {
    }
  }

  public void backToOutbox() {
    clearState();
    this.owner.showScreen(2);
  }

  public void forwardFromOutbox() {
    try {
      clearState();
      this.owner.openStoreItem(2, 0);
    } catch (Exception e) {
    }
  }

  public void deleteFromOutbox() {
    try {
      clearState();
      this.owner.deleteOutboxItem();
    } catch (Exception e) {
    }
  }

  /**
   * Unlike the other actions, hands the message to the owner before clearing state.
   */
  public void sendFromOutbox() {
    this.owner.composeAndShow(messageText, charColors, themeGroup, themeIndex);
    clearState();
  }

  public void backToSentItems() {
    clearState();
    this.owner.showScreen(4);
  }

  public void forwardFromSentItems() {
    try {
      clearState();
      this.owner.openStoreItem(4, 0);
    } catch (Exception e) {
    }
  }

  public void deleteFromSentItems() {
    try {
      clearState();
      this.owner.deleteSentItem();
    } catch (Exception e) {
    }
  }

  public void backToArchive() {
    clearState();
    this.owner.showScreen(6);
  }

  public void forwardFromArchive() {
    try {
      clearState();
      this.owner.openStoreItem(6, 0);
    } catch (Exception e) {
    }
  }

  /**
   * Deletes through the ArchiveList singleton rather than through the owner.
   */
  public void deleteFromArchive() {
    try {
      clearState();
      ArchiveList.getInstance().deleteMessage();
    } catch (Exception e) {
    }
  }

  public void backToTemplates() {
    clearState();
    this.owner.showScreen(5);
  }

  public void sendTemplate() {
    clearState();
    this.owner.composeAndShow(messageText, charColors, themeGroup, themeIndex);
  }

  public void forwardTemplate() {
    try {
      clearState();
      this.owner.openStoreItem(5, 0);
    } catch (Exception e) {
    }
  }

  public void backToEmoticons() {
    clearState();
    this.owner.showEmoticons();
  }

  /**
   * Appends to the owner's compose text the emoticon text at the index findEmoticon returns for
   * this message from position 0; a failing lookup is swallowed.
   */
  public void addEmoticon() {
    try {
      clearState();
      this.owner.appendComposeText(emoticonTexts[findEmoticon(messageText, 0)]);
    } catch (Exception e) {
    }
  }

  /**
   * Draws a bar 2 pixels high, 1 pixel below top, as wide as the cell under the cursor: a
   * character's width or an emoticon's width. Inside an emoticon the bar moves to the emoticon's
   * first cell, measured from the start of its line.
   */
  public void paintCursor(Graphics g, int left, int top) {
    // On the light backgrounds in selectedCheckColours the bar is drawn dark, otherwise in the
    // other fixed colour.
    if (isSelectedColor(selectedCheckColours)) {
      g.setColor(0);
    } else {
      g.setColor(16777215);
    }
    int width;
    // -2: plain character, -1: inside an emoticon, otherwise an emoticon id
    switch (emoticonIds[cursorIndex]) {
      case -2:
        width = messageFont.charWidth(messageChars[cursorIndex]);
        break;
      case -1: {
        int start = findEmoticonStart(cursorIndex);
        left = textLeft + textWidth(messageChars, findPrevBoundary(start, lineStarts, messageChars), start, 0, messageFont);
        width = emoticons.getWidth(emoticonIds[start]);
        break;
      }
      default:
        width = emoticons.getWidth(emoticonIds[cursorIndex]);
        break;
    }

    g.fillRect(left, top + 1, width, 2);
  }

  /**
   * True when the current theme background equals any listed colour; the scan order does not
   * change the result.
   */
  public boolean isSelectedColor(int[] selectedColours) {
    boolean foundSelectedColour = false;

    for (int i = selectedColours.length - 1; i >= 0; --i) {
      if (themeBackgrounds[themeGroup][themeIndex] == selectedColours[i]) {
        foundSelectedColour = true;
        break;
      }
    }

    return foundSelectedColour;
  }

  public void sendOnFire() {
    sendMessage();
  }

  /**
   * Mode 1: UP undoes one scroll step, DOWN scrolls one line while the text bottom is within a
   * line of the screen bottom, and FIRE hands the message on like cmdSend.
   */
  public void handlePreviewKeys(int keyCode, int gameAction, boolean isRepeat) {
    switch (gameAction) {
      case Canvas.UP:
        scrollBackOne();
        break;
      case Canvas.DOWN:
        scrollForwardIfRoom();
        break;
      case Canvas.FIRE:
        sendOnFire();
        break;
    }
  }

  /**
   * Modes 4, 5, 7 and 8: scrolling down uses scrollDownEdge, which counts the label rows below the
   * text; FIRE does nothing here.
   */
  public void handleViewerKeys(int keyCode, int gameAction, boolean isRepeat) {
    switch (gameAction) {
      case Canvas.UP:
        scrollUpOne();
        break;
      case Canvas.DOWN:
        scrollDownEdge();
        break;
    }
  }

  /**
   * Modes 6 and 9 scroll like mode 1, but FIRE does nothing.
   */
  public void handleTemplateKeys(int keyCode, int gameAction, boolean isRepeat) {
    switch (gameAction) {
      case Canvas.UP:
        scrollBackOne();
        break;
      case Canvas.DOWN:
        scrollForwardIfRoom();
        break;
    }
  }

  /**
   * Same behaviour as handleTemplateKeys; kept separate for mode 9.
   */
  public void handleEmoticonKeys(int keyCode, int gameAction, boolean isRepeat) {
    switch (gameAction) {
      case Canvas.UP:
        scrollBackOne();
        break;
      case Canvas.DOWN:
        scrollForwardIfRoom();
        break;
    }
  }

  /**
   * Draws the theme name on its background image, centred horizontally and 2 pixels above the
   * bottom of the visible area, or of the clip when visibleHeight is 0.
   */
  public void paintFooter(Graphics g) {
    int left = (screenWidth - selectionBgIcon.getWidth()) / 2;
    int fontHeight = titleFont.getHeight();
    int bgHeight = selectionBgIcon.getHeight();
    if (0 != 0) {
      int labelWidth = 144;
      int top;
      if (visibleHeight != 0) {
        top = visibleHeight - selectionBgIcon.getHeight() - 2;
      } else {
        top = g.getClipHeight() - selectionBgIcon.getHeight() - 2;
      }

      g.setFont(titleFont);
      g.setColor(themeBackgrounds[themeGroup][themeIndex]);
      g.fillRect(left + 188, top + 6, 39, 30);
      g.drawImage(selectionBgIcon, left, top, 20);
      g.setColor(0, 0, 0);
      int padding;
      if (fontHeight >= bgHeight) {
        padding = 0;
      } else {
        padding = (bgHeight - fontHeight) / 2;
      }

      int baseline = padding + titleFont.getBaselinePosition();
      int textX = 12;
      String menuTitle = themeNames[themeGroup][themeIndex];
      if (titleFont.stringWidth(menuTitle) < labelWidth) {
        textX += (labelWidth - titleFont.stringWidth(menuTitle)) / 2;
      }

      g.drawString(menuTitle, left + textX, top + baseline, 68);
    } else {
      int labelWidth = 73;
      int top;
      if (visibleHeight != 0) {
        top = visibleHeight - selectionBgIcon.getHeight() - 2;
      } else {
        top = g.getClipHeight() - selectionBgIcon.getHeight() - 2;
      }

      g.setFont(titleFont);
      g.setColor(themeBackgrounds[themeGroup][themeIndex]);
      // A small patch in the current background colour, drawn first so the image is painted over
      // it.
      g.fillRect(left + 96, top + 7, 13, 8);
      g.drawImage(selectionBgIcon, left, top, 20);
      g.setColor(0, 0, 0);
      int padding;
      if (fontHeight >= bgHeight) {
        padding = 0;
      } else {
        padding = (bgHeight - fontHeight) / 2;
      }

      int baseline = padding + titleFont.getBaselinePosition();
      // The name is centred in a 73-pixel field starting 4 pixels in; a wider name starts at the
      // field's left. Example: a 41-pixel name gives 4 + 16 = 20.
      int textX = 4;
      String menuTitle = themeNames[themeGroup][themeIndex];
      if (titleFont.stringWidth(menuTitle) < labelWidth) {
        textX += (labelWidth - titleFont.stringWidth(menuTitle)) / 2;
      }

      // Anchor 68 is BASELINE|LEFT, so the baseline sits at the vertical padding plus the font
      // baseline below top.
      g.drawString(menuTitle, left + textX, top + baseline, 68);
    }
  }

  /**
   * Mode 2: UP and DOWN step through all themes across groups, FIRE hands the message on.
   */
  public void handleThemeKeys(int keyCode, int gameAction, boolean isRepeat) {
    String themeName;
    switch (gameAction) {
      case Canvas.UP:
        // Steps back one theme, wrapping to the previous group's last theme and from group 0 to
        // the last group, and skips every theme named BLANK in any letter case. At least one
        // non-BLANK theme must exist for the loop to end.
        do {
          --themeIndex;
          if (themeIndex < 0) {
            --themeGroup;
            if (themeGroup < 0) {
              themeGroup = themeGroups.length - 1;
            }

            themeIndex = themeCounts[themeGroup] - 1;
          }

          themeName = themeNames[themeGroup][themeIndex];
        } while (themeName.toUpperCase().compareTo("BLANK") == 0);

        // themeCounter cycles from 0 to 19 alongside, whatever the number of themes.
        themeCounter--;
        if (themeCounter < 0) {
          themeCounter = 19;
        }
        break;
      case Canvas.DOWN:
        // Steps forward the same way, wrapping to the next group's first theme and from the last
        // group to group 0.
        do {
          ++themeIndex;
          if (themeIndex > themeCounts[themeGroup] - 1) {
            ++themeGroup;
            if (themeGroup > themeGroups.length - 1) {
              themeGroup = 0;
            }

            themeIndex = 0;
          }

          themeName = themeNames[themeGroup][themeIndex];
        } while (themeName.toUpperCase().compareTo("BLANK") == 0);

        themeCounter++;
        if (themeCounter > 19) {
          themeCounter = 0;
        }
        break;
      case Canvas.FIRE:
        sendOnFire();
        break;
    }

    // Runs after every key, even unhandled ones, so the theme is reapplied and the cursor is
    // walked back to its old index.
    applyTheme();
    relayoutAndScroll();
  }

  /**
   * Mode 3 palette: the four theme colours as swatches, a highlight box coloured by the highlight
   * flag, then the overlay image, then marks 1 to 4 on swatches whose colour is light, matching
   * the number keys that apply colours 0 to 3.
   */
  public void paintSwatches(Graphics g) {
    if (0 != 0) {
      int left = (screenWidth - selectedCheckIcon.getWidth()) / 2;
      int top;
      if (visibleHeight != 0) {
        top = visibleHeight - selectedCheckIcon.getHeight() - 2;
      } else {
        top = g.getClipHeight() - selectedCheckIcon.getHeight() - 2;
      }

      g.setColor(themeColors[themeGroup][themeIndex][0]);
      g.fillRect(left + 68, top + 7, 26, 26);
      g.setColor(themeColors[themeGroup][themeIndex][1]);
      g.fillRect(left + 100, top + 7, 26, 26);
      g.setColor(themeColors[themeGroup][themeIndex][2]);
      g.fillRect(left + 131, top + 7, 28, 26);
      g.setColor(themeColors[themeGroup][themeIndex][3]);
      g.fillRect(left + 163, top + 7, 28, 26);
      if (highlight) {
        g.setColor(-1);
      } else {
        g.setColor(236, 0, 140);
      }

      g.fillRect(left + 195, top + 0, 40, 40);
      g.drawImage(selectedCheckIcon, left, top, 20);
      if (matchesColor(0, selectedCheckColours)) {
        g.drawImage(digit1Icon, left + 78, top + 14, 20);
      }
      if (matchesColor(1, selectedCheckColours)) {
        g.drawImage(digit2Icon, left + 109, top + 14, 20);
      }
      if (matchesColor(2, selectedCheckColours)) {
        g.drawImage(digit3Icon, left + 141, top + 14, 20);
      }
      if (matchesColor(3, selectedCheckColours)) {
        g.drawImage(digit4Icon, left + 172, top + 14, 20);
      }
    } else {
      // Placed like the footer: centred and 2 pixels above the bottom of the visible area or of
      // the clip.
      int left = (screenWidth - selectedCheckIcon.getWidth()) / 2;
      int top;
      if (visibleHeight != 0) {
        top = visibleHeight - selectedCheckIcon.getHeight() - 2;
      } else {
        top = g.getClipHeight() - selectedCheckIcon.getHeight() - 2;
      }

      g.setColor(themeColors[themeGroup][themeIndex][0]);
      g.fillRect(left + 30, top + 5, 13, 12);
      g.setColor(themeColors[themeGroup][themeIndex][1]);
      g.fillRect(left + 46, top + 5, 13, 13);
      g.setColor(themeColors[themeGroup][themeIndex][2]);
      g.fillRect(left + 62, top + 5, 13, 16);
      g.setColor(themeColors[themeGroup][themeIndex][3]);
      g.fillRect(left + 78, top + 5, 13, 16);
      if (highlight) {
        g.setColor(-1);
      } else {
        g.setColor(236, 0, 140);
      }

      g.fillRect(left + 95, top + 2, 18, 17);
      g.drawImage(selectedCheckIcon, left, top, 20);
      if (matchesColor(0, selectedCheckColours)) {
        g.drawImage(digit1Icon, left + 35, top + 8, 20);
      }
      if (matchesColor(1, selectedCheckColours)) {
        g.drawImage(digit2Icon, left + 50, top + 8, 20);
      }
      if (matchesColor(2, selectedCheckColours)) {
        g.drawImage(digit3Icon, left + 66, top + 8, 20);
      }
      if (matchesColor(3, selectedCheckColours)) {
        g.drawImage(digit4Icon, left + 82, top + 8, 20);
      }
    }
  }

  /**
   * True when the theme's colour at selectedColorIndex, 0 to 3, equals any listed colour.
   */
  public boolean matchesColor(int selectedColorIndex, int[] selectedCheckColours) {
    boolean match = false;

    for (int i = 0; i < selectedCheckColours.length; ++i) {
      if (themeColors[themeGroup][themeIndex][selectedColorIndex] == selectedCheckColours[i]) {
        match = true;
        break;
      }
    }

    return match;
  }

  /**
   * Puts cursor, line and scroll back at the start of the text. textTop uses the formula
   * paintHeader uses with scrollOffset 0; resetScroll runs first because it can zero headerHeight.
   */
  public void resetLayout() {
    cursorIndex = 0;
    scrollOffset = 0;
    scrollLines = 0;
    currentLine = 0;
    resetScroll();
    cursorX = textLeft;
    textTop = scrollOffset + headerHeight + lineHeight / 2;
    cursorY = textTop + cursorOffset;
  }

  /**
   * Resets cursor and scroll like resetLayout, then replays forward moves so the cursor lands
   * again at its old index after a theme change, with the view scrolled along the way.
   */
  public void relayoutAndScroll() {
    int previousIndex = cursorIndex;
    currentLine = 0;
    cursorIndex = 0;
    scrollOffset = 0;
    scrollLines = 0;
    resetScroll();
    cursorX = textLeft;
    textTop = scrollOffset + headerHeight + lineHeight / 2;
    cursorY = textTop + cursorOffset;
    // When the cursor was past the start and the text would begin below the area kept above the
    // swatches, the view is first shifted up by that overflow.
    if (previousIndex > 0) {
      int limit = screenHeight - (lineHeight + selectedCheckIcon.getHeight() + 4);
      if (textTop >= limit) {
        scrollOffset -= textTop - limit;
        scrollOffset -= 2 * currentLine;
      }
    }

    // Walk the cursor back to where it was
    for (int step = 0; step < previousIndex; ++step) {
      // moveForward can jump over an emoticon, so the walk stops once the index reaches or passes
      // the old one; at most previousIndex steps run.
      moveForward();
      if (cursorIndex >= previousIndex) {
        break;
      }
    }
  }

  /**
   * Scrolls one line before the cursor moves down, when the cursor is within a line plus the
   * swatch image plus half a line of the bottom and lines remain below it. Example: bottom 200,
   * lineHeight 16 and a 24-pixel image give a threshold of 152.
   */
  public void scrollUpIfRoom() {
    int bottom;
    if (visibleHeight != 0) {
      bottom = visibleHeight;
    } else {
      bottom = screenHeight;
    }

    if (cursorY >= bottom - (lineHeight + selectedCheckIcon.getHeight() + lineHeight / 2)) {
      if (currentLine < lineCount) {
        ++scrollLines;
        scrollOffset -= lineHeight;
      }
    }
  }

  /**
   * Used after the cursor has moved down; its threshold leaves out the extra line, and with
   * forCursorMovement it scrolls even on the last line so the cursor stays in view.
   */
  public void scrollDownIfRoom(boolean forCursorMovement) {
    int bottom;
    if (visibleHeight != 0) {
      bottom = visibleHeight;
    } else {
      bottom = screenHeight;
    }

    if (cursorY >= bottom - (selectedCheckIcon.getHeight() + lineHeight / 2)) {
      if (currentLine < lineCount) {
        ++scrollLines;
        scrollOffset -= lineHeight;
      } else if (forCursorMovement) {
        ++scrollLines;
        scrollOffset -= lineHeight;
      }
    }
  }

  /**
   * Undoes one scroll step, stopping at the top of the text.
   */
  public void scrollBack() {
    if (scrollLines > 0) {
      scrollOffset += lineHeight;
      --scrollLines;
    }
  }

  /**
   * textTop comes from the last paint, so after each step the next paint raises the text, and
   * scrolling stops once its bottom is more than a line above the screen bottom. Example: textTop
   * 30 and 10 lines of 16 give a bottom of 190, so with bottom 200 it still scrolls.
   */
  public void scrollForwardIfRoom() {
    int textBottom = textTop + lineCount * lineHeight;
    int bottom;
    if (visibleHeight != 0) {
      bottom = visibleHeight;
    } else {
      bottom = screenHeight;
    }

    if (textBottom >= bottom - lineHeight) {
      ++scrollLines;
      scrollOffset -= lineHeight;
    }
  }

  public void scrollBackOne() {
    if (scrollLines > 0) {
      scrollOffset += lineHeight;
      --scrollLines;
    }
  }

  /**
   * Counts 9 extra lines for the labels when no notice is drawn and 11 when one may be, the same
   * verified and fallback test as paintMessageInfo; unlike the other checks it always measures
   * against screenHeight.
   */
  public void scrollDownEdge() {
    int textBottom;
    if (CsmsCodec.verified && !CsmsCodec.fallback) {
      textBottom = textTop + (lineCount + 9) * lineHeight;
    } else {
      textBottom = textTop + (lineCount + 11) * lineHeight;
    }

    if (textBottom >= screenHeight - lineHeight) {
      ++scrollLines;
      scrollOffset -= lineHeight;
    }
  }

  public void scrollUpOne() {
    if (scrollLines > 0) {
      scrollOffset += lineHeight;
      --scrollLines;
    }
  }

  public void handleColorKeys(int keyCode, int gameAction, boolean isRepeat) {
    if (keyCode > 0) {
      switch (keyCode) {
        // Keys 1 to 4 (codes 49 to 52, the MIDP KEY_NUM1 to KEY_NUM4) apply colours 0 to 3 and
        // advance; key 5 toggles bold in place.
        case Canvas.KEY_NUM1:
          colorAndAdvance(0, cursorIndex, isRepeat);
          break;
        case Canvas.KEY_NUM2:
          colorAndAdvance(1, cursorIndex, isRepeat);
          break;
        case Canvas.KEY_NUM3:
          colorAndAdvance(2, cursorIndex, isRepeat);
          break;
        case Canvas.KEY_NUM4:
          colorAndAdvance(3, cursorIndex, isRepeat);
          break;
        case Canvas.KEY_NUM5:
          colorInPlace(4, cursorIndex, isRepeat);
          break;
      }
    } else {
      // Only non-positive key codes reach the game actions: UP moves to the previous line and
      // undoes a scroll step, LEFT steps back one character or emoticon, RIGHT steps forward one,
      // DOWN scrolls if needed before moving to the next line, and FIRE hands the message on.
      switch (gameAction) {
        case Canvas.UP:
          moveCursorUp();
          scrollBack();
          return;
        case Canvas.LEFT:
          moveBackward();
          break;
        case Canvas.RIGHT:
          moveForward();
          return;
        case Canvas.DOWN:
          scrollUpIfRoom();
          moveCursorDown();
          break;
        case Canvas.FIRE:
          sendOnFire();
      }
    }
  }

  /**
   * Used by key 5 with colour 4, toggling bold without moving the cursor. On a space that starts a
   * word it covers the word after the space; in an emoticon it covers all its cells, skipped when
   * they would run past maxLength; a repeat touches only the cursor cell.
   */
  public void colorInPlace(int color, int index, boolean isRepeat) {
    if (!isRepeat) {
      if (isWordBoundary(index)) {
        int wordLength = wordLengthAt(index);
        setColorRange(color, index, wordLength);
      } else {
        switch (emoticonIds[index]) {
          case -2:
            setColorAt(color, index);
            break;
          case -1: {
            // From a cell inside an emoticon, the walk back finds the emoticon's first cell, whose
            // id gives the text length to cover.
            int start = findEmoticonStart(index);
            int length = emoticonTexts[emoticonIds[start]].length();
            if (start + length <= maxLength) {
              for (int position = start; position < start + length; ++position) {
                setColorAt(color, position);
              }
            }
            break;
          }
          default: {
            int length = emoticonTexts[emoticonIds[index]].length();
            if (index + length <= maxLength) {
              for (int position = index; position < index + length; ++position) {
                setColorAt(color, position);
              }
            }
            break;
          }
        }
      }
    } else {
      setColorAt(color, index);
    }
  }

  /**
   * Like colorInPlace, but then advances: past the word, or by one cell, which moveForward
   * turns into a jump over an emoticon. Example: on the space at index 2 of "ab cd", cells 3 and 4
   * are coloured and the cursor moves to 4.
   */
  public void colorAndAdvance(int color, int index, boolean isRepeat) {
    if (!isRepeat) {
      if (isWordBoundary(index)) {
        int wordLength = wordLengthAt(index);
        setColorRange(color, index, wordLength);
        moveForwardBy(wordLength);
      } else if (emoticonIds[index] > -1) {
        int length = emoticonTexts[emoticonIds[index]].length();
        if (index + length <= maxLength) {
          for (int position = index; position < index + length; ++position) {
            setColorAt(color, position);
          }
        }

        moveForwardOne();
      } else {
        setColorAt(color, index);
        moveForwardOne();
      }
    } else {
      setColorAt(color, index);
      moveForwardOne();
    }
  }

  /**
   * Loads a message for display in newMode; ready stays false until layout, colours and theme are
   * all set.
   */
  public void loadMessage(String message, int[] colors, int group, int index, int newMode) {
    ready = false;
    clearState();
    setMode(newMode);
    messageText = message;
    currentLine = 0;
    lineCount = 0;
    // An out-of-range group falls back to 0, and group 0 is the only one that leaves
    // fillBelowHeader off.
    if (group > themeGroups.length - 1) {
      group = 0;
    }

    if (group == 0) {
      fillBelowHeader = false;
    } else {
      fillBelowHeader = true;
    }

    themeGroup = group;
    // An out-of-range index is reduced modulo 5, so 7 becomes 2; a BLANK result falls back to
    // group 0 with the index modulo 5 and the header fill off.
    if (index > themeNames[themeGroup].length - 1) {
      index %= 5;
    }

    themeIndex = index;
    if (themeNames[themeGroup][themeIndex].toUpperCase().compareTo("BLANK") == 0) {
      themeIndex %= 5;
      themeGroup = 0;
      fillBelowHeader = false;
    }

    layoutText(message, message.length(), messageFont);
    cursorX = textLeft;
    cursorY = textTop + cursorOffset;
    // Given colours are copied for every character, so the array must hold at least
    // message.length() entries; without them each word gets random colours and a random non-BLANK
    // theme is drawn.
    if (colors != null) {
      System.arraycopy(colors, 0, charColors, 0, message.length());
    } else {
      fillRandomColors(message);

      do {
        themeGroup = CsmsCodec.randomInRange(0, themeGroups.length);
        themeIndex = CsmsCodec.randomInRange(0, themeCounts[themeGroup]);
      } while (themeNames[themeGroup][themeIndex].toUpperCase().compareTo("BLANK") == 0);
    }

    // The theme is applied after any random choice, then the cursor is reset, the emoticon table
    // loaded from emoticonIds and the layout updated.
    applyTheme();
    resetLayout();
    emoticons.load(emoticonIds);
    updateLayout();
    ready = true;
  }

  /**
   * Colours each word segment, from one word start up to the next, with a random colour from
   * CsmsCodec.randomInRange(0, 4) and toggles bold on words written in capitals.
   */
  public void fillRandomColors(String messageInput) {
    int numberOfWords = countWords(messageInput);
    int[] wordStartIndices = splitWords(messageInput, numberOfWords);
    splitSegments(messageInput, wordStartIndices);
    int previousColor = 0;

    for (int i = 0; i < wordStartIndices.length; ++i) {
      // Each word gets a colour different from the previous word's
      int currentColor;
      // previousColor starts at 0, so the first word never gets colour 0 and neighbouring words
      // always differ.
      do {
        currentColor = CsmsCodec.randomInRange(0, 4);
      } while (previousColor == currentColor);

      previousColor = currentColor;
      int wordLength;
      if (i + 1 < wordStartIndices.length) {
        wordLength = wordStartIndices[i + 1] - wordStartIndices[i];
      } else {
        wordLength = messageInput.length() - wordStartIndices[i];
      }
      int position = wordStartIndices[i];
      boolean allCaps = isAllCaps(messageInput.substring(position, position + wordLength).trim());

      // Every cell of the segment, trailing spaces included, gets the colour, and in an
      // all-capitals word each also has its bold flag toggled.
      for (int j = 0; j < wordLength; ++j) {
        setColorAt(currentColor, position++);
        if (allCaps) {
          setColorAt(4, position - 1);
        }
      }
    }
  }

  /**
   * Counts a word for a non-space first character and for each space followed by a non-space, plus
   * a space at the second-last position. Example: "hi there" gives 2, "a b" gives 2, and an empty
   * string gives 0.
   */
  public int countWords(String inputText) {
    int words = 0;

    for (int j = 0; j < inputText.length(); ++j) {
      if (inputText.substring(j, j + 1).equals(" ")) {
        if (j + 2 < inputText.length()) {
          if (!inputText.substring(j + 1, j + 2).equals(" ")) {
            ++words;
          }
        } else if (j == inputText.length() - 2) {
          ++words;
        }
      } else if (j == 0) {
        ++words;
      }
    }

    return words;
  }

  /**
   * Records a start index for each word countWords counts, so the two must stay in step; a space
   * at the second-last position records the space's own index. Example: "hi there" gives 0 and 3,
   * "a b" gives 0 and 1.
   */
  public int[] splitWords(String inputText, int words) {
    int[] wordIndices = new int[words];
    int index = 0;

    for (int j = 0; j < inputText.length(); ++j) {
      if (inputText.substring(j, j + 1).equals(" ")) {
        if (j + 2 < inputText.length()) {
          if (!inputText.substring(j + 1, j + 2).equals(" ")) {
            wordIndices[index++] = j + 1;
          }
        } else if (j == inputText.length() - 2) {
          wordIndices[index++] = j;
        }
      } else if (j == 0) {
        wordIndices[index++] = j;
      }
    }

    return wordIndices;
  }

  public void splitSegments(String inputText, int[] wordIndices) {
    String[] segments = new String[wordIndices.length];
    int count = 0;

    for (int j = 0; j < wordIndices.length; ++j) {
      if (j + 1 < wordIndices.length) {
        String segment = inputText.substring(wordIndices[j], wordIndices[j + 1]);
        segments[count++] = segment.trim();
      } else {
        String segment = inputText.substring(wordIndices[j], inputText.length());
        segments[count++] = segment.trim();
      }
    }
  }

  /**
   * True when upper-casing leaves the text unchanged and it holds at least one letter A to Z,
   * tested through a one-character String's hashCode, which equals its char code. Example: "OK!"
   * is true, "123" false, and an empty string true since the loop never runs.
   */
  public boolean isAllCaps(String inputText) {
    boolean upperCase = false;
    if (inputText.toUpperCase().equals(inputText)) {
      upperCase = true;
    }

    if (upperCase) {
      // Needs at least one letter A-Z, not only digits or symbols
      for (int j = 0; j < inputText.length(); ++j) {
        int code;
        if (j + 1 < inputText.length()) {
          code = inputText.substring(j, j + 1).hashCode();
        } else {
          code = inputText.substring(j, inputText.length()).hashCode();
        }

        if (code >= 65 && code <= 90) {
          return true;
        }

        if (j == inputText.length() - 1) {
          return false;
        }
      }
      return upperCase;
    }

    return upperCase;
  }

  /**
   * Loads a received or sent message with its sender and timestamp, which fill the label rows in
   * modes 4 to 8.
   */
  public void loadMessageWithTime(String message, int[] colors, int group,
      int index, String sender, long timestamp, int newMode) {
    ready = false;
    linesBuilt = false;
    // fallback is cleared here and set again only when the requested theme is BLANK and
    // CsmsCodec.order is 0; it then picks the notice in paintMessageInfo and the label height in
    // scrollDownEdge.
    CsmsCodec.fallback = false;
    clearState();
    if (senderNumber != null) {
      senderNumber = null;
    }

    if (dateLabel != null) {
      dateLabel = null;
    }

    senderNumber = sender;
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(timestamp));
    StringBuffer buffer = new StringBuffer();
    // HOUR_OF_DAY and MINUTE are appended as plain ints, so 9:05 shows as 9:5.
    buffer.append(LicenseManager.getInstance().formatDateMonthName(timestamp)).append(" ")
        .append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE));
    dateLabel = buffer.toString();
    setMode(newMode);
    // For the emoticon mode the emoticon's name goes on a new line after ": ", so it is laid out
    // and coloured with the rest of the text.
    if (newMode == 9) {
      message = new StringBuffer().append(message).append("\n: ")
          .append(emoticonNames[findEmoticon(message, 0)]).toString();
    }

    messageText = message;
    currentLine = 0;
    lineCount = 0;
    if (group > themeGroups.length - 1) {
      group = 0;
    }

    if (group == 0) {
      fillBelowHeader = false;
    } else {
      fillBelowHeader = true;
    }

    themeGroup = group;
    if (index > themeNames[themeGroup].length - 1) {
      index %= 5;
    }

    themeIndex = index;
    if (themeNames[themeGroup][themeIndex].toUpperCase().compareTo("BLANK") == 0) {
      if (CsmsCodec.order == 0) {
        CsmsCodec.fallback = true;
      }

      themeIndex %= 5;
      themeGroup = 0;
      fillBelowHeader = false;
    }

    // Unlike loadMessage, the theme is applied before layout, and when no colours are given no
    // random colours or theme are chosen.
    applyTheme();
    layoutText(message, message.length(), messageFont);
    cursorX = textLeft;
    cursorY = textTop + cursorOffset;
    if (colors != null) {
      System.arraycopy(colors, 0, charColors, 0, message.length());
    }

    resetLayout();
    emoticons.load(emoticonIds);
    updateLayout();
    ready = true;
  }

  /**
   * Removes every command first so only the new mode's set remains. Values other than 4 to 9,
   * including 1 and 3, fall back to mode 2.
   */
  public void setMode(int newMode) {
    removeCommand(defaultCommand);
    removeCommand(cmdPicture);
    removeCommand(cmdFontStyle);
    removeCommand(cmdEditText);
    removeCommand(cmdSend);
    removeCommand(cmdPreview);
    removeCommand(cmdSaveDraft);
    removeCommand(cmdBack);
    removeCommand(cmdInboxReply);
    removeCommand(cmdInboxDelete);
    removeCommand(cmdInboxForward);
    removeCommand(cmdOutboxForward);
    removeCommand(cmdOutboxDelete);
    removeCommand(cmdOutboxSend);
    removeCommand(cmdSentBack);
    removeCommand(cmdSentForward);
    removeCommand(cmdSentDelete);
    removeCommand(cmdArchiveBack);
    removeCommand(cmdArchiveForward);
    removeCommand(cmdArchiveDelete);
    removeCommand(cmdEmoticonAdd);
    removeCommand(cmdEmoticonBack);
    removeCommand(cmdTemplateSend);
    removeCommand(cmdTemplateForward);
    switch (newMode) {
      case 4:
        mode = 4;
        setTitle(texts.lookupName(3008));
        addCommand(defaultCommand);
        addCommand(cmdInboxReply);
        addCommand(cmdInboxDelete);
        addCommand(cmdInboxForward);
        return;
      case 5:
        mode = 5;
        setTitle(texts.lookupName(3009));
        addCommand(defaultCommand);
        addCommand(cmdOutboxForward);
        addCommand(cmdOutboxDelete);
        addCommand(cmdOutboxSend);
        return;
      case 6:
        mode = 6;
        setTitle(texts.lookupName(3011));
        addCommand(defaultCommand);
        addCommand(cmdTemplateSend);
        addCommand(cmdTemplateForward);
        return;
      case 7:
        mode = 7;
        setTitle(texts.lookupName(3010));
        addCommand(cmdSentBack);
        addCommand(cmdSentForward);
        addCommand(cmdSentDelete);
        return;
      case 8:
        mode = 8;
        setTitle(texts.lookupName(3012));
        addCommand(cmdArchiveBack);
        addCommand(cmdArchiveForward);
        addCommand(cmdArchiveDelete);
        return;
      case 9:
        mode = 9;
        setTitle("Emoticon Viewer");
        addCommand(cmdEmoticonBack);
        addCommand(cmdEmoticonAdd);
        return;
      default:
        mode = 2;
        setTitle(texts.lookupName(3007));
        addCommand(cmdFontStyle);
        addCommand(cmdEditText);
        addCommand(cmdSend);
        addCommand(cmdPreview);
        addCommand(cmdSaveDraft);
        addCommand(cmdBack);
    }
  }

  /**
   * Moves the cursor to the previous line at the same column, clamped to that line's last cell.
   * Example: lines starting at 0 and 10 with the cursor at 13 give column 3, so the cursor goes to
   * 3; on the first line it goes to 0.
   */
  public void moveCursorUp() {
    int lineStart = findPrevBoundary(cursorIndex, lineStarts, messageChars);
    int column = cursorIndex - lineStart;
    // Stepping one cell back from the line start lands on the last cell of the previous line.
    if (lineStart != 0 && --lineStart < 0) {
      lineStart = 0;
    }

    int previousLineEnd = lineStart;
    int target = findPrevBoundary(lineStart, lineStarts, messageChars);
    if (previousLineEnd != 0) {
      // Keep the column on the previous line, clamped to its end
      for (int step = 0; step < column; ++step) {
        if (++target > previousLineEnd) {
          target = previousLineEnd;
          break;
        }
      }
    }

    cursorIndex = target;
    // The row and Y move up only when not already on the first line, and Y never goes above the
    // first text row.
    if (currentLine - 1 >= 0) {
      --currentLine;
      cursorY -= lineHeight;
      if (cursorY < textTop + cursorOffset) {
        cursorY = textTop + cursorOffset;
      }
    }

    cursorX = textLeft;
    cursorX += textWidth(messageChars, findPrevBoundary(cursorIndex, lineStarts, messageChars),
        cursorIndex, 0, messageFont);
  }

  /**
   * Moves the cursor to the next line at the same column, clamped to that line's last cell and to
   * the message end; on the last line only cursorX is recomputed. Example: lines starting at 0, 10
   * and 18 with the cursor at 3 give 13.
   */
  public void moveCursorDown() {
    if (currentLine + 1 <= lineCount) {
      int lineStart = findPrevBoundary(cursorIndex, lineStarts, messageChars);
      int column = cursorIndex - lineStart;
      int target;
      // When the cursor is itself on a line start, the search begins one cell later so it finds
      // the next line, not the current one.
      if (lineStarts[cursorIndex]) {
        target = findNextBoundary(cursorIndex + 1, lineStarts, messageChars);
      } else {
        target = findNextBoundary(cursorIndex, lineStarts, messageChars);
      }

      int nextLineEnd;
      if (lineStarts[target]) {
        nextLineEnd = findNextBoundary(target + 1, lineStarts, messageChars) - 1;
      } else {
        nextLineEnd = findNextBoundary(target, lineStarts, messageChars) - 1;
      }

      if (nextLineEnd >= 0) {
        // Keep the column on the next line, clamped to its end
        for (int step = 0; step < column; ++step) {
          if (++target > nextLineEnd) {
            target = nextLineEnd;
            break;
          }
        }
      }

      cursorIndex = target;
      ++currentLine;
      cursorY += lineHeight;
      if (cursorIndex > messageText.length() - 1) {
        cursorIndex = messageText.length() - 1;
      }
    }

    cursorX = textLeft;
    cursorX += textWidth(messageChars, findPrevBoundary(cursorIndex, lineStarts, messageChars),
        cursorIndex, 0, messageFont);
  }

  /**
   * Scans back from index, inclusive, for the nearest true entry and returns its index, or 0 when
   * none is found. Example: starts at 0 and 10 give 10 for 13 and 0 for 5.
   */
  public int findPrevBoundary(int index, boolean[] wordBoundaries, char[] chars) {
    int boundaryFound = 0;

    for (int i = index; i >= 0; --i) {
      if (wordBoundaries[i]) {
        boundaryFound = i;
        break;
      }
    }

    return boundaryFound;
  }

  /**
   * Scans forward from index, inclusive, for the next true entry; when none lies before the
   * message end it returns the message length.
   */
  public int findNextBoundary(int index, boolean[] wordBoundaries, char[] chars) {
    int boundaryFound = 0;
    int length = messageText.length();

    int i;
    for (i = index; i < length; ++i) {
      if (wordBoundaries[i]) {
        boundaryFound = i;
        break;
      }
    }

    if (i >= length) {
      boundaryFound = length;
    }

    return boundaryFound;
  }

  /**
   * Walks back over cells marked -1 or -2 to the nearest cell holding an emoticon id and returns
   * its index, or -1 when there is none before.
   */
  public int findEmoticonStart(int row) {
    int index = row;

    while (index >= 0 && emoticonIds[index] <= -1) {
      --index;
    }

    return index;
  }

  /**
   * Moves the cursor back one character or one whole emoticon without changing the text, stepping
   * up a line when it started on a line start.
   */
  public void moveBackward() {
    boolean cursorAtBounds = false;
    if (cursorIndex == 0) {
      return;
    }

    // A cursor inside an emoticon is first moved to the emoticon's first cell, with cursorX
    // recomputed there.
    if (emoticonIds[cursorIndex] == -1) {
      cursorIndex = findEmoticonStart(cursorIndex);
      if (cursorIndex < 0) {
        cursorIndex = 0;
      }

      cursorX = textLeft;
      cursorX += textWidth(messageChars, findPrevBoundary(cursorIndex, lineStarts, messageChars),
          cursorIndex, 0, messageFont);
    }

    // Taken before moving, since it decides whether the row, Y position and scroll also step back.
    if (lineStarts[cursorIndex]) {
      cursorAtBounds = true;
    }

    // The cell before the cursor decides the step: a plain character moves back one cell by its
    // width; otherwise the emoticon ending there is found and the cursor moves back by its text
    // length and width.
    switch (emoticonIds[cursorIndex - 1]) {
      case -2:
        cursorIndex--;
        cursorX -= messageFont.charWidth(messageChars[cursorIndex]);
        break;
      case -1: {
        int start = findEmoticonStart(cursorIndex - 1);
        cursorIndex -= emoticons.getText(emoticonIds[start]).length();
        cursorX -= emoticons.getWidth(emoticonIds[cursorIndex]);
        break;
      }
      default: {
        int start = findEmoticonStart(cursorIndex - 1);
        cursorIndex -= emoticons.getText(emoticonIds[start]).length();
        cursorX -= emoticons.getWidth(emoticonIds[cursorIndex]);
        break;
      }
    }

    if (cursorAtBounds) {
      if (cursorIndex < 0) {
        cursorIndex = 0;
      }

      if (currentLine - 1 >= 0) {
        --currentLine;
        cursorY -= lineHeight;
        if (cursorY < textTop + cursorOffset) {
          cursorY = textTop + cursorOffset;
        }
      }

      cursorX = textLeft;
      cursorX += textWidth(messageChars, findPrevBoundary(cursorIndex, lineStarts, messageChars),
          cursorIndex, 0, messageFont);
      scrollBack();
    }

    if (cursorX < textLeft) {
      cursorX = textLeft;
    }
  }

  /**
   * Moves the cursor forward one character or one whole emoticon, updating cursorX, and moves to
   * the next row when it reaches a line start; at the last cell it stays put.
   */
  public void moveForward() {
    int length = messageText.length();
    boolean stayed = false;
    ++cursorIndex;
    if (cursorIndex > length - 1) {
      cursorIndex = length - 1;
    } else {
      switch (emoticonIds[cursorIndex - 1]) {
        case -2:
          cursorX += messageFont.charWidth(messageChars[cursorIndex - 1]);
          break;
        // Leaving a cell inside an emoticon moves the cursor right past the emoticon, with X
        // measured again from its line start.
        case -1: {
          int start = findEmoticonStart(cursorIndex - 1);
          cursorX = textLeft;
          cursorX += textWidth(messageChars, findPrevBoundary(start, lineStarts, messageChars), start,
              0, messageFont);
          cursorX += emoticons.getWidth(emoticonIds[start]);
          cursorIndex = start + emoticons.getText(emoticonIds[start]).length();
          break;
        }
        default: {
          // Leaving an emoticon's first cell skips its remaining cells; when that would run past
          // the end the move is undone.
          int previousIndex = cursorIndex - 1;
          int previousX = cursorX;
          cursorX += emoticons.getWidth(emoticonIds[cursorIndex - 1]);
          cursorIndex += emoticons.getText(emoticonIds[cursorIndex - 1]).length() - 1;
          if (cursorIndex > length - 1) {
            cursorIndex = previousIndex;
            cursorX = previousX;
            stayed = true;
          }
          break;
        }
      }

      // Landing on a line start moves to the next row and may scroll; an undone move leaves the
      // row alone.
      if (!stayed && lineStarts[cursorIndex]) {
        ++currentLine;
        cursorY += lineHeight;
        cursorX = textLeft;
        scrollDownIfRoom(true);
      }
    }
  }

  public void moveForwardOne() {
    moveForwardBy(1);
  }

  /**
   * Calls moveForward up to numberOfCharacters times and stops once the index reaches the target,
   * since an emoticon jump can reach it early.
   */
  public void moveForwardBy(int numberOfCharacters) {
    int target = cursorIndex + numberOfCharacters;

    for (int step = numberOfCharacters - 1; step >= 0; --step) {
      moveForward();
      if (cursorIndex >= target) {
        break;
      }
    }
  }

  /**
   * True only at a space followed by a non-space; the last index is never a boundary.
   */
  public boolean isWordBoundary(int index) {
    boolean isWordBoundary = false;
    if (messageChars[index] == ' ' && index + 1 <= messageText.length() - 1
        && messageChars[index + 1] != ' ') {
      isWordBoundary = true;
    }

    return isWordBoundary;
  }

  /**
   * Counts from a space at index to the next space, or to the last character when none follows.
   * Example: in "ab cd ef" at index 2 the result is 3; in "ab cd" at index 2 it is 2.
   */
  public int wordLengthAt(int index) {
    int wordEnd = messageText.indexOf(" ", index + 1) + 1;
    if (wordEnd <= 0) {
      wordEnd = messageText.length() - 1;
    } else {
      wordEnd -= 1;
    }

    return wordEnd - index;
  }

  // Values 0-3 are colours; 4 and above carry the bold flag on top of the colour
  public void setColorAt(int newColor, int index) {
    // A colour 0 to 3 keeps the bold offset, 4 flips it, and values above 4 change nothing.
    // Example: 6 with colour 1 becomes 5; 6 with 4 becomes 2.
    if (newColor < 4) {
      if (charColors[index] >= 4) {
        charColors[index] = newColor;
        charColors[index] += 4;
      } else {
        charColors[index] = newColor;
      }
    } else if (newColor == 4) {
      if (charColors[index] < 4) {
        charColors[index] += 4;
      } else if (charColors[index] >= 4) {
        charColors[index] -= 4;
      }
    }
  }

  /**
   * Starts one cell after destinationIndex, skipping the space itself; positions past the end are
   * clamped to the last character, which is then set again.
   */
  public void setColorRange(int sourceColorIndex, int destinationIndex,
      int numberOfColourIndexes) {
    int start = destinationIndex + 1;
    int messageLength = messageText.length();

    for (int i = 0; i < numberOfColourIndexes; ++i) {
      int position = start + i;
      if (position > messageLength - 1) {
        position = messageLength - 1;
      }
      setColorAt(sourceColorIndex, position);
    }
  }

  /**
   * Loads the emoticon's image from its name with spaces turned into underscores; a number past
   * the table gives null, and only that upper bound is checked, so callers must pass a
   * non-negative number.
   */
  public static Image getEmoticonImage(int emoticonNumber) {
    Image image = null;
    if (emoticonNumber < emoticonNames.length) {
      String fileName = emoticonNames[emoticonNumber].replace(' ', '_');
      image = CsmsCodec.loadImage("/emt/" + fileName + ".png");
    }

    return image;
  }
}
