/*
 * Full-screen progress display for sending. It fills the backdrop colour, draws the background
 * image and a wrapped status line, and shows a bar with an icon moving along it. showNotify starts
 * a Timer that calls advanceBar every 60 ms, which moves the icon and repaints the lower area;
 * hideNotify stops it. All state is static and shared, and the constructor sets the geometry from
 * the canvas size.
 */
package mbridge.csms.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mbridge.csms.api.CsmsCodec;

public class SendingCanvas
    extends Canvas
{
    private static SendingCanvas instance = null;
    private static Timer         refreshTimer;

    /**
     * Geometry computed once in the constructor from the canvas size.
     */
    private static int           barWidth;
    private static int           screenWidth;
    private static int           screenHeight;
    private static int           barTop;
    private static int           barOffset;
    private static String        statusText;
    private static TimerTask     refreshTask;
    private static Image         sendingIcon;
    private static int           iconX;

    /**
     * Created at class load, so ColorSMS.strings must already be set when this class is first
     * used.
     */
    private static Command       cancelCommand = new Command(ColorSMS
        .strings.lookupName(2002),
                                                             Command.OK,
                                                             1);

    private static Command       backCommand   = new Command(ColorSMS
        .strings.lookupName(2003),
                                                             Command.CANCEL,
                                                             1);

    public SendingCanvas()
    {
        super();

        screenHeight = this.getHeight();
        screenWidth  = this.getWidth();
        // For example, height 180 puts the bar top at 120.
        barTop       = (screenHeight * 2) / 3;
        barOffset    = 0;
        setBarWidth(screenWidth);
        sendingIcon  = CsmsCodec.loadImage("/icons/sending.png");
    }

    public static SendingCanvas getInstance()
    {
        if (instance == null)
        {
            instance = new SendingCanvas();
        }

        return (instance);
    }

    public void setBarWidth(int screenWidth)
    {
        // For example, width 176 gives a 140-pixel bar starting at 17, leaving about a tenth on
        // each side.
        barWidth = (screenWidth * 8) / 10;
    }

    /**
     * Greedy pixel-width wrapping that breaks at the last space before the width is reached. For
     * example, width 50 and padding 2 give 48; with 10-pixel characters, "ab cd ef" draws "ab ",
     * then "cd ", then "ef". Each line sits one pixel more than the font height below the last.
     */
    public void drawWrappedText(Graphics g, String text, int left, int top,
        int width, int padding)
    {
        int txt_size     = text.length();
        int line_start   = 0;
        int first_line   = 1;
        int space_pos    = 0;
        int pixel_offset = 0;
        int all_lines    = 1;
        Font messageFont = Font.getFont(Font.FONT_INPUT_TEXT);
        int font_height  = messageFont.getHeight();
        g.setFont(messageFont);
        top = top + 1;
        width     = width - padding;
        left      = left + padding;
        font_height  = font_height + 1;

        while (line_start < txt_size)
        {
            space_pos = 0;
            pixel_offset = 0;
            all_lines = 1;

            int n = 0;

            // Accumulates character widths from the line start until the total reaches the usable
            // width.
            for (n = line_start; n < txt_size; n++)
            {
                if (text.charAt(n) == 32)
                {
                    space_pos = n;
                }

                pixel_offset = pixel_offset +
                    messageFont.charWidth(text.charAt(n));

                if (pixel_offset >= width)
                {
                    // no space seen on this line: break inside the word
                    if (space_pos == 0)
                    {
                        // With no space on the line, the break goes just before the overflowing
                        // character. It goes at that character instead when it is a space or
                        // exactly fills the width.
                        if (!((text.charAt(n) == 32) || (pixel_offset == width)))
                        {
                            space_pos = n - 1;
                        }
                        else
                        {
                            space_pos = n;
                        }
                    }

                    all_lines = 0;

                    break;
                }
            }

            // If the rest fits or no break point was found, the remainder is drawn as one line.
            if (space_pos == 0 || all_lines == 1)
            {
                space_pos = txt_size;
            }

            if (first_line != 1)
            {
                top =  top + font_height;
            }
            else
            {
                first_line = 0;
            }

            if (space_pos >= txt_size)
            {
                g.drawString(text.substring(line_start, space_pos), left, top,
                             Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // Includes the break character, so a trailing space stays at the end of the drawn
                // line.
                g.drawString(text.substring(line_start, space_pos + 1), left,
                             top, Graphics.TOP | Graphics.LEFT);
            }

            // The next line starts after the break character.
            line_start = space_pos + 1;
        }
    }

    public void setStatusText(String text)
    {
        statusText = text;
    }

    protected void paint(Graphics g)
    {
        g.setColor(0x51d5ed);
        g.fillRect(0, 0, screenWidth, screenHeight);

        //top, graphical part
        g.drawImage(CsmsCodec.getBackground(), 1, 1,
                    Graphics.TOP | Graphics.LEFT);

        if (statusText != null && statusText.length() > 0)
        {
            g.setColor(0x0);
            // The text starts below the background image and is 23 pixels narrower than the
            // screen.
            this.drawWrappedText(g, statusText, 0, CsmsCodec.backgroundHeight,
                                 screenWidth - 23,
                                 2);
        }

        //lower, status bar part
        //bar borders
        g.setColor(0xffffff);
        g.drawRect(screenWidth / 10, barTop, barWidth, 8);
        //bar fill
        g.setColor(0xffee30);
        g.fillRect(screenWidth / 10, barTop, barWidth, 8);
        //moving image
        g.drawImage(sendingIcon, iconX, barTop + 4,
                    Graphics.HCENTER | Graphics.VCENTER);

        //left and right bars
        g.setColor(0x51d5ed);
        g.drawRect(0, barTop, (screenWidth / 10), 8);
        g.fillRect(0, barTop, (screenWidth / 10), 8);
        g.drawRect((screenWidth / 10) + barWidth, barTop, screenWidth, 8);
        g.fillRect((screenWidth / 10) + barWidth, barTop, screenWidth, 8);
    }

    public void advanceBar()
    {
        try
        {
            // Moves 15 pixels per tick and wraps to 0 once at or past the width. With width 176
            // the icon runs 0, 15, … 165, 180, then back to 0.
            if (barOffset < screenWidth)
            {
                barOffset = barOffset + 15;
            }
            else
            {
                barOffset = 0;
            }

            iconX = barOffset;
            // Repaints only from the bar downward, leaving the text area untouched.
            repaint(0, barTop, screenWidth, screenHeight);
        }
        catch (IllegalArgumentException ilae)
        {
            ilae.printStackTrace();
        }
    }

    protected void startAnimation()
    {
        refreshTimer = new Timer();

        refreshTask = new TimerTask()
            {
            public void run()
            {
                advanceBar();
            }
        };
        // The first tick comes after 30 ms and then every 60 ms, on the timer's own thread.
        refreshTimer.schedule(refreshTask, 30L, 60L);
    }

    protected void stopAnimation()
    {
        // Requires a prior startAnimation; otherwise refreshTask is null and this throws
        // NullPointerException.
        refreshTask.cancel();
        refreshTimer.cancel();

        refreshTimer = null;
        refreshTask  = null;
        System.gc();
    }

    /**
     * Starts the animation each time the canvas becomes visible; hideNotify stops it, so each show
     * gets a new timer.
     */
    public void showNotify()
    {
        startAnimation();
    }

    public void hideNotify()
    {
        stopAnimation();
    }
}
