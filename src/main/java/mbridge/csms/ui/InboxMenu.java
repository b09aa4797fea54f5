/*
 * Inbox view of a MessageList: reply, forward, delete, archive and delete-all are offered only while
 * at least one message id is loaded, and every command event is delivered to the ColorSMS app.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;

import mbridge.csms.api.CsmsException;
import mbridge.csms.impl.MessageStore;

public class InboxMenu extends MessageList
{
    public static final Command replyCommand = new Command(ColorSMS.strings.lookupName(2006), Command.SCREEN, 1);
    public static final Command forwardCommand = new Command(ColorSMS.strings.lookupName(2007), Command.SCREEN, 3);
    public static final Command deleteCommand = new Command(ColorSMS.strings.lookupName(2005), Command.SCREEN, 4);
    public static final Command archiveCommand = new Command(ColorSMS.strings.lookupName(2012), Command.SCREEN, 5);
    /**
     * The only command of type Command.BACK and the only one that loadMessages leaves in
     * place, so it remains on an empty inbox.
     */
    public static final Command backCommand = new Command(ColorSMS.strings.lookupName(2019), Command.BACK, 2);
    public static final Command deleteAllCommand = new Command(ColorSMS.strings.lookupName(2014), Command.SCREEN, 6);

    
    public InboxMenu(ColorSMS colorsms)
    {
        super(colorsms, ColorSMS.strings.lookupName(1001));
        addCommand(replyCommand);
        addCommand(forwardCommand);
        addCommand(deleteCommand);
        addCommand(archiveCommand);
        addCommand(backCommand);
        addCommand(deleteAllCommand);
        setCommandListener(colorsms);
    }
    
    /**
     * Removes the item commands, loads only if isReady() is true, re-adds them when messageIds is
     * non-empty, then calls markBusy on the store regardless of the outcome.
     */
    public synchronized void loadMessages(MessageStore messagestore)
        throws CsmsException
    {
        previewMode = 1;
        removeCommand(replyCommand);
        removeCommand(forwardCommand);
        removeCommand(deleteCommand);
        removeCommand(archiveCommand);
        removeCommand(deleteAllCommand);
        if(messagestore.isReady())
            super.loadMessages(messagestore);
        if(messageIds != null && messageIds.length > 0)
        {
            addCommand(replyCommand);
            addCommand(forwardCommand);
            addCommand(deleteCommand);
            addCommand(archiveCommand);
            addCommand(deleteAllCommand);
        }
        messagestore.markBusy();
    }
}
