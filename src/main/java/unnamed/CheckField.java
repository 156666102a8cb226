/*
 * A checkbox of a page form. activateSelected flips checked, and HttpRequest2 sends name=on while it is
 * set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas2;

public class CheckField {
    public String name;
    public boolean checked;

    public CheckField(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    /**
     * Draws the 12x12 box with its top-left corner at (x, y). Sprites 0 and 1 are the unchecked
     * and checked boxes, 2 and 3 the same boxes focused, as on the forms.
     */
    public void draw(Graphics graphics, int x, int y, boolean selected) {
        int sprite = checked ? 1 : 0;
        if (selected) {
            sprite += 2;
        }
        graphics.drawRGB(MainCanvas2.getSprite(sprite), 0, 12, x, y, 12, 12, true);
    }
}
