/*
 * Implicit list under the inbox, outbox, drafts, sent items, archive and templates. loadMessages
 * fills it from a MessageStore in the store's order, one row per message with the other party's
 * number and the start of its text, and keeps the record ids and states of the rows so that the
 * selected row can be found again in the store.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import mbridge.csms.api.CsmsCodec;
import mbridge.csms.api.CsmsException;
import mbridge.csms.api.CsmsMessage;
import mbridge.csms.impl.MessageStore;

public class MessageList extends List
{
    /**
     * Characters of a message's text shown in its row.
     */
    private static final int PREVIEW_LENGTH = 20;

    /**
     * Record ids of the listed messages, in list order.
     */
    protected int[] messageIds = new int[0];

    /**
     * States of the listed messages, in list order.
     */
    private int[] messageStates = new int[0];

    /**
     * 1: a row shows the message; 0: the subclass appends its own rows.
     */
    protected int previewMode = 0;

    protected Image selectedMsgIcon = CsmsCodec.loadImage("/icons/msg_read.png");
    protected Image unreadMsgIcon = CsmsCodec.loadImage("/icons/msg_unread.png");

    public MessageList(ColorSMS app, String title)
    {
        super(title, List.IMPLICIT);
    }

    public synchronized void loadMessages(MessageStore store) throws CsmsException
    {
        deleteAll();
        int[] ids = store.listRecordIds();
        CsmsMessage[] msgs = ids == null ? null : store.loadMessages(ids);
        if (msgs == null)
        {
            messageIds = new int[0];
            messageStates = new int[0];
            throw new CsmsException("store cannot be listed");
        }
        messageIds = ids;
        messageStates = new int[msgs.length];
        for (int i = 0; i < msgs.length; i++)
        {
            messageStates[i] = msgs[i].getState();
            String row = msgs[i].getTitle();
            if (previewMode == 1)
            {
                String text = msgs[i].getText();
                if (text.length() > PREVIEW_LENGTH)
                {
                    text = text.substring(0, PREVIEW_LENGTH) + "...";
                }
                row = msgs[i].getSubject() + "\n" + text;
            }
            append(row, messageStates[i] == 0 ? unreadMsgIcon : selectedMsgIcon);
        }
    }

    public int getSelectedMessageId() throws CsmsException
    {
        int index = getSelectedIndex();
        if (index < 0 || index >= messageIds.length)
        {
            throw new CsmsException("no message selected");
        }
        return messageIds[index];
    }

    public int countUnread(MessageStore store)
    {
        CsmsMessage[] msgs = store.loadMessages(null);
        int unread = 0;
        for (int i = 0; msgs != null && i < msgs.length; i++)
        {
            if (msgs[i].getState() == 0)
            {
                unread++;
            }
        }
        return unread;
    }

    public int getMessageType(int index)
    {
        return index >= 0 && index < messageStates.length ? messageStates[index] : -1;
    }
}
