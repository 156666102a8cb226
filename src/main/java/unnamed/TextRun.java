package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Run of text with style data
 */
class TextRun {

    public int fontStyle = 0;
    public String text;
    public int color;
    /**
     * Font size
     */
    public int fontSize;

    static {
        CalraRel.classLoaded("be");
    }

    /**
     * Constructor, takes font and color from the current Graphics state
     */
    TextRun(Graphics g, String s) {
        fontStyle = g.getFont().getStyle();
        text = s;
        color = g.getColor();
        fontSize = g.getFont().getSize();
    }

    public void draw(Graphics g, int x, int y, boolean onLink) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize));
        if (onLink) {
            g.setColor(0xD5E3FA);
            g.fillRect(x, y, g.getFont().stringWidth(text),
                       g.getFont().getHeight());
            
            g.setColor(0, 0, 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(x, y, g.getFont().stringWidth(text),
                       g.getFont().getHeight());
            HtmlPage.statusText = "Open link";
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setColor(color);

        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("be");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
