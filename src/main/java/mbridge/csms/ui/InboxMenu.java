/*
 * Inbox view of a MessageList: send, reply, forward, call and delete-all are offered only while at
 * least one message id is loaded, and every command event is delivered to the ColorSMS app.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;

import mbridge.csms.api.CsmsException;
import mbridge.csms.impl.MessageStore;

public class InboxMenu extends MessageList
{
    public static final Command sendCommand = new Command(ColorSMS.strings.lookupName(2006), 1, 1);
    public static final Command replyCommand = new Command(ColorSMS.strings.lookupName(2007), 1, 3);
    public static final Command forwardCommand = new Command(ColorSMS.strings.lookupName(2005), 1, 4);
    public static final Command callCommand = new Command(ColorSMS.strings.lookupName(2012), 1, 5);
    /**
     * The only command of type 2 (Command.BACK) and the only one that loadMessages leaves in
     * place, so it remains on an empty inbox.
     */
    public static final Command openCommand = new Command(ColorSMS.strings.lookupName(2019), 2, 2);
    public static final Command deleteAllCommand = new Command(ColorSMS.strings.lookupName(2014), 1, 6);

    
    public InboxMenu(ColorSMS colorsms)
    {
        super(colorsms, ColorSMS.strings.lookupName(1001));
        addCommand(sendCommand);
        addCommand(replyCommand);
        addCommand(forwardCommand);
        addCommand(callCommand);
        addCommand(openCommand);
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
        removeCommand(sendCommand);
        removeCommand(replyCommand);
        removeCommand(forwardCommand);
        removeCommand(callCommand);
        removeCommand(deleteAllCommand);
        if(messagestore.isReady())
            super.loadMessages(messagestore);
        if(messageIds != null && messageIds.length > 0)
        {
            addCommand(sendCommand);
            addCommand(replyCommand);
            addCommand(forwardCommand);
            addCommand(callCommand);
            addCommand(deleteAllCommand);
        }
        messagestore.markBusy();
    }
}
