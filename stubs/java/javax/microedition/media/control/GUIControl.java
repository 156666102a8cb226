/*
 * Stand-in for the JSR-135 (Mobile Media API) interface of the same name, which MicroEmulator
 * 2.0.4 does not provide (it has no video capture). Written from the JSR-135 signatures: a
 * control that can present its media as a GUI object.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    /**
     * Mode for initDisplayMode: the result is a GUI object of the platform's toolkit (an lcdui
     * Item under MIDP).
     */
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
