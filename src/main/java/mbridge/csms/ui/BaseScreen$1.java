/*
 * Plain holder with package-visible fields, set either to zero, null and false or from the three
 * constructor arguments.
 */
package mbridge.csms.ui;

import javax.microedition.lcdui.Image;

/**
 * Holder for an indexed image with a selection flag.
 */
class BaseScreen$1 {
    int index = 0;

    Image icon = null;

    boolean selected = false;

    public BaseScreen$1() {
        index = 0;
        icon = null;
        selected = false;
    }

    public BaseScreen$1(int index, Image icon, boolean selected) {
        this.index = index;
        this.icon = icon;
        this.selected = selected;
    }
}
