/*
 * Test access to what the emulator does with a screen: its commands, its listener, its keys.
 */
package javax.microedition.lcdui;

import java.util.Vector;

public final class LcduiAccess {
    private LcduiAccess() {
    }

    /** The command on the screen whose label is the given text, or null. */
    public static Command command(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /** Gives the command to the screen's listener, as a soft key press does. */
    public static void fire(Displayable d, Command c) {
        d.getCommandListener().commandAction(c, d);
    }

    /** Presses and releases a key on a canvas. */
    public static void key(Displayable d, int keyCode) {
        d.keyPressed(keyCode);
        d.keyReleased(keyCode);
    }

    /** Paints the screen into an image of its size, as the emulator's repaint does. */
    public static void paint(Displayable d) {
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        d.paint(image.getGraphics());
    }
}
