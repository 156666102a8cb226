/*
 * Draws a framed box and writes text into it one character at a time, wrapping whenever the
 * running line width passes wrapWidth and stopping without notice once maxLines lines are full.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.StringUtil;
import calrarel.CalraRel;

class WrappedText2
{
    public String text;
    public int maxLines;
    public String caption;
    public int wrapWidth;
    public int width;
    public String tooltip;
    
    WrappedText2() {
        maxLines = 1;
        wrapWidth = 5;
        width = 320;
    }
    
    public void drawWrapped(final Graphics g, final int x, final int y, final int right, final int bottom, final boolean focused) {
        StringUtil.drawFrame(g, x, right, y, bottom);
        if (focused) {
            // When focused, a highlight strip wrapWidth wide is drawn from the left edge.
            StringUtil.drawHighlight(g, x, x + wrapWidth, y, bottom);
        }
        if (text == null || text.length() <= 0) {
            return;
        }
        g.setColor(0, 0, 0);
        // Proportional face (64), plain style (0) and small size (8) in MIDP constants; the text
        // always uses this font in black.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        final Font font = g.getFont();
        final char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int lineWidth = 0;
        int line = 1;
        int drawY = y + 1;
        int drawX = x + 2;
        for (int i = 0; i < chars.length; ++i) {
            final char ch = chars[i];
            final int charWidth = font.charWidth(ch);
            lineWidth += charWidth;
            // Wrapping is per character, not per word. Example: wrapWidth 20 and 6-pixel
            // characters fit three per line (18); the fourth makes 24, so it starts the next line
            // with a width of 6.
            if (lineWidth > wrapWidth) {
                if (line >= maxLines) {
                    return;
                }
                ++line;
                drawY += font.getHeight() + 1;
                drawX = x + 2;
                lineWidth = charWidth;
            }
            g.drawChar(ch, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            // The next character's x comes from the running line width, so it sits right after the
            // one just drawn.
            drawX = lineWidth + x + 2;
        }
    }
    static {
        CalraRel.classLoaded("cl");
    }
    public static void staticClinitSuperClone() {
      CalraRel.classLoaded("cl");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
