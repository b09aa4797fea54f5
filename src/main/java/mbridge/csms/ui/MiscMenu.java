/*
 * Shows an implicit list of four miscellaneous actions: register, help, about and nickname. Their
 * text comes from the string source. getSelectedOffset turns the list position into an action
 * number, and commandAction switches on that number. The actions are a license status message, the
 * help screen, the about screen, or the shared number-input form. Each construction rewrites the
 * static midlet, display and command fields, so the menu is meant to be reached through
 * getInstance.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import mbridge.csms.api.AbstractCsmsSource;
import mbridge.csms.api.CsmsCodec;
import mbridge.csms.impl.LicenseManager;

public class MiscMenu
    extends List
    implements CommandListener
{
    /**
     * Static fields replaced on every construction; commandAction matches commands by identity
     * against whatever these hold now.
     */
    private static Command backCommand;
    private static Command okCommand;

    private static MiscMenu instance = null;

    /**
     * Assigned by the constructor through this.midlet, which writes this static field, so all
     * instances share the latest midlet.
     */
    public static ColorSMS midlet = null;
    private static Display display = null;

    /**
     * Keeps the number-input form opened by the last nickname action.
     */
    private NumberInputForm currentForm = null;

    /* Menu item icons */

    protected static Image registerIcon =
        CsmsCodec.loadImage("/icons/misc_register.png");

    protected static Image placeholderIcon = null;

    protected static Image aboutIcon =
        CsmsCodec.loadImage("/icons/misc_about.png");

    protected static Image unsubscribeIcon =
        CsmsCodec.loadImage("/icons/misc_unsubscribe.png");

    protected static Image helpIcon =
        CsmsCodec.loadImage("/icons/misc_help.png");

    protected static Image nicknameIcon =
        CsmsCodec.loadImage("/icons/misc_nickname.png");

    //create menu elements
    public MiscMenu(ColorSMS midlet)
    {
        // String 1008 also labels the misc entry of MainMenu.
        super(midlet.strings.lookupName(1008), List.IMPLICIT);

        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        setFitPolicy(List.TEXT_WRAP_OFF);

        AbstractCsmsSource strings = ColorSMS.strings;

        // Set titles and icons
        append((strings.lookupName(1009)),
               registerIcon);
        append((strings.lookupName(1012)), helpIcon);
        append((strings.lookupName(1013)), aboutIcon);
        append((strings.lookupName(1014)),
               nicknameIcon);

        // Set action keys and listener
        backCommand = new Command(strings
                                  .lookupName(2019),
                                  Command.BACK, 1);
        okCommand = new Command(strings.lookupName(2004),
                                Command.OK, 2);

        addCommand(backCommand);
        addCommand(okCommand);
        setCommandListener(this);
    }

    /**
     * Returns the shared instance, creating it on first use.
     * @return the menu
     */
    public static MiscMenu getInstance()
    {
        if (instance == null)
        {
            instance = new MiscMenu(ColorSMS.instance);
        }

        return (instance);
    }

    // Maps the list position to the action number used in commandAction
    public int getSelectedOffset()
    {
        // Positions 1, 2 and 3 are shifted by two, so help, about and nickname become 3, 4 and 5.
        // Position 0 stays 0 (register). A missing selection gives -1, which commandAction sends
        // to its default branch.
        int index = getSelectedIndex();

        if (index > 0)
        {
            if (index == 0)
            {
                ;
            }
            else
            {
                index += 2;
            }
        }

        return (index);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == List.SELECT_COMMAND || c == okCommand)
        {
            switch (getSelectedOffset())
            {
            case 0:

                // The license state decides which message is shown: string 5035 as a notice when
                // not active, otherwise string 5022 as an alert.
                LicenseManager manager = LicenseManager.getInstance();

                if (!manager.isActive())
                {
                    midlet.showNotice(null,
                                      midlet.strings.lookupName(5035),
                                      3,
                                      0);
                }
                else if (manager.isActive())
                {
                    midlet.showAlertScreen(midlet.strings.lookupName(5022),
                                           8, 10, 10);
                }
                break;

            case 2:
                confirmUnsubscribe();
                break;

            case 3:

                HelpScreen scr = HelpScreen.getInstance();
                display.setCurrent(scr);
                break;
            case 4:
                AboutScreen abscr = AboutScreen.getInstance();
                display.setCurrent(abscr);
                break;

            // Prepares the shared form before showing it: marks it as not first use, reloads it
            // and sets both indexes to 10. There is no break here, so control falls into default,
            // which only breaks.
            case 5:
                currentForm = NumberInputForm.getInstance();
                NumberInputForm nis = currentForm;
                nis.setFirstUse(false);
                nis.reload();
                nis.setPrimaryIndex(10);
                nis.setSecondaryIndex(10);
                display.setCurrent(nis);

            default:
                break;
            }
        }
        else if (c == backCommand)
        {
            // Back always goes to screen 0 on the midlet, whatever the selection.
            midlet.showScreen(0);
        }

    }

    /**
     * Shows string 5024, the unsubscribe confirm, as an alert.
     */
    public void confirmUnsubscribe()
    {
        midlet.showAlertScreen(midlet.strings.lookupName(5024),
                               10, 10,
                               10);
    }

}
