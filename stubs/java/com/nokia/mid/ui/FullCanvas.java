/*
 * Stand-in for com.nokia.mid.ui.FullCanvas from the Nokia UI API, which no package registry
 * serves. It is only a Canvas in full-screen mode, so that the soft keys reach keyPressed
 * as the key codes -6 (left) and -7 (right); it holds nothing its callers don't use.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
