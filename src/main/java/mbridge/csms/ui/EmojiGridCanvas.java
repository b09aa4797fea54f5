/*
 * Shows a paged grid of animated emoticons and appends the chosen emoticon's label to the message
 * being composed, through app.appendComposeText. The constructor sizes cells from a background
 * image, computes the layout, loads one image strip per label and starts a background thread. That
 * thread advances a shared frame counter and repaints the canvas about every frameInterval
 * milliseconds. Key presses move the selection across cells, wrapping at both ends and scrolling
 * so the selected row stays visible. paint draws the frame, title, grid, highlight, item frames
 * and scroll bar in that order, using the geometry fields that layout fills in.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mbridge.csms.api.CsmsCodec;

public class EmojiGridCanvas
extends Canvas
implements Runnable, CommandListener {
    /**
     * Lazily created by getInstance, so the canvas and its animation thread exist at most once
     * through that path.
     */
    private static EmojiGridCanvas instance = null;
    private static ColorSMS app = null;
    private int pageIndex = 0;
    private String[] pageLabels = null;
    private String[] cachedLabels = null;
    public Command backCommand = null;
    public Command insertCommand = null;
    private Image bgImage = null;
    /**
     * currentLabels/currentImages always point at one of the two label/image array pairs and are
     * read in parallel, so index i in one matches index i in the other.
     */
    private String[] defaultLabels = MessageEditorScreen.emoticonTexts;
    private Image[] defaultImages = new Image[this.defaultLabels.length];
    private String[] localItems = new String[]{"(^0^)~", "*^^*"};
    private Image[] localImages = new Image[this.defaultLabels.length];
    private String[] currentLabels = this.defaultLabels;
    private Image[] currentImages = this.defaultImages;
    private int pad = 0;
    private final int modeDefault = 0;
    private final int modeLocal = 1;
    private int originX;
    private int originY;
    private int boxWidth;
    private int boxHeight;
    private int dragOffset;
    private Font font = null;
    private int fontHeight;
    private int scrollBarX;
    private int scrollBarY;
    private int scrollBarWidth;
    private int scrollBarHeight;
    /**
     * Index of the first grid row shown; row r is drawn at visual row r - scrollOffset.
     */
    private int scrollOffset;
    private boolean scrollable;
    private String modeLabel = null;
    private int modeLabelWidth = 0;
    private int labelX;
    private int labelY;
    private int labelAreaWidth;
    private int titleHeight;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private int columns;
    private int rows;
    /**
     * Selection is kept as a column and an absolute row, and the item index is selectedColumn +
     * selectedRow * columns.
     */
    private int selectedColumn;
    private int selectedRow;
    private int cellWidth;
    private int cellHeight;
    private Image leftArrow = null;
    private Image rightArrow = null;
    private Image upArrow = null;
    private Image downArrow = null;
    private int leftArrowHeight;
    private int rightArrowWidth;
    private int rightArrowHeight;
    private int upArrowWidth;
    private int downArrowWidth;
    private int downArrowHeight;
    private boolean pressed = false;
    private int viewMode = 1;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight = 0;
    /**
     * Last height reported by sizeChanged; 0 until the platform reports a change.
     */
    private int lastSizeHeight = 0;
    /**
     * Clip height captured on the first paint; 0 means it has not been captured yet.
     */
    private int clipHeight = 0;
    private int labelHeight;
    private int gap;
    /**
     * Colour table read by paletteColor; valid indices run 0 to 28.
     */
    public static final int[] palette = new int[]{16777215, 10291213, 9897740, 16761795, 13369344, 15286593, 16774656, 16225308, 15951976, 16560561, 16768477, 12006656, 11206656, 14502656, 13369344, 14491904, 10291213, 15286593, 16761795, 15951976, 16768477, 0, 10158337, 11933969, 11603984, 16743548, 14764875, 7077890, 16772608};
    Thread currentThread = null;
    public boolean running = false;
    /**
     * Animation frame shared with paintItem; run cycles it through 0..7.
     */
    public int frameIndex = 0;
    public Thread animThread = null;
    public boolean blinkPhase = true;
    /**
     * When false, run skips repaints and paint skips paintAll, but the thread keeps running.
     */
    public boolean drawEnabled = true;
    public long frameInterval = 100;
    public long frameElapsed = 0;
    public long sleepTime = 0;
    /**
     * Cleared by startAnimation so the next paint clears the whole view once.
     */
    boolean painted = false;
    private int spare = 0;
    /**
     * Cell image width in pixels; replaced in the constructor from the background image width.
     */
    private int cellSize = 32;
    private int spareCount;
    private long spareTimeA = 0;
    private long spareTimeB = 0;
    private long frameDelay = 150;

    /**
     * Order matters: viewMode and the label arrays must be set before layout, and layout must run
     * before buildArrowImages because arrow sizes come from scrollBarWidth, which is zero until
     * layout runs.
     */
    public EmojiGridCanvas(ColorSMS app) {
        this.spareCount = 0;
        this.animThread = null;
        EmojiGridCanvas.app = app;
        this.setTitle(ColorSMS.strings.getString(1017));
        // Picks a cell width tier from the background image width; for example a width of 40 fails
        // the first test and passes the second, giving 36.
        int backgroundWidth = CsmsCodec.loadImage("/img/BearsBg_0.png").getWidth();
        if (backgroundWidth <= 35) {
            this.cellSize = 32;
        } else if (backgroundWidth <= 45) {
            this.cellSize = 36;
        } else {
            this.cellSize = 45;
        }
        this.viewMode = 1;
        this.currentLabels = this.defaultLabels;
        this.currentImages = this.defaultImages;
        // setMode runs before the font is assigned below, which is why setMode creates the default
        // font itself when it is null.
        this.setMode(0);
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = this.getWidth();
        this.viewHeight = this.getHeight();
        this.font = Font.getDefaultFont();
        this.fontHeight = this.font.getHeight();
        // Title and label bands are one font line each; layout uses both to decide how many rows
        // fit.
        this.titleHeight = this.fontHeight;
        this.labelHeight = this.fontHeight;
        this.gap = 10;
        this.layout(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        int count = this.defaultLabels.length;
        for (int j = 0; j < count; ++j) {
            this.defaultImages[j] = MessageEditorScreen.getEmoticonImage(j);
        }
        int localCount = this.localItems.length;
        for (int j = 0; j < localCount; ++j) {
            this.localImages[j] = MessageEditorScreen.getEmoticonImage(j);
        }
        this.buildArrowImages();
        this.modeLabel = ColorSMS.strings.getString(1017);
        this.modeLabelWidth = this.font.stringWidth(this.modeLabel);
        this.backCommand = new Command(ColorSMS.strings.getString(2019), Command.BACK, 2);
        this.insertCommand = new Command(ColorSMS.strings.getString(2030), Command.SCREEN, 1);
        this.addCommand(this.backCommand);
        this.addCommand(this.insertCommand);
        this.setCommandListener(this);
        // Starting the thread here means the first getInstance call also starts the animation.
        this.startAnimation();
    }

    /**
     * Builds the canvas on first use with ColorSMS.instance, which must already be set.
     */
    public static EmojiGridCanvas getInstance() {
        if (instance == null) {
            instance = new EmojiGridCanvas(ColorSMS.instance);
        }
        return instance;
    }

    public void setPageIndex(int p) {
        this.pageIndex = p;
    }

    /**
     * backCommand appends an empty string, while insertCommand appends the label of the selected
     * cell; both go through sendText and so also stop drawing.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            this.sendText("");
        } else if (c == this.insertCommand) {
            this.sendText(this.currentLabels[this.selectedColumn + this.selectedRow * this.columns]);
        }
    }

    /**
     * Drawing is switched off before the text is handed to the app, so the grid stops repainting
     * once a choice is made.
     */
    public void sendText(String text) {
        this.stopAnimation();
        app.appendComposeText(text);
    }

    /**
     * Only the thread stored in animThread enters the loop; any other thread calling run returns
     * at once because running stays false.
     */
    public void run() {
        long now = 0L;
        long lastFrameTime = 0L;
        long lastBlinkTime = 0L;
        long lastAnimTime = 0L;
        this.running = false;
        this.currentThread = Thread.currentThread();
        this.frameIndex = 0;
        if (this.currentThread == this.animThread) {
            this.running = true;
        }
        while (this.running) {
            now = System.currentTimeMillis();
            // Frames advance only after more than 200 ms, independent of how often the loop
            // repaints, so an item cycles through its 8 frames in about 1.6 s.
            if (now - lastAnimTime > 200L) {
                lastAnimTime = now;
                ++this.frameIndex;
                if (this.frameIndex > 7) {
                    this.frameIndex = 0;
                }
            }
            // blinkPhase flips after each second that passes.
            if (now - lastBlinkTime > 1000L) {
                lastBlinkTime = now;
                if (this.blinkPhase) {
                    this.blinkPhase = false;
                } else {
                    this.blinkPhase = true;
                }
            }
            if (this.drawEnabled) {
                this.repaint(0, 0, this.viewWidth, this.viewHeight);
                // serviceRepaints blocks until the paint completes, so the time measured below
                // includes drawing.
                this.serviceRepaints();
            }
            this.frameElapsed = System.currentTimeMillis() - now;
            // Keeps a steady pace: with frameInterval 100 and a paint taking 30 ms, the thread
            // sleeps 70 ms; a paint of 100 ms or more gives no sleep.
            if (this.frameElapsed < this.frameInterval) {
                this.sleepTime = this.frameInterval - this.frameElapsed;
            } else {
                this.sleepTime = 0;
            }
            try {
                Thread.sleep(this.sleepTime);
                continue;
            }
            catch (InterruptedException e) {
                // empty catch block
            }
        }
    }

    /**
     * Synchronized with stopAnimation so the drawEnabled and animThread updates do not interleave.
     * A thread is created only while animThread is null, so calling this again after stopAnimation
     * just re-enables drawing on the existing thread.
     */
    synchronized void startAnimation() {
        this.drawEnabled = true;
        this.painted = false;
        if (this.animThread == null) {
            this.animThread = new Thread(this);
            this.animThread.start();
            // If the thread is already not alive right after start, a second thread replaces it.
            if (!this.animThread.isAlive()) {
                this.animThread = new Thread(this);
                this.animThread.start();
            }
        }
    }

    /**
     * Only clears drawEnabled; animThread is left in place, so the loop continues without
     * repainting.
     */
    synchronized void stopAnimation() {
        this.drawEnabled = false;
        System.gc();
        Thread.yield();
    }

    protected void paint(Graphics g) {
        // One-time white fill after each startAnimation, covering any area outside the grid box.
        if (!this.painted) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.viewWidth, this.viewHeight);
            this.painted = true;
        }
        // On the first paint the clip height is taken as the usable height; if it is taller than
        // getHeight reported, the view height grows to match it and the grid is laid out again.
        if (this.clipHeight == 0) {
            this.clipHeight = g.getClipHeight();
            if (this.clipHeight > this.viewHeight) {
                this.viewHeight = this.clipHeight;
                this.setViewMode(1);
                this.layout(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            }
        }
        // After sizeChanged reports a height above the current view height, the view height is
        // reset to the clip height captured on the first paint and the grid laid out for it, once.
        if (this.lastSizeHeight != 0 && this.lastSizeHeight > this.viewHeight) {
            this.viewHeight = this.clipHeight;
            this.setViewMode(1);
            this.layout(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            this.lastSizeHeight = 0;
        }
        if (this.drawEnabled) {
            this.paintAll(g);
        }
    }

    protected void hideNotify() {
    }

    /**
     * Keys are mapped to MIDP game actions, so the device's own key layout decides which keys move
     * the selection.
     */
    protected void keyPressed(int keyCode) {
        this.onGameAction(this.getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
        // Key repeats are ignored on the Sun WTK emulator
        boolean isWtk = false;
        try {
            String platform = System.getProperty("microedition.platform");
            isWtk = platform.indexOf("SunMicrosystems_wtk", 0) != -1;
        }
        catch (Exception e) {
            isWtk = false;
        }
        if (isWtk) {
            return;
        }
        this.onGameAction(this.getGameAction(keyCode));
    }

    protected void showNotify() {
    }

    /**
     * Records the new height only; paint applies it once, on the next redraw.
     */
    protected void sizeChanged(int w, int h) {
        this.lastSizeHeight = h;
    }

    /**
     * Paints the scroll arrows into off-screen images as triangles on a filled square,
     * scrollBarWidth on each side; the left and right arrows are sized to the font baseline.
     * Image.createImage rejects a zero size, so scrollBarWidth must already be set by layout.
     */
    public void buildArrowImages() {
        Graphics g;
        int w = this.scrollBarWidth;
        int h = this.scrollBarWidth;
        this.upArrow = null;
        this.upArrow = Image.createImage(w, h);
        g = this.upArrow.getGraphics();
        g.setColor(EmojiGridCanvas.paletteColor(19));
        g.fillRect(0, 0, w, h);
        g.setColor(EmojiGridCanvas.paletteColor(0));
        g.fillTriangle(0, h * 3 / 4, w / 2, h / 4, w, h * 3 / 4);
        this.upArrowWidth = this.upArrow.getWidth();
        this.downArrow = null;
        this.downArrow = Image.createImage(w, h);
        g = this.downArrow.getGraphics();
        g.setColor(EmojiGridCanvas.paletteColor(19));
        g.fillRect(0, 0, w, h);
        g.setColor(EmojiGridCanvas.paletteColor(0));
        g.fillTriangle(1, h / 4, w - 1, h / 4, w / 2, h * 3 / 4);
        this.downArrowWidth = this.downArrow.getWidth();
        this.downArrowHeight = this.downArrow.getHeight();
        w = this.font.getBaselinePosition();
        h = this.font.getBaselinePosition();
        this.leftArrow = null;
        this.leftArrow = Image.createImage(w, h);
        g = this.leftArrow.getGraphics();
        g.setColor(EmojiGridCanvas.paletteColor(9));
        g.fillRect(0, 0, w, h);
        g.setColor(EmojiGridCanvas.paletteColor(1));
        g.fillTriangle(w * 3 / 4, 0, w / 4, h / 2, w * 3 / 4, h);
        this.leftArrowHeight = this.leftArrow.getHeight();
        this.rightArrow = null;
        this.rightArrow = Image.createImage(w, h);
        g = this.rightArrow.getGraphics();
        g.setColor(EmojiGridCanvas.paletteColor(9));
        g.fillRect(0, 0, w, h);
        g.setColor(EmojiGridCanvas.paletteColor(1));
        g.fillTriangle(w / 4, 0, w / 4, h, w * 3 / 4, h / 2);
        this.rightArrowWidth = this.rightArrow.getWidth();
        this.rightArrowHeight = this.rightArrow.getHeight();
    }

    /**
     * Arrows are rebuilt on every call, but the layout and data are only reset when the mode
     * actually changes; calling it with the current mode leaves selection and scroll untouched.
     */
    public void setViewMode(int x) {
        this.buildArrowImages();
        if (this.viewMode != x) {
            this.viewMode = x;
            if (this.viewMode == 1) {
                this.currentLabels = this.defaultLabels;
                this.currentImages = this.defaultImages;
                this.setMode(0);
            }
            this.layout(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        }
    }

    /**
     * Computes all grid geometry for the area x, y, w, h and resets selection and scroll to the
     * top. Example with w 240, cellWidth 37 and cellHeight 33: 240 / 37 is 6 with 18 left over,
     * and 18 is not more than 7 + 11, so one column is given up and columns becomes 5.
     */
    public void layout(int x, int y, int w, int h) {
        this.updateCellSize(w, h);
        this.selectedColumn = 0;
        this.selectedRow = 0;
        if (w % this.cellWidth > 7 + this.cellHeight / 3) {
            this.columns = w / this.cellWidth;
        } else {
            this.columns = w / this.cellWidth - 1;
        }
        // Rows: with h 320, cellHeight 33 and a 16-pixel font, the remainder 23 plus 33 is 56,
        // which exceeds 4 + 16 + 16, so rows becomes 320 / 33 - 1 = 8.
        if (h % this.cellHeight + this.cellHeight > 4 + this.titleHeight + this.labelHeight) {
            this.rows = h / this.cellHeight - 1;
        } else {
            this.rows = h / this.cellHeight - 2;
        }
        // Must follow the column and row counts because it divides by columns and compares against
        // rows, and it sets scrollBarWidth, which boxWidth needs next.
        this.updateScrollable(w, h);
        // The box width adds the scroll bar and four pixels of borders and separators to the grid
        // width.
        this.boxWidth = this.columns * this.cellWidth + this.scrollBarWidth + 1 + 2 + 1;
        this.boxHeight = this.rows * this.cellHeight + this.titleHeight + this.labelHeight;
        this.labelAreaWidth = this.boxWidth - 3;
        this.scrollBarHeight = this.boxHeight - this.titleHeight - this.labelHeight;
        this.gridWidth = this.columns * this.cellWidth;
        this.gridHeight = this.rows * this.cellHeight;
        // Centres the box in the area; boxWidth - 6 allows for the frame paintHeader draws to the
        // left of originX.
        this.originX = x + (w - (this.boxWidth - 6)) / 2;
        this.originY = y + (h - this.boxHeight) / 2;
        this.labelX = this.originX;
        this.labelY = this.originY;
        this.scrollBarX = this.originX + this.gridWidth + 1;
        this.scrollBarY = this.originY + this.titleHeight;
        this.gridX = this.originX;
        this.gridY = this.originY + this.titleHeight;
        this.dragOffset = 0;
        this.scrollOffset = 0;
    }

    /**
     * Each cell is the image width or the height of two frames, plus one pixel for the separator
     * line; other view modes leave the previous cell size in place.
     */
    private void updateCellSize(int w, int h) {
        if (this.viewMode == 1) {
            this.cellWidth = this.cellSize + 1;
            this.cellHeight = MessageEditorScreen.emoticonFrameHeight * 2 + 1;
        }
    }

    /**
     * The total number of rows is a ceiling division: 20 labels over 5 columns gives (19 / 5) + 1
     * = 4 rows, which is scrollable when only 3 fit. Requires columns to be at least 1, since 0
     * makes the division throw ArithmeticException.
     */
    private void updateScrollable(int w, int h) {
        if ((this.currentLabels.length - 1) / this.columns + 1 > this.rows) {
            this.scrollable = true;
        } else {
            this.scrollable = false;
        }
        this.scrollBarWidth = this.cellHeight / 3;
    }

    /**
     * Switches the shown label and image set and resets scroll and selection to the first cell;
     * values other than 0 and 1 change nothing.
     */
    private void setMode(int newMode) {
        if (newMode == 0) {
            this.currentLabels = this.defaultLabels;
            this.currentImages = this.defaultImages;
            this.modeLabel = "Default";
            if (this.font == null) {
                this.font = Font.getDefaultFont();
            }
            this.modeLabelWidth = this.font.stringWidth(this.modeLabel);
            this.scrollOffset = 0;
            this.selectedColumn = 0;
            this.selectedRow = 0;
        } else if (newMode == 1) {
            this.currentLabels = this.localItems;
            this.currentImages = this.localImages;
            if (this.font == null) {
                this.font = Font.getDefaultFont();
            }
            this.modeLabel = "Local";
            this.modeLabelWidth = this.font.stringWidth(this.modeLabel);
            this.scrollOffset = 0;
            this.selectedColumn = 0;
            this.selectedRow = 0;
        }
    }

    /**
     * The highlight is painted before the items so the item image sits on top of it, and it is
     * skipped while pressed is set.
     */
    public void paintAll(Graphics g) {
        this.paintHeader(g);
        if (!this.pressed) {
            this.paintSelection(g);
        }
        this.paintItems(g);
        if (this.scrollable) {
            this.paintScrollBar(g);
        }
    }

    private void onGameAction(int keyCode) {
        this.moveSelection(keyCode);
    }

    /**
     * Handles the MIDP game actions: FIRE (8) sends the selected label, and UP (1), LEFT (2),
     * RIGHT (5) and DOWN (6) move the selection. The selection wraps at both ends of the list.
     * scrollOffset changes by one row whenever the selection leaves the visible rows.
     */
    private void moveSelection(int keyCode) {
        switch (keyCode) {
            case Canvas.FIRE: {
                this.sendText(this.currentLabels[this.selectedColumn + this.selectedRow * this.columns]);
                break;
            }
            case Canvas.UP: {
                if (this.selectedRow > 0) {
                    --this.selectedRow;
                    if (this.selectedRow - this.scrollOffset < 0) {
                        --this.scrollOffset;
                    }
                } else if (this.selectedRow == 0) {
                    // UP on the top row wraps to the last row, clamping the column to the last
                    // item's column. With 20 labels, 5 columns and 3 visible rows, this gives row
                    // 3, column 4, and scroll offset 3 - 3 + 1 = 1, so the last row sits at the
                    // bottom.
                    this.selectedRow = (this.currentLabels.length - 1) / this.columns;
                    if (this.selectedColumn > (this.currentLabels.length - 1) % this.columns) {
                        this.selectedColumn = (this.currentLabels.length - 1) % this.columns;
                    }
                    if (this.scrollable) {
                        this.scrollOffset = (this.currentLabels.length - 1) / this.columns - this.rows + 1;
                    }
                }
                break;
            }
            case Canvas.LEFT: {
                if (0 < this.selectedColumn) {
                    --this.selectedColumn;
                    break;
                }
                // LEFT on the first column moves to the last column of the row above; on the very
                // first cell it wraps to the last item.
                if (this.selectedColumn == 0) {
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                        this.selectedColumn = this.columns - 1;
                        if (this.selectedRow - this.scrollOffset < 0) {
                            --this.scrollOffset;
                            break;
                        }
                        break;
                    }
                    this.selectedRow = (this.currentLabels.length - 1) / this.columns;
                    this.selectedColumn = (this.currentLabels.length - 1) % this.columns;
                    if (this.scrollable) {
                        this.scrollOffset = (this.currentLabels.length - 1) / this.columns - this.rows + 1;
                        break;
                    }
                    break;
                }
                break;
            }
            case Canvas.RIGHT: {
                // RIGHT on the last item wraps to the first cell and resets the scroll.
                if (this.selectedRow >= (this.currentLabels.length - 1) / this.columns && this.selectedColumn >= (this.currentLabels.length - 1) % this.columns) {
                    this.selectedColumn = 0;
                    this.selectedRow = 0;
                    this.scrollOffset = 0;
                    break;
                }
                // RIGHT on the last column moves on to the start of the next row, scrolling down
                // when that row is below the visible rows.
                if (this.selectedColumn == this.columns - 1) {
                    ++this.selectedRow;
                    this.selectedColumn = 0;
                    if (this.selectedRow - this.scrollOffset > this.rows - 1) {
                        ++this.scrollOffset;
                    }
                    break;
                }
                ++this.selectedColumn;
                break;
            }
            case Canvas.DOWN: {
                // DOWN moves freely until the second-to-last row is reached. The step onto the
                // last row clamps the column so it cannot point past the final item. With 18
                // labels and 5 columns, moving down from row 2, column 4 ends at row 3, column 2.
                if (this.selectedRow < (this.currentLabels.length - 1) / this.columns - 1) {
                    ++this.selectedRow;
                    if (this.selectedRow - this.scrollOffset > this.rows - 1) {
                        ++this.scrollOffset;
                    }
                    break;
                }
                if (this.selectedRow == (this.currentLabels.length - 1) / this.columns - 1) {
                    ++this.selectedRow;
                    if (this.selectedColumn > (this.currentLabels.length - 1) % this.columns) {
                        this.selectedColumn = (this.currentLabels.length - 1) % this.columns;
                    }
                    if (this.selectedRow - this.scrollOffset > this.rows - 1) {
                        ++this.scrollOffset;
                    }
                    break;
                }
                // DOWN on the last row wraps to the top and resets the scroll.
                if (this.selectedRow != (this.currentLabels.length - 1) / this.columns) break;
                this.selectedRow = 0;
                this.scrollOffset = 0;
            }
        }
    }

    /**
     * Draws the box frame and fill, the centred mode title, the grid background and separator
     * lines, and the scroll bar track with its arrows. The caller's colour is restored afterwards.
     */
    private void paintHeader(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(EmojiGridCanvas.paletteColor(4));
        g.drawRect(this.originX - 4, this.originY - 2, this.boxWidth + 2, this.boxHeight + 2);
        g.setColor(EmojiGridCanvas.paletteColor(10));
        g.drawLine(this.originX - 3, this.originY - 1, this.originX + this.boxWidth - 3, this.originY - 1);
        g.drawLine(this.originX - 3, this.originY - 1, this.originX - 3, this.originY + this.boxHeight - 1);
        g.setColor(EmojiGridCanvas.paletteColor(2));
        g.drawLine(this.originX - 3, this.originY + this.boxHeight + 1, this.originX + this.boxWidth - 2, this.originY + this.boxHeight + 1);
        g.setColor(EmojiGridCanvas.paletteColor(9));
        g.fillRect(this.originX - 2, this.originY, this.boxWidth, this.boxHeight);
        if (this.pressed) {
            g.setColor(EmojiGridCanvas.paletteColor(0));
        } else {
            g.setColor(EmojiGridCanvas.paletteColor(1));
        }
        g.setFont(this.font);
        // Anchor 36 is BOTTOM|LEFT, so the y value is the baseline bottom of the title band; the x
        // value centres the title within labelAreaWidth.
        g.drawString(this.modeLabel, this.labelX + (this.labelAreaWidth - this.modeLabelWidth) / 2, this.labelY + this.titleHeight - (this.titleHeight - this.fontHeight) / 2, 36);
        g.setColor(EmojiGridCanvas.paletteColor(20));
        g.fillRect(this.gridX, this.gridY, this.gridWidth, this.gridHeight);
        g.setColor(EmojiGridCanvas.paletteColor(9));
        for (int i = 1; i <= this.columns; ++i) {
            // Each cellWidth includes a one-pixel separator, so the line for column i falls on the
            // last pixel of that cell.
            g.drawLine(this.gridX + i * this.cellWidth - 1, this.gridY - 1, this.gridX + i * this.cellWidth - 1, this.gridY + this.gridHeight - 1);
        }
        for (int j = 1; j <= this.rows; ++j) {
            g.drawLine(this.gridX - 1, this.gridY + j * this.cellHeight - 1, this.gridX + this.gridWidth - 1, this.gridY + j * this.cellHeight - 1);
        }
        g.setColor(EmojiGridCanvas.paletteColor(19));
        g.fillRect(this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollBarHeight);
        g.drawImage(this.upArrow, this.scrollBarX + (this.scrollBarWidth - this.upArrowWidth) / 2, this.scrollBarY, 20);
        g.drawImage(this.downArrow, this.scrollBarX + (this.scrollBarWidth - this.downArrowWidth) / 2, this.scrollBarY + this.scrollBarHeight - this.downArrowHeight, 20);
        g.setColor(oldColor);
        if (this.viewMode == 1) {
        }
    }

    /**
     * Positions use the row relative to scrollOffset, so the highlight follows the visible row. It
     * draws an inset white fill inside a double outline.
     */
    private void paintSelection(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(16777215);
        g.fillRect(this.gridX + this.selectedColumn * this.cellWidth + 2, this.gridY + (this.selectedRow - this.scrollOffset) * this.cellHeight + 2, this.cellWidth - 5, this.cellHeight - 5);
        g.setColor(EmojiGridCanvas.paletteColor(14));
        g.drawRect(this.gridX + this.selectedColumn * this.cellWidth, this.gridY + (this.selectedRow - this.scrollOffset) * this.cellHeight, this.cellWidth - 2, this.cellHeight - 2);
        g.drawRect(this.gridX + this.selectedColumn * this.cellWidth + 1, this.gridY + (this.selectedRow - this.scrollOffset) * this.cellHeight + 1, this.cellWidth - 4, this.cellHeight - 4);
        g.setColor(oldColor);
    }

    private void paintItems(Graphics g) {
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(0);
        g.setFont(this.font);
        // Only the visible rows are drawn: from index scrollOffset * columns up to the smaller of
        // the label count and columns * (scrollOffset + rows). With 5 columns, 3 rows, offset 1
        // and 18 labels, this covers indices 5 to 17.
        int end = this.currentLabels.length;
        if (this.currentLabels.length > this.columns * (this.scrollOffset + this.rows)) {
            end = this.columns * (this.scrollOffset + this.rows);
        }
        for (int i = this.scrollOffset * this.columns; i < end; ++i) {
            int x = i % this.columns;
            int y = i / this.columns;
            if (this.viewMode == 1) {
                if (x == this.selectedColumn && y == this.selectedRow) {
                    this.paintItem(g, this.currentImages[i], x, y, i, true);
                    continue;
                }
                this.paintItem(g, this.currentImages[i], x, y, i, false);
                continue;
            }
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /**
     * Each image is a vertical strip of frames emoticonFrameHeight tall. The clip limits drawing
     * to one frame-sized window, and the image is shifted up by the frame offset so the wanted
     * frame shows in that window. Null images are skipped.
     */
    private void paintItem(Graphics g, Image img, int x, int y, int index, boolean isSelected) {
        if (img == null) {
            return;
        }
        int currentY = 0;
        int itemOffsetX = 0;
        int itemOffsetY = 0;
        itemOffsetX = this.gridX + this.cellWidth * x + (this.cellWidth - img.getWidth()) / 2;
        if (this.viewMode == 1) {
            itemOffsetY = this.gridY + this.cellHeight * (y - this.scrollOffset) + (this.cellHeight - MessageEditorScreen.emoticonFrameHeight) / 2;
            int r = g.getClipX();
            int b = g.getClipY();
            int w = g.getClipWidth();
            int h = g.getClipHeight();
            g.setClip(itemOffsetX, itemOffsetY, img.getWidth(), MessageEditorScreen.emoticonFrameHeight);
            // The selected item animates through the frames of its strip; others show a fixed frame
            if (isSelected) {
                // With a frame height of 16 and frameIndex 3, the strip is drawn 48 pixels higher,
                // so the fourth frame shows.
                currentY = MessageEditorScreen.emoticonFrameHeight * this.frameIndex;
            } else {
                currentY = MessageEditorScreen.emoticonFrameHeight * 4;
            }
            g.drawImage(img, itemOffsetX, itemOffsetY - currentY, 20);
            // Restores the caller's clip so later items and the scroll bar are not cut to this
            // cell.
            g.setClip(r, b, w, h);
        }
    }

    /**
     * The thumb length is the track length times visible rows over total rows. Its position is
     * scaled by scrollOffset over the largest offset, lastRow - rows + 1. The scrollable check
     * keeps that divisor at 1 or more. Example: a 99-pixel bar with 11-pixel arrows leaves a
     * 77-pixel track; with 3 of 4 rows visible the thumb is 57 pixels, and at offset 1 it starts
     * 11 + 20 pixels below scrollBarY.
     */
    private void paintScrollBar(Graphics g) {
        if (this.scrollable) {
            int oldColor = g.getColor();
            int barH = this.scrollBarHeight - this.upArrow.getHeight() * 2;
            int barH2 = barH * this.rows / ((this.currentLabels.length - 1) / this.columns + 1);
            int barY = this.scrollBarY + this.upArrow.getHeight() + (this.scrollBarHeight - this.upArrow.getHeight() * 2 - barH2) * this.scrollOffset / ((this.currentLabels.length - 1) / this.columns - this.rows + 1);
            g.setColor(EmojiGridCanvas.paletteColor(18));
            g.fillRect(this.scrollBarX + 1, barY + 1, this.scrollBarWidth - 2, barH2);
            g.setColor(EmojiGridCanvas.paletteColor(17));
            g.drawRect(this.scrollBarX, barY, this.scrollBarWidth - 1, barH2);
            g.setColor(oldColor);
        }
    }

    /**
     * Indices outside 0 to 28 throw ArrayIndexOutOfBoundsException.
     */
    public static int paletteColor(int n) {
        return EmojiGridCanvas.palette[n];
    }
}
