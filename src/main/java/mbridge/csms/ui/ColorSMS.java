/*
 * Runs a MIDP SMS messaging application: the MIDlet creates its screens on first use, keeps inbox,
 * outbox and sent record stores, and routes user commands, incoming messages and transport
 * callbacks between them. Incoming SMS reach onMessage from the transport started in
 * initConnection; messages in state 255 update the licence kept by LicenseManager, and all others
 * are saved to the inbox. Outgoing text goes from the compose box through sendText and the editor
 * to composeAndShow or sendStored, which encode a body and open the recipient form;
 * sendToRecipients then queues it on the transport, whose onSent, onFailed and onCancelled
 * callbacks file the result and pick the next screen. Most state lives in static fields, including
 * the stores, the screens, mode and selectedIndex. Integer screen ids link the confirm and notice
 * screens back to showScreen and processPending.
 */
package mbridge.csms.ui;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import mbridge.csms.api.AbstractCsmsSource;
import mbridge.csms.api.CsmsCallback;
import mbridge.csms.api.CsmsCodec;
import mbridge.csms.api.CsmsException;
import mbridge.csms.api.CsmsMessage;
import mbridge.csms.api.MessageListener2;
import mbridge.csms.api.MidiPlayer;
import mbridge.csms.api.ThemeConfig;
import mbridge.csms.impl.LicenseManager;
import mbridge.csms.impl.MessageStore;
import mbridge.csms.impl.SmsTransport;
import mbridge.csms.impl.StringResources;

// CSMS MIDlet - ColorSMS Messaging
// Main controller for the MIDP messaging application

public class ColorSMS extends MIDlet implements CsmsCallback, MessageListener2, CommandListener
{
    /**
     * Set by the constructor to the running MIDlet, so static code elsewhere can reach it.
     */
    public static ColorSMS instance;

    /**
     * Screen id that processPending passes to showScreen when pendingAction matches none of its
     * cases; showAlertScreen sets it from its returnState argument.
     */
    public static int alertNextState = 0;
    /**
     * Id of the list or menu a message was opened from; showLastScreen returns there, and
     * composeAndShow reads the value 2 (outbox) to prefill the recipient.
     */
    public static int lastState = 0;

    /**
     * Action of the confirm screen on display, copied from showAlertScreen's nextState;
     * processPending dispatches on it, for example 1 clears the inbox, 2 the outbox, 8 and 10 send
     * fixed commands, and 9 opens the recipient form in mode 1.
     */
    public static int pendingAction = 0;

    /**
     * Send mode read by sendToRecipients, handleBack and composeAndShow: 0 normal send, 1 each
     * entered number goes to the fixed number as a command, 2 editing the draft whose id is in
     * selectedIndex, 3 reply with the recipient kept.
     */
    private static int mode = 0;
    /**
     * Opened by initConnection; startApp opens the inbox once before that so it exists even when
     * the transport cannot start.
     */
    private static MessageStore inboxStore;
    private static MessageStore outboxStore;
    private static MessageStore sentStore;
    /**
     * Stays null when the SmsTransport constructor throws, which is what initConnection reports as
     * failure.
     */
    private static SmsTransport connection;
    /**
     * Inbound SMS port read from the Default-Port application property, or 16666 when the property
     * is missing or empty.
     */
    private static String port;
    /**
     * Localised texts looked up by numeric id; holds null when StringResources could not be
     * constructed.
     */
    public static AbstractCsmsSource strings;

    /**
     * One-slot recipient list reused for replies, resends, outbox forwards and the fixed-number
     * commands; only index 0 is ever written.
     */
    private String[] recipients;
    /**
     * User-typed part of the message, without the template prefix.
     */
    private String text;
    /**
     * Encoded body that sendToRecipients queues; built by composeAndShow, sendStored and
     * saveDraft, and read back by handleBack.
     */
    private String messageBody;
    private CsmsMessage currentMessage;

    /**
     * Record id of the outbox entry being resent or the draft being edited, 0 when none; onSent
     * deletes that outbox record, onFailed overwrites it, and saveDraft reuses it.
     */
    private static int selectedIndex = 0;
    /**
     * Number of queued messages not yet confirmed; onSent decrements it and changes screen only
     * once it reaches zero.
     */
    private int pendingCount = 0;

    /**
     * Screens are created on first use and kept; each stays null until the code that shows it
     * runs.
     */
    private static MainMenu mainMenu;
    public ComposeBox composeForm;
    public static MessageEditorScreen messageForm;
    private static RecipientForm recipientForm;
    private static InboxMenu inboxList;
    private static BoxMenu outboxList;
    private static DraftListScreen draftList;
    private static MessageListScreen sentList;
    private static ArchiveList archiveList;
    private static MiscMenu miscMenu;
    private static NumberInputForm nicknameForm;
    private static MidiPlayer tonePlayer;

    /**
     * Failure text set by showScreen(13); commandAction clears it before dispatch and shows it
     * after main-menu choice 0.
     */
    private String errorText;
    /**
     * Template text that goes in front of the user's text; openStoreItem sets it from text when a
     * template is opened and to empty otherwise.
     */
    private String prefix;

    /**
     * Per-character style codes returned by the editor; null or empty means the text has no styles
     * and sendText opens the editor without codes.
     */
    private int[] charCodes;
    private int themeGroup;
    private int themeIndex;

    public static RecordListScreen templateList = null;
    public static EmojiGridCanvas emoticonGrid = null;
    /**
     * Unread inbox count, persisted as the LicenseManager renew count and shown by
     * mainMenu.rebuildItems; each change is written back with setRenewCount.
     */
    public static int messageCount = 0;
    public LicenseManager settings = null;

    /**
     * Set in startApp; every method that calls display.setCurrent needs startApp to have run
     * first.
     */
    public static Display display;

    /**
     * Sets the shared instance and builds the tone player, the string table and the LicenseManager
     * singleton; when licensing is enabled the trial flag is set on every construction. Screens,
     * stores and the transport wait for startApp.
     */
    public ColorSMS()
    {
        this.instance = this;
        this.tonePlayer = new MidiPlayer(this);
        this.recipients = new String[1];
        this.strings = createStrings();
        this.settings = LicenseManager.getInstance();
        if (LicenseManager.enabled) {
            LicenseManager.trialMode = true;
        }
    }

    public void startApp()
    {
        display = Display.getDisplay(this);
        // Read before anything is shown, so null means a first start rather than a resume from
        // pause.
        Displayable current = Display.getDisplay(this).getCurrent();

        registerPush();

        // initConnection replaces this store; opening it here keeps the inbox usable when the
        // transport fails to start.
        this.inboxStore = new MessageStore("CSMS_INBOX");
        // Restores the persisted unread count so the main menu can show it.
        messageCount = settings.getRenewCount();

        if (current == null)
        {
            // The main menu goes up first, so any notice or alert chosen below is shown on top of
            // it.
            showScreen(0);
            if (initConnection())
            {
                // Status 1: both branches pass text 5022, which showAlertScreen routes to the
                // number input form; nextState 8 opens it as first use, while -1 after a
                // successful verify does not.
                if (this.settings.getStatus() == 1)
                {
                    if (this.settings.verifyLicense())
                    {
                        this.settings.saveConfig();
                        showAlertScreen(strings.lookupName(5022), -1, 0, 0);
                    }
                    else
                    {
                        showAlertScreen(strings.lookupName(5022), 8, 0, 0);
                    }
                }
                else if (this.settings.getStatus() == 2 || this.settings.getStatus() == 3)
                {
                    // Only licences with a non-empty end date and a status other than 15 are
                    // checked; when isClockAdvancing returns false, notice 4000 is shown with
                    // return state 99, the id showScreen maps to exitApp.
                    if (this.settings.getEndDate().compareTo("") != 0 && this.settings.getStatus() != 15)
                    {
                        if (LicenseManager.getInstance().isClockAdvancing())
                        {
                            int daysLeft = LicenseManager.getInstance().getDaysRemaining();

                            // A result of -1 keeps status 2 and shows notice 3022 with return
                            // state 99, a positive count keeps status 2 silently, and zero or any
                            // other negative value sets status 3 and shows alert 18.
                            if (daysLeft == -1)
                            {
                                this.settings.setStatus(2);
                                showNotice(strings.lookupName(3022), strings.lookupName(4021), 3, 99);
                            }
                            else if (daysLeft > 0)
                            {
                                this.settings.setStatus(2);
                            }
                            else
                            {
                                this.settings.setStatus(3);
                                // showAlertScreen rewrites nextState 18 to 8 and puts text 3002 in
                                // front of the body.
                                showAlertScreen(strings.lookupName(5041), 18, 0, 0);
                            }
                        }
                        else
                        {
                            showNotice(strings.lookupName(4000), strings.lookupName(4021), 3, 99);
                        }
                    }
                }
                else if (this.settings.getStatus() == 15)
                {
                    showAlertScreen(strings.lookupName(5022), 8, 0, 0);
                }
            }
            else
            {
                // With no transport object, the notice carries return state 99.
                showNotice(null, strings.lookupName(4001), 1, 99);
            }
        }
        else
        {
            // Resume: the screen that was current before the pause is shown again without any
            // licence checks.
            display.setCurrent(current);
        }

        // Runs after the first screen is chosen, on both first start and resume.
        if (LicenseManager.enabled)
        {
            this.settings.showExpiryAlert(this);
        }
    }

    public void pauseApp() {}

    /**
     * Saves the licence, keeps an open compose text or new editor message as a draft, stops the
     * transport, and waits for the editor and compose threads to end. exitApp calls this before
     * notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        Displayable current = display.getCurrent();
        this.settings.saveConfig();

        // The second save runs only for dated licences other than status 15; isClockAdvancing is
        // evaluated only when the two earlier conditions hold.
        if (this.settings.getEndDate().compareTo("") != 0 && this.settings.getStatus() != 15 && this.settings.isClockAdvancing())
        {
            this.settings.saveConfig();
        }

        if (this.composeForm != null && current == this.composeForm)
        {
            // Unless ComposeBox.sendText returns -1, the text being composed is saved to drafts
            // before shutdown.
            if (ComposeBox.sendText(this, this.composeForm) != -1)
            {
                MessageEditorScreen.saveToDrafts(this);
            }
        }

        if (this.messageForm != null)
        {
            // The editor is disabled before its threads are stopped and the form is dropped.
            this.messageForm.setEnabled(false);

            if (current == this.messageForm)
            {
                // Only when the editor shows the title string 3007 is its content saved as a
                // draft.
                if (strings.lookupName(3007) == this.messageForm.getTitle())
                {
                    MessageEditorScreen.saveToDrafts(this);
                }
            }

            if (connection != null)
            {
                connection.stop();
            }

            // Each thread field is cleared before join; join then blocks until that thread has
            // finished, and an interrupt just ends the wait.
            if (MessageEditorScreen.cursorThread != null)
            {
                Thread cursorThread = MessageEditorScreen.cursorThread;
                MessageEditorScreen.cursorThread = null;

                try { cursorThread.join(); } catch (InterruptedException ex) {}
            }

            if (this.messageForm.animThread != null)
            {
                Thread animThread = this.messageForm.animThread;
                this.messageForm.animThread = null;

                try { animThread.join(); } catch (InterruptedException ex) {}
            }

            this.messageForm = null;
        }

        // The compose worker is told to stop through running before the join.
        if (this.composeForm != null && ComposeBox.worker != null)
        {
            this.composeForm.running = false;
            Thread worker = ComposeBox.worker;
            ComposeBox.worker = null;

            try { worker.join(); } catch (InterruptedException ex) {}
        }

        // Asks the VM to collect garbage after the screen and thread references are dropped.
        System.gc();
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Dispatches commands by the displayable that raised them, handling the main menu, inbox list
     * and outbox list; commands from any other displayable are ignored here.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        this.errorText = "";

        if (displayable == this.mainMenu)
        {
            if (command == MainMenu.exitCommand)
            {
                exitApp();
            }
            else if (command == List.SELECT_COMMAND)
            {
                // Choices 1 to 6 open the screen with the same id and return at once; only choice
                // 0 breaks out, so only it reaches the error check below.
                switch (this.mainMenu.getSelection())
                {
                    case 0:
                        LicenseManager license = LicenseManager.getInstance();

                        // Choice 0: without status 2, an inactive licence gets notice 5035 and an
                        // active one the first-use licence form; with status 2, screen 13 starts a
                        // new message.
                        if ((license.getStatus() != 2) & !license.isActive())
                        {
                            showNotice(null, strings.lookupName(5035), 3, 0);
                        }
                        else if ((license.getStatus() != 2) & license.isActive())
                        {
                            showAlertScreen(strings.lookupName(5022), 8, 0, 0);
                        }
                        else if (license.getStatus() == 2)
                        {
                            showScreen(13);
                        }
                        break;
                    case 1:
                        showScreen(1);
                        return;
                    case 2:
                        showScreen(2);
                        return;
                    case 3:
                        showScreen(3);
                        return;
                    case 4:
                        showScreen(4);
                        return;
                    case 5:
                        showScreen(5);
                        return;
                    case 6:
                        showScreen(6);
                        return;
                    case 7:
                        if (this.miscMenu == null)
                        {
                            this.miscMenu = MiscMenu.getInstance();
                        }
                        // Set so that showLastScreen comes back to the misc menu.
                        this.lastState = 10;
                        display.setCurrent(this.miscMenu);
                        return;
                    case 8:
                        showScreen(15);
                        // Set after showScreen(15), so the confirmation shown there does not see
                        // the new value.
                        this.lastState = 15;
                        return;
                }

                // Non-empty only when showScreen(13) failed and stored text 4005.
                if (this.errorText != null && this.errorText.length() > 0)
                {
                    showNotice(null, this.errorText, 1, 0);
                }
            }
        }
        else if (displayable == this.inboxList)
        {
            // Any Throwable from the inbox actions ends in notice 4005 that returns to the inbox,
            // id 1.
            try
            {
                if (command == List.SELECT_COMMAND)
                {
                    // The message is loaded by the selected record id, and that id is stored on it
                    // with setSequence.
                    int index = this.inboxList.getSelectedMessageId();

                    this.currentMessage = this.inboxStore.loadMessage(index);
                    this.currentMessage.setSequence(index);

                    LicenseManager license = LicenseManager.getInstance();
                    // The unread count is recomputed from the store; if the selected row has type
                    // 0 it drops by one before opening, so 3 unread becomes 2 and the main menu is
                    // rebuilt.
                    messageCount = this.inboxList.countUnread(this.inboxStore);

                    if (this.inboxList.getMessageType(this.inboxList.getSelectedIndex()) == 0)
                    {
                        messageCount--;
                        license.setRenewCount(messageCount);
                        this.mainMenu.rebuildItems();
                    }

                    showMessage(this.currentMessage, 1, false);
                }
                else if (command == InboxMenu.replyCommand)
                {
                    // Mode 3 makes composeAndShow prefill the recipient with the sender that
                    // replyToInbox puts in recipients[0].
                    this.mode = 3;
                    replyToInbox();
                }
                else if (command == InboxMenu.forwardCommand)
                {
                    // Forward opens the message in the editor with target mode 0 and an empty
                    // recipient.
                    openStoreItem(1, 0);
                }
                else if (command == InboxMenu.deleteCommand)
                {
                    LicenseManager license = LicenseManager.getInstance();
                    this.inboxList.countUnread(this.inboxStore);

                    // An unread row lowers the count before deleteInboxItem removes the record.
                    if (this.inboxList.getMessageType(this.inboxList.getSelectedIndex()) == 0)
                    {
                        messageCount--;
                        license.setRenewCount(messageCount);
                        this.mainMenu.rebuildItems();
                    }

                    deleteInboxItem();
                }
                else if (command == InboxMenu.archiveCommand)
                {
                    int index = this.inboxList.getSelectedMessageId();

                    this.currentMessage = this.inboxStore.loadMessage(index);
                    this.currentMessage.setSequence(index);

                    LicenseManager license = LicenseManager.getInstance();

                    // Archiving is refused with notice 5014 when the message is still state 0 and
                    // either the licence is not status 2 or ThemeConfig.matchesNumber returns
                    // false for its code and subject.
                    if (this.currentMessage.getState() == 0 &&
                            (LicenseManager.getInstance().getStatus() != 2 ||
                             !ThemeConfig.matchesNumber(true,
                                                       this.currentMessage.getCode(),
                                                       this.currentMessage.getSubject())))
                    {
                        showNotice(null, strings.lookupName(5014), 1, 1);
                    }
                    else
                    {
                        this.inboxList.countUnread(this.inboxStore);

                        if (this.inboxList.getMessageType(this.inboxList.getSelectedIndex()) == 0)
                        {
                            messageCount--;
                            license.setRenewCount(messageCount);
                            this.mainMenu.rebuildItems();
                        }

                        // Argument 1 makes moveMessage take the selected inbox record.
                        moveMessage(1);
                    }
                }
                else if (command == InboxMenu.deleteAllCommand)
                {
                    // Confirm screen whose nextState 1 becomes pendingAction; confirming runs
                    // clearInbox through processPending.
                    showAlertScreen(strings.lookupName(5015), 1, 1, 1);
                }
                else if (command == InboxMenu.backCommand)
                {
                    showScreen(0);
                }
            }
            catch (Throwable ex)
            {
                showNotice(null, strings.lookupName(4005), 1, 1);
            }
        }
        else if (displayable == this.outboxList)
        {
            // Any Throwable from the outbox actions ends in notice 4005 that returns to the
            // outbox, id 2.
            try
            {
                if (command == List.SELECT_COMMAND)
                {
                    int index = this.outboxList.getSelectedMessageId();

                    this.currentMessage = this.outboxStore.loadMessage(index);
                    showMessage(this.currentMessage, 2, false);
                }
                else if (command == BoxMenu.forwardCommand)
                {
                    openStoreItem(2, 0);
                }
                else if (command == BoxMenu.resendCommand)
                {
                    // Resend needs licence status 2; otherwise the licence form opens with the
                    // outbox as both return states.
                    if (LicenseManager.getInstance().getStatus() != 2)
                    {
                        showAlertScreen(strings.lookupName(5022), 8, 2, 2);
                    }
                    else
                    {
                        resendOutboxItem();
                    }
                }
                else if (command == BoxMenu.deleteCommand)
                {
                    deleteOutboxItem();
                }
                else if (command == BoxMenu.archiveCommand)
                {
                    moveMessage(2);
                }
                else if (command == BoxMenu.deleteAllCommand)
                {
                    // nextState 2 becomes pendingAction, so confirming runs clearOutbox.
                    showAlertScreen(strings.lookupName(5016), 2, 2, 2);
                }
                else if (command == BoxMenu.backCommand)
                {
                    showScreen(0);
                }
            }
            catch (Throwable ex)
            {
                showNotice(null, strings.lookupName(4005), 1, 2);
            }
        }
    }

    /**
     * Transport callback for each received message: state 255 carries a licence update in its
     * type, extra, date and sequence, and any other state is saved to the inbox and opened at once
     * when the main menu is showing.
     */
    public void onMessage(CsmsMessage message) throws CsmsException
    {
        // The screen id is computed but not used.
        currentScreenId();

        // State 255 marks a licence control message; others are ordinary inbox messages
        if (message.getState() == 255)
        {
            LicenseManager license = LicenseManager.getInstance();
            this.tonePlayer.vibrateThenPlay();

            int durationDays;

            switch (message.getType())
            {
                // Type 1 sets status 2 and then reads extra as a day count; 0 changes the status
                // to 15 with the message date as end date, and any other count sets the period
                // from that date and records the start date.
                case 1:
                    license.setStatus(2);
                    license.setSequence(message.getSequence());
                    // A non-numeric extra makes Integer.parseInt throw NumberFormatException out
                    // of onMessage; for type 1 the status and sequence are already set by then.
                    durationDays = Integer.parseInt(message.getExtra());

                    if (durationDays == 0)
                    {
                        license.setStatus(15);
                        license.setSequence(message.getSequence());
                        license.setEndDate(message.getDate());
                    }
                    else
                    {
                        license.setPeriod(message.getDate(), durationDays);
                        // The result of isClockAdvancing is not used here.
                        license.isClockAdvancing();
                        license.setSequence(message.getSequence());
                        license.setStartDate(message.getDate());
                    }

                    // Every licence update is saved, the activation time cleared, and the message
                    // text shown in a notice that returns to the main menu.
                    license.saveConfig();
                    license.clearActivationTime();
                    showNotice(null, message.getMessage(), 3, 0);
                    break;

                // Type 2 applies the same day-count rule as type 1 but leaves the status alone
                // unless the count is 0.
                case 2:
                    durationDays = Integer.parseInt(message.getExtra());

                    if (durationDays == 0)
                    {
                        license.setStatus(15);
                        license.setSequence(message.getSequence());
                        license.setEndDate(message.getDate());
                    }
                    else
                    {
                        license.setPeriod(message.getDate(), durationDays);
                        license.isClockAdvancing();
                        license.setSequence(message.getSequence());
                        license.setStartDate(message.getDate());
                    }

                    license.saveConfig();
                    license.clearActivationTime();
                    showNotice(null, message.getMessage(), 3, 0);
                    break;

                case 3:
                    // Type 3 only shows the message text through showAlertScreen with nextState 8.
                    showAlertScreen(message.getMessage(), 8, 0, 0);
                    break;

                // Type 4 sets status 2, clears the end date and sets a period from the date and
                // extra without the zero-day case.
                case 4:
                    license.setStatus(2);
                    license.setSequence(message.getSequence());
                    license.setEndDate("");
                    license.setPeriod(message.getDate(), Integer.parseInt(message.getExtra()));
                    license.isClockAdvancing();
                    license.saveConfig();
                    license.clearActivationTime();
                    showNotice(null, message.getMessage(), 3, 0);
                    break;
            }
        }
        else
        {
            LicenseManager license = LicenseManager.getInstance();
            // The unread count goes up before the message is stored, so the rebuilt main menu
            // already shows it.
            messageCount = messageCount + 1;
            license.setRenewCount(messageCount);
            this.mainMenu.rebuildItems();

            int index = 0;
            // Index 0 is passed to saveMessage for a received message.
            this.inboxStore.saveMessage(message, index);
            this.tonePlayer.vibrateThenPlay();

            // The inbox list is created if it was never shown, so it can be reloaded below.
            if (this.inboxList == null)
            {
                this.inboxList = new InboxMenu(this);
            }

            Displayable current = Display.getDisplay(this).getCurrent();

            try
            {
                // Reload errors are ignored; the message is already in the store.
                this.inboxList.loadMessages(this.inboxStore);
            }
            catch (Exception ex) {}

            // Only while the main menu is showing is the new message opened at once: the count is
            // lowered again, so 4 becomes 5 on arrival and goes back to 4, and the first row is
            // opened.
            if (current == this.mainMenu)
            {
                messageCount = messageCount - 1;
                license.setRenewCount(messageCount);
                this.mainMenu.rebuildItems();

                this.inboxList.setSelectedIndex(0, true);

                int selectedIndex = this.inboxList.getSelectedMessageId();
                this.currentMessage = this.inboxStore.loadMessage(selectedIndex);
                this.currentMessage.setSequence(selectedIndex);

                showMessage(this.currentMessage, 1, false);
            }
        }
    }

    /**
     * The transport's error text is not shown; a fixed notice 4002 returns to the main menu.
     */
    public void onError(String message)
    {
        showNotice(null, strings.lookupName(4002), 1, 0);
    }

    /**
     * Transport callback after a send: messages in state 15 or 255 are not stored, and others go
     * to the sent store in state 1. The screen changes only when pendingCount reaches zero.
     */
    public void onSent(CsmsMessage message)
    {
        if (message.getState() != 15 && message.getState() != 255)
        {
            try
            {
                // Only a resend carries state 2; any other state clears selectedIndex so no outbox
                // record is deleted.
                if (message.getState() != 2)
                {
                    this.selectedIndex = 0;
                }

                // For a resend the outbox copy is removed, since the message is now in sent items.
                if (message.getState() == 2 && this.selectedIndex > 0)
                {
                    this.outboxStore.deleteMessage(this.selectedIndex);
                }

                message.setState(1);
                this.sentStore.saveMessage(message, 0);
            }
            catch (Exception ex) {}
        }

        this.pendingCount--;

        // After a resend the outbox is shown, otherwise the main menu; with three queued messages,
        // pendingCount goes 3 to 2 to 1 and only the third call, reaching 0, switches screen.
        if (this.selectedIndex > 0)
        {
            this.selectedIndex = 0;

            if (this.pendingCount <= 0)
            {
                showScreen(2);
            }
        }
        else if (this.pendingCount <= 0)
        {
            showScreen(0);
        }
    }

    /**
     * Transport callback for a cancelled send: messages other than states 15 and 255 are saved as
     * new drafts in state 3, and a notice titled 4003 shows the transport's text and returns to
     * the main menu.
     */
    public void onCancelled(CsmsMessage message, String text)
    {
        if (message.getState() != 15 && message.getState() != 255)
        {
            message.setState(3);

            if (this.draftList == null)
            {
                this.draftList = DraftListScreen.getInstance();
            }

            this.draftList.saveDraft(message, 0);
        }

        showNotice(strings.lookupName(4003), text, 2, 0);
    }

    /**
     * Transport callback for a failed send: messages other than states 15 and 255 are stored in
     * the outbox in state 2, overwriting the record in selectedIndex for a resend and passing 0
     * otherwise.
     */
    public void onFailed(CsmsMessage message, String text)
    {
        if (message.getState() != 15 && message.getState() != 255)
        {
            try
            {
                if (message.getState() != 2)
                {
                    this.selectedIndex = 0;
                }

                message.setState(2);
                this.outboxStore.saveMessage(message, this.selectedIndex);
            }
            catch (Exception ex) {}
        }

        int retryState;

        // A failed resend returns to the outbox, id 2, any other failure to the main menu;
        // selectedIndex is cleared either way.
        if (this.selectedIndex > 0)
        {
            this.selectedIndex = 0;
            retryState = 2;
        }
        else
        {
            retryState = 0;
        }

        showNotice(null, strings.lookupName(4004), 1, retryState);
    }

    /**
     * Maps the current displayable to the ids that showScreen uses; notice, confirm and wait
     * screens, and anything else unmatched, give 0.
     */
    private int currentScreenId()
    {
        Displayable current = display.getCurrent();
        int screenId = 0;

        if (current == this.mainMenu)            screenId = 0;
        else if (current == this.composeForm)    screenId = 7;
        else if (current == this.messageForm)    screenId = 11;
        else if (current == this.recipientForm)       screenId = 8;
        else if (current == this.inboxList)      screenId = 1;
        else if (current == this.outboxList)     screenId = 2;
        else if (current == this.draftList)       screenId = 3;
        else if (current == this.sentList)       screenId = 4;
        else if (current == this.templateList)       screenId = 5;
        else if (current == this.archiveList)    screenId = 6;
        else if (current == this.miscMenu)       screenId = 10;
        else if (current == this.nicknameForm)    screenId = 12;
        else if (current == this.emoticonGrid)   screenId = 14;

        return screenId;
    }

    /**
     * Shows a screen by id: the list screens reset the recipient form, create their list on first
     * use, reload it from its store and make it current. Ids handled are 0 to 8 except 9, plus 10
     * to 13, 15 and 99; any other id leaves the display unchanged, and any Exception is swallowed.
     */
    public void showScreen(int screenId)
    {
        try
        {
            switch (screenId)
            {
                case 0:
                    if (this.recipientForm != null)
                    {
                        this.recipientForm.reset();
                    }
                    if (this.mainMenu == null)
                    {
                        this.mainMenu = MainMenu.getInstance();
                    }
                    display.setCurrent(this.mainMenu);
                    return;

                case 1:
                    if (this.recipientForm != null)
                    {
                        this.recipientForm.reset();
                    }
                    if (this.inboxList == null)
                    {
                        this.inboxList = new InboxMenu(this);
                    }
                    this.inboxList.loadMessages(this.inboxStore);
                    display.setCurrent(this.inboxList);
                    return;

                case 2:
                    if (this.recipientForm != null)
                    {
                        this.recipientForm.reset();
                    }
                    if (this.outboxList == null)
                    {
                        this.outboxList = new BoxMenu(this);
                    }
                    this.outboxList.loadMessages(this.outboxStore);
                    display.setCurrent(this.outboxList);
                    return;

                case 3:
                    if (this.recipientForm != null)
                    {
                        this.recipientForm.reset();
                    }
                    if (this.draftList == null)
                    {
                        this.draftList = DraftListScreen.getInstance();
                    }
                    this.draftList.reloadDrafts();
                    display.setCurrent(this.draftList);
                    return;

                case 4:
                    if (this.recipientForm != null)
                    {
                        this.recipientForm.reset();
                    }
                    if (this.sentList == null)
                    {
                        this.sentList = new MessageListScreen(this, this.sentStore);
                    }
                    this.sentList.loadMessages(this.sentStore);
                    display.setCurrent(this.sentList);
                    return;

                case 5:
                    if (this.recipientForm != null)
                    {
                        this.recipientForm.reset();
                    }
                    if (templateList == null)
                    {
                        templateList = RecordListScreen.getInstance();
                    }
                    templateList.setMode(0);
                    templateList.reloadItems();
                    display.setCurrent(templateList);
                    return;

                case 6:
                    if (this.recipientForm != null)
                    {
                        this.recipientForm.reset();
                    }
                    if (this.archiveList == null)
                    {
                        this.archiveList = ArchiveList.getInstance();
                    }
                    this.archiveList.reloadArchive();
                    display.setCurrent(this.archiveList);
                    return;

                case 7:
                    if (this.composeForm == null)
                    {
                        this.composeForm = new ComposeBox(this);
                    }
                    display.setCurrent(this.composeForm);
                    return;

                case 8:
                    display.setCurrent(this.recipientForm);
                    return;

                case 10:
                    if (this.miscMenu == null)
                    {
                        this.miscMenu = MiscMenu.getInstance();
                    }
                    display.setCurrent(this.miscMenu);
                    return;

                case 11:
                    // The editor is only shown if it already exists, since it needs a message to
                    // display.
                    if (this.messageForm != null)
                    {
                        display.setCurrent(this.messageForm);
                    }
                    return;

                case 12:
                    if (this.nicknameForm == null)
                    {
                        this.nicknameForm = NumberInputForm.getInstance();
                    }
                    display.setCurrent(this.nicknameForm);
                    return;

                // Id 13 starts a blank message: prefix, text and styles are cleared, mode set to 0
                // and the recipient emptied. A Throwable stores text 4005 in errorText instead of
                // showing anything.
                case 13:
                    try
                    {
                        if (this.composeForm == null)
                        {
                            this.composeForm = new ComposeBox(this);
                        }
                        this.prefix = "";
                        this.text = "";
                        this.charCodes = null;

                        if (this.messageForm == null)
                        {
                            // The editor is built with the empty prefix just set.
                            this.messageForm = new MessageEditorScreen(this, this.prefix);
                        }
                        if (this.recipientForm == null)
                        {
                            this.recipientForm = new RecipientForm(this, this.mainMenu);
                        }
                        else
                        {
                            this.recipientForm.reset();
                        }

                        this.recipients[0] = "";
                        this.mode = 0;
                        this.composeForm.setString(this.text);
                        display.setCurrent(this.composeForm);
                        return;
                    }
                    catch (Throwable ex)
                    {
                        this.errorText = strings.lookupName(4005);
                        return;
                    }

                case 15:
                    // Confirm screen whose nextState 9 becomes pendingAction, so confirming opens
                    // the recipient form in mode 1; returnState 8 becomes alertNextState.
                    showAlertScreen(strings.lookupName(5023), 9, 8, 0);
                    return;

                case 99:
                    exitApp();
                    return;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Runs the action of the confirm screen that was accepted, chosen by pendingAction; any
     * Exception is swallowed and leaves the current screen.
     */
    public void processPending()
    {
        try
        {
            switch (this.pendingAction)
            {
                case 1:
                    clearInbox();
                    break;

                case 2:
                    clearOutbox();
                    break;

                case 3:
                    if (this.draftList == null)
                    {
                        this.draftList = DraftListScreen.getInstance();
                    }
                    this.draftList.clearDrafts();
                    break;

                case 4:
                    this.sentList.clearAll();
                    break;

                case 5:
                    if (this.archiveList == null)
                    {
                        this.archiveList = ArchiveList.getInstance();
                    }
                    this.archiveList.clearArchive();
                    break;

                // Action 8: an inactive licence gets notice 5035; an active one sends the command
                // to the fixed number with state 15, so onSent and onFailed do not store it.
                case 8:
                    LicenseManager license = LicenseManager.getInstance();

                    if (!license.isActive())
                    {
                        showNotice(null, this.strings.lookupName(5035), 3, 0);
                    }
                    else if (license.isActive())
                    {
                        this.recipients[0] = "6795";
                        // the wait screen goes up before the send, so that a quick send's
                        // notice 5034 ends on top of it
                        showWaitScreen();
                        this.connection.enqueue(this.recipients, "color reg", 15);
                    }
                    break;

                case 9:
                    // Mode 1 makes sendToRecipients send each entered number as a command to the
                    // fixed number instead of sending a message.
                    this.mode = 1;
                    this.recipients[0] = "";

                    if (this.recipientForm == null)
                    {
                        this.recipientForm = new RecipientForm(this, this.mainMenu);
                    }
                    else
                    {
                        this.recipientForm.reset();
                    }

                    display.setCurrent(this.recipientForm);
                    break;

                case 10:
                    // Action 10 sends a fixed command with state 15 behind the wait screen.
                    this.recipients[0] = "6795";
                    showWaitScreen();
                    this.connection.enqueue(this.recipients, "STOP", 15);
                    break;

                case 19:
                    // Action 19 resets the licence stores and shows notice 5045 with return state
                    // 99.
                    LicenseManager.getInstance().resetStores();
                    showNotice(null, this.strings.lookupName(5045), 3, 99);
                    break;

                default:
                    // Any other action, including 0, shows the screen saved in alertNextState.
                    showScreen(this.alertNextState);
                    break;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Queues a send for the numbers entered in the recipient form; null entries are skipped when
     * counting, and an empty or null array shows alert 5020 whose returnState 8 leads back to the
     * recipient form through processPending.
     */
    void sendToRecipients(String[] numbers)
    {
        if (numbers != null && numbers.length > 0)
        {
            this.pendingCount = 0;
            int j;

            // Mode 1 is cleared first; each non-null number becomes its own command to the fixed
            // number with state 15, so {"111", null, "222"} gives two sends and pendingCount 2.
            if (this.mode == 1)
            {
                this.mode = 0;
                this.recipients[0] = "6795";
                showWaitScreen();

                for (j = 0; j < numbers.length; j++)
                {
                    if (numbers[j] != null)
                    {
                        this.pendingCount = this.pendingCount + 1;
                        this.connection.enqueue(this.recipients, "color dovana " + numbers[j], 15);
                    }
                }
            }
            else if (this.messageBody != null)
            {
                // The singleton is fetched but not used.
                LicenseManager.getInstance();

                for (j = 0; j < numbers.length; j++)
                {
                    if (numbers[j] != null)
                    {
                        this.pendingCount = this.pendingCount + 1;
                    }
                }

                // In draft mode the draft being edited is deleted before the send; a failed delete
                // is ignored.
                if (this.mode == 2)
                {
                    this.mode = 0;
                    if (this.draftList == null)
                    {
                        this.draftList = DraftListScreen.getInstance();
                    }
                    try { this.draftList.deleteDraft(this.selectedIndex); } catch (Exception ex) {}
                }

                // the wait screen goes up before the send, so that a quick send's notice
                // ends on top of it
                showWaitScreen();
                // One enqueue carries all numbers with state 0; pendingCount holds the count of
                // non-null numbers, and onSent changes screen only when that count reaches zero.
                this.connection.enqueue(numbers, this.messageBody, 0);
            }
        }
        else
        {
            showAlertScreen(strings.lookupName(5020), 0, 8, 0);
        }
    }

    /**
     * In mode 1 the compose state is cleared and the main menu shown; otherwise the encoded body
     * is put back into currentMessage and reopened in the editor with forceReload, and sourceState
     * -1 leaves lastState unchanged.
     */
    void handleBack()
    {
        if (this.mode == 1)
        {
            this.mode = 0;
            this.text = "";
            this.charCodes = null;
            this.themeGroup = 0;
            this.themeIndex = 0;
            showScreen(0);
            return;
        }
        else
        {
            if (this.currentMessage == null)
            {
                this.currentMessage = new CsmsMessage(0);
            }
            this.currentMessage.setContent(this.messageBody);
            showMessage(this.currentMessage, -1, true);
        }
    }

    /**
     * Empty text with no prefix gives alert 5021 that returns to compose, id 7. Text without
     * styles opens the editor plain, without the prefix and without storing the text. Styled text
     * is joined to the prefix and opened with one code per character.
     */
    void sendText(String text)
    {
        if ((text == null || text.length() == 0) &&
            (this.prefix == null || this.prefix.length() == 0))
        {
            this.alertNextState = 7;
            this.pendingAction = 0;
            showAlertScreen(strings.lookupName(5021), 0, 7, 0);
        }
        else if (this.charCodes == null || this.charCodes.length <= 0)
        {
            showComposeText(text, null, 0, 0, 0);
        }
        else
        {
            if (this.prefix == null || this.prefix.length() <= 0)
            {
                this.text = text;
            }
            else
            {
                this.text = this.prefix + text;
            }

            int[] codes = new int[this.text.length()];

            for (int i = 0; i < codes.length; i++)
            {
                // Codes missing past the end of charCodes are filled with 3, so two codes for
                // "abcd" give {c0, c1, 3, 3}; extra codes beyond the text length are dropped.
                codes[i] = i < this.charCodes.length ? this.charCodes[i] : 3;
            }

            showComposeText(this.text, codes, this.themeGroup, this.themeIndex, -1);
        }
    }

    /**
     * Clears the typed text, encoded body and styles, then shows the main menu.
     */
    void resetCompose()
    {
        this.text = "";
        this.messageBody = "";
        this.charCodes = null;
        this.themeGroup = 0;
        this.themeIndex = 0;
        showScreen(0);
    }

    /**
     * Opens a stored message in the editor. CsmsCodec.parseMessage fills the static CsmsCodec
     * fields that the later steps read, so it has to run first. sourceState picks the form mode:
     * inbox 1 gives 4, outbox 2 gives 5, sent 4 gives 7, template 5 gives 6, archive 6 gives 8, 14
     * gives 9, and any other value keeps 1.
     */
    public void showMessage(CsmsMessage message, int sourceState, boolean forceReload)
    {
        boolean parsed = CsmsCodec.parseMessage(message.getContent());
        int formMode = 1;

        switch (sourceState)
        {
            case 1:
                LicenseManager.getInstance();

                // An unread inbox message for which matchesNumber fails is not opened; a notice
                // 4017 names the sender, and unparseable content gives notice 4015 instead.
                if (message.getState() == 0 &&
                        !ThemeConfig.matchesNumber(true, message.getCode(), message.getSubject()))
                {
                    showNotice(null, strings.lookupName(4017) + " From: " + message.getSubject(), 1, sourceState);
                    return;
                }
                else if (!parsed)
                {
                    showNotice(null, strings.lookupName(4015), 1, sourceState);
                    return;
                }
                else
                {
                    // The first open marks the message read and writes it back under its record
                    // id.
                    if (message.getState() == 0)
                    {
                        message.setState(1);
                        this.inboxStore.saveMessage(message, message.getRecordId());
                    }
                    formMode = 4;
                    break;
                }

            case 2:
                formMode = 5;
                // The outbox sender field is kept as the recipient for a later resend or forward.
                this.recipients[0] = message.getSubject();
                break;

            case 4:
                formMode = 7;
                break;

            case 5:
                formMode = 6;
                break;

            case 6:
                formMode = 8;
                break;

            case 14:
                formMode = 9;
                break;
        }

        this.prefix = "";

        // lastState is kept for -1 and 14, so a return goes to the list the message came from.
        if (sourceState > -1 && sourceState != 14)
        {
            this.lastState = sourceState;
        }

        if (this.messageForm == null)
        {
            this.messageForm = new MessageEditorScreen(this, CsmsCodec.messageText);
        }

        // With forceReload the parsed text and styles load in mode 1 without sender or time, as
        // used for forwards, templates and handleBack.
        if (forceReload)
        {
            this.messageForm.loadMessage(CsmsCodec.messageText,
                                         CsmsCodec.charCodes,
                                         CsmsCodec.themeGroup,
                                         CsmsCodec.themeIndex,
                                         1);
        }
        else
        {
            // For modes 4, 5, 7 and 8 a one-part message gets empty custom text, and a multi-part
            // one gets the parsed nickname when it is not blank; modes 6 and 9 always get empty
            // text, and mode 1 sets none.
            boolean isSingleChunk = message.getCount() == 1;

            switch (formMode)
            {
                case 4:
                case 5:
                case 7:
                case 8:
                    if (isSingleChunk)
                    {
                        this.messageForm.setCustomText(isSingleChunk, "");
                    }
                    else if (CsmsCodec.nickname != null && CsmsCodec.nickname.trim().length() > 0)
                    {
                        this.messageForm.setCustomText(isSingleChunk, CsmsCodec.nickname);
                    }
                    else
                    {
                        this.messageForm.setCustomText(isSingleChunk, "");
                    }
                    break;

                case 6:
                case 9:
                    this.messageForm.setCustomText(isSingleChunk, "");
                    break;
            }

            this.messageForm.loadMessageWithTime(CsmsCodec.messageText,
                                                 CsmsCodec.charCodes,
                                                 CsmsCodec.themeGroup,
                                                 CsmsCodec.themeIndex,
                                                 message.getSubject(),
                                                 message.getTimestamp(),
                                                 formMode);
        }

        display.setCurrent(this.messageForm);
        // The layout is refreshed after the form becomes current.
        this.messageForm.refreshLayout();
    }

    /**
     * Loads the given text and styles into the editor, creating it on first use; lastState changes
     * only when sourceState is not negative.
     */
    private void showComposeText(String text, int[] charCodes, int group, int index, int sourceState)
    {
        if (sourceState > -1)
        {
            this.lastState = sourceState;
        }

        if (this.messageForm == null)
        {
            this.messageForm = new MessageEditorScreen(this, text);
        }

        this.messageForm.loadMessage(text, charCodes, group, index, 1);
        display.setCurrent(this.messageForm);
        this.messageForm.refreshLayout();
    }

    public void showLastScreen()
    {
        showScreen(this.lastState);
    }

    /**
     * Takes the editor's text and styles back into the compose box; a leading prefix is stripped,
     * so prefix "Hi " and text "Hi Bob" leave "Bob", and sendText adds the prefix back later. An
     * exception while storing keeps the earlier text.
     */
    void showText(String text, int[] charCodes, int group, int index)
    {
        try
        {
            this.charCodes = charCodes;
            this.themeGroup = group;
            this.themeIndex = index;

            if (this.prefix == null || this.prefix.length() <= 0)
            {
                this.text = text;
            }
            else if (text.startsWith(this.prefix))
            {
                this.text = text.substring(this.prefix.length());
            }
            else
            {
                this.text = text;
            }
        }
        catch (Exception ex) {}

        if (this.composeForm == null)
        {
            this.composeForm = new ComposeBox(this);
        }

        this.composeForm.setString(this.text);
        display.setCurrent(this.composeForm);
    }

    /**
     * Needs licence status 2, otherwise opens the licence form with lastState as both return
     * states. Encodes the text with styles, activation code and serial into messageBody and opens
     * the recipient form.
     */
    void composeAndShow(String text, int[] charCodes, int group, int index)
    {
        if (LicenseManager.getInstance().getStatus() != 2)
        {
            showAlertScreen(strings.lookupName(5022), 8, this.lastState, this.lastState);
            return;
        }
        else
        {
            this.text = text;
            LicenseManager license = LicenseManager.getInstance();
            this.messageBody = CsmsCodec.encodeMessage(text,
                                                       license.getActivationCode(),
                                                       null,
                                                       charCodes,
                                                       group,
                                                       index,
                                                       "",
                                                       license.getSerialNumber());

            if (this.recipientForm == null)
            {
                this.recipientForm = new RecipientForm(this, this.mainMenu);
            }

            // Coming from the outbox or a reply, the form is reset and prefilled with
            // recipients[0]; otherwise its earlier input is kept.
            if (this.lastState == 2 || this.mode == 3)
            {
                this.recipientForm.reset();
                this.recipientForm.setInput(this.recipients[0]);
            }

            display.setCurrent(this.recipientForm);
        }
    }

    /**
     * Re-sends a stored message: parseable content is re-encoded with the current activation code
     * and serial, and anything else is sent as stored; the recipient form is reset so a new number
     * is entered. Needs licence status 2.
     */
    public void sendStored(CsmsMessage message, int sourceState)
    {
        if (LicenseManager.getInstance().getStatus() != 2)
        {
            showAlertScreen(strings.lookupName(5022), 8, sourceState, sourceState);
        }
        else
        {
            if (CsmsCodec.parseMessage(message.getContent()))
            {
                this.messageBody = CsmsCodec.encodeMessage(CsmsCodec.messageText,
                                                          this.settings.getActivationCode(),
                                                          null,
                                                          CsmsCodec.charCodes,
                                                          CsmsCodec.themeGroup,
                                                          CsmsCodec.themeIndex,
                                                          "",
                                                          this.settings.getSerialNumber());
            }
            else
            {
                this.messageBody = message.getContent();
            }

            this.lastState = sourceState;
            this.text = message.getText();
            this.currentMessage = message;

            if (this.recipientForm == null)
            {
                this.recipientForm = new RecipientForm(this, this.mainMenu);
            }
            else
            {
                this.recipientForm.reset();
            }

            display.setCurrent(this.recipientForm);
        }
    }

    /**
     * Encodes the text like composeAndShow but with a fixed literal in place of the serial, and
     * stores it as a state 3 draft addressed to recipients[0] and stamped with the current time.
     */
    public void saveDraft(String text, int[] charCodes, int group, int index)
    {
        LicenseManager license = LicenseManager.getInstance();
        this.messageBody = CsmsCodec.encodeMessage(text,
                                                  license.getActivationCode(),
                                                  null,
                                                  charCodes,
                                                  group,
                                                  index,
                                                  "",
                                                  "\u00c5\u00c2\u00c7\u00fc");

        this.currentMessage = new CsmsMessage(
                0, 1, "", this.recipients[0],
                System.currentTimeMillis(),
                this.messageBody, 3);

        // The first save sets selectedIndex to 0 and mode 2; saveDraft's returned id then goes
        // into selectedIndex, so later saves pass it back and sendToRecipients can delete that
        // draft.
        if (this.mode != 2)
        {
            this.selectedIndex = 0;
            this.mode = 2;
        }

        if (this.draftList == null)
        {
            this.draftList = DraftListScreen.getInstance();
        }

        this.selectedIndex = this.draftList.saveDraft(this.currentMessage, this.selectedIndex);
    }

    /**
     * Needs licence status 2; loads the selected inbox message, puts its sender in recipients[0],
     * and opens an empty compose box. commandAction sets mode 3 first, so composeAndShow keeps
     * that recipient.
     */
    public final void replyToInbox() throws CsmsException
    {
        if (LicenseManager.getInstance().getStatus() != 2)
        {
            showAlertScreen(strings.lookupName(5022), 8, 1, 1);
            return;
        }
        else
        {
            int index = this.inboxList.getSelectedMessageId();
            this.currentMessage = this.inboxStore.loadMessage(index);

            if (this.composeForm == null)
            {
                this.composeForm = new ComposeBox(this);
            }

            this.text = "";
            this.prefix = "";
            this.recipients[0] = this.currentMessage.getSubject();
            this.composeForm.setString(this.text);
            display.setCurrent(this.composeForm);
        }
    }

    /**
     * Loads the selected message from the list named by sourceState (1 inbox, 2 outbox, 3 drafts,
     * 4 sent, 5 templates, 6 archive) and opens it with forceReload. Needs licence status 2; any
     * other sourceState keeps the previous currentMessage.
     */
    public final void openStoreItem(int sourceState, int targetMode) throws CsmsException
    {
        if (LicenseManager.getInstance().getStatus() != 2)
        {
            showAlertScreen(strings.lookupName(5022), 8, sourceState, sourceState);
            return;
        }
        else
        {
            this.mode = targetMode;
            this.recipients[0] = "";

            int index;

            switch (sourceState)
            {
                case 1:
                    index = this.inboxList.getSelectedMessageId();
                    this.currentMessage = this.inboxStore.loadMessage(index);
                    break;

                case 2:
                    index = this.outboxList.getSelectedMessageId();
                    this.currentMessage = this.outboxStore.loadMessage(index);
                    this.recipients[0] = this.currentMessage.getSubject();
                    break;

                case 5:
                    if (templateList == null)
                    {
                        templateList = RecordListScreen.getInstance();
                    }
                    this.currentMessage = templateList.getSelectedRecord();
                    break;

                case 6:
                    if (this.archiveList == null)
                    {
                        this.archiveList = ArchiveList.getInstance();
                    }
                    this.currentMessage = this.archiveList.getSelectedMessage();
                    break;

                case 3:
                    if (this.draftList == null)
                    {
                        this.draftList = DraftListScreen.getInstance();
                    }
                    // For drafts the record id is kept in selectedIndex, so a later save or send
                    // applies to the same draft.
                    this.selectedIndex = this.draftList.getSelectedMessageId();
                    this.currentMessage = this.draftList.getSelectedDraft();
                    break;

                case 4:
                    index = this.sentList.getSelectedMessageId();
                    this.currentMessage = this.sentStore.loadMessage(index);
                    break;
            }

            // A template keeps the current text as prefix, so the user's text stays in front of
            // the template; every other source clears it.
            if (sourceState == 5)
            {
                this.prefix = this.text;
            }
            else
            {
                this.prefix = "";
            }

            showMessage(this.currentMessage, sourceState, true);
        }
    }

    /**
     * The argument names the list the selected message is taken from (1 inbox, 2 outbox, 4 sent);
     * any other value does nothing. The message is written to the archive before it is deleted
     * from its store, so an exception from putMessage leaves the original in place.
     */
    public final void moveMessage(int destination) throws CsmsException
    {
        int index;
        int sourceState;
        MessageStore sourceStore;

        switch (destination)
        {
            case 1:
                index = this.inboxList.getSelectedMessageId();
                this.currentMessage = this.inboxStore.loadMessage(index);
                sourceState = 1;
                sourceStore = this.inboxStore;
                break;

            case 2:
                index = this.outboxList.getSelectedMessageId();
                this.currentMessage = this.outboxStore.loadMessage(index);
                sourceState = 2;
                sourceStore = this.outboxStore;
                break;

            case 4:
                index = this.sentList.getSelectedMessageId();
                this.currentMessage = this.sentStore.loadMessage(index);
                sourceState = 4;
                sourceStore = this.sentStore;
                break;

            default:
                return;
        }

        if (this.archiveList == null)
        {
            this.archiveList = ArchiveList.getInstance();
        }

        this.archiveList.putMessage(this.currentMessage, 0);
        sourceStore.deleteMessage(index);
        // The notice returns to the list the message came from.
        showNotice(null, strings.lookupName(5011), 2, sourceState);
    }

    /**
     * Empties the inbox, reloads its list and sets the unread count to 0 before notice 5005
     * returns to the inbox.
     */
    private final void clearInbox() throws CsmsException
    {
        this.inboxStore.clearAll();
        this.inboxList.loadMessages(this.inboxStore);
        messageCount = 0;
        LicenseManager.getInstance().setRenewCount(messageCount);
        this.mainMenu.rebuildItems();
        showNotice(null, strings.lookupName(5005), 2, 1);
    }

    /**
     * Deletes the selected inbox record and reloads the list; the unread count is handled by the
     * caller.
     */
    public final void deleteInboxItem() throws CsmsException
    {
        int index = this.inboxList.getSelectedMessageId();
        this.inboxStore.deleteMessage(index);
        this.inboxList.loadMessages(this.inboxStore);
        showNotice(null, strings.lookupName(5002), 2, 1);
    }

    /**
     * Only a message in state 2 is resent; selectedIndex keeps its record id so onSent deletes it
     * or onFailed overwrites it. Any other state gives notice 5003, and no wait screen is shown.
     */
    public final void resendOutboxItem() throws CsmsException
    {
        this.selectedIndex = this.outboxList.getSelectedMessageId();
        this.currentMessage = this.outboxStore.loadMessage(this.selectedIndex);

        if (this.currentMessage.getState() == 2)
        {
            this.recipients[0] = this.currentMessage.getSubject();
            this.messageBody = this.currentMessage.getContent();
            this.connection.enqueue(this.recipients, this.messageBody, 2);
        }
        else
        {
            this.currentMessage = null;
            showNotice(null, strings.lookupName(5003), 2, 2);
        }
    }

    /**
     * Empties the outbox and reloads its list before notice 5006 returns to the outbox.
     */
    private final void clearOutbox() throws CsmsException
    {
        this.outboxStore.clearAll();
        this.outboxList.loadMessages(this.outboxStore);
        showNotice(null, strings.lookupName(5006), 2, 2);
    }

    public final void deleteOutboxItem() throws CsmsException
    {
        int index = this.outboxList.getSelectedMessageId();
        this.outboxStore.deleteMessage(index);
        this.outboxList.loadMessages(this.outboxStore);
        showNotice(null, strings.lookupName(5002), 2, 2);
    }

    /**
     * Delegates to the sent list, which handles its own selection and store.
     */
    public final void deleteSentItem() throws CsmsException
    {
        this.sentList.deleteSelected();
    }

    /**
     * Starts the transport on the configured port with this MIDlet as both callbacks, and opens
     * the three stores. The result depends only on whether the transport object was created; an
     * exception from start or from opening a store is caught and does not change it.
     */
    private boolean initConnection()
    {
        this.port = getAppProperty("Default-Port");

        if (this.port == null || this.port.length() == 0)
        {
            this.port = "16666";
        }

        try
        {
            this.connection = new SmsTransport(this);
            this.connection.start(this, this, this.port);
            this.inboxStore = new MessageStore("CSMS_INBOX");
            this.outboxStore = new MessageStore("CSMS_OUTBOX");
            this.sentStore = new MessageStore("CSMS_SENTITEMS");
        }
        catch (Exception ex) {}

        return this.connection != null;
    }

    /**
     * Stops the transport, releases the editor, runs the destroyApp cleanup and then calls
     * notifyDestroyed; MIDP does not call destroyApp again after a MIDlet destroys itself this
     * way.
     */
    public void exitApp()
    {
        if (this.connection != null)
        {
            this.connection.stop();
        }

        if (this.messageForm != null)
        {
            this.messageForm.release();
        }

        try
        {
            destroyApp(true);
        }
        catch (MIDletStateChangeException ex) {}

        notifyDestroyed();
    }

    /**
     * Shows the shared notice screen with "title: body", or the body alone when the title is empty
     * or null; nextState and sourceState are stored on the screen, and it is repainted before it
     * becomes current.
     */
    public final void showNotice(String title, String body, int nextState, int sourceState)
    {
        NoticeScreen screen = NoticeScreen.getInstance();

        if (title == null || title.length() == 0)
        {
            screen.setText(body);
        }
        else
        {
            screen.setText(title + ": " + body);
        }

        screen.setState(nextState);
        screen.setReturnState(sourceState);
        screen.showNotify();
        screen.repaint();
        display.setCurrent(screen);
    }

    /**
     * Text 5022 opens the licence number form, or notice 5035 when the licence is neither status 2
     * nor active; nextState 8 marks first use, and errorState and returnState become its primary
     * and secondary indexes. Any other text opens the confirm screen, which stores nextState in
     * pendingAction and returnState in alertNextState; the inbox delete-all call (5015, 1, 1, 1)
     * sets both to 1.
     */
    public final void showAlertScreen(String body, int nextState, int returnState, int errorState)
    {
        if ((strings.lookupName(5022)).compareTo(body) == 0)
        {
            if (LicenseManager.getInstance().getStatus() != 2 && !LicenseManager.getInstance().isActive())
            {
                showNotice(null, strings.lookupName(5035), 3, 0);
            }
            else
            {
                this.nicknameForm = NumberInputForm.getInstance();

                if (nextState == 8)
                {
                    this.nicknameForm.setFirstUse(true);
                }
                else
                {
                    this.nicknameForm.setFirstUse(false);
                }

                this.nicknameForm.setPrimaryIndex(errorState);
                this.nicknameForm.setSecondaryIndex(returnState);
                this.nicknameForm.reload();
                display.setCurrent(this.nicknameForm);
            }
        }
        else
        {
            ConfirmScreen confirm = ConfirmScreen.getInstance();

            switch (nextState)
            {
                case 8:
                    confirm.setTitle(strings.lookupName(1009));
                    break;
                case 9:
                    confirm.setTitle(strings.lookupName(1010));
                    break;
                case 10:
                    confirm.setTitle(strings.lookupName(1011));
                    break;
                // Case 18 becomes a titleless nextState 8 whose body starts with text 3002.
                case 18:
                    body = strings.lookupName(3002) + " : " + body;
                    nextState = 8;
                    confirm.setTitle(null);
                    break;
                default:
                    confirm.setTitle(null);
                    break;
            }

            this.pendingAction = nextState;
            this.alertNextState = returnState;
            confirm.setText(body);
            confirm.setReturnState(errorState);
            confirm.repaint();
            display.setCurrent(confirm);
        }
    }

    /**
     * Shows the shared sending screen with text 5000; callers put it up before enqueue so a quick
     * callback's notice replaces it.
     */
    private final void showWaitScreen()
    {
        SendingCanvas wait = SendingCanvas.getInstance();
        wait.setStatusText(strings.lookupName(5000));
        display.setCurrent(wait);
    }

    /**
     * Returns null when the StringResources constructor throws.
     */
    public static AbstractCsmsSource createStrings()
    {
        StringResources resources = null;

        try
        {
            resources = new StringResources();
        }
        catch (Exception ex) {}

        return resources;
    }

    /**
     * Registers SMS port 16666 for push start from any sender, only when no MIDlet is registered
     * for it yet; the port is fixed here even though initConnection reads Default-Port. Any
     * exception shows notice 4014 titled 3013.
     */
    private void registerPush()
    {
        try
        {
            String connection = "sms://:16666";

            String existingMidlet = PushRegistry.getMIDlet(connection);
            if (existingMidlet == null || existingMidlet.length() == 0)
            {
                PushRegistry.registerConnection(connection, this.getClass().getName(), "*");
            }
        }
        catch (Exception ex)
        {
            showNotice(strings.lookupName(3013), strings.lookupName(4014), 3, -1);
        }
    }

    /**
     * Records the activation time; with a non-empty activation code the licence becomes status 2
     * for 30 days from today's date, is saved, and the activation time is cleared. Notice 5034
     * follows either way.
     */
    public void onRegistrationSent()
    {
        LicenseManager.getInstance().saveActivationTime();

        if (this.settings.getActivationCode() != null &&
                this.settings.getActivationCode().compareTo("") != 0)
        {
            this.settings.setStatus(2);
            String numericDate = this.settings.formatDateNumeric(System.currentTimeMillis());
            this.settings.setPeriod(numericDate, 30);
            this.settings.saveConfig();
            this.settings.clearActivationTime();
        }

        showNotice("", strings.lookupName(5034), 3, -1);
    }

    /**
     * Shows notice 5036 with return state -1.
     */
    public void showSent()
    {
        showNotice("", strings.lookupName(5036), 3, -1);
    }

    public void setPendingAction(int action)
    {
        this.pendingAction = action;
    }

    /**
     * Resets the recipient form and shows the emoticon grid on page 1 with its animation running.
     */
    public void showEmoticons()
    {
        if (this.recipientForm != null)
        {
            this.recipientForm.reset();
        }

        if (this.emoticonGrid == null)
        {
            this.emoticonGrid = EmojiGridCanvas.getInstance();
        }

        this.emoticonGrid.setPageIndex(1);
        this.emoticonGrid.startAnimation();
        display.setCurrent(this.emoticonGrid);
    }

    /**
     * Queues text into the compose box, creating it on first use, without showing it.
     */
    public void appendComposeText(String text)
    {
        if (this.composeForm == null)
        {
            this.composeForm = new ComposeBox(this);
        }
        this.composeForm.queueText(text);
    }

    /**
     * Queues a whole message into the compose box, creating it on first use, without showing it.
     */
    public void setComposeMessage(CsmsMessage message)
    {
        if (this.composeForm == null)
        {
            this.composeForm = new ComposeBox(this);
        }
        this.composeForm.queueMessage(message);
    }
}
