/*
 * Lets the user enter or change a nickname of up to ten characters, stored as the serial number
 * through LicenseManager. The form has two layouts, chosen by firstUse. The first-use layout adds
 * a welcome text with submit and skip commands; the other has save and cancel. reload removes the
 * current layout by its item count and rebuilds it from the stored value. Submitting trims the
 * input, strips the skipChars code points and checks the length. A valid value is saved to the
 * config, and the form then moves to the pending first-use action or to the screen at
 * secondaryIndex.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import mbridge.csms.impl.LicenseManager;

public class NumberInputForm
extends Form
implements CommandListener {
    private TextField nicknameField = null;
    private StringItem infoItem = null;
    private StringItem welcomeItem = null;
    private ColorSMS app = null;
    private String nickname = null;
    private int spare = 0;
    private static NumberInputForm instance = null;
    /**
     * Screen indices handed to app.showScreen; -1 until a setter assigns them.
     */
    private int primaryIndex = -1;
    private int secondaryIndex = -1;
    private boolean firstUse = true;
    /**
     * Code points removed from the input by stripSkipChars before it is validated.
     */
    private static int[] skipChars = new int[]{182, 10, 13, 8233};
    private boolean sent = false;
    Command saveCommand = null;
    Command cancelCommand = null;
    Command submitCommand = null;
    Command skipCommand = null;

    public NumberInputForm(ColorSMS mainApps) {
        super(ColorSMS.strings.getString(3020));
        this.app = mainApps;
        this.nickname = LicenseManager.getInstance().getSerialNumber();
        // Maximum size 10 with constraint ANY, matching the ten-character limit checked on
        // submit.
        this.nicknameField = new TextField("", "", 10, TextField.ANY);
        String label;
        // A stored nickname is shown for editing under one label; otherwise an empty field appears
        // under the other label.
        if (this.nickname != null && this.nickname.compareTo("") != 0) {
            label = ColorSMS.strings.getString(3019);
            this.nickname.trim();
            this.nicknameField.setString(this.nickname);
        } else {
            label = ColorSMS.strings.getString(3018);
        }
        this.nicknameField.setLabel(label);
        this.nicknameField.setLayout(Item.LAYOUT_EXPAND);
        this.submitCommand = new Command(ColorSMS.strings.getString(2002), Command.BACK, 2);
        this.skipCommand = new Command(ColorSMS.strings.getString(2003), Command.ITEM, 3);
        this.saveCommand = new Command(ColorSMS.strings.getString(2000), Command.BACK, 2);
        this.cancelCommand = new Command(ColorSMS.strings.getString(2001), Command.ITEM, 3);
        this.welcomeItem = new StringItem("", ColorSMS.strings.getString(5022));
        // firstUse is always true at construction, so a new form starts with the welcome item and
        // the submit/skip pair.
        if (this.firstUse) {
            this.append(this.welcomeItem);
            this.addCommand(this.submitCommand);
            this.addCommand(this.skipCommand);
            this.setTitle(ColorSMS.strings.getString(1009));
        } else {
            this.addCommand(this.saveCommand);
            this.addCommand(this.cancelCommand);
        }
        this.infoItem = new StringItem("", ColorSMS.strings.getString(5037));
        this.append(this.nicknameField);
        this.append(this.infoItem);
        this.setCommandListener(this);
    }

    public void setPrimaryIndex(int i) {
        this.primaryIndex = i;
    }

    public void setSecondaryIndex(int i) {
        this.secondaryIndex = i;
    }

    /**
     * Rebuilds the form for the current firstUse value and clears sent, so an earlier save does
     * not count for the next submit.
     */
    public void reload() {
        this.nicknameField.setString("");
        this.nickname = LicenseManager.getInstance().getSerialNumber();
        String label;
        if (this.nickname != null && this.nickname.compareTo("") != 0) {
            label = ColorSMS.strings.getString(3019);
            this.nickname.trim();
            this.nicknameField.setString(this.nickname);
        } else {
            label = ColorSMS.strings.getString(3018);
        }
        this.sent = false;
        this.nicknameField.setLabel(label);
        // Three items means the first-use layout (welcome, field, info) and two means the regular
        // one. Index 0 is deleted repeatedly because the later items move down after each delete.
        // The commands belonging to that layout are removed with them.
        if (this.size() == 3) {
            this.delete(0);
            this.delete(0);
            this.delete(0);
            this.removeCommand(this.submitCommand);
            this.removeCommand(this.skipCommand);
        } else if (this.size() == 2) {
            this.delete(0);
            this.delete(0);
            this.removeCommand(this.saveCommand);
            this.removeCommand(this.cancelCommand);
        }
        if (this.firstUse) {
            this.append(this.welcomeItem);
            this.append(this.nicknameField);
            this.append(this.infoItem);
            this.addCommand(this.submitCommand);
            this.addCommand(this.skipCommand);
            this.setTitle(ColorSMS.strings.getString(1009));
        } else {
            this.append(this.nicknameField);
            this.append(this.infoItem);
            this.addCommand(this.saveCommand);
            this.addCommand(this.cancelCommand);
            this.setTitle(ColorSMS.strings.getString(3020));
        }
    }

    public void setFirstUse(boolean firstUse) {
        this.firstUse = firstUse;
    }

    public static NumberInputForm getInstance() {
        if (instance == null) {
            instance = new NumberInputForm(ColorSMS.instance);
        }
        return instance;
    }

    /**
     * Copies the text one character at a time, dropping any character equal to one of the
     * skipChars code points. For example "12\n3" becomes "123", because 10 is in the list.
     */
    private String stripSkipChars(String text) {
        String cleanText = new String();
        char[] charText = text.toCharArray();
        for (int j = 0; j < charText.length; ++j) {
            boolean continueFlag = false;
            for (int i = 0; i < NumberInputForm.skipChars.length; ++i) {
                if (charText[j] != NumberInputForm.skipChars[i]) continue;
                continueFlag = true;
                break;
            }
            if (continueFlag) {
                continueFlag = false;
                continue;
            }
            cleanText = cleanText + text.charAt(j);
        }
        return cleanText;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.saveCommand || c == this.submitCommand) {
            // Trims and strips first, then writes the cleaned value back to the field, so the user
            // sees exactly what was checked and saved.
            this.nickname = this.nicknameField.getString().trim();
            this.nickname = this.stripSkipChars(this.nickname);
            this.nicknameField.setString(this.nickname);
            if (this.nickname.length() > 10) {
                this.app.showNotice(ColorSMS.strings.getString(3021), ColorSMS.strings.getString(4019), 1, 12);
            } else if (this.nickname.length() == 0) {
                this.app.showNotice(ColorSMS.strings.getString(3021), ColorSMS.strings.getString(4020), 1, 12);
            } else {
                // A value of 1 to 10 characters is stored and written out with saveConfig, and
                // only this branch sets sent.
                LicenseManager.getInstance().setSerialNumber(this.nickname);
                LicenseManager.getInstance().saveConfig();
                this.sent = true;
            }
            if (this.sent) {
                // On first use the app gets pending action 8 and processes it right away;
                // otherwise it returns to the screen at secondaryIndex.
                if (this.firstUse) {
                    this.app.setPendingAction(8);
                    this.app.processPending();
                } else {
                    this.app.showScreen(this.secondaryIndex);
                }
            }
        } else if (c == this.cancelCommand || c == this.skipCommand) {
            // Cancel and skip both go to the screen at primaryIndex, whether or not this is the
            // first use.
            if (this.firstUse) {
                this.app.showScreen(this.primaryIndex);
            } else {
                this.app.showScreen(this.primaryIndex);
            }
        }
    }
}
