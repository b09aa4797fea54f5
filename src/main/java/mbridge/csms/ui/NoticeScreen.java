/*
 * Single-button notice popup built on MessagePopup with popup state 1. It is kept as a shared
 * instance. Any command hides it, but only the close command also dismisses it.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class NoticeScreen
    extends MessagePopup
    implements CommandListener
{
    private static NoticeScreen instance = null;
    private Command closeCommand = null;

    public NoticeScreen()
    {
        super();
        setState(1);

        closeCommand = new Command(sms.strings.lookupName(2000),
                                   Command.OK, 1);
        addCommand(closeCommand);
        setCommandListener(this);
    }

    public static NoticeScreen getInstance()
    {
        if (instance == null)
        {
            instance = new NoticeScreen();
        }

        return instance;
    }

    public void commandAction(Command c, Displayable d)
    {
        // Runs for every command before the check, so an unknown command hides the popup without
        // dismissing it.
        setVisible(false);

        if (c == closeCommand)
        {
            dismiss();
        }
    }
}
