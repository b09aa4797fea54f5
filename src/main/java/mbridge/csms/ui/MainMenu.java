/*
 * Builds the eight-entry main menu: create, inbox, outbox, drafts, sent, templates, saved and
 * misc. The inbox label carries ColorSMS.messageCount when it is positive. Selection handling
 * lives in ColorSMS.instance, which is set as the listener and reads the position through
 * getSelection. rebuildItems recreates the same entries so the inbox count stays current.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import mbridge.csms.api.AbstractCsmsSource;

/**
 * The main menu listing the message folders and the miscellaneous entry.
 */
public class MainMenu
    extends List
{
    /**
     * Public and static so the external listener can match it by identity.
     */
    public static Command exitCommand;

    private Image         createIcon  = null;
    private Image         inboxIcon   = null;
    private Image         outboxIcon  = null;
    private Image         draftIcon   = null;
    private Image         sentIcon    = null;
    private Image         templateIcon = null;
    private Image         retainedIcon = null;
    private Image         miscIcon     = null;
    private Image         spareIcon  = null;

    private static MainMenu instance = null;

    public MainMenu()
    {
        super(ColorSMS.strings.getName(), List.IMPLICIT);

        // Set titles and icons

        try
        {
            createIcon   = Image.createImage("/icons/menu_createmsg.png");
            inboxIcon    = Image.createImage("/icons/menu_inbox.png");
            outboxIcon   = Image.createImage("/icons/menu_outbox.png");
            draftIcon    = Image.createImage("/icons/menu_draft.png");
            sentIcon     = Image.createImage("/icons/menu_sentitems.png");
            templateIcon = Image.createImage("/icons/menu_template.png");
            retainedIcon = Image.createImage("/icons/menu_saved.png");
            miscIcon     = Image.createImage("/icons/menu_misc.png");
        }
        catch (Exception ex)
        {
        }

        setFitPolicy(List.TEXT_WRAP_OFF);

        AbstractCsmsSource strings = ColorSMS.strings;

        insert(0, strings.lookupName(1000),
               createIcon);

        // For example, messageCount 3 gives string 1001 followed by "(3)"; a count of 0 shows the
        // plain string.
        if (ColorSMS.messageCount > 0)
        {
            insert(1,
                   strings.lookupName(1001) + "(" +
                   ColorSMS.messageCount + ")",
                   inboxIcon);
        }
        else
        {
            insert(1, strings.lookupName(1001), inboxIcon);
        }

        insert(2, strings.lookupName(1002), outboxIcon);
        insert(3, strings.lookupName(1003), draftIcon);
        insert(4, strings.lookupName(1004),
               sentIcon);
        insert(5, strings.lookupName(1005),
               templateIcon);

        insert(6, strings.lookupName(1006),
               retainedIcon);

        insert(7, strings.lookupName(1008),
               miscIcon);

        // Typed CANCEL with priority 1; its text is the exit string 2013.
        exitCommand = new Command(strings.lookupName(2013),
                                    Command.CANCEL, 1);
        addCommand(exitCommand);
        // ColorSMS.instance must already exist when the menu is first built, or no listener is
        // attached.
        setCommandListener(ColorSMS.instance);
    }

    public final synchronized int getSelection()
    {
        return getSelectedIndex();
    }

    /**
     * Returns the shared instance, creating it on first use.
     * @return the menu
     */
    public static MainMenu getInstance()
    {
        if (instance == null)
        {
            instance = new MainMenu();
        }

        return (instance);
    }

    public void rebuildItems()
    {
        // Clears the list and reinserts the entries in the constructor's order. The listener
        // depends on these positions, so both sequences must stay in step.
        deleteAll();
        AbstractCsmsSource strings = ColorSMS.strings;

        insert(0, strings.lookupName(1000),
               createIcon);

        if (ColorSMS.messageCount > 0)
        {
            insert(1,
                   strings.lookupName(1001) + "(" +
                   ColorSMS.messageCount + ")",
                   inboxIcon);
        }
        else
        {
            insert(1, strings.lookupName(1001), inboxIcon);
        }

        insert(2, strings.lookupName(1002), outboxIcon);
        insert(3, strings.lookupName(1003), draftIcon);
        insert(4, strings.lookupName(1004),
               sentIcon);
        insert(5, strings.lookupName(1005),
               templateIcon);
        insert(6, strings.lookupName(1006),
               retainedIcon);
        insert(7, strings.lookupName(1008),
               miscIcon);
    }

}
