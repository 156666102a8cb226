/*
 * Popup that MainCanvas2 centres over its content area: a title bar above either a list of items
 * (ChatRoom records, scrolled when taller than the screen) or a wrapped message. Mode 23 is the
 * progress popup of MainCanvas2.showInfo, animated from activate() until reset().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas2;

public class Menu implements Runnable {
    /**
     * Size in pixels; MainCanvas2 centres the popup in its content area from these two and sets the clip
     * to that rectangle before calling draw.
     */
    public int width;
    public int height;
    /**
     * The menu mode given to the constructor.
     */
    public int kind;
    public String title;
    private MainCanvas2 canvas;
    /**
     * Menu mode that Back (and some Select handlers) return to; read by getSelectedId.
     */
    private int returnMode;
    private Vector items;
    private int selected;
    /**
     * First item row shown, or first message line shown for a message popup.
     */
    private int top;
    private int firstLine;
    /**
     * Non-null makes this a message popup: the wrapped lines are drawn instead of items.
     */
    private String message;
    private Vector lines;
    private volatile boolean active;
    private int step;

    public Menu(MainCanvas2 canvas, int mode, String title, int returnMode) {
        this.canvas = canvas;
        this.kind = mode;
        this.title = title;
        this.returnMode = returnMode;
        this.items = new Vector();
        layout();
    }

    /**
     * Appends an item. A null label makes a separator, which the cursor skips.
     */
    public synchronized void addItem(int icon, String label, byte state, String value, int id) {
        items.addElement(new ChatRoom(icon, label, state, value, new Integer(id), null));
        layout();
    }

    /**
     * Inserts a link item (id -1) at index; an index past the end appends, since the 911 positions
     * come from the server.
     */
    public synchronized void addItem(int icon, int index, String label, byte state, String url) {
        if (index > items.size()) {
            index = items.size();
        }
        items.insertElementAt(new ChatRoom(icon, label, state, null, new Integer(-1), url), index);
        layout();
    }

    /**
     * Appends a link item; Select opens its URL.
     */
    public synchronized void addLinkItem(int icon, String label, String url, byte state, int id) {
        items.addElement(new ChatRoom(icon, label, state, null, new Integer(id), url));
        layout();
    }

    /**
     * Replaces every field of the item at index; the cursor stays where it is.
     */
    public synchronized void setItem(int index, int icon, String label, byte state, String value, int id, String url) {
        items.setElementAt(new ChatRoom(icon, label, state, value, new Integer(id), url), index);
        layout();
    }

    /**
     * Text drawn after the item's label, e.g. "(Admin)"; getItemLabel still gives the bare label.
     */
    public synchronized void setItemSuffix(int index, String suffix) {
        item(index).suffix = suffix;
    }

    /**
     * Makes this a message popup and sizes it to the wrapped text; null shows an empty message.
     */
    public synchronized void setMessage(String text) {
        message = (text == null) ? "" : text;
        firstLine = 0;
        layout();
    }

    /**
     * Replaces the message of a popup that may already be showing, and repaints.
     */
    public void updateMessage(String text) {
        setMessage(text);
        canvas.repaint();
    }

    /**
     * Called each time a kept menu is opened: the cursor returns to the first item and the list
     * to the top, so FIRE on the tree acts on item 0.
     */
    public synchronized void show() {
        selected = 0;
        top = 0;
        firstLine = 0;
        layout();
    }

    /**
     * Starts the progress animation; it runs until reset(), or until this popup is no longer
     * MainCanvas2's infoPopup on screen.
     */
    public void activate() {
        active = true;
        new Thread(this).start();
    }

    /**
     * Stops the progress animation (the "hide" of the progress popup); MainCanvas2 sets the next menu mode
     * itself.
     */
    public void reset() {
        active = false;
    }

    public void run() {
        while (active && canvas.infoPopup == this && canvas.getMenuMode() == kind) {
            ++step;
            canvas.repaint((MainCanvas2.screenWidth - width) / 2, (MainCanvas2.contentHeight - height) / 2 + MainCanvas2.contentTop, width, height);
            try {
                Thread.sleep(300L);
            }
            catch (InterruptedException ex) {}
        }
        active = false;
    }

    /**
     * Moves the cursor up, skipping separators and wrapping from the first item to the last; a
     * message popup scrolls its text instead.
     */
    public synchronized void moveUp() {
        if (message != null) {
            if (firstLine > 0) {
                --firstLine;
            }
        }
        else if (items.size() > 0) {
            int i = selected;
            for (int n = 0; n < items.size(); ++n) {
                i = (i + items.size() - 1) % items.size();
                if (item(i).name != null) {
                    break;
                }
            }
            selected = i;
            ensureVisible();
        }
        canvas.repaint();
    }

    /**
     * Moves the cursor down, skipping separators and wrapping from the last item to the first; a
     * message popup scrolls its text instead. Repaints, because MainCanvas2 does not after DOWN.
     */
    public synchronized void moveDown() {
        if (message != null) {
            if (firstLine + visibleLines() < lines.size()) {
                ++firstLine;
            }
        }
        else if (items.size() > 0) {
            int i = selected;
            for (int n = 0; n < items.size(); ++n) {
                i = (i + 1) % items.size();
                if (item(i).name != null) {
                    break;
                }
            }
            selected = i;
            ensureVisible();
        }
        canvas.repaint();
    }

    public int size() {
        return items.size();
    }

    public int getSelectedIndex() {
        return selected;
    }

    /**
     * The return mode given to the constructor (not an item id).
     */
    public int getSelectedId() {
        return returnMode;
    }

    public String getItemLabel(int index) {
        return item(index).name;
    }

    public int getItemId(int index) {
        return item(index).id;
    }

    public String getItemUrl(int index) {
        return item(index).topic;
    }

    public String getItemValue(int index) {
        return item(index).value;
    }

    public boolean isItemDisabled(int index) {
        return item(index).state == 2;
    }

    /**
     * Draws the popup at the position MainCanvas2 centres it on; MainCanvas2 has already drawn the shadow and set
     * the clip to the popup rectangle.
     */
    public synchronized void draw(Graphics g) {
        final int x = (MainCanvas2.screenWidth - width) / 2;
        final int y = (MainCanvas2.contentHeight - height) / 2 + MainCanvas2.contentTop;
        final int titleH = titleHeight();
        g.setColor(255, 255, 255);
        g.fillRect(x, y, width, height);
        g.setColor(51, 85, 153);
        g.fillRect(x, y, width, titleH);
        g.drawRect(x, y, width - 1, height - 1);
        g.setFont(MainCanvas2.boldFont);
        if (title != null) {
            g.setColor(255, 255, 255);
            g.drawString(MainCanvas2.truncateText(title, width - 8, g), x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(MainCanvas2.mediumFont);
        final int areaTop = y + titleH + 2;
        final int areaBottom = y + height - 2;
        if (message != null) {
            drawMessage(g, x, areaTop, areaBottom);
        }
        else {
            drawItems(g, x, areaTop, areaBottom);
        }
    }

    private void drawMessage(Graphics g, int x, int areaTop, int areaBottom) {
        final int fontH = MainCanvas2.mediumFont.getHeight();
        final int visible = visibleLines();
        g.setColor(0, 0, 0);
        for (int i = firstLine; i < lines.size() && i < firstLine + visible; ++i) {
            g.drawString((String)lines.elementAt(i), x + 4, areaTop + (i - firstLine) * fontH, Graphics.TOP | Graphics.LEFT);
        }
        if (firstLine > 0) {
            MainCanvas2.drawUpArrow(g, x + width - 6, areaTop + 1);
        }
        if (firstLine + visible < lines.size()) {
            MainCanvas2.drawDownArrow(g, x + width - 6, areaTop + visible * fontH);
        }
        if (kind == 23) {
            // Five squares along the bottom row; the dark one moves one place per animation step.
            final int rowH = rowHeight();
            final int bx = x + (width - 46) / 2;
            final int by = areaBottom - rowH + (rowH - 6) / 2;
            for (int i = 0; i < 5; ++i) {
                if (i == step % 5) {
                    g.setColor(51, 85, 153);
                }
                else {
                    g.setColor(142, 179, 231);
                }
                g.fillRect(bx + i * 10, by, 6, 6);
            }
        }
    }

    private void drawItems(Graphics g, int x, int areaTop, int areaBottom) {
        final int fontH = MainCanvas2.mediumFont.getHeight();
        // The icon column is kept only when some item has a sprite; icons outside the sheet
        // (e.g. 73) give no sprite and draw nothing.
        boolean icons = false;
        for (int i = 0; i < items.size(); ++i) {
            if (MainCanvas2.getSprite(item(i).icon) != null) {
                icons = true;
                break;
            }
        }
        final boolean scrolls = rowsHeight(0, items.size() - 1) > areaBottom - areaTop;
        final int right = x + width - (scrolls ? 10 : 4);
        final int textX = x + 4 + (icons ? 15 : 0);
        int rowY = areaTop;
        int i;
        for (i = top; i < items.size(); ++i) {
            final ChatRoom item = item(i);
            final int h = itemHeight(item);
            if (rowY + h > areaBottom) {
                break;
            }
            if (item.name == null) {
                g.setColor(160, 160, 160);
                g.drawLine(x + 4, rowY + h / 2, right, rowY + h / 2);
            }
            else {
                if (i == selected) {
                    g.setColor(242, 245, 251);
                    g.fillRect(x + 2, rowY, right - x, h - 1);
                    g.setColor(51, 85, 153);
                    g.drawRect(x + 2, rowY, right - x, h - 1);
                }
                final int[] sprite = MainCanvas2.getSprite(item.icon);
                if (sprite != null) {
                    g.drawRGB(sprite, 0, 12, x + 4, rowY + (h - 12) / 2, 12, 12, true);
                }
                int valueW = 0;
                if (item.value != null) {
                    valueW = g.getFont().stringWidth(item.value) + 4;
                    g.setColor(51, 85, 153);
                    g.drawString(item.value, right, rowY + (h - fontH) / 2, Graphics.TOP | Graphics.RIGHT);
                }
                if (item.state == 2) {
                    g.setColor(160, 160, 160);
                }
                else {
                    g.setColor(0, 0, 0);
                }
                final String label = (item.suffix == null) ? item.name : item.name.concat(" ").concat(item.suffix);
                g.drawString(MainCanvas2.truncateText(label, right - textX - valueW, g), textX, rowY + (h - fontH) / 2, Graphics.TOP | Graphics.LEFT);
            }
            rowY += h;
        }
        if (top > 0) {
            MainCanvas2.drawUpArrow(g, x + width - 6, areaTop + 1);
        }
        if (i < items.size()) {
            MainCanvas2.drawDownArrow(g, x + width - 6, areaBottom);
        }
    }

    private ChatRoom item(int index) {
        return (ChatRoom)items.elementAt(index);
    }

    /**
     * Width is five sixths of the screen (200 on a 240 screen); height fits the content but
     * stays 8 px short of the content area, leaving room for the shadow. The cursor moves off a
     * separator onto the next item, however the menu was built.
     */
    private void layout() {
        while (selected < items.size() - 1 && item(selected).name == null) {
            ++selected;
        }
        width = MainCanvas2.screenWidth * 5 / 6;
        int content = 0;
        if (message != null) {
            lines = wrap(message, MainCanvas2.mediumFont, width - 14);
            content = lines.size() * MainCanvas2.mediumFont.getHeight();
            if (kind == 23) {
                content += rowHeight();
            }
        }
        else {
            content = rowsHeight(0, items.size() - 1);
        }
        height = Math.min(titleHeight() + content + 4, MainCanvas2.contentHeight - 8);
    }

    private void ensureVisible() {
        if (selected < top) {
            top = selected;
        }
        final int area = height - titleHeight() - 4;
        while (top < selected && rowsHeight(top, selected) > area) {
            ++top;
        }
    }

    private int visibleLines() {
        return (height - titleHeight() - 4 - ((kind == 23) ? rowHeight() : 0)) / MainCanvas2.mediumFont.getHeight();
    }

    private int rowsHeight(int from, int to) {
        int h = 0;
        for (int i = from; i <= to; ++i) {
            h += itemHeight(item(i));
        }
        return h;
    }

    private static int itemHeight(ChatRoom item) {
        return (item.name == null) ? 5 : rowHeight();
    }

    private static int rowHeight() {
        return Math.max(MainCanvas2.mediumFont.getHeight(), 12) + 4;
    }

    private static int titleHeight() {
        return MainCanvas2.boldFont.getHeight() + 4;
    }

    /**
     * Breaks text into lines no wider than maxWidth, at spaces where possible and always at '\n';
     * a word wider than a line is cut between characters.
     */
    private static Vector wrap(String text, Font font, int maxWidth) {
        final Vector result = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            final String para = text.substring(start, end);
            int pos = 0;
            do {
                int w = 0;
                int i = pos;
                int space = -1;
                while (i < para.length() && w + font.charWidth(para.charAt(i)) <= maxWidth) {
                    w += font.charWidth(para.charAt(i));
                    if (para.charAt(i) == ' ') {
                        space = i;
                    }
                    ++i;
                }
                if (i >= para.length()) {
                    result.addElement(para.substring(pos));
                    pos = para.length();
                }
                else if (para.charAt(i) == ' ') {
                    result.addElement(para.substring(pos, i));
                    pos = i + 1;
                }
                else if (space > pos) {
                    result.addElement(para.substring(pos, space));
                    pos = space + 1;
                }
                else {
                    if (i == pos) {
                        ++i;
                    }
                    result.addElement(para.substring(pos, i));
                    pos = i;
                }
            } while (pos < para.length());
            start = end + 1;
        }
        return result;
    }
}
