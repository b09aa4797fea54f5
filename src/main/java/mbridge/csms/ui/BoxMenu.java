/*
 * Message list whose edit, rename, copy, move and delete commands are offered only while the
 * loaded store holds messages; all command events go to the ColorSMS app, not to this class.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;

import mbridge.csms.api.CsmsException;
import mbridge.csms.impl.MessageStore;

public class BoxMenu extends MessageList
{
    public static final Command editCommand = new Command(ColorSMS.strings.lookupName(2007), 1, 1);
    public static final Command renameCommand = new Command(ColorSMS.strings.lookupName(2009), 1, 2);
    /**
     * Type 2 is Command.BACK in MIDP; loadMessages never removes this command, so it stays
     * available on an empty list.
     */
    public static final Command openCommand = new Command(ColorSMS.strings.lookupName(2019), 2, 3);
    public static final Command copyCommand = new Command(ColorSMS.strings.lookupName(2005), 1, 4);
    public static final Command moveCommand = new Command(ColorSMS.strings.lookupName(2012), 1, 6);
    public static final Command deleteCommand = new Command(ColorSMS.strings.lookupName(2015), 1, 7);

    public BoxMenu(ColorSMS colorsms)
    {
        super(colorsms, ColorSMS.strings.lookupName(1002));
        addCommand(editCommand);
        addCommand(renameCommand);
        addCommand(openCommand);
        addCommand(copyCommand);
        addCommand(moveCommand);
        addCommand(deleteCommand);
        setCommandListener(colorsms);
    }
    
    /**
     * Strips the item commands before loading so that re-adding cannot duplicate them. It loads
     * only when the store is ready and calls markBusy on the store even when nothing was loaded.
     */
    public synchronized void loadMessages(MessageStore messagestore)
        throws CsmsException
    {
        previewMode = 1;
        removeCommand(editCommand);
        removeCommand(renameCommand);
        removeCommand(copyCommand);
        removeCommand(moveCommand);
        removeCommand(deleteCommand);
        if(messagestore.isReady())
            super.loadMessages(messagestore);
        if(messageIds != null && messageIds.length > 0)
        {
            addCommand(editCommand);
            addCommand(renameCommand);
            addCommand(copyCommand);
            addCommand(moveCommand);
            addCommand(deleteCommand);
        }
        messagestore.markBusy();
    }
}
