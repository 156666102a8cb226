/*
 * Holds one labelled text field and draws it as a boxed single-line entry. The text is masked with
 * asterisks when needed and cut to fit the box. While the field is drawn as selected, it also puts
 * its hint into the page's status text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas2;
import com.quavovia.Roshan.StringUtil;
import calrarel.CalraRel;

class TextInputBox {
    public String label;
    public String text;
    public boolean masked;
    public String hint;

    static {
        CalraRel.classLoaded("cc");
    }

    TextInputBox(String label, String text, String hint, boolean masked) {
        this.label = label;
        this.text = text;

        // A null hint falls back to the label, so hint is null only when both hint and label are
        // null.
        if (hint != null) {
            this.hint = hint;
        } else {
            this.hint = label;
        }
        this.masked = masked;
    }

    public void draw(Graphics graphics, int x1, int y1, int x2, int y2, boolean selected) {
        StringUtil.drawFrame(graphics, x1, x2, y1, y2);

        if (selected) {
            StringUtil.drawHighlight(graphics, x1, x2, y1, y2);

            if (hint != null) {
                ScrollableHtmlPage.actionLabel = hint;
            }
        }
        graphics.setColor(0, 0, 0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        String content = "";

        // Masking shows one asterisk per character, so the text "abc" draws as "***" and only its
        // length is visible.
        if (masked) {
            for (int i = 0; i < text.length(); i++) {
                content += "*";
            }
        } else {
            content = text;
        }
        graphics.setColor(0, 0, 0);

        // Ten pixels of the box width are held back before truncating, and the text sits 2 pixels
        // in from the left edge and 1 below the top.
        graphics.drawString(MainCanvas2.truncateText(content, x2 - x1 - 10, graphics), x1 + 2, y1 + 1, Graphics.TOP | Graphics.LEFT);
    }

    // Hooks used by the CalraRel runtime.
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cc");
    }

    public static void staticSuperCleaningRoutine() {}
}
