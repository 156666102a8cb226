/*
 * Keeps the row of chat tabs across the top of the chat screen and draws it as slanted,
 * overlapping tabs with scroll arrows and blinking unread markers. Incoming messages, presence
 * changes and opened contacts find a tab through a contact identifier or a room name, creating one
 * when none matches. They mark tabs unread and keep the canvas's busy count in step. Only the
 * window firstVisible to lastVisible is drawn, usually two adjacent tabs, and index -1 stands for
 * a fixed Friends tab before the list. Methods lock this, items, or this and then items when they
 * take both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas2;
import calrarel.CalraRel;

/** The panel which allows the drawing of spaced out tab like group/contact
 * panel items.
 */
public class ContactListPanel {
    private MainCanvas2 canvas;
    /**
     * ChatTab objects in insertion order; new tabs are only ever appended at the end.
     */
    private Vector items;
    /**
     * Leftmost drawn tab; -1 means the Friends tab is leftmost, and then no left arrow is drawn.
     */
    private int firstVisible = -1;
    /**
     * Rightmost drawn tab; any tab after it is hidden and makes paint draw the right arrow.
     */
    private int lastVisible = -1;
    /**
     * Selected tab, or -1 for the Friends tab, which the code pairs with screen id 10 and every
     * other selection with 6.
     */
    private int selectedIndex = -1;
    /**
     * Contact list consulted for group entries when a tab is created, and reset together with the
     * tabs.
     */
    private ContactList2 contactIndex;
    /**
     * Panel size taken from the canvas; the height is the canvas content top, so the tabs fill the
     * strip above the content.
     */
    public static int panelWidth;
    public static int panelHeight;

    static {
        CalraRel.classLoaded("cg");
        // The values are read when the class loads, so later canvas changes are seen only after
        // staticClinitSuperClone runs.
        panelWidth = MainCanvas2.screenWidth;
        panelHeight = MainCanvas2.contentTop;
    }

    public ContactListPanel(MainCanvas2 canvas, ContactList2 contactIndex) {
        this.canvas = canvas;
        this.contactIndex = contactIndex;
        items = new Vector();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void clear() {
        synchronized (this) {
            // Clearing also resets the contact list, and window and selection go back to -1, so
            // only the Friends tab is drawn.
            items.removeAllElements();
            contactIndex.reset();
            firstVisible = -1;
            lastVisible = -1;
            selectedIndex = -1;
        }
    }

    public ChatTab getItem(int index) {
        // An index outside 0 to size - 1 makes elementAt throw.
        return (ChatTab) items.elementAt(index);
    }

    /** Sets the presence of a contact. If it changed, an info message is
     * added to the contact's tab and, unless that tab is selected, the tab
     * is highlighted for attention.
     * @param id Id for the contact required.
     * @param presence The new presence value.
     */
    public void setPresence(int id, int presence) {
        synchronized (items) {
            int itemIndex = -1;

            // The first tab whose contact id equals id is taken; an id of -1 never matches because
            // such tabs are filtered out first.
            for (int i = 0; i < items.size(); i++) {
                if ((((ChatTab) items.elementAt(i)).getContactId() != -1)
                        && (((ChatTab) items.elementAt(i)).getContactId() == id)) {
                    itemIndex = i;
                    break;
                }
            }

            // Nothing happens when no tab matches or the presence is unchanged. Otherwise a
            // trimmed info line such as "Name is away" is added, with 1 meaning online, 3 busy, 4
            // away and any other value offline.
            if ((itemIndex != -1) && (((ChatTab) items.elementAt(itemIndex)).getPresence() != presence)) {
                ((ChatTab) items.elementAt(itemIndex)).addMessage(3,
                        "Info", (((ChatTab) items.elementAt(itemIndex)).getName()
                        + ((presence == 1) ? " is online"
                        : ((presence == 3) ? " is busy"
                        : ((presence == 4) ? " is away" : " is offline"
                        )))).trim(), null, (short) 1, -1, -1);

                // A tab is marked unread and counted busy only once, so further changes on an
                // already unread tab do not raise the busy count again.
                if ((getSelectedIndex() != itemIndex) && (!((ChatTab) items.elementAt(itemIndex)).hasUnread())) {
                    ((ChatTab) items.elementAt(itemIndex)).setUnread(true);
                    canvas.addBusy();
                }

                // The alert sound plays only when setting 2 is 1.
                if (MainCanvas2.readSetting(2) == 1) {
                    AlertType.INFO.playSound(canvas.display);
                }
            }
        }
    }

    public void removeSelected() {
        synchronized (this) {
            synchronized (items) {
                // Unless the Friends tab is selected, the selected tab is removed first. The window
                // then moves back by one when the selected tab was the rightmost shown and now
                // points past the end, or when it was the leftmost shown.
                if (selectedIndex != -1) {
                    items.removeElementAt(selectedIndex);

                    if (selectedIndex == lastVisible) {
                        // With three tabs, window 1 to 2 and tab 2 selected, removal leaves two
                        // tabs. lastVisible 2 is past index 1, so selection, lastVisible and
                        // firstVisible drop to 1, 1 and 0.
                        if (((items.size() <= 0)
                                || (lastVisible != 0))
                                && (lastVisible > (items.size() - 1))) {
                            // When the only tab, index 0, is removed, selection and lastVisible
                            // drop to -1 while firstVisible keeps its value, leaving just the
                            // Friends tab.
                            if ((items.size() == 0)
                                    && (lastVisible == 0)) {
                                selectedIndex--;
                                lastVisible--;
                            } else {
                                selectedIndex--;
                                lastVisible--;
                                firstVisible--;
                            }
                        }
                    } else if (selectedIndex == firstVisible) {
                        // Removing the leftmost shown tab slides the whole window left, so the
                        // previous tab becomes selected.
                        selectedIndex--;
                        firstVisible--;
                        lastVisible--;
                    }
                }
            }
            // Screen 10 goes with the Friends tab ending up selected and screen 6 with any real
            // tab.
            MainCanvas2.screenId = (getSelectedIndex() == -1) ? 10 : 6;
        }
    }

    /** Inserts or updates a contact in the contact list. If the contact exists
     * it is updated and selected, otherwise it is inserted.
     * @param contact The contact to be added or updated.
     * @param contactType The contact type.
     * @param chatType The chat type of a newly inserted tab.
     */
    public void upsertContact(FormItem3 contact, int contactType, int chatType) {
        synchronized (this) {
            synchronized (items) {
                int y = -1;
                // A tab matches when any one of its five identifiers is non-null and equals the
                // same field of the contact. The first match in list order is reused and given the
                // new contact object.
                for (int z = 0; z < items.size(); z++) {
                    if (((((ChatTab) items.elementAt(z)).getDescription() != null)
                            && (((ChatTab) items.elementAt(z)).getDescription().equals(contact.username)))
                            || ((((ChatTab) items.elementAt(z)).getHint() != null)
                            && (((ChatTab) items.elementAt(z)).getHint().equals(contact.msnUsername)))
                            || ((((ChatTab) items.elementAt(z)).getSubtitle() != null)
                            && (((ChatTab) items.elementAt(z)).getSubtitle().equals(contact.yahooUsername)))
                            || ((((ChatTab) items.elementAt(z)).getPrompt() != null)
                            && (((ChatTab) items.elementAt(z)).getPrompt().equals(contact.aimUsername)))
                            || ((((ChatTab) items.elementAt(z)).getValue() != null)
                            && (((ChatTab) items.elementAt(z)).getValue().equals(contact.gtalkUsername)))) {
                        ((ChatTab) items.elementAt(z)).setContact(contact);
                        y = z;
                        break;
                    }
                }

                // Reopening an existing tab selects it and clears its unread flag. This lowers
                // busyCount directly and stops the blink once the count reaches zero or less.
                if (y != -1) {
                    ((ChatTab) items.elementAt(y)).setContactType(contactType);
                    setSelectedIndex(y);
                    if (((ChatTab) items.elementAt(y)).hasUnread()) {
                        ((ChatTab) items.elementAt(y)).setUnread(false);
                        canvas.busyCount--;

                        if (canvas.busyCount <= 0) {
                            MainCanvas2.blinking = false;
                        }
                    }
                } else {
                    // A new tab goes to the end and is shown with its left neighbour. With three
                    // tabs before, the list grows to four, the window becomes 2 to 3 and tab 3 is
                    // selected; on an empty list the window becomes -1 to 0, pairing it with
                    // Friends.
                    ChatTab tmp = new ChatTab(contact, contactType, null, chatType, canvas);
                    items.addElement(tmp);
                    firstVisible = items.size() - 2;
                    lastVisible = items.size() - 1;
                    selectedIndex = lastVisible;
                }
            }
            // Whether reused or new, the canvas is set to menu mode 0 and screen 6.
            canvas.setMenuMode(0);
            MainCanvas2.screenId = 6;
        }
    }

    /** Sets the info text of the given contact's tab.
     * @param text The new text.
     * @param contactId The id of the contact to update, or null for the
     * selected tab.
     */
    public void setInfoText(String text, String contactId) {
        synchronized (this) {
            int y = -1;

            // With an id, the tab is found by its contact's username alone; with null the selected
            // tab is used. A result of -1, from no match or Friends being selected, changes
            // nothing.
            if (contactId != null) {
                for (int z = 0; z < items.size(); z++) {
                    if (contactId.equals(((ChatTab) items.elementAt(z)).getDescription())) {
                        y = z;
                        break;
                    }
                }
            } else {
                y = selectedIndex;
            }

            if (y != -1) {
                // The tab keeps the new text but loses its contact and is switched to chat type 2.
                ChatTab tmp = (ChatTab) items.elementAt(y);
                tmp.setInfoText(text);
                tmp.setContact((FormItem3) null);
                tmp.setChatType(2);
            }
        }
    }

    /** Adds new message text to the contact.
     * @param type Incoming type code.
     * @param groupId Group id.
     * @param text The text.
     * @param contactType Message type.
     * @param contactId Contact identifier.
     * @param sender Sender name.
     * @param chatType Chat type.
     * @param roomName Room name.
     * @param timestamp timestamp.
     * @param format Message format.
     * @param extraValue Value passed on with the message.
     * @param extraFlags Value passed on with the message.
     */
    public void addOrUpdateMessage(int type, int groupId, String text, int contactType, String contactId,
            String sender, int chatType, String roomName, String timestamp, short format, int extraValue,
            int extraFlags) {
        Object tmp2;
        int y;
        synchronized (this) {
            synchronized (items) {
                y = -1;
                ChatTab tmp = null;

                // Each tab is tested in turn. Contact types 1, 4, 6, 5 and 8 compare contactId
                // against its contact's username, msnUsername, yahooUsername, aimUsername and
                // gtalkUsername respectively, and for chat types 2 and 3 the room name is compared.
                // The first tab passing any test is used.
                for (int z = 0; z < items.size(); z++) {
                    // After the loop tmp still refers to the matched tab, because the loop breaks
                    // right after assigning it; its name is used below.
                    tmp = (ChatTab) items.elementAt(z);
                    if ((contactId != null)
                            && (contactType == 1)
                            && (tmp.getDescription() != null)
                            && (tmp.getDescription().equals(contactId))) {
                        y = z;
                        break;
                    } else if ((contactId != null)
                            && (contactType == 4)
                            && (tmp.getHint() != null)
                            && (tmp.getHint().equals(contactId))) {
                        y = z;
                        break;
                    } else if ((contactId != null)
                            && (contactType == 6)
                            && (tmp.getSubtitle() != null)
                            && (tmp.getSubtitle().equals(contactId))) {
                        y = z;
                        break;
                    } else if ((contactId != null)
                            && (contactType == 5)
                            && (tmp.getPrompt() != null)
                            && (tmp.getPrompt().equals(contactId))) {
                        y = z;
                        break;
                    } else if ((contactId != null) && (contactType == 8)
                            && (tmp.getValue() != null)
                            && (tmp.getValue().equals(contactId))) {
                        y = z;
                        break;
                    } else if (((chatType == 3) || (chatType == 2))
                            && (tmp.getRoomName() != null)
                            && (tmp.getRoomName().equals(roomName))) {
                        y = z;
                        break;
                    }
                }

                if (y != -1) {
                    // In a room chat a message whose sender equals the room name becomes type 3,
                    // and in chat type 2 such a message is labelled Group Chat.
                    if ((chatType == 3) || (chatType == 2)) {
                        if (roomName.equals(sender)) {
                            type = 3;
                        }
                        ((ChatTab) items.elementAt(y)).addMessage(type, type == 3 && chatType == 2 ? "Group Chat" : sender,
                                text.trim(), timestamp, format, extraValue, extraFlags);
                    } else {
                        // A direct-chat match can only come from one of the contactId tests, so
                        // contactId is non-null here. A sender equal to it is shown with the tab's
                        // display name instead.
                        if (contactId.equals(sender)) {
                            sender = tmp.getName();
                        }
                        ((ChatTab) items.elementAt(y)).addMessage(type, sender, text.trim(), timestamp, format,
                                extraValue, extraFlags);
                    }
                } else {
                    ChatTab newItem;
                    // A new room tab carries the room name and no contact.
                    if ((chatType == 3) || (chatType == 2)) {
                        newItem = new ChatTab(null, contactType, roomName, chatType, canvas);

                        if (roomName.equals(sender)) {
                            type = 3;
                        }
                    } else {
                        // For a direct chat with a group id, an entry already in the contact list
                        // is reused. Otherwise a new FormItem3 gets property 57 set to the id,
                        // plus one more property holding the id for types 4, 6, 8 and 5.
                        if (groupId != -1) {
                            if (contactIndex.indexOfContact(groupId) != -1) {
                                newItem = new ChatTab(contactIndex.getEntry(contactIndex.indexOfContact(groupId)),
                                        contactType, null, chatType, canvas);
                            } else {
                                tmp2 = new FormItem3(contactId, -1, -1, 0);
                                ((FormItem3) tmp2).setProperty(57, contactId);

                                if (contactType == 4) {
                                    ((FormItem3) tmp2).setProperty(59, contactId);
                                }

                                if (contactType == 6) {
                                    ((FormItem3) tmp2).setProperty(75, contactId);
                                }

                                if (contactType == 8) {
                                    ((FormItem3) tmp2).setProperty(79, contactId);
                                }

                                if (contactType == 5) {
                                    ((FormItem3) tmp2).setProperty(77, contactId);
                                }
                                newItem = new ChatTab((FormItem3) tmp2, contactType, null, chatType, canvas);
                            }
                        } else {
                            // Without a group id only property 57 is set, whatever the contact
                            // type.
                            tmp2 = new FormItem3(contactId, -1, -1, 0);
                            ((FormItem3) tmp2).setProperty(57, contactId);
                            newItem = new ChatTab((FormItem3) tmp2, contactType, null, chatType, canvas);
                        }
                    }
                    items.addElement(newItem);
                    y = items.size() - 1;

                    // The window widens to take the new tab only when both ends are equal, as on
                    // an empty panel, where -1 to -1 becomes -1 to 0.
                    if (lastVisible == firstVisible) {
                        lastVisible = y;
                    }

                    ((ChatTab) items.elementAt(y)).addMessage(type,
                            newItem.getName() != null
                            ? newItem.getName() : (type == 3 && newItem.getChatType() == 2
                            ? "Group Chat" : roomName), text.trim(), timestamp, format, extraValue, extraFlags);

                    // The first message shows the tab's name when it has one, else Group Chat for
                    // a type 3 message in chat type 2, else the room name. Only a new tab of chat
                    // type 3 takes the selection at once.
                    if (chatType == 3) {
                        setSelectedIndex(y);
                        MainCanvas2.screenId = 6;
                    }
                }
                // New or existing, the tab is marked unread and counted busy once, unless it is
                // the selected tab.
                if ((getSelectedIndex() != y) && (!((ChatTab) items.elementAt(y)).hasUnread())) {
                    ((ChatTab) items.elementAt(y)).setUnread(true);
                    canvas.addBusy();
                }
            }
            // The sound setting is checked on every message, so each one can sound the alert.
            if (MainCanvas2.readSetting(2) == 1) {
                AlertType.INFO.playSound(canvas.display);
            }
        }
    }

    /** Draws the panel to the given graphics object.
     * @param graphics Graphics object to be drawn to.
     */
    public void paint(Graphics graphics) {
        synchronized (this) {
            synchronized (items) {
                boolean hasUnReadTop = false;

                // The strip is filled line by line with a vertical gradient over rows 0 to
                // panelHeight - 2, and a darker border line closes the bottom row.
                for (int x = 0; x < (panelHeight - 1); x++) {
                    int[] color = interpolateColor(197, 218, 247, 243, 248, 254, x, 0, panelHeight - 2);
                    graphics.setColor(color[0], color[1], color[2]);
                    graphics.drawLine(0, x, panelWidth, x);
                }
                graphics.setColor(59, 97, 156);
                graphics.drawLine(0, panelHeight - 1, panelWidth, panelHeight - 1);

                // A left arrow appears while firstVisible > -1, meaning Friends and possibly more
                // tabs are off to the left. It is filled orange on blink-on frames when any tab
                // before firstVisible is unread.
                if (firstVisible > -1) {
                    for (int x = 0; x < firstVisible; x++) {
                        if (((ChatTab) items.elementAt(x)).hasUnread()) {
                            hasUnReadTop = true;
                            break;
                        }
                    }
                    // Each arrow is a triangle spanning rows y - 8 to y with its point at row y -
                    // 4, drawn at the panel edge.
                    int y = (panelHeight / 2 + 3);
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(1, y - 4, 5, y - 8);
                    graphics.drawLine(5, y - 8, 5, y);
                    graphics.drawLine(5, y, 1, y - 4);

                    if (hasUnReadTop && canvas.blinkOn) {
                        graphics.setColor(255, 128, 0);
                        graphics.drawLine(2, y - 4, 2, y - 4);
                        graphics.drawLine(3, y - 5, 3, y - 3);
                        graphics.drawLine(4, y - 6, 4, y - 2);
                    }
                }
                boolean hasUnReadBottom = false;

                // The right arrow mirrors the left one for tabs after lastVisible, scanning them
                // from the end.
                if (lastVisible < (items.size() - 1)) {
                    for (int x = items.size() - 1; x > lastVisible; x--) {
                        if (((ChatTab) items.elementAt(x)).hasUnread()) {
                            hasUnReadBottom = true;
                            break;
                        }
                    }
                    int y = (panelHeight / 2 + 3);
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(panelWidth - 2, y - 4, panelWidth - 6, y - 8);
                    graphics.drawLine(panelWidth - 6, y - 8, panelWidth - 6, y);
                    graphics.drawLine(panelWidth - 6, y, panelWidth - 2, y - 4);

                    if (hasUnReadBottom && canvas.blinkOn) {
                        graphics.setColor(255, 128, 0);
                        graphics.drawLine(panelWidth - 5, y - 6, panelWidth - 5, y - 2);
                        graphics.drawLine(panelWidth - 4, y - 5, panelWidth - 4, y - 3);
                        graphics.drawLine(panelWidth - 3, y - 4, panelWidth - 3, y - 4);
                    }
                }
                paintItems(graphics);
            }
        }
    }

    /** Draws an item to position xOrigin on the given graphics object
     * with or without the selection.
     * @param xOrigin Location to draw the item.
     * @param id Id of the entry to be drawn.
     * @param drawSelected True if the item is to have the selection.
     * @param graphics Graphics object to be drawn to.
     */
    public int drawItem(int xOrigin, int id, boolean drawSelected, Graphics graphics) {
        // Each tab is half of the panel width less 12 pixels, so two fit side by side; a 240-pixel
        // panel gives 114.
        int ww = (panelWidth - 12) / 2;
        graphics.setColor(59, 97, 156);
        // The outline climbs from the bottom-left corner up a 45-degree slant of panelHeight - 1
        // pixels, runs across the top and down the right side, with a white edge one pixel inside.
        graphics.drawLine(xOrigin, panelHeight - 1, xOrigin + panelHeight - 1, 0);
        graphics.drawLine(xOrigin + panelHeight - 1, 0, xOrigin + ww, 0);
        graphics.drawLine(xOrigin + ww, 0, xOrigin + ww, panelHeight - 1);

        graphics.setColor(255, 255, 255);
        graphics.drawLine(xOrigin + 2, panelHeight - 2, xOrigin + panelHeight - 1, 1);
        graphics.drawLine(xOrigin + panelHeight - 1, 1, (xOrigin + ww) - 1, 1);
        graphics.drawLine((xOrigin + ww) - 1, 2, (xOrigin + ww) - 1, drawSelected
                ? panelHeight - 1 : panelHeight - 2);

        // Each fill row starts at xOrigin + panelHeight + 1 - x to follow the slant. Its gradient
        // depends on state: selected, unread on a blink-on frame, or plain; id is range-checked
        // before the tab is read.
        for (int x = 2; x <= (panelHeight - 2); x++) {
            int[] colour = null;

            if (drawSelected) {
                colour = interpolateColor(213, 230, 251, 142, 179, 231, x, 3, panelHeight - 1);
            } else if (id != -1
                    && (id < items.size())
                    && ((ChatTab) items.elementAt(id)).hasUnread()
                    && (canvas.blinkOn)) {
                colour = interpolateColor(245, 194, 88, 255, 128, 0, x, 3, panelHeight - 2);
            } else {
                colour = interpolateColor(228, 238, 252, 192, 216, 249, x, 3, panelHeight - 2);
            }
            graphics.setColor(colour[0], colour[1], colour[2]);
            graphics.drawLine((xOrigin + panelHeight + 1) - x, x, (xOrigin + ww) - 2, x);

        }

        // The selected tab repaints its bottom border in its fill colour so it opens into the
        // content below, keeping single white pixels at both corners.
        if (drawSelected) {
            graphics.setColor(142, 179, 231);
            graphics.drawLine(xOrigin + 2, panelHeight - 1, (xOrigin + ww) - 1, panelHeight - 1);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(xOrigin + 1, panelHeight - 1, xOrigin + 1, panelHeight - 1);
            graphics.drawLine((xOrigin + ww) - 1, panelHeight - 1, (xOrigin + ww) - 1, panelHeight - 1);

        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, drawSelected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // The label is Friends for id -1, Group Chat for chat type 2, the room name for type 3 and
        // the contact name otherwise.
        String tmp = "Friends";

        if (id != -1) {
            if (((ChatTab) items.elementAt(id)).getChatType() == 2) {
                tmp = "Group Chat";
            } else if (((ChatTab) items.elementAt(id)).getChatType() == 3) {
                tmp = ((ChatTab) items.elementAt(id)).getRoomName();
            } else {
                tmp = ((ChatTab) items.elementAt(id)).getName();
            }
        }

        // The label is cut to the width right of the slant and centred within it.
        tmp = MainCanvas2.truncateText(tmp, ww - panelHeight, graphics);
        graphics.setColor(0, 0, 0);
        graphics.drawString(tmp, xOrigin + panelHeight + (ww - panelHeight) / 2
                - (graphics.getFont().stringWidth(tmp) / 2), 2, Graphics.TOP | Graphics.LEFT);

        // Returning the width lets paintItems step back to the next tab's position.
        return ww;
    }

    private void paintItems(Graphics graphics) {
        // Tabs start 8 pixels in, and each step is the tab width less half the panel height, so
        // neighbours overlap. The first loop finds the x of lastVisible: with a 240 by 20 panel
        // the step is 114 - 10 = 104, so tabs 0 and 1 sit at 8 and 112.
        int left = 8;
        int selectedX = left;
        for (int index = firstVisible; index < lastVisible; index++) {
            left += (panelWidth - 12) / 2 - (panelHeight / 2);
        }

        // Tabs are drawn right to left, so each left tab overlaps its right neighbour; the
        // selected one is only recorded here and then drawn last, on top of all.
        for (int i = lastVisible; i >= firstVisible; --i) {
            if (i == selectedIndex) {
                selectedX = left;
                left -= ((panelWidth - 12) / 2 - (panelHeight / 2));
                continue;
            }
            left -= (drawItem(left, i, false, graphics) - (panelHeight / 2));
        }

        // The selected slot shows Friends when the list is empty or selectedIndex is -1, since
        // drawItem labels id -1 that way.
        drawItem(selectedX, items.size() == 0 ? -1 : selectedIndex, true, graphics);
    }

    /** Sets the selected index and adjusts the visible items to suit.
     * @param index New selection.
     */
    public void setSelectedIndex(int index) {
        synchronized (this) {
            // The window is rebuilt as the selected tab plus its left neighbour, so index 3 gives
            // 2 to 3 and index 0 pairs tab 0 with Friends. For -1, Friends is shown with tab 0
            // when any tab exists.
            selectedIndex = index;

            if (index != -1) {
                firstVisible = index - 1;
                lastVisible = index;
            } else {
                firstVisible = -1;
                lastVisible = (items.size() > 0) ? index + 1 : -1;
            }
        }
    }

    /** Returns the intermediate 3 element rgb array for the
     * given inputs.
     * @param r1 Start red.
     * @param g1 Start green.
     * @param b1 Start blue.
     * @param r2 End red.
     * @param g2 End green.
     * @param b2 End blue.
     * @param pc Current position.
     * @param minPc Minimum position possible.
     * @param maxPc Maximum position possible.
     * @return A three element array containing the rgb code.
     */
    public static int[] interpolateColor(int r1, int g1, int b1, int r2, int g2, int b2, int pc, int minPc, int maxPc) {
        // Linear blend weighted by distance from each end with integer division; pc at minPc
        // returns the start colour and at maxPc the end. For red from 197 to 243 over 0 to 18, pc
        // 9 gives (243*9 + 197*9) / 18 = 220. maxPc must differ from minPc.
        return new int[]{((r2 * (pc - minPc))
                    + (r1 * (maxPc - pc))) / (maxPc - minPc),
            ((g2 * (pc - minPc))
                    + (g1 * (maxPc - pc))) / (maxPc - minPc),
            ((b2 * (pc - minPc))
                    + (b1 * (maxPc - pc))) / (maxPc - minPc)
        };
    }

    /** Scrolls the item in the specified direction.
     * @param direction 1 for up, 2 for down. 
     */
    public void scroll(int direction) {
        synchronized (this) {
            // Moving left stops at -1, the Friends tab, and moving right stops at the last tab;
            // the window slides by one only when the selection leaves it.
            if (direction == 1) {
                if (selectedIndex > -1) {
                    selectedIndex--;

                    if (selectedIndex < firstVisible) {
                        firstVisible--;
                        lastVisible--;
                    }
                }
            } else if ((direction == 2) && (selectedIndex < (items.size() - 1))) {
                selectedIndex++;

                if (selectedIndex > lastVisible) {
                    firstVisible++;
                    lastVisible++;
                }
            }

            // Landing on a tab clears its unread flag and removes it from the busy count; landing
            // on Friends switches to screen 10.
            if (getSelectedIndex() == -1) {
                MainCanvas2.screenId = 10;
            } else {
                if (((ChatTab) items.elementAt(getSelectedIndex())).hasUnread()) {
                    ((ChatTab) items.elementAt(selectedIndex)).setUnread(false);
                    canvas.removeBusy();
                }
                MainCanvas2.screenId = 6;
            }
        }

        // The repaint request is made after the lock is released.
        canvas.repaint();
    }

    // Hooks used by the CalraRel runtime.
    public static void staticClinitSuperClone() {
        // Repeats the class-initialiser work under the same tag, reading the panel size from the
        // canvas again.
        CalraRel.classLoaded("cg");
        panelWidth = MainCanvas2.screenWidth;
        panelHeight = MainCanvas2.contentTop;
    }

    public static void staticSuperCleaningRoutine() {
        // The sizes stay 0 until class loading or staticClinitSuperClone sets them again.
        panelWidth = 0;
        panelHeight = 0;
    }
}
