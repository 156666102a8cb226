/*
 * Part of the project's runtime layer, not of MIDP. calrarel.FakeDisplay must be a Display,
 * because the client passes it to AlertType.playSound(Display), but Display's constructor is
 * package-private; this class lives in Display's package only to make that constructor reachable
 * from a subclass. It adds nothing else.
 */
package javax.microedition.lcdui;

public class DisplayBridge extends Display {
    public DisplayBridge() {
        super();
    }
}
