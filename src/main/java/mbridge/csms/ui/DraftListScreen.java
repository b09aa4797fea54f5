/*
 * Lists, opens, deletes and clears drafts held in a MessageStore named CSMS_DRAFTS. reloadDrafts
 * loads the store when it is ready and shows the open, delete and clear commands only when drafts
 * exist. Deleting and clearing end with a confirmation notice. Command failures show notice string
 * 4005.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import mbridge.csms.api.CsmsException;
import mbridge.csms.api.CsmsMessage;
import mbridge.csms.impl.MessageStore;

public class DraftListScreen
    extends MessageList
    implements CommandListener
{
    private static DraftListScreen instance = null;
    private static ColorSMS        owner      = null;
    /**
     * Static store, replaced on every construction, so all instances share the latest one.
     */
    private static MessageStore    draftStore;

    private Command                openCommand, deleteCommand, backCommand,
        clearCommand;

    public DraftListScreen(ColorSMS sms)
    {
        super(sms, sms.strings.lookupName(1003));

        draftStore = new MessageStore("CSMS_DRAFTS",
                                      3);
        owner = sms;

        openCommand = new Command(owner.strings.lookupName(2010),
                                  Command.SCREEN, 1);
        backCommand = new Command(owner.strings.lookupName(2019),
                                  Command.BACK, 2);

        deleteCommand = new Command(owner.strings.lookupName(2005),
                                    Command.SCREEN, 3);
        clearCommand = new Command(owner.strings.lookupName(2016),
                                  Command.SCREEN, 4);

        addCommand(openCommand);
        addCommand(backCommand);
        addCommand(deleteCommand);
        addCommand(clearCommand);
        setCommandListener(this);
    }

    /**
     * Returns the shared instance, creating it on first use.
     * @return the screen
     */
    public static DraftListScreen getInstance()
    {
        if (instance == null)
        {
            instance = new DraftListScreen(ColorSMS.instance);
        }

        return (instance);
    }

    public synchronized void reloadDrafts() throws CsmsException
    {
        // The item commands are removed first and re-added only when the inherited messageIds
        // holds entries. If the store is not ready, messageIds keeps whatever the last load left.
        previewMode = 1;
        removeCommand(openCommand);
        removeCommand(deleteCommand);
        removeCommand(clearCommand);

        if (draftStore.isReady())
        {
            super.loadMessages(draftStore);
        }

        if (messageIds != null && messageIds.length > 0)
        {
            addCommand(openCommand);
            addCommand(deleteCommand);
            addCommand(clearCommand);
        }

        // Runs whether or not a load happened.
        draftStore.markBusy();
    }

    /**
     * Loads the draft by the message id of the selected list entry.
     */
    public CsmsMessage getSelectedDraft() throws CsmsException
    {
        return draftStore.loadMessage(getSelectedMessageId());
    }

    public int saveDraft(CsmsMessage msg, int position)
    {
        return draftStore.saveMessage(msg, position);
    }

    public void deleteDraft(int position) throws CsmsException
    {
        // A negative position means "the selected entry". The delete command passes -1; other
        // callers give an explicit store position.
        if (position < 0)
        {
            draftStore.deleteMessage(getSelectedMessageId());
        }
        else
        {
            draftStore.deleteMessage(position);
        }

        // Re-lists the store, then shows deletion notice 5002.
        loadMessages(draftStore);
        owner.showNotice(null,
                         owner.strings.lookupName(5002),
                         3,
                         3);
    }

    public void clearDrafts() throws CsmsException
    {
        draftStore.clearAll();
        // Goes through reloadDrafts so the item commands are removed once the store is empty.
        this.reloadDrafts();
        owner.showNotice(null,
                         owner.strings.lookupName(5007),
                         3,
                         3);
    }

    public void commandAction(Command c, Displayable d)
    {
        try
        {
            if (c == List.SELECT_COMMAND || c == openCommand)
            {
                owner.openStoreItem(3,
                                    2);
            }
            else if (c == deleteCommand)
            {
                deleteDraft(-1);
            }
            else if (c == clearCommand)
            {
                // Clear does not clear directly; it asks first with confirm string 5017.
                owner.showAlertScreen(owner.strings.lookupName(5017),
                                      3,
                                      3, 3);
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
                             3);
        }
    }
}
