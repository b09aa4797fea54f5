/*
 * Yes/no confirmation popup built on MessagePopup, kept as a single shared instance. The
 * constructor sets popup state 0; NoticeScreen uses 1. Yes runs the midlet's pending action; any
 * other command returns to the inherited returnState screen.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ConfirmScreen
    extends MessagePopup
    implements CommandListener
{
    private static ConfirmScreen instance = null;

    private Command yesCommand = null, noCommand = null;

    public ConfirmScreen()
    {
        super();
        setState(0);

        // Yes is typed BACK and No is typed ITEM. commandAction tells them apart by identity, not
        // by type.
        yesCommand = new Command(sms.strings.lookupName(2002),
                                 Command.BACK, 2);

        noCommand = new Command(sms.strings.lookupName(2003),
                                Command.ITEM, 3);

        addCommand(yesCommand);
        addCommand(noCommand);
        setCommandListener(this);
    }

    public static ConfirmScreen getInstance()
    {
        if (instance == null)
        {
            instance = new ConfirmScreen();
        }

        return instance;
    }

    public void commandAction(Command c, Displayable d)
    {
        // Every command other than yes counts as "no", including any command added later.
        if (c == yesCommand)
        {
            sms.processPending();
        }
        else
        {
            sms.showScreen(returnState);
        }
    }
}
