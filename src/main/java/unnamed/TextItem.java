/*
 * Keeps a string together with the font style, font size and colour that a Graphics had when the
 * item was built, and draws it later with those settings on the proportional face. Drawing it
 * highlighted also paints a filled box with a dotted outline behind the text, and writes
 * ScrollableHtmlPage.actionLabel as a side effect.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

class TextItem
{
    public String text;
    
    public int size;
    public int style;
    public int color;

    TextItem(final Graphics g, final String text) {
        size = 0;
        style = g.getFont().getStyle();
        this.text = text;
        color = g.getColor();
        size = g.getFont().getSize();
    }
    
    public void draw(final Graphics g, final int x, final int y, final boolean highlighted) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, style, size));
        if (highlighted) {
            g.setColor(14017530);
            g.fillRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
            g.setColor(0, 0, 0);
            g.setStrokeStyle(1);
            g.drawRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
            ScrollableHtmlPage.actionLabel = "Open link";
            g.setStrokeStyle(0);
        }
        g.setColor(color);
        // Anchor 20 is TOP|LEFT, so (x, y) is the same corner as the highlight box above.
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    static {
        CalraRel.classLoaded("ci");
    }
    public static void staticClinitSuperClone() {
      CalraRel.classLoaded("ci");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
