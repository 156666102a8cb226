/*
 * The Display handed to the client by the runtime layer: one per MIDlet, wrapping the real
 * Display that MIDP gives that MIDlet. Everything that depends on the display's state (the
 * current screen, alerts, serial calls) goes to the real Display, so screens shown through this
 * object are the ones the device shows. The remaining Display methods only query the device and
 * answer the same from either object.
 */
package calrarel;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.DisplayBridge;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public class FakeDisplay extends DisplayBridge {
    /**
     * MIDlet to its FakeDisplay.
     */
    private static Hashtable displays = new Hashtable();

    private Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static synchronized FakeDisplay getDisplay(MIDlet midlet) {
        FakeDisplay fakeDisplay = (FakeDisplay) displays.get(midlet);
        if (fakeDisplay == null) {
            fakeDisplay = new FakeDisplay(Display.getDisplay(midlet));
            displays.put(midlet, fakeDisplay);
        }
        return fakeDisplay;
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }

    public void setCurrent(Alert alert, Displayable nextDisplayable) {
        display.setCurrent(alert, nextDisplayable);
    }

    public void setCurrentItem(Item item) {
        display.setCurrentItem(item);
    }

    public void callSerially(Runnable runnable) {
        display.callSerially(runnable);
    }
}
