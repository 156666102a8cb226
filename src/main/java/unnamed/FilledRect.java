/*
 * Describes an axis-aligned rectangle by its four edges and paints it in one solid colour, shifted
 * by a caller's origin, with nothing painted while the colour is -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/** A rectangle that is filled with a solid colour. */
public class FilledRect {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int color = -1;

    static {
        CalraRel.classLoaded("cf");
    }

    /** Constructs a new FilledRect.
     * @param color Fill colour, -1 for none.
     * @param x1 New x1 coordinate.
     * @param y1 New y1 coordinate.
     */
    FilledRect(int color, int x1, int y1) {
        this.color = color;
        // Only the left and top edges are set here; right and bottom stay 0 until assigned
        // directly.
        left = x1;
        top = y1;
    }

    /** Paints the filled rectangle onto the given GraphicsObject.
     * @param g GraphicsObject to be drawn onto.
     * @param x x origin.
     * @param y y origin.
     */
    public void paint(Graphics g, int x, int y) {
        if (color == -1) {
            return;
        }
        g.setColor(color);
        // With left 5, right 25 and origin x 10, the fill starts at 15 and is 20 wide.
        g.fillRect(left + x, top + y, right - left, bottom - top);
    }

    // Hooks used by the CalraRel runtime.
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cf");
    }

    public static void staticSuperCleaningRoutine() {}
}
