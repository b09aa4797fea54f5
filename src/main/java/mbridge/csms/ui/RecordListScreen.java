/*
 * Lists records built from the key and value arrays of the midlet's string source and stores them
 * in a HandlerList by position. Selecting a record shows it, the send command sends it, and forward
 * hands off to the store-item flow. The mode field changes what select and back do. store and
 * owner are static and replaced on each construction, so use getInstance.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import mbridge.csms.api.CsmsException;
import mbridge.csms.api.CsmsMessage;
import mbridge.csms.impl.HandlerList;

public class RecordListScreen
    extends MessageList
    implements CommandListener
{
    private static RecordListScreen instance  = null;
    private static ColorSMS         owner     = null;

    private static HandlerList         store     = null;

    /**
     * Parallel arrays. reloadItems reads subtexts[i] for every key index, so a shorter value array
     * throws and the list stops at that point.
     */
    private final String[]         labels;
    private final String[]         subtexts;

    public final Command           sendCommand, forwardCommand, backCommand;

    /**
     * 0 is the default; setMode can switch to 1, which alters select and back handling.
     */
    private int                    mode      = 0;

    private Command                infoCommand = null;

    public RecordListScreen(ColorSMS midlet)
    {
        super(midlet,
              midlet.strings.lookupName(1005));

        store = new HandlerList();

        this.owner = midlet;

        labels   = midlet.strings.getKeys();
        subtexts = midlet.strings.getValues();

        sendCommand   = new Command(midlet.strings.
            lookupName(2023),
            Command.SCREEN, 1);

        forwardCommand = new Command(owner.strings.
                                    lookupName(2007),
                                    Command.SCREEN, 2);

        backCommand   = new Command(owner.strings.lookupName(2019),
                                    Command.BACK, 3);

        addCommand(sendCommand);
        addCommand(forwardCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Returns the shared instance, creating it on first use.
     * @return the screen
     */
    public static RecordListScreen getInstance()
    {
        if (instance == null)
        {
            instance = new RecordListScreen(ColorSMS.instance);
        }

        return (instance);
    }

    /**
     * Builds records only while the store is empty, so repeated calls never duplicate list items.
     * The send and forward commands are removed first and only re-added when records exist.
     */
    public synchronized void reloadItems() throws CsmsException
    {
        previewMode = 0;
        removeCommand(sendCommand);
        removeCommand(forwardCommand);

        // The records are built from the string source's keys and values
        if (store.isEmpty())
        {
            try
            {
                int n = labels.length;

                for (int i = 0; i < n; i++)
                {
                    // Each record gets sequence i, the key as title and the value as content. It
                    // is stored at index i, so list position and store index stay equal.
                    CsmsMessage msg = new CsmsMessage(0);
                    msg.setSequence(i);
                    msg.setTitle(labels[i]);
                    msg.setContent(subtexts[i]);
                    msg.setState(1);

                    store.addMessage(msg, i);

                    append(store.getMessage(i).getTitle(), selectedMsgIcon);
                }
            }
            catch (Exception ex)
            {
            }
        }

        if (!store.isEmpty())
        {
            addCommand(sendCommand);
            addCommand(forwardCommand);
        }
    }

    /**
     * Returns the record at the selected list position.
     * @return the selected record
     * @throws mbridge.csms.api.CsmsException
     */
    public CsmsMessage getSelectedRecord() throws CsmsException
    {
        // Relies on list positions matching store indexes, which reloadItems keeps by appending in
        // store order.
        return store.getMessage(getSelectedIndex());
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void commandAction(Command c, Displayable d)
    {
        try
        {
            CsmsMessage msg = null;

            if (c == List.SELECT_COMMAND)
            {
                msg = store.getMessage(getSelectedIndex());

                if (mode == 0)
                {
                    owner.showMessage(msg, 5, false);
                }
                else if (mode == 1)
                {
                    // Restores owner.lastState to its value before showMessage, so in mode 1 the
                    // call leaves it unchanged.
                    int tempState = owner.lastState;
                    owner.showMessage(msg, 5, false);
                    owner.lastState = tempState;
                }
            }
            else if (c == sendCommand)
            {
                owner.sendStored(store.getMessage(
                    getSelectedIndex()), 5);
            }
            else if (c == forwardCommand)
            {
                owner.openStoreItem(5,
                                    0);
            }
            else if (c == backCommand)
            {
                if (mode == 0)
                {
                    owner.showScreen(0);
                }
                else if (mode == 1)
                {
                    // In mode 1, back appends an empty string to the compose text instead of
                    // returning to screen 0.
                    owner.appendComposeText("");
                }
            }
            else if (c == infoCommand)
            {
                msg = store.getMessage(getSelectedIndex());
                owner.setComposeMessage(msg);
            }
        }
        catch (Throwable ex)
        {
            // Any failure, including a lookup with no selection (-1), ends in notice string 4005.
            owner.showNotice(null,
                             owner.strings.lookupName(4005),
                             1,
                             5);
        }
    }
}
