/*
 * Outbox message list whose forward, resend, delete, archive and delete-all commands are offered
 * only while the loaded store holds messages; all command events go to the ColorSMS app, not to this class.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;

import mbridge.csms.api.CsmsException;
import mbridge.csms.impl.MessageStore;

public class BoxMenu extends MessageList
{
    public static final Command forwardCommand = new Command(ColorSMS.strings.lookupName(2007), Command.SCREEN, 1);
    public static final Command resendCommand = new Command(ColorSMS.strings.lookupName(2009), Command.SCREEN, 2);
    /**
     * Typed Command.BACK; loadMessages never removes this command, so it stays
     * available on an empty list.
     */
    public static final Command backCommand = new Command(ColorSMS.strings.lookupName(2019), Command.BACK, 3);
    public static final Command deleteCommand = new Command(ColorSMS.strings.lookupName(2005), Command.SCREEN, 4);
    public static final Command archiveCommand = new Command(ColorSMS.strings.lookupName(2012), Command.SCREEN, 6);
    public static final Command deleteAllCommand = new Command(ColorSMS.strings.lookupName(2015), Command.SCREEN, 7);

    public BoxMenu(ColorSMS colorsms)
    {
        super(colorsms, ColorSMS.strings.lookupName(1002));
        addCommand(forwardCommand);
        addCommand(resendCommand);
        addCommand(backCommand);
        addCommand(deleteCommand);
        addCommand(archiveCommand);
        addCommand(deleteAllCommand);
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
        removeCommand(forwardCommand);
        removeCommand(resendCommand);
        removeCommand(deleteCommand);
        removeCommand(archiveCommand);
        removeCommand(deleteAllCommand);
        if(messagestore.isReady())
            super.loadMessages(messagestore);
        if(messageIds != null && messageIds.length > 0)
        {
            addCommand(forwardCommand);
            addCommand(resendCommand);
            addCommand(deleteCommand);
            addCommand(archiveCommand);
            addCommand(deleteAllCommand);
        }
        messagestore.markBusy();
    }
}
