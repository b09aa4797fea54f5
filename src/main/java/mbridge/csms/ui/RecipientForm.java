/*
 * A recipient screen with a phone-number text field above a multiple-choice list of recipients.
 * Commands add the typed number to the list, copy the selected rows into the shared names and
 * numbers arrays, pass those numbers to the app for sending, trim the list to the selection, or
 * clear everything. All state is held in static fields, so the constructor must run before any
 * other method, because it creates inputField and contactList. The numbers array that getNumbers
 * and rebuildList read is filled by collectSelected. Every command ends by refreshing the list
 * label with the row count.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import mbridge.csms.api.CsmsCodec;

public class RecipientForm
        extends Form
        implements CommandListener {
    /**
     * Gates the loop in checkNumbers; it starts false.
     */
    private boolean pending = false;
    private static ColorSMS app = null;
    private static Display display = null;
    private static Displayable previous = null;
    /**
     * Points at the most recently constructed form, so other code can reach the current screen.
     */
    public static RecipientForm instance = null;
    private static Command backCommand = null;
    private static Command sendCommand = null;
    private static Command searchCommand = null;
    private static Command cancelCommand = null;
    private static Command resetCommand = null;
    private static Command insertCommand = null;
    private static Command deselectCommand = null;
    private static TextField inputField;
    private static ChoiceGroup contactList;
    /**
     * Parallel arrays filled by collectSelected, one slot per selected row; clearAll sets both
     * back to null.
     */
    private static String[] numbers = null;
    private static String[] names = null;
    /**
     * Reallocated on every collectSelected to match the list size at that moment.
     */
    private static boolean[] selectedFlags;
    private static Font labelFont = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    /**
     *
     * recipient list UI.
     *
     */
    public RecipientForm(ColorSMS app, Displayable previous) {

        super(ColorSMS.strings.get(3014));

        // These are static fields assigned through this, so every form shares the values of the
        // last one built.
        this.previous = previous;
        this.app = app;
        this.display = Display.getDisplay(RecipientForm.app);
        this.instance = this;

        // In the lcdui Command API a lower priority value marks a more important command, so send
        // ranks first and cancel last.
        sendCommand = new Command(ColorSMS.strings.get(2023),
                Command.SCREEN,
                1);

        // creates a new command for the system's event
        insertCommand = new Command(ColorSMS.strings.get(2030),
                Command.BACK,
                2);

        // creates a new command for the system's event
        searchCommand = new Command(ColorSMS.strings.get(2028),
                Command.SCREEN,
                3);

        // creates a new command for the system's event
        deselectCommand = new Command(ColorSMS.strings.get(2031),
                Command.SCREEN,
                4);

        //set back label
        // creates a new command for the system's event
        backCommand = new Command(ColorSMS.strings.get(2019),
                Command.SCREEN,
                5);

        // creates a new command for the system's event
        cancelCommand = new Command(ColorSMS.strings.get(2001),
                Command.SCREEN,
                6);

        // creates a new command for the system's event
        resetCommand = new Command(ColorSMS.strings.get(2029),
                Command.SCREEN,
                7);

        //phone number input
        inputField = new TextField(ColorSMS.strings.get(3000),
                "", 15, TextField.PHONENUMBER);

        //start recipient list
        contactList = new ChoiceGroup(ColorSMS.strings.get(3016), ChoiceGroup.MULTIPLE);

        //append the new recipient textfield
        append(inputField);

        //append the recipient list
        append(contactList);

        //add command to the recipient form
        addCommand(sendCommand);

        //add extra option
        if (CsmsCodec.isEnabled()) {
            // The search command is added only when the codec is enabled, so its branch in
            // commandAction can fire only then.
            searchCommand = new Command(ColorSMS.strings.get(2028),
                    Command.SCREEN,
                    3);
            addCommand(searchCommand);
        }

        addCommand(insertCommand);

        //add command to the recipient form
        addCommand(backCommand);

        //add command to the recipient form
        addCommand(cancelCommand);

        //add command to the recipient form
        addCommand(resetCommand);

        //add command to the recipient form
        addCommand(deselectCommand);

        setCommandListener(this);

        // Sets the initial label, which shows a count of 0 for the empty list.
        updateLabel(contactList);

    }

    /**
     *
     * clear existing phone numbers
     *
     */
    public void reset() {
        clearAll();
        if (contactList != null) {
            updateLabel(contactList);
            inputField.setString("");
        }
    }

    /**
     * returns the collected numbers
     */
    public String[] getNumbers() {

        // Returns the array from the latest collectSelected, or null before any collection or
        // after clearAll.
        return numbers;
    }

    /**
     * set the input field text
     * @param s string
     */
    public void setInput(String s) {
        inputField.setString(s);
    }

    /**
     * collect the selected entries into names and numbers,
     * returns the number of entries collected
     */
    public int collectSelected() {
        int count = 0;
        // getSelectedFlags fills the flag array and returns how many rows are selected, and both
        // result arrays are sized to that count. A selected row with empty text is skipped, so the
        // returned count can be smaller than the array length, leaving null slots at the end.
        selectedFlags = new boolean[contactList.size()];
        int selected = contactList.getSelectedFlags(selectedFlags);
        String item;
        int ps = 0;

        numbers = new String[selected];
        names = new String[selected];

        for (int i = 0; i < contactList.size(); i++) {
            if ((contactList.getString(i).length() > 0) && selectedFlags[i]) {
                item = contactList.getString(i);
                // The text before the first newline becomes the name and the rest becomes the
                // number. For example, rows "Ann\n555" and "123" give names {"Ann", ""} and
                // numbers {"555", "123"}.
                ps = item.indexOf("\n");
                if (ps == -1) {
                    names[count] = "";
                }
                else {
                    names[count] = item.substring(0, ps).trim();
                }

                if (ps == -1) {
                    numbers[count] = item.trim();
                }
                else {
                    // substring(ps) starts at the newline itself, and trim removes it.
                    numbers[count] = item.substring(ps).trim();
                }
                ps = 0;

                count++;

            }
        }
        return count;
    }

    /**
     *
     * rebuild recipient list
     *
     */
    public void rebuildList() {
        // Needs numbers and names from a prior collectSelected. Each entry is re-added and
        // selected, so rows that were not selected disappear. A blank name produces a bare number
        // row.
        contactList.deleteAll();
        for (int i = 0; i < numbers.length; i++) {
            if (names[i] == "") {
                contactList.append(numbers[i], null);
                selectLast(contactList);
            }
            else {
                contactList.append(names[i] + "\n" + numbers[i], null);
                selectLast(contactList);
            }
        }
    }

    /**
     *
     * clear the list and the input field
     *
     */
    public void clearAll() {
        // Empties both the visible list and the stored arrays, so getNumbers returns null
        // afterwards.
        contactList.deleteAll();
        numbers = null;
        names = null;
        inputField.setString("");
    }

    /**
     *
     * does nothing unless pending is set
     *
     */
    public void checkNumbers() {

        if (pending) {
            for (int i = 0; i < numbers.length; i++) {
            }
        }
    }

    /**
     *
     * collect the selected entries and return their numbers
     *
     */
    public String[] getSelectedNumbers(ChoiceGroup clist) {
        // Collects again from the current selection before returning, so the result reflects rows
        // added since the last collection.
        collectSelected();
        return getNumbers();
    }

    /**
     *
     * add string from inputTextField to contact list
     *
     */
    public void addInputToList() {
        String inputValue = inputField.getString();
        if (inputValue != null && inputValue.length() > 0) {
            // collectSelected runs before the new row is selected, so the stored numbers exclude
            // it until the next collection.
            contactList.append(inputValue, null);
            collectSelected();
            selectLast(contactList);
        }
        else {
            //pop message prompting an empty field for new input.
            app.showNotice(null,
                    ColorSMS.strings.get(5033),
                    2,
                    8);
        }
    }

    /**
     *
     * select the last item of the list
     *
     */
    public void selectLast(ChoiceGroup clist) {
        // For a list of 3 items, last is 2 and that row is checked; other rows keep their
        // selection.
        int last = clist.size() - 1;
        if (last < 0) {
            last = 0;
        }
        clist.setSelectedIndex(last, true);

    }

    /**
     * Dispatches by comparing command identity with the command objects created in the
     * constructor.
     */
    public void commandAction(Command command,
            Displayable disp) {

        if (command == backCommand) {

            updateLabel(contactList);
            app.handleBack();
        }
        else if (command == sendCommand) {

            //process send action
            // get last selected items from the recipient list
            collectSelected();

            // A number that was typed but not yet inserted is appended and selected here, so the
            // send below includes it.
            if (inputField.size() > 0) {
                addInputAndClear();
            }
            // getSelectedNumbers collects again after the insert, so the typed number is part of
            // the array handed to the app.
            app.sendToRecipients(getSelectedNumbers(contactList));

            //refresh the list label
            updateLabel(contactList);
        }
        else if (command == cancelCommand) {
            clearAll();
            // The list is cleared before the app's showLastScreen call.
            app.showLastScreen();
            updateLabel(contactList);
        }
        else if (command == searchCommand) {
            updateLabel(contactList);
        }
        else if (command == resetCommand) {
            clearAll();
            updateLabel(contactList);
        }
        else if (command == insertCommand) {
            addInputAndClear();
            updateLabel(contactList);
        }
        else if (command == deselectCommand) {
            // Collect, then rebuild, leaves only the selected rows, each of them selected.
            collectSelected();
            rebuildList();
            checkNumbers();
            updateLabel(contactList);
        }
    }

    /**
     * add input string to the display list
     */
    public void addInputAndClear() {

        addInputToList();
        inputField.setString("");
    }

    /**
     * show the item count in the list label
     */
    public void updateLabel(ChoiceGroup clist) {

        // The label reads the list's own caption, text 3016, followed by the row count in
        // parentheses, for example "(3)" for three rows.
        int number = 0;
        if ((clist != null)) {

            number = (clist.size() > 0) ? clist.size() : (number = 0);
        }
        StringBuffer buf = new StringBuffer();
        clist.setLabel(buf.append(ColorSMS.strings.get(3016)).append(" (").append(number).append(")").toString());

    }

}
