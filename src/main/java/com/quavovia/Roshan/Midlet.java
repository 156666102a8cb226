/*
 * The MIDlet: creates the canvas MainCanvas2 and makes it current, holds the connection type that the
 * canvas and GatewayClient share, and leaves the application or restarts the session for them.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDlet;

import calrarel.FakeDisplay;

public class Midlet extends MIDlet {
    /**
     * Connection types; setting 10 stores one of them, and -1 there means none was chosen yet.
     */
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_OFFLINE = 2;
    /**
     * The connection in use: STATE_CONNECTED for TCP, STATE_OFFLINE for HTTP.
     */
    public static int state = STATE_CONNECTED;
    /**
     * "major.minor", sent at login and shown in About.
     */
    public static String clientVersion = "1.0";

    private MainCanvas2 canvas;

    protected void startApp() {
        if (this.canvas == null) {
            int saved = MainCanvas2.readSetting(10);
            if (saved != -1) {
                state = saved;
            }
            this.canvas = new MainCanvas2(this);
            FakeDisplay.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitToBrowser() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Ends the signed-in session: the canvas's statics go back to their first values and a new
     * canvas starts over at the sign-in screen. This runs on the display's thread, so that the old
     * canvas does not paint while the statics are being set up again.
     */
    public void resetSession() {
        FakeDisplay.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                MainCanvas2.staticClinitSuperClone();
                canvas = new MainCanvas2(Midlet.this);
                FakeDisplay.getDisplay(Midlet.this).setCurrent(canvas);
            }
        });
    }
}
