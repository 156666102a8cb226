/*
 * Keeps an ordered list of ContactEntry tabs and draws them as a strip of slanted, overlapping
 * tabs listHeight pixels tall, with a fixed "Friends" tab at position -1. addMessage and
 * addOrUpdate find an entry by one of its identifying fields or append one; addMessage and
 * updatePresence flag tabs that are not selected as unread and start the canvas animation.
 * setSelected, moveSelection and removeSelected keep a window topIndex..bottomIndex that holds the
 * selection and decides which tabs paint shows, with arrows marking hidden ones. Most mutators
 * lock this and then items, the same order paint uses; several set ChatCanvas.currentScreen, 6 for
 * an entry and 10 for "Friends".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

import com.quavovia.Roshan.ChatCanvas;

public class ContactTree
{
    /**
     * Visible window of tab positions, normally two adjacent ones; position -1 is the "Friends"
     * tab, so a window of -1..0 shows it beside the first entry, and -1/-1 is the empty state.
     */
    private int topIndex = -1;
    private int bottomIndex = -1;
    /**
     * -1 selects the "Friends" tab; any other value indexes items.
     */
    private int selectedIndex = -1;
    /**
     * Tab strip size in pixels; the strip covers rows 0..listHeight-1.
     */
    public static int listWidth;
    public static int listHeight;
    private ChatCanvas display;
    private ContactGroupList owner;
    /**
     * ContactEntry objects in tab order; guarded by a lock on the vector itself, usually nested
     * inside a lock on this.
     */
    private Vector items;

// static
	static
	{
		CalraRel.classLoaded("ab");
		// Read once when the class initializes, so later changes to the ChatCanvas values are seen
		// only after staticClinitSuperClone runs.
		listWidth = ChatCanvas.screenWidth;
		listHeight = ChatCanvas.menuBarTop;
	}
	
// class body begin

    public ContactTree (ChatCanvas d, ContactGroupList cgl)
    {
        this.display = d;
        owner = cgl;
        items = new Vector();
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void clear()
    {
    	synchronized(this)
    	{
        items.removeAllElements();
        // Also resets owner, then returns to the empty state with no window or selection.
        owner.reset();
        topIndex = -1;
        bottomIndex = -1;
        selectedIndex = -1;
    	}
    }

    public ContactEntry getItem (int pos)
    {
        // No bounds check: Vector.elementAt throws for a pos outside 0..size-1, including -1.
        return (ContactEntry) items.elementAt(pos);
    }

    /**
     * Locks only items, not this. The first entry with a real id (not -1) equal to id is used;
     * only a change of presence posts an info line, e.g. status 3 gives "<name> is busy", 1
     * online, 4 away, anything else offline.
     */
    public void updatePresence (int id, int status)
    {
        synchronized (items)
        {
            int pos = -1;
            for (int i = 0; i < items.size(); ++i)
            {
                if (((ContactEntry) items.elementAt(i)).getId() != -1)
                {
                    if (((ContactEntry) items.elementAt(i)).getId() == id)
                    {
                        pos = i; break;
                    }
                }
            }
            if (pos != -1)
            {
                if (((ContactEntry) items.elementAt(pos)).getPresence() != status)
                {
                    ((ContactEntry)items.elementAt(pos)).update(3, "Info",
                            new StringBuffer(String.valueOf(((ContactEntry) items.elementAt(pos)).getName())).append(status == 1 ? " is online" : status == 3 ? " is busy" : status == 4 ? " is away" : " is offline").toString().trim(), null, (short) 1, -1, -1);
                    // A tab that is neither selected nor already unread is flagged and the canvas
                    // animation started.
                    if (getSelectedIndex() != pos && !((ContactEntry)items.elementAt(pos)).isUnread())
                    {
                        ((ContactEntry)items.elementAt(pos)).setUnread(true);
                        display.startAnimation();
                    }
                    // With setting 2 equal to 1 the info sound plays for every posted change,
                    // flagged or not.
                    if (ChatCanvas.readIntSetting(2) == 1)
                        AlertType.INFO.playSound(display.display);
                }
            }
        }
    }

    public void removeSelected()
    {
    	synchronized(this)
    	{
	        synchronized (items)
	        {
	            if (selectedIndex != -1)
                {
	                items.removeElementAt(selectedIndex);

	                // Selected was the window's bottom. If it was the last item everything steps
	                // left: with 3 items, window 1..2 and 2 selected, removal leaves size 2,
	                // window 0..1 and 1 selected. If later items remain, the indices stay and now
	                // point at the entry that slid into place.
	                if (selectedIndex == bottomIndex)
	                {
	                    if ((items.size() <= 0 || bottomIndex != 0) && bottomIndex > items.size() - 1)
	                    {
	                        // The only entry was removed: selection and bottom drop to -1 and top
	                        // is already -1, giving the empty state.
	                        if (items.size() == 0 && bottomIndex == 0)
	                        {
	                            selectedIndex--;
	                            bottomIndex--;
	                        }else
	                        {
	                            selectedIndex--;
	                            bottomIndex--;
	                            topIndex--;
	                        }
	                    }
	                }else if (selectedIndex == topIndex)
	                {
                        // Selected was the window's left tab, so window and selection step back
                        // one, selecting the previous tab.
                        selectedIndex--;
                        topIndex--;
                        bottomIndex--;
	                }
                }
	        }
            ChatCanvas.currentScreen = getSelectedIndex() == -1 ? 10 : 6;
    	}
    }

    /**
     * An existing entry matches when any of its hint, style, alt text, footer or caption is
     * non-null and equals the same field of item; the first match takes item as its profile.
     */
    public void addOrUpdate (ProfileItem item, int presence, int provider)
    {
    	synchronized(this)
    	{
	        synchronized (items)
	        {
	            int pos = -1;
	            for (int i = 0; i < items.size(); ++i)
	            {
	                if ((((ContactEntry)items.elementAt(i)).getHint() != null && ((ContactEntry)items.elementAt(i)).getHint().equals(item.hint)) ||
	                    (((ContactEntry)items.elementAt(i)).getStyle() != null && ((ContactEntry)items.elementAt(i)).getStyle().equals(item.style)) ||
	                    (((ContactEntry)items.elementAt(i)).getAltText() != null && ((ContactEntry)items.elementAt(i)).getAltText().equals(item.altText)) ||
	                    (((ContactEntry)items.elementAt(i)).getFooter() != null && ((ContactEntry)items.elementAt(i)).getFooter().equals(item.footer)) ||
	                    (((ContactEntry)items.elementAt(i)).getCaption() != null && ((ContactEntry)items.elementAt(i)).getCaption().equals(item.caption)))
	                {
	                    ((ContactEntry)items.elementAt(i)).setProfile(item);
	                    pos = i; break;
	                }
	            }
	            // A new entry goes at the end and becomes selected, with the window on the last
	            // two positions; for the first entry that is -1..0, showing "Friends" beside it.
	            if (pos == -1)
	            {
	                ContactEntry newContact = new ContactEntry(item, presence, null, provider, display);
	                items.addElement(newContact);

	                topIndex = items.size() - 2;
	                bottomIndex = items.size() - 1;
	                selectedIndex = bottomIndex;
	            }else
	            {
	                ((ContactEntry)items.elementAt(pos)).setPresence(presence);
	                // Selecting an existing entry also clears its unread flag here, decrementing
	                // display.busyCount and clearing ChatCanvas.animating once the count is zero
	                // or below.
	                setSelected(pos);
	                if (((ContactEntry)items.elementAt(pos)).isUnread())
	                {
	                    ((ContactEntry)items.elementAt(pos)).setUnread(false);
	                    display.busyCount--;
	                    if (display.busyCount <= 0)
	                        ChatCanvas.animating = false;
	                }
	            }
	        }
	        display.setCommandContext(0);
	        ChatCanvas.currentScreen = 6;
    	}
    }

    /**
     * Locks only this. The entry is found by hint equal to rosterId, or taken from the selection
     * when rosterId is null; with no match, or with "Friends" selected, nothing changes.
     */
    public void updateLabel(String nickname, String rosterId)
    {
        synchronized (this)
        {
            int pos = -1;
            ContactEntry previous = null;

            if (rosterId != null)
            {
                for (int i = 0; i < items.size(); ++i)
                {
                    previous = (ContactEntry)items.elementAt(i);

                    if (rosterId.equals(previous.getHint()))
                    {
                        pos = i; break;
                    }
                }
            }else
                pos = selectedIndex;

            if (pos != -1)
            {
                previous = (ContactEntry)items.elementAt(pos);
                previous.setName(nickname);
                previous.setProfile((ProfileItem)null);
                // drawTab checks type 2 first, so afterwards this tab reads "Group Chat" rather
                // than the nickname.
                previous.setType(2);
            }
        }
    }

    /**
     * theme picks which entry field style is compared with (1 hint, 4 style, 6 alt text, 5 footer,
     * 8 caption); for sessionType 2 or 3 an entry whose group name equals sessionId also matches.
     * A miss appends a new entry. message must be non-null, since every path trims it.
     */
    public void addMessage (int type, int id, String message, int theme, String style, String footer, int sessionType, String sessionId, String inReplyTo, short caps, int subscription, int privacy)
    {
    	synchronized(this)
    	{
	        synchronized (items)
	        {
	            int pos = -1;
	            ContactEntry element = null;

	            for (int i = 0; i < items.size(); ++i)
	            {
	                element = (ContactEntry) items.elementAt(i);

	                if (style != null && theme == 1 && element.getHint() != null && element.getHint().equals(style)) // hint
	                {
	                    pos = i; break;
	                }
	                if (style != null && theme == 4 && element.getStyle() != null && element.getStyle().equals(style)) // style
	                {
	                    pos = i; break;
	                }
	                if (style != null && theme == 6 && element.getAltText() != null && element.getAltText().equals(style)) // alt
	                {
	                    pos = i; break;
	                }
	                if (style != null && theme == 5 && element.getFooter() != null && element.getFooter().equals(style)) // footer
	                {
	                    pos = i; break;
	                }
	                if (style != null && theme == 8 && element.getCaption() != null && element.getCaption().equals(style)) // caption
	                {
	                    pos = i; break;
	                }
	                // This test ignores theme and style, so group sessions match even when style
	                // is null.
	                if ((sessionType == 3 || sessionType == 2) && element.getGroupName() != null && element.getGroupName().equals(sessionId))
	                {
	                    pos = i; break;
	                }
	            }

	            if (pos != -1) // Exists, update it
	            {
	                // A match in this branch came from a theme test, which needs style non-null.
	                // When the sender footer equals the lookup key, the entry's own name is shown
	                // instead.
	                if (sessionType != 3 && sessionType != 2)
	                {
	                    if (style.equals(footer)) footer = element.getName();
	                    ((ContactEntry)items.elementAt(pos)).update(type, footer, message.trim(), inReplyTo, caps, subscription, privacy);
	                }else
	                {
	                    // A message whose sender equals sessionId is posted as type 3, and in a
	                    // sessionType 2 chat its sender then reads "Group Chat".
	                    if (sessionId.equals(footer)) type = 3;
	                    ((ContactEntry) items.elementAt(pos)).update(type, type == 3 && sessionType == 2 ? "Group Chat" : footer, message.trim(), inReplyTo, caps, subscription, privacy);
	                }
	            }else
	            {
	                ContactEntry newContact;

	                if (sessionType != 3 && sessionType != 2)
	                {
	                    // A known account id takes its profile from owner; otherwise a bare
	                    // ProfileItem is built around style.
	                    if (id != -1)
	                    {
	                        if (owner.indexOfAccount(id) != -1)
	                            newContact = new ContactEntry(owner.getItem(owner.indexOfAccount(id)), theme, null, sessionType, display);
	                        else
	                        {
	                            // unknown account: build a profile holding the id in its matching field
	                            ProfileItem profile = new ProfileItem(style, -1, -1, 0);
	                            profile.setField(57, style);
	                            if (theme == 4)
	                                profile.setField(59, style);
	                            if (theme == 6)
	                                profile.setField(75, style);
	                            if (theme == 8)
	                                profile.setField(79, style);
	                            if (theme == 5)
	                                profile.setField(77, style);
	                            newContact = new ContactEntry(profile, theme, null, sessionType, display);
	                        }
	                    }else
	                    {
	                        ProfileItem profile = new ProfileItem(style, -1, -1, 0);
	                        profile.setField(57, style);
	                        newContact = new ContactEntry(profile, theme, null, sessionType, display);
	                    }
	                }else
	                {
	                    newContact = new ContactEntry(null, theme, sessionId, sessionType, display);
	                    if (sessionId.equals(footer)) type = 3;
	                }

	                items.addElement(newContact);

	                pos = items.size() - 1;

	                // Within this class the two are equal only in the empty state -1/-1; the
	                // window then grows to -1..0, showing "Friends" and the new tab, while the
	                // selection stays where it was.
	                if (bottomIndex == topIndex) bottomIndex = pos;

	                ((ContactEntry)items.elementAt(pos)).update(type, newContact.getName() != null ? newContact.getName() : type == 3 && newContact.getType() == 2 ? "Group Chat" : sessionId, message.trim(), inReplyTo, caps, subscription, privacy);

	                // A sessionType 3 message opens its tab at once.
	                if (sessionType == 3)
	                {
	                    setSelected(pos);
	                    ChatCanvas.currentScreen = 6;
	                }
	            }

	            // An entry other than the selected one is flagged once; further messages to an
	            // already unread entry do not start the animation again.
	            if (getSelectedIndex() != pos && !((ContactEntry)items.elementAt(pos)).isUnread())
	            {
	                ((ContactEntry)items.elementAt(pos)).setUnread(true);
	                display.startAnimation();
	            }
	        }
	        // With setting 2 equal to 1 the sound plays for every message, even on the selected
	        // tab.
	        if (ChatCanvas.readIntSetting(2) == 1)
	            AlertType.INFO.playSound(display.display);
    	}
    }

    /**
     * Draws background, overflow arrows and tabs while holding both locks, so the list cannot
     * change mid-frame.
     */
    public void paint (Graphics g)
    {
    	synchronized(this)
    	{
	        synchronized (items)
	        {
	            // Vertical gradient over rows 0..listHeight-2 from (197,218,247) to (243,248,254);
	            // with listHeight 20, row 9 gets red (197*9 + 243*9)/18 = 220. The last row takes
	            // the dark border line.
	            for (int i = 0; i < listHeight - 1; ++i)
	            {
	                int[] newRGB = blendColor(197, 218, 247, 243, 248, 254, i, 0, listHeight - 2);
	                g.setColor(newRGB[0], newRGB[1], newRGB[2]);
	                g.drawLine(0, i, listWidth, i);
	            }
	            g.setColor(59, 97, 156);
	            g.drawLine(0, listHeight - 1, listWidth, listHeight - 1);

	            // topIndex > -1 means positions left of the window are hidden, at least "Friends";
	            // the arrow blinks orange if any hidden entry 0..topIndex-1 is unread.
	            if (topIndex > -1)
	            {
	                boolean unread = false;
	                for (int i = 0; i < topIndex; ++i)
	                {
	                    if (((ContactEntry)items.elementAt(i)).isUnread())
	                    {
	                        unread = true; break;
	                    }
	                }

	                // Outline triangle pointing left with its tip at x 1, 4 pixels wide and 8
	                // high; the orange strokes of 1, 3 and 5 pixels fill its inside.
	                int origin = (listHeight / 2) + 3;
	                g.setColor(0, 0, 0);
	                int factor = 8;
	                g.drawLine(1 + 0, origin - (factor / 2), 1 + (factor / 2), origin - factor);
	                g.drawLine(1 + (factor / 2), origin - factor, 1 + (factor / 2), origin);
	                g.drawLine(1 + (factor / 2), origin, 1 + 0, origin - (factor / 2));

	                if (unread && display.blinkState)
	                {
	                    g.setColor(255, 128, 0);
	                    g.drawLine(2 + 0, (origin) - (factor / 2), 2 + 0, (origin) - (factor / 2));
	                    g.drawLine(2 + 1, (origin) - (factor / 2) - 1, 2 + 1, (origin) - (factor / 2) + 1);
	                    g.drawLine(2 + 2, (origin) - (factor / 2) - 2, 2 + 2, (origin) - (factor / 2) + 2);
	                }
	            }

	            // Mirror of the left arrow, shown when entries after bottomIndex exist.
	            if (bottomIndex < items.size() - 1)
	            {
	                boolean unread = false;
	                for (int i = items.size() - 1; i > bottomIndex; --i)
	                {
	                    if (((ContactEntry)items.elementAt(i)).isUnread())
	                    {
	                        unread = true; break;
	                    }
	                }
	                int origin = (listHeight / 2) + 3;
	                g.setColor(0, 0, 0);
	                int factor = 8;
	                g.drawLine((listWidth - 2) - 0, origin - (factor / 2), (listWidth - 2) - (factor / 2), origin - factor);
	                g.drawLine((listWidth - 2) - (factor / 2), origin - factor, (listWidth - 2) - (factor / 2), origin);
	                g.drawLine((listWidth - 2) - (factor / 2), origin, (listWidth - 2) - 0, origin - (factor / 2));

	                if (unread && display.blinkState)
	                {
	                    g.setColor(255, 128, 0);
	                    g.drawLine((listWidth - 1) - (factor / 2), (origin) - (factor / 2) - 2, (listWidth - 1) - (factor / 2), (origin) - (factor / 2) + 2);
	                    g.drawLine((listWidth - 0) - (factor / 2), (origin) - (factor / 2) - 1, (listWidth - 0) - (factor / 2), (origin) - (factor / 2) + 1);
	                    g.drawLine((listWidth + 1) - (factor / 2), (origin) - (factor / 2), (listWidth + 1) - (factor / 2), (origin) - (factor / 2));
	                }
	            }
	            drawItems(g);
	        }
    	}
    }

    // returns the width of the tab
    public int drawTab(int x, int pos, boolean current, Graphics g)
    {
        // Every tab is (listWidth-12)/2 wide whatever its label, e.g. 82 for a 176-pixel screen;
        // its left edge is a 45-degree slant listHeight pixels wide.
        int w = (listWidth - 12) / 2;
        g.setColor(59, 97, 156);
        g.drawLine(x, listHeight - 1, x + listHeight - 1, 0);
        g.drawLine(x + listHeight - 1, 0, x + w, 0);
        g.drawLine(x + w, 0, x + w, listHeight - 1);
        g.setColor(255, 255, 255);
        g.drawLine(x + 2, listHeight - 2, x + listHeight - 1, 1);
        g.drawLine(x + listHeight - 1, 1, x + w - 1, 1);
        g.drawLine(x + w - 1, 2, x + w - 1, current ? listHeight - 1 : listHeight - 2);
        // Each fill row starts at (x+listHeight+1)-i to follow the slant. The selected tab blends
        // light to darker blue; an unselected tab with an unread entry turns orange while
        // display.blinkState is set; the rest use pale blue.
        for (int i = 2; i <= listHeight - 2; ++i)
        {
            int[] newRGB = null;
            if (current)
                newRGB = blendColor(213, 230, 251, 142, 179, 231, i, 3, listHeight - 1);
            else
                if (pos != -1 && pos < items.size() && ((ContactEntry)items.elementAt(pos)).isUnread() && display.blinkState)
                    newRGB = blendColor(245, 194, 88, 255, 128, 0, i, 3, listHeight - 2);
                else
                    newRGB = blendColor(228, 238, 252, 192, 216, 249, i, 3, listHeight - 2);
            g.setColor(newRGB[0], newRGB[1], newRGB[2]);
            g.drawLine((x + listHeight + 1) - i, i, x + w - 2, i);
        }
        // The selected tab redraws the strip's bottom border under itself in its last gradient
        // colour, so it looks joined to the area below.
        if (current)
        {
            g.setColor(142, 179, 231);
            g.drawLine(x + 2, listHeight - 1, x + w - 1, listHeight - 1);
            g.setColor(255, 255, 255);
            g.drawLine(x + 1, listHeight - 1, x + 1, listHeight - 1);
            g.drawLine(x + w - 1, listHeight - 1, x + w - 1, listHeight - 1);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, current ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String label = "Friends";
        // pos -1 reads "Friends"; type 2 reads "Group Chat", type 3 its group name, others their
        // name. The label is cut to the width right of the slant and centred there.
        if (pos != -1)
        {
            label = ((ContactEntry)items.elementAt(pos)).getType() == 2 ?
                "Group Chat" : ((ContactEntry)items.elementAt(pos)).getType() == 3 ?
                    ((ContactEntry)items.elementAt(pos)).getGroupName() : ((ContactEntry)items.elementAt(pos)).getName();
        }
        label = ChatCanvas.truncateText(label, w - listHeight, g);
        g.setColor(0, 0, 0);
        g.drawString(label, x + listHeight + ((w - listHeight) / 2) - g.getFont().stringWidth(label) / 2, 2, Graphics.LEFT | Graphics.TOP);
        return w;
    }

    /**
     * Tabs sit left to right from x 8, each overlapping the one before by listHeight/2; they are
     * drawn right to left skipping the selected one, which is painted last on top. With listWidth
     * 176 and listHeight 20 each step is 82-10 = 72, so for window 0..1 with 1 selected, tab 0
     * lands at 8 and tab 1 at 80.
     */
    private void drawItems(Graphics g)
    {
        int x = 8;
        int cx = x;
        // This first pass only finds the x of the rightmost tab.
        for (int i = topIndex; i < bottomIndex; ++i)
        {
            x += ((listWidth - 12) / 2) - (listHeight / 2);
        }
        for (int i = bottomIndex; i >= topIndex; --i)
        {
            if (i == selectedIndex)
            {
                cx = x;
                x -= ((listWidth - 12) / 2) - (listHeight / 2);
            }else
                x -= drawTab(x, i, false, g) - (listHeight / 2);
        }
        // With no entries the selected tab is drawn as "Friends" whatever selectedIndex holds.
        drawTab(cx, items.size() == 0 ? -1 : selectedIndex, true, g);
    }

    /**
     * Puts pos at the right of a two-tab window with its predecessor on the left; for -1 the
     * window becomes -1..0 when entries exist, else stays empty. Unlike moveSelection it leaves
     * unread flags and currentScreen alone.
     */
    public void setSelected (int pos)
    {
    	synchronized(this)
    	{
	        selectedIndex = pos;
	        if (pos != -1)
	        {
	            topIndex = pos - 1;
	            bottomIndex = pos;
	        }else
	        {
	            topIndex = -1;
	            bottomIndex = items.size() > 0 ? pos + 1 : -1;
	        }
    	}
    }

    /**
     * Linear integer blend with truncating division: value equal to minimum gives the first
     * colour, equal to maximum the second, and values outside extrapolate. maximum must differ
     * from minimum, or the division throws ArithmeticException.
     */
    public static int[] blendColor(int r0, int g0, int b0, int r1, int g1, int b1, int value, int minimum, int maximum)
    {
        int r = ((r0 * (maximum - value)) + (r1 * (value - minimum))) / (maximum - minimum);
        int g = ((g0 * (maximum - value)) + (g1 * (value - minimum))) / (maximum - minimum);
        int b = ((b0 * (maximum - value)) + (b1 * (value - minimum))) / (maximum - minimum);
        int[] c = new int[] {r, g, b};
        return c;
    }

    /**
     * Direction 1 moves left down to -1 ("Friends"), 2 moves right up to the last entry, and the
     * window slides one step only when the selection leaves it. From window 0..1 with 1 selected,
     * left selects 0, then -1 with the window at -1..0. Other directions move nothing but still
     * update the screen and repaint.
     */
    public void moveSelection(int direction)
    {
    	synchronized(this)
    	{
	        if (direction == 1)
	        {
	            if (selectedIndex > -1)
	            {
	                --selectedIndex;
	                if (selectedIndex < topIndex)
	                {
	                    --topIndex;
	                    --bottomIndex;
	                }
	            }
	        }else if (direction == 2)
	        {
	            if (selectedIndex < items.size() - 1)
	            {
	                ++selectedIndex;
	                if (selectedIndex > bottomIndex)
	                {
	                    ++topIndex;
	                    ++bottomIndex;
	                }
	            }
	        }

	        if (getSelectedIndex() == -1)
	            ChatCanvas.currentScreen = 10;
	        else
	        {
	            // Landing on an unread entry clears its flag and stops the animation.
	            if (((ContactEntry)items.elementAt(getSelectedIndex())).isUnread())
	            {
	                ((ContactEntry)items.elementAt(selectedIndex)).setUnread(false);
	                display.stopAnimation();
	            }
	            ChatCanvas.currentScreen = 6;
	        }
    	}
        ((Canvas)display).repaint();
    }

// class body end

// static
	public static void staticClinitSuperClone() 
	{
		// Same steps as the static block, so the strip size follows the current screen values
		// again.
		CalraRel.classLoaded("ab");
		listWidth = ChatCanvas.screenWidth;
		listHeight = ChatCanvas.menuBarTop;
	}
	public static void staticSuperCleaningRoutine() 
	{
	    listWidth= 0;
	    listHeight= 0;
	}
}
