/*
 * A submit or reset button of a page form. Its name and value are what the form sends (HttpRequest2 sends
 * name=value when both are set), and the value is also the label drawn on the button.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.StringUtil;

public class PairField {
    public String name;
    public String value;

    public PairField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Draws the button like a form button: a frame filled with the white to light-blue gradient,
     * the highlight when selected, and the value in black. The layout made the box as wide as the
     * value in the page's small font.
     */
    public void draw(Graphics graphics, int x1, int y1, int x2, int y2, boolean selected) {
        StringUtil.drawFrame(graphics, x1, x2, y1, y2);
        StringUtil.fillGradient(graphics, x1, x2, y1, y2, 255, 255, 255, 188, 212, 246);
        if (selected) {
            StringUtil.drawHighlight(graphics, x1, x2, y1, y2);
        }
        graphics.setColor(0, 0, 0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(value, x1 + 1, y1 + 1, Graphics.TOP | Graphics.LEFT);
    }
}
