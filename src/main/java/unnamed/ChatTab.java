/*
 * One open chat tab and its conversation view. A tab is a private chat with a contact (chat type
 * 1), a group chat (2) or a chat room (3). It keeps the contact record, the IM network it talks
 * on, the room name or group-chat id, and an unread flag. Each message is wrapped when it is
 * added into display lines of text, inline emoticons and photos. draw shows a title line with the
 * name and presence icon over the lines, starting at the first visible line, which scrollUp and
 * scrollDown move.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.StringUtil;
import com.quavovia.Roshan.MainCanvas2;

public class ChatTab {
    /**
     * Oldest lines are dropped beyond this many.
     */
    private static final int MAX_LINES = 100;

    private FormItem3 contact;
    /**
     * IM network of the chat: 1 own network, 4 MSN, 5 AIM, 6 Yahoo!, 8 Google Talk.
     */
    private int imType;
    /**
     * Room name for chat type 3, group-chat id for chat type 2, null for a private chat.
     */
    private String roomName;
    private int chatType;
    private boolean unread;
    private MainCanvas2 canvas;
    /**
     * Display lines, oldest first. A line is a Vector of pieces drawn left to right: a Font or an
     * Integer RGB colour changes the style of the text after it, a String is text, a String[1]
     * holds an emoticon key, and an Image is a photo, alone on its line.
     */
    private Vector lines = new Vector();
    /**
     * Index of the first line shown.
     */
    private int top = 0;
    /**
     * Layout state while a message is being added: the line being filled, its used width, and the
     * current font and colour.
     */
    private Vector line;
    private int lineX;
    private Font font;
    private int colour;

    public ChatTab(FormItem3 contact, int contactType, String roomName, int chatType, MainCanvas2 canvas) {
        this.contact = contact;
        this.imType = contactType;
        this.roomName = roomName;
        this.chatType = chatType;
        this.canvas = canvas;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public int getImType() {
        return imType;
    }

    public void setContactType(int contactType) {
        this.imType = contactType;
    }

    public void setContact(FormItem3 contact) {
        this.contact = contact;
    }

    /**
     * Takes the contact record that the server has just confirmed (reply 402), so the tab gets
     * its contact id, name and presence.
     */
    public void merge(FormItem3 contact) {
        this.contact = contact;
    }

    /**
     * Sets the group-chat id (reply 750), which getRoomName returns from then on.
     */
    public void setInfoText(String text) {
        this.roomName = text;
    }

    public String getRoomName() {
        return roomName;
    }

    public boolean hasUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public int getContactId() {
        return contact == null ? -1 : contact.contactId;
    }

    /**
     * Display name of the contact, or its own-network username when it has none; null without a
     * contact.
     */
    public String getName() {
        if (contact == null) {
            return null;
        }
        return contact.displayName != null ? contact.displayName : contact.username;
    }

    /**
     * Combined presence of the contact (1 online, 3 busy, 4 away, 99 offline), -1 without one.
     */
    public int getPresence() {
        return contact == null ? -1 : contact.presence;
    }

    /**
     * Own-network username of the contact.
     */
    public String getContactName() {
        return getDescription();
    }

    /**
     * The contact's handle on the network of this chat.
     */
    public String getRecipient() {
        switch (imType) {
            case 4:
                return getHint();
            case 5:
                return getPrompt();
            case 6:
                return getSubtitle();
            case 8:
                return getValue();
            default:
                return getDescription();
        }
    }

    /** Own-network handle (property 57). */
    public String getDescription() {
        return contact == null ? null : contact.username;
    }

    /** MSN handle (property 59). */
    public String getHint() {
        return contact == null ? null : contact.msnUsername;
    }

    /** Yahoo! handle (property 75). */
    public String getSubtitle() {
        return contact == null ? null : contact.yahooUsername;
    }

    /** AIM handle (property 77). */
    public String getPrompt() {
        return contact == null ? null : contact.aimUsername;
    }

    /** Google Talk handle (property 79). */
    public String getValue() {
        return contact == null ? null : contact.gtalkUsername;
    }

    /**
     * Adds a message as "sender: text". kind 0 is an own message, 1 incoming, 2 an error, 3 a
     * system line and 4 a flagged incoming message (500 field 9); each has its own colours.
     * emoticonKeys is the space-separated list of emoticon keys found in the text (500 field 11,
     * or CachedImageGrid.matchKeywords for own messages), drawn as images while the Emoticons setting is on
     * (MainCanvas2.emoticonsOn). contentType 1 is text, 2 a photo
     * whose JPEG bytes are the text's ISO-8859-1 chars, 5 a URL shown as text. nameColour and
     * textColour (500 fields 12 and 13) are RGB values that replace the kind's colours; -1 keeps
     * them. The view follows new lines when it was showing the last one.
     */
    public synchronized void addMessage(int kind, String sender, String text, String emoticonKeys,
            short contentType, int nameColour, int textColour) {
        boolean atEnd = top >= lastTop();
        int[] colours = kind == 0 ? new int[]{0x335599, 0x000000}
                : kind == 2 ? new int[]{0xFF0000, 0xFF0000}
                : kind == 3 ? new int[]{0x339933, 0x339933}
                : kind == 4 ? new int[]{0x990099, 0x990099}
                : new int[]{0xCC3300, 0x000000};
        font = MainCanvas2.boldFont;
        colour = nameColour != -1 ? nameColour : colours[0];
        newLine();
        putText(sender + ": ");
        style(MainCanvas2.mediumFont, textColour != -1 ? textColour : colours[1]);
        Image photo = null;
        if (contentType == 2) {
            try {
                byte[] data = text.getBytes("ISO-8859-1");
                photo = fit(Image.createImage(data, 0, data.length));
            } catch (Exception e) {
            }
        }
        if (photo != null) {
            line = new Vector();
            line.addElement(photo);
            lines.addElement(line);
        } else {
            putBody(contentType == 2 ? "(photo)" : text, contentType == 1 && MainCanvas2.emoticonsOn == 1 ? emoticonKeys : null);
        }
        line = null;
        while (lines.size() > MAX_LINES) {
            lines.removeElementAt(0);
            if (top > 0) {
                top--;
            }
        }
        if (atEnd) {
            top = lastTop();
        }
    }

    /**
     * Lays out text word by word; a word wider than a line is broken by characters. At each
     * position the longest listed emoticon key that starts there becomes an emoticon.
     */
    private void putBody(String text, String emoticonKeys) {
        Vector keys = new Vector();
        int start = 0;
        while (emoticonKeys != null && start < emoticonKeys.length()) {
            int end = emoticonKeys.indexOf(' ', start);
            if (end == -1) {
                end = emoticonKeys.length();
            }
            if (end > start) {
                keys.addElement(emoticonKeys.substring(start, end));
            }
            start = end + 1;
        }
        StringBuffer word = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            String key = null;
            for (int k = 0; k < keys.size(); k++) {
                String s = (String) keys.elementAt(k);
                if (text.startsWith(s, i) && (key == null || s.length() > key.length())) {
                    key = s;
                }
            }
            char c = text.charAt(i);
            if (key == null && c != ' ' && c != '\n') {
                word.append(c);
                i++;
                continue;
            }
            if (word.length() > 0) {
                putText(word.toString());
                word.setLength(0);
            }
            if (key != null) {
                if (lineX + MainCanvas2.emoticonSize > width() && lineX > 0) {
                    newLine();
                }
                line.addElement(new String[]{key});
                lineX += MainCanvas2.emoticonSize + 1;
                i += key.length();
                continue;
            }
            if (c == '\n') {
                newLine();
            } else if (lineX > 0 && lineX + font.stringWidth(" ") <= width()) {
                line.addElement(" ");
                lineX += font.stringWidth(" ");
            }
            i++;
        }
        if (word.length() > 0) {
            putText(word.toString());
        }
    }

    private void putText(String s) {
        if (lineX + font.stringWidth(s) > width() && lineX > 0) {
            newLine();
        }
        while (font.stringWidth(s) > width() - lineX) {
            int n = 1;
            while (n < s.length() && font.stringWidth(s.substring(0, n + 1)) <= width() - lineX) {
                n++;
            }
            line.addElement(s.substring(0, n));
            newLine();
            s = s.substring(n);
        }
        line.addElement(s);
        lineX += font.stringWidth(s);
    }

    /**
     * Starts a line that carries on in the current font and colour.
     */
    private void newLine() {
        line = new Vector();
        lines.addElement(line);
        lineX = 0;
        line.addElement(font);
        line.addElement(new Integer(colour));
    }

    private void style(Font f, int c) {
        font = f;
        colour = c;
        line.addElement(f);
        line.addElement(new Integer(c));
    }

    /**
     * Scales a photo down, keeping its proportions, to the line width and the view height.
     */
    private static Image fit(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int maxH = viewHeight() - 4;
        if (w > width()) {
            h = h * width() / w;
            w = width();
        }
        if (h > maxH) {
            w = w * maxH / h;
            h = maxH;
        }
        if (w < 1 || h < 1 || (w == image.getWidth() && h == image.getHeight())) {
            return image;
        }
        return StringUtil.scaleImage(image, w, h);
    }

    /**
     * Text width: the content panel less 4 pixels on the left and 12 on the right for the arrows.
     */
    private static int width() {
        return MainCanvas2.screenWidth - 16;
    }

    private static int titleHeight() {
        return Math.max(MainCanvas2.boldFont.getHeight(), 12) + 2;
    }

    private static int viewHeight() {
        return MainCanvas2.contentHeight - 4 - titleHeight() - 2;
    }

    private static int heightOf(Vector v) {
        if (v.elementAt(0) instanceof Image) {
            return ((Image) v.elementAt(0)).getHeight() + 2;
        }
        return Math.max(MainCanvas2.mediumFont.getHeight(), MainCanvas2.emoticonSize) + 1;
    }

    /**
     * Largest first line that still shows the last line whole.
     */
    private int lastTop() {
        int h = viewHeight();
        int i = lines.size();
        while (i > 0 && h - heightOf((Vector) lines.elementAt(i - 1)) >= 0) {
            h -= heightOf((Vector) lines.elementAt(i - 1));
            i--;
        }
        return (i < lines.size()) ? i : Math.max(lines.size() - 1, 0);
    }

    public synchronized boolean scrollUp() {
        if (top > 0) {
            top--;
            return true;
        }
        return false;
    }

    public synchronized boolean scrollDown() {
        if (top < lastTop()) {
            top++;
            return true;
        }
        return false;
    }

    /**
     * Draws inside the content panel: the title line, then the lines from the first visible one.
     * An emoticon not yet cached is asked for with the canvas's sendPendingText, like CachedImageGrid does,
     * after the lock is released.
     */
    public void draw(Graphics g) {
        String missing = null;
        synchronized (this) {
            int x = 4;
            int y = MainCanvas2.contentTop + 2;
            int th = titleHeight();
            g.setColor(242, 245, 251);
            g.fillRect(2, y, MainCanvas2.screenWidth - 4, th);
            g.setColor(51, 85, 153);
            g.drawLine(2, y + th, MainCanvas2.screenWidth - 2, y + th);
            int icon = 40;
            if (chatType != 2 && chatType != 3) {
                icon = imType == 4 ? 12 : imType == 6 ? 20 : imType == 5 ? 24 : imType == 8 ? 16 : 8;
                int presence = getPresence();
                icon += presence == 4 ? 1 : presence == 3 ? 2 : presence == 99 ? 3 : 0;
            }
            g.drawRGB(MainCanvas2.getSprite(icon), 0, 12, x, y + (th - 12) / 2, 12, 12, true);
            String title = chatType == 3 ? roomName : chatType == 2 ? "Group Chat" : getName();
            g.setFont(MainCanvas2.boldFont);
            g.setColor(0, 0, 0);
            g.drawString(MainCanvas2.truncateText(title != null ? title : "", MainCanvas2.screenWidth - x - 22, g),
                    x + 16, y + (th - MainCanvas2.boldFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            y += th + 2;
            int viewTop = y;
            int bottom = y + viewHeight();
            for (int i = top; i < lines.size() && y < bottom; i++) {
                Vector v = (Vector) lines.elementAt(i);
                int h = heightOf(v);
                int px = x;
                for (int j = 0; j < v.size(); j++) {
                    Object p = v.elementAt(j);
                    if (p instanceof Font) {
                        g.setFont((Font) p);
                    } else if (p instanceof Integer) {
                        g.setColor(((Integer) p).intValue());
                    } else if (p instanceof String) {
                        g.drawString((String) p, px, y + (h - g.getFont().getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        px += g.getFont().stringWidth((String) p);
                    } else if (p instanceof Image) {
                        g.drawImage((Image) p, px, y + 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        String key = ((String[]) p)[0];
                        CacheRecord entry = CachedImageGrid.lookup(key);
                        if (entry != null && entry.pixels != null) {
                            int size = entry.pixels.length == 144 ? 12 : MainCanvas2.emoticonSize;
                            g.drawRGB(entry.pixels, 0, size, px, y + (h - size) / 2, size, size, true);
                        } else if (missing == null) {
                            missing = key;
                        }
                        px += MainCanvas2.emoticonSize + 1;
                    }
                }
                y += h;
            }
            if (top > 0) {
                MainCanvas2.drawUpArrow(g, MainCanvas2.screenWidth - 8, viewTop);
            }
            if (top < lastTop()) {
                MainCanvas2.drawDownArrow(g, MainCanvas2.screenWidth - 8, bottom);
            }
        }
        if (missing != null) {
            canvas.sendPendingText(missing);
        }
    }
}
