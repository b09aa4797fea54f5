/*
 * Lists messages from a MessageStore given at construction, titled with string 1004. Its
 * loadMessages override wraps the inherited loader and shows the forward, delete, archive and clear
 * commands only when messages exist. Delete and clear act on the construction store, reload it and
 * confirm with a notice. Command failures show notice string 4005.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import mbridge.csms.api.CsmsException;
import mbridge.csms.api.CsmsMessage;
import mbridge.csms.impl.MessageStore;

public class MessageListScreen
    extends MessageList
    implements CommandListener
{
    public final Command forwardCommand, deleteCommand, archiveCommand,
        backCommand, clearCommand;

    private ColorSMS     owner        = null;
    /**
     * Fixed at construction. deleteSelected and clearAll always use it, while loadMessages works
     * on whatever store it is passed.
     */
    private MessageStore store        = null;

    public MessageListScreen(ColorSMS sms, MessageStore store)
    {
        super(sms, sms.strings.lookupName(1004));
        this.owner = sms;
        this.store = store;

        forwardCommand = new Command(owner.strings.lookupName(2007),
                                  Command.SCREEN, 1);

        backCommand = new Command(owner.strings.lookupName(2019),
                                  Command.BACK, 2);

        deleteCommand = new Command(owner.strings.lookupName(2005),
                                    Command.SCREEN, 3);

        archiveCommand = new Command(owner.strings.lookupName(2012),
                                    Command.SCREEN, 4);

        clearCommand = new Command(owner.strings.lookupName(2017),
                                  Command.SCREEN, 5);

        addCommand(forwardCommand);
        addCommand(backCommand);
        addCommand(deleteCommand);
        addCommand(archiveCommand);
        addCommand(clearCommand);

        setCommandListener(this);
    }

    public synchronized void loadMessages(MessageStore ms) throws CsmsException
    {
        // Removes all item commands, loads only a ready store, and re-adds the commands only when
        // messageIds is non-empty. markBusy runs in every case.
        previewMode = 1;
        removeCommand(forwardCommand);
        removeCommand(deleteCommand);
        removeCommand(archiveCommand);
        removeCommand(clearCommand);

        if (ms.isReady())
        {
            super.loadMessages(ms);
        }

        if (messageIds != null && messageIds.length > 0)
        {
            addCommand(forwardCommand);
            addCommand(deleteCommand);
            addCommand(archiveCommand);
            addCommand(clearCommand);
        }

        ms.markBusy();
    }

    public void deleteSelected() throws CsmsException
    {
        // Deletes by the selected message id and then reloads, so the commands disappear when the
        // last message goes. If the delete throws, no notice appears.
        store.deleteMessage(this.getSelectedMessageId());
        loadMessages(store);
        owner.showNotice(null,
                         owner.strings.lookupName(5002),
                         3,
                         4);
    }

    public void clearAll() throws CsmsException
    {
        store.clearAll();
        this.loadMessages(store);
        owner.showNotice(null,
                         owner.strings.lookupName(5008),
                         3,
                         4);
    }

    public void commandAction(Command c, Displayable d)
    {
        try
        {
            if (c == List.SELECT_COMMAND)
            {
                // Selecting an entry loads the full message from the store before showing it.
                CsmsMessage msg = store.loadMessage(getSelectedMessageId());
                owner.showMessage(msg, 4, false);
            }
            else if (c == forwardCommand)
            {
                owner.openStoreItem(4, 0);
            }
            else if (c == deleteCommand)
            {
                this.deleteSelected();
            }
            else if (c == archiveCommand)
            {
                // Archive calls moveMessage(4) on the owner.
                owner.moveMessage(4);
            }
            else if (c == clearCommand)
            {
                // Clear shows an alert with string 5018 instead of acting directly.
                owner.showAlertScreen(owner.strings.lookupName(5018),
                                      4,
                                      4, 4);
            }
            else if (c == backCommand)
            {
                owner.showScreen(0);
            }
        }
        catch (Throwable ex)
        {
            owner.showNotice(null,
                             owner.strings.lookupName(4005),
                             1,
                             4);
        }
    }
}
