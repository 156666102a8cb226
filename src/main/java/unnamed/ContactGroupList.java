/*
 * Keeps a scrollable contact list as one flat Vector of ProfileItem rows and draws it. Each group
 * row is followed directly by its contact rows: a contact belongs to the group whose width equals
 * its own width, and the group's total counts those rows. Navigation and edits move cursorIndex
 * (selection) and topIndex (first shown row), then layoutFrom recomputes focusIndex, the last row
 * that fits. paint uses those three indexes to draw either downward from topIndex or upward from
 * focusIndex. Nearly all state is static and guarded by locking items, so the constructor must run
 * first to create items and rowHeight.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import com.quavovia.Roshan.ChatCanvas;

/**
 * Scrollable list of contact groups, contacts and special rows (chat rooms, mail).
 * Item kinds: 0 = group, 1 = contact, anything else = special row.
 */
public class ContactGroupList {

    /**
     * Source of text height, mail settings, the selected group, sprites and repaint; used by the
     * constructor, updateGroup, updateContactStatus and every scroll method.
     */
    private ChatCanvas canvas;

    /**
     * Height in pixels of every row, set by the constructor; all layout and paint arithmetic steps
     * by this value.
     */
    public static int rowHeight;
    public static int padding;
    public static int margin;
    public static int indentWidth;
    /**
     * Usable list height, the panel height less padding on both sides; for example a panel height
     * of 200 gives 196.
     */
    public static int listHeight;
    public static int listWidth;
    public static int iconSpacing;

    /**
     * Index of the last row that layoutFrom found to fit when laying out from topIndex; pageDown,
     * moveDown and paint treat it as the bottom of the view.
     */
    public int focusIndex = 0;
    /**
     * Index of the first row on screen when painting downward; shared by all instances because it
     * is static.
     */
    public static int topIndex;
    /**
     * Remembers whether the last paint went upward (1) or downward (0), so paint can keep the same
     * direction while the cursor sits between the top and bottom rows.
     */
    private static int scrollDirection;
    /**
     * Horizontal gap before row text; also the lower bound on rowHeight, which is at least
     * textOffset + 1.
     */
    private static int textOffset;
    /**
     * When set, the next paint draws downward from topIndex and clears the flag; layoutFrom sets
     * it when the rows do not fill the panel.
     */
    private static boolean needsRedraw;

    /**
     * Shared row storage for every instance and the lock object for nearly all methods; the
     * constructor replaces it, and staticSuperCleaningRoutine sets it to null.
     */
    private static Vector items;

    /**
     * Index of the selected row, read through getSelectedIndex.
     */
    private static int cursorIndex;

    /**
     * Protocol label that paint computes for each contact row and passes to paintContact to choose
     * the icon base.
     */
    private String protocolName = "mig33";

    /**
     * Contact row that updateContactStatus is rewriting; cleared at the start of each call.
     */
    private static ProfileItem selectedItem;
    /**
     * Holds the most recent result of getGroups, rebuilt on every call.
     */
    private static Vector groupList;
    /**
     * Last truncated string drawn; each paint helper overwrites it before drawing and measuring
     * its highlight box.
     */
    private static String clippedText;
    /**
     * Sprite index that paintContact builds as a protocol base plus a status offset.
     */
    private static int protocolIcon;
    /**
     * Panel origin, recomputed at the start of each paint call and passed to the row painters.
     */
    private int originX = 0;
    private int originY = 0;

    static {
        // Static defaults for layout sizes and scroll state; staticClinitSuperClone repeats these
        // same assignments.
        CalraRel.classLoaded("r");
        padding = 2;
        margin = 3;
        indentWidth = 10;
        listHeight = ChatCanvas.panelHeight - 2 * padding;
        listWidth = ChatCanvas.screenWidth - 2 * padding;
        iconSpacing = 4;

        topIndex = 0;
        scrollDirection = 0;
        textOffset = 12;
        needsRedraw = false;
        selectedItem = null;
        groupList = null;
        clippedText = null;
        protocolIcon = 0;
    }

    /**
     * Creates a fresh shared row list, so constructing a second instance discards rows held by the
     * first.
     */
    public ContactGroupList(ChatCanvas canvas) {
        this.canvas = canvas;

        items = new Vector();
        cursorIndex = 0;

        //get the item height
        rowHeight = this.canvas.textHeight + 6;
        // Keeps rows at least textOffset + 1 pixels tall; for example, a text height of 5 gives
        // 11, which is raised to 13.
        if (rowHeight < (textOffset + 1)) {
            rowHeight = textOffset + 1;
        }
        // Row 0 is always a default ProfileItem; getGroups starts scanning at 1 to skip it, and a
        // Mail row follows only when the canvas has a mail URL.
        items.addElement(new ProfileItem());
        if (ChatCanvas.mailUrl != null) {
            items.addElement(new ProfileItem("Mail"));
        }
    }

    public void setNeedsRedraw(boolean redraw) {
        needsRedraw = redraw;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Puts the cursor on the last row and works backward to find a topIndex that shows as many
     * rows above it as fit.
     */
    public void selectLast() {
        //get the last possible selectable item in the buddy view

        synchronized (items) {
            int index = items.size() - 1;
            // When the last row is a contact with y equal to 1, steps back past the whole run of
            // contact rows to reach the row before them.
            if (this.getItem(index).kind == 1 && this.getItem(index).y == 1) {
                do {
                    --index;
                } while (this.getItem(index).kind == 1);
            }

            focusIndex = index;
            cursorIndex = index;

            // Counts rows upward from the cursor, one rowHeight per step, until the height is used
            // up; contact runs that start with y equal to 1 are skipped without using height.
            for (int remaining = listHeight; remaining >= 0 && index >= 0; remaining -= rowHeight, --index) {
                if (this.getItem(index).kind == 1 && this.getItem(index).y == 1) {
                    do {
                        --index;
                    } while (this.getItem(index).kind == 1);
                }
            }

            // The loop stops one row past the last row that fits, so the row after it becomes the
            // new top.
            topIndex = index + 1;
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * The first press moves the cursor to the bottom visible row; a second press makes that row
     * the new top and lays out a full page below it.
     */
    public void pageDown() {
        synchronized (items) {
            //if the cursor is not on the last visible item, move it there
            if (this.getSelectedIndex() != focusIndex) {
                cursorIndex = focusIndex;
            } else {
                //set the top to the last visible item
                topIndex = this.focusIndex;

                //start positioning the other items
                int offset = 0;
                int index = this.focusIndex;

                // Walks down one rowHeight per row; a group whose checked flag is set uses a
                // single row for itself and its total members.
                while (offset < listHeight && index <= items.size() - 1) {
                    if (this.getItem(index).kind == 0 && this.getItem(index).checked) {
                        index += this.getItem(index).total;
                    }

                    offset += rowHeight;
                    ++index;
                }

                //if the rest of the list fits, jump to the last item
                if (offset < listHeight) {
                    this.selectLast();
                } else {
                    //otherwise set the focus item to the one just before the last positioned
                    focusIndex = index - 1;
                    cursorIndex = index - 1;
                }
            }
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * Returns the view and the cursor to row 0 and recomputes focusIndex; moveDown and pageUp use
     * it to wrap to the top.
     */
    public void resetScroll() {
        synchronized (items) {
            topIndex = 0;
            cursorIndex = 0;
            this.layoutFrom(topIndex);
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * The first press moves the cursor to the top row; a second press walks upward by one page
     * height and makes the earliest row that fits the new top.
     */
    public void pageUp() {
        synchronized (items) {
            int remaining;
            if (this.getSelectedIndex() != topIndex) {
                cursorIndex = topIndex;
            } else {
                focusIndex = topIndex;
                remaining = listHeight;

                int index;
                // Every non-contact row costs one rowHeight, and a contact costs one only when its
                // y is not 1.
                for (index = topIndex; remaining >= 0 && index >= 0; --index) {
                    if (this.getItem(index).kind == 1) {
                        if (this.getItem(index).y != 1) {
                            remaining -= rowHeight;
                        }
                    } else {
                        remaining -= rowHeight;
                    }
                }

                // Budget left over means the earlier rows fit on one page, so the view goes back
                // to the very top.
                if (remaining >= 0) {
                    this.resetScroll();
                } else {
                    topIndex = index + 1;
                    cursorIndex = index + 1;
                }
            }
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * Moves the cursor down by one visible row, scrolling the top down by one when the cursor is
     * already at the bottom. When no row follows the bottom row, it wraps to the top through
     * resetScroll.
     */
    public void moveDown() {
        synchronized (items) {
            if (this.getSelectedIndex() >= focusIndex) {
                // nextVisible returns its argument unchanged when nothing selectable follows,
                // which is how the end of the list is detected.
                if (this.nextVisible(focusIndex) == focusIndex) {
                    this.resetScroll();
                    return;
                }

                topIndex = this.nextVisible(topIndex);
            }

            cursorIndex = this.nextVisible(this.getSelectedIndex());
            this.layoutFrom(topIndex);
        }
    }

    /**
     * Moves the cursor up one visible row; at row 0 it wraps to the last row through selectLast.
     */
    public void moveUp() {
        synchronized (items) {
            if (this.getSelectedIndex() > 0) {
                if (this.getSelectedIndex() == topIndex) {
                    topIndex = this.previousVisible(topIndex);
                    cursorIndex = topIndex;

                    // Forces the next paint to draw downward from the new topIndex instead of
                    // upward from focusIndex.
                    this.setNeedsRedraw(true);
                } else {
                    cursorIndex = this.previousVisible(this.getSelectedIndex());
                }

                this.layoutFrom(topIndex);
            } else {
                this.selectLast();
            }
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * Gives the index of the selectable row before index. An index past the end simply becomes
     * index - 1; contact rows with y equal to 1 just above are skipped; a row of kind 3 returns
     * itself, so the cursor cannot move above it.
     */
    public int previousVisible(int index) {
        synchronized (items) {
            if (index > items.size() - 1) {
                return index - 1;
            } else {
                if (this.getItem(index - 1).kind == 1) {
                    // Steps back across each contact with y equal to 1, so the return value is the
                    // row just before that run.
                    while (this.getItem(index - 1).kind == 1 && this.getItem(index - 1).y == 1) {
                        --index;
                    }
                } else if (this.getItem(index).kind == 3) {
                    return index;
                }

                return index - 1;
            }
        }
    }

    /**
     * Gives the index of the next selectable row after index, skipping contacts with y equal to 1.
     * If that run reaches the end of the list, or index is already the last row, index is returned
     * unchanged, and callers treat that as "no next row".
     */
    public int nextVisible(int index) {
        synchronized (items) {
            if (index + 1 <= items.size() - 1) {
                int start = index;
                if (this.getItem(index + 1).kind == 1) {
                    while (index + 1 <= items.size() - 1 && this.getItem(index + 1).kind == 1 && this.getItem(index + 1).y == 1) {
                        ++index;
                    }
                }

                if (index + 1 > items.size() - 1) {
                    // The skipped run reaches the last row, so there is nothing selectable below
                    // and the start index is returned.
                    return start;
                } else {
                    return index + 1;
                }
            } else {
                return index;
            }
        }
    }

    /**
     * Indexes past the last row are moved back through previousVisible; any other index is
     * returned unchanged.
     */
    public int adjustIndex(int index) {
        synchronized (items) {
            return index > items.size() - 1 ? this.previousVisible(index) : index;
        }
    }

    /**
     * Removes one row and keeps its group's count and the two scroll indexes consistent; returns
     * false and changes nothing when indexOf cannot find the item.
     */
    public boolean removeItem(ProfileItem item) {
        synchronized (items) {
            int position = this.indexOf(item);
            if (position != -1) {
                if (item.kind == 1) {
                    // The owning group is found with a probe carrying the contact's width;
                    // adjustTotal(1, 1) is called on it, while insertItem calls adjustTotal(0, 1)
                    // when it adds a contact.
                    int groupPosition = this.indexOf(new ProfileItem("", item.width, false, 0));
                    this.getItem(groupPosition).adjustTotal(1, 1);
                }

                items.removeElementAt(position);
                // A row removed above the top shifts later rows up by one, so topIndex moves back;
                // the same happens when the removed row was the last row and also the top.
                if (position < topIndex || position == topIndex && position == items.size()) {
                    topIndex = this.previousVisible(topIndex);
                }

                if (position < this.getSelectedIndex() || position == topIndex && position == items.size()) {
                    cursorIndex = this.previousVisible(this.getSelectedIndex());
                }

                // Pulls the cursor back when it now points at or past the last row.
                cursorIndex = this.adjustIndex(this.getSelectedIndex());

                this.layoutFrom(topIndex);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Inserts a row at its sorted place, then either keeps the current view steady or, with
     * scrollToItem, makes the new row the top and the selection. expanded controls whether a
     * contact's group is left with its checked flag set.
     */
    public void insertItem(ProfileItem item, boolean scrollToItem, boolean expanded) {
        synchronized (items) {
            int position = 0;
            if (item.kind == 0) {
                // groups are sorted by title
                while (position < items.size() && (this.getItem(position).kind != 0 || this.getItem(position).title.toLowerCase().compareTo(item.title.toLowerCase()) < 0)) {
                    ++position;
                }
            } else if (item.kind == 1) {
                // contacts go into their group, sorted by name, with status 99 after the others
                label190:
                while (true) {
                    if (position >= items.size()) {
                        break;
                    }

                    // Only the group whose width equals the contact's width takes the contact; if
                    // none matches, the position runs to the end and the contact is appended.
                    if (this.getItem(position).kind == 0 && this.getItem(position).width == item.width) {
                        this.getItem(position).adjustTotal(0, 1);
                        if (!expanded) {
                            this.getItem(position).setChecked(false);
                        }

                        // A total of 1 after counting this contact means the group was empty, so
                        // the contact goes directly after the group row.
                        if (this.getItem(position).total == 1) {
                            ++position;
                        } else {
                            ++position;
                            if (!expanded) {
                                // Writes presence 0 through setPresence on the group's existing
                                // contact rows when the group is not expanded.
                                this.setPresence(0, position);
                            }

                            if (item.x == '\u0063') {
                                while (true) {
                                    if (position > items.size() - 1 || this.getItem(position).kind != 1 || this.getItem(position).x == '\u0063') {
                                        while (position <= items.size() - 1 && this.getItem(position).kind == 1) {
                                            if (this.getItem(position).text.toLowerCase().compareTo(item.text.toLowerCase()) >= 0) {
                                                // An existing row at the chosen slot with the same
                                                // contact index is removed, so inserting an updated
                                                // copy replaces the old row instead of duplicating
                                                // it.
                                                if (this.getItem(position).index == item.index) {
                                                    items.removeElementAt(position);
                                                }
                                                break label190;
                                            }

                                            ++position;
                                        }
                                        break label190;
                                    }

                                    ++position;
                                }
                            }

                            // Contacts whose x is not 99 are placed among the members before the
                            // first one with x 99, in name order ignoring case.
                            while (position <= items.size() - 1 && this.getItem(position).kind == 1 && this.getItem(position).x != '\u0063') {
                                if (this.getItem(position).text.toLowerCase().compareTo(item.text.toLowerCase()) >= 0) {
                                    if (this.getItem(position).index == item.index) {
                                        items.removeElementAt(position);
                                    }
                                    break label190;
                                }

                                ++position;
                            }
                        }
                        break;
                    }

                    ++position;
                }
            }

            items.insertElementAt(item, position);
            if (!scrollToItem) {
                // Rows inserted at or above the top or the cursor push them down, so both advance
                // by one visible row to stay on the same items.
                if (position <= topIndex) {
                    topIndex = this.nextVisible(topIndex);
                }

                if (position <= this.getSelectedIndex()) {
                    cursorIndex = this.nextVisible(this.getSelectedIndex());
                }

                this.layoutFrom(topIndex);
                // After the new layout, if the cursor has fallen below the last fitting row,
                // scrolls one more row so it stays visible.
                if (focusIndex < this.getSelectedIndex()) {
                    topIndex = this.nextVisible(topIndex);
                    this.layoutFrom(topIndex);
                }
            } else {
                topIndex = position;
                cursorIndex = position;
                this.layoutFrom(topIndex);
                needsRedraw = true;
            }

        }
    }

    /**
     * Makes index both the top row and the selection; the next paint draws downward from it
     * because needsRedraw is set.
     */
    public void scrollTo(int index) {
        synchronized (items) {
            topIndex = index;
            cursorIndex = index;
            this.layoutFrom(topIndex);
            needsRedraw = true;
        }
    }

    /**
     * Simulates a downward page from start to set focusIndex, the last row that fits. Returns
     * true, and sets needsRedraw, only when some height is left, meaning the rows ran out before
     * the panel filled. Example: height 196 and rows of 18 fit 11 rows (the last one partly), so
     * focusIndex = start + 10 and the result is false.
     */
    public boolean layoutFrom(int start) {
        synchronized (items) {
            int index = start;
            int remaining = listHeight;

            while (remaining > 0 && index <= items.size() - 1) {
                // A group with members and its checked flag set uses one rowHeight for itself plus
                // its total member rows.
                if (this.getItem(index).kind == 0 && this.getItem(index).total > 0 && this.getItem(index).checked) {
                    // When that group's members run to the end of the list, the walk stops there,
                    // so the group row becomes focusIndex.
                    if (index + this.getItem(index).total == items.size() - 1) {
                        ++index;
                        remaining -= rowHeight;
                        break;
                    }

                    if (remaining - rowHeight > 0) {
                        index += this.getItem(index).total;
                    }
                }

                ++index;
                remaining -= rowHeight;
            }

            focusIndex = index - 1;
            if (remaining > 0) {
                needsRedraw = true;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Writes name into field '7' of the canvas's selected group, then removes and reinserts the
     * group and its members so the group's sorted position is recomputed.
     */
    public void updateGroup(String name) {
        synchronized (items) {
            canvas.selectedGroup.setField('7', name);
            int groupPosition = this.indexOf(canvas.selectedGroup);

            Vector members = new Vector();
            int index;
            if (canvas.selectedGroup.total > 0) {
                // Members are copied before removal because removeItem changes the indexes and the
                // group's total.
                for (index = groupPosition + 1; index <= groupPosition + canvas.selectedGroup.total; ++index) {
                    members.addElement(this.getItem(index));
                }

                // Removes members from the bottom up so the indexes of the members still waiting
                // for removal do not shift.
                for (index = groupPosition + canvas.selectedGroup.total; index > groupPosition; --index) {
                    this.removeItem(this.getItem(index));
                }
            }

            this.removeItem(canvas.selectedGroup);
            this.insertItem(canvas.selectedGroup, true, canvas.selectedGroup.checked);

            for (index = 0; index < members.size(); ++index) {
                // Each member is reinserted under the group again, matched by its width.
                this.insertItem((ProfileItem) members.elementAt(index), true, canvas.selectedGroup.checked);
            }

            this.scrollTo(this.indexOf(canvas.selectedGroup));
        }
    }

    /**
     * Applies new per-protocol statuses to the first contact row with this id, where -1 leaves a
     * status unchanged. It then derives one overall presence and reinserts the row so it sorts by
     * the new status.
     */
    public void updateContactStatus(int contactId, int mig33Status, int msnStatus, int yahooStatus, int aimStatus, int googleTalkStatus) {
        synchronized (items) {
            selectedItem = null;
            boolean scrollToItem = false;

            for (int index = 0; index < items.size(); ++index) {
                if (this.getItem(index).kind == 1 && this.getItem(index).index == contactId) {
                    scrollToItem = false;

                    selectedItem = this.getItem(index);
                    if (mig33Status != -1) {
                        selectedItem.setField(':', mig33Status + "");
                    }

                    if (msnStatus != -1) {
                        selectedItem.setField('<', msnStatus + "");
                    }

                    if (yahooStatus != -1) {
                        selectedItem.setField('L', yahooStatus + "");
                    }

                    if (aimStatus != -1) {
                        selectedItem.setField('N', aimStatus + "");
                    }

                    if (googleTalkStatus != -1) {
                        selectedItem.setField('P', googleTalkStatus + "");
                    }

                    // pick the first known status, preferring ones other than 99
                    byte presence = 99;
                    // The first protocol whose field is present and whose status is not 99 wins.
                    // If none qualifies, the first present field is used even when its status is
                    // 99, and with no fields present the presence stays 99. Example: hint null,
                    // style present with fontSize 99, altText present with fontStyle 1 gives
                    // presence 1.
                    if (selectedItem.hint != null && selectedItem.align != '\u0063') {
                        presence = selectedItem.align;
                    } else if (selectedItem.style != null && selectedItem.fontSize != '\u0063') {
                        presence = selectedItem.fontSize;
                    } else if (selectedItem.altText != null && selectedItem.fontStyle != '\u0063') {
                        presence = selectedItem.fontStyle;
                    } else if (selectedItem.caption != null && selectedItem.layout != '\u0063') {
                        presence = selectedItem.layout;
                    } else if (selectedItem.footer != null && selectedItem.anchor != '\u0063') {
                        presence = selectedItem.anchor;
                    } else if (selectedItem.hint != null) {
                        presence = selectedItem.align;
                    } else if (selectedItem.style != null) {
                        presence = selectedItem.fontSize;
                    } else if (selectedItem.altText != null) {
                        presence = selectedItem.fontStyle;
                    } else if (selectedItem.caption != null) {
                        presence = selectedItem.layout;
                    } else if (selectedItem.footer != null) {
                        presence = selectedItem.anchor;
                    }

                    canvas.scrollContacts(contactId, presence);

                    selectedItem.setField('E', presence + "");
                    // If this contact is the selected row, the reinserted row becomes the top row
                    // and the selection.
                    if (index == this.getSelectedIndex()) scrollToItem = true;

                    // Drops the contact without reinserting it when it has no userName and no
                    // hint, its presence is 99, it has at least one other protocol field, and
                    // showOfflineContacts is off.
                    if ((selectedItem.userName == null) && (selectedItem.hint == null) && presence == '\u0063' && (selectedItem.style != null || selectedItem.altText != null || selectedItem.footer != null || selectedItem.caption != null)
                            && !ChatCanvas.showOfflineContacts) {
                        this.removeItem(this.getItem(index));
                    } else {
                        this.removeItem(this.getItem(index));
                        this.insertItem(selectedItem, scrollToItem, (selectedItem.y == 1) ? true : false);
                    }
                    // Only the first row with a matching id is processed.
                    break;

                }
            }

        }
    }

    /**
     * Clears all rows and restores the starting rows (a default row, plus Mail when a mail URL
     * exists); topIndex and cursorIndex are not changed here.
     */
    public void reset() {
        synchronized (items) {
            items.removeAllElements();
            items.addElement(new ProfileItem());
            if (ChatCanvas.mailUrl != null) {
                items.addElement(new ProfileItem("Mail"));
            }

        }
    }

    /**
     * Writes presence into field 'F' of the row at start and of every contact row directly after
     * it. Because it is a do-while loop, the start row is always written, so start must be a valid
     * index.
     */
    public void setPresence(int presence, int start) {
        synchronized (items) {
            do {
                this.getItem(start).setField('F', presence + "");
                ++start;
            } while (start <= items.size() - 1 && this.getItem(start).kind == 1);

        }
    }

    /**
     * For protocol 1 to 4, clears that protocol's status to 99 on every contact that uses it. Each
     * such contact is then removed, or reinserted with a recomputed overall status, and the view
     * finally returns to the top.
     */
    public void regroupByProtocol(int protocol, boolean refresh) {
        synchronized (items) {

            Vector contacts = new Vector();
            int onlyProtocol = 0;

            int index;
            for (index = 0; index < items.size(); ++index) {
                if (this.getItem(index).kind == 1) {
                    // Protocol 1 selects contacts with style, the field the painter labels MSN; 2
                    // selects altText (Yahoo!), 3 selects footer (AIM) and 4 selects caption
                    // (Google Talk).
                    if (protocol == 1 && this.getItem(index).style != null) {
                        contacts.addElement(this.getItem(index));
                    } else if (protocol == 2 && this.getItem(index).altText != null) {
                        contacts.addElement(this.getItem(index));
                    } else if (protocol == 3 && this.getItem(index).footer != null) {
                        contacts.addElement(this.getItem(index));
                    } else if (protocol == 4 && this.getItem(index).caption != null) {
                        contacts.addElement(this.getItem(index));
                    }
                }
            }

            char fieldId = 0;

            for (index = 0; index < contacts.size(); ++index) {
                ProfileItem contact = (ProfileItem) contacts.elementAt(index);
                onlyProtocol = 0;
                if (protocol == 1) {
                    fieldId = '<';
                    if (contact.footer == null && contact.altText == null && contact.caption == null) {
                        onlyProtocol = 1;
                    }
                } else if (protocol == 2) {
                    // Field ids 76, 78 and 80 are the chars 'L', 'N' and 'P', the same ids
                    // updateContactStatus uses for the Yahoo, AIM and Google Talk statuses.
                    fieldId = 76;
                    if (contact.footer == null && contact.style == null && contact.caption == null) {
                        onlyProtocol = 1;
                    }
                } else if (protocol == 3) {
                    fieldId = 78;
                    if (contact.altText == null && contact.style == null && contact.caption == null) {
                        onlyProtocol = 1;
                    }
                } else if (protocol == 4) {
                    fieldId = 80;
                    if (contact.altText == null && contact.style == null && contact.footer == null) {
                        onlyProtocol = 1;
                    }
                }

                contact.setField(fieldId, "99");
                // A contact with no hint and no userName whose only protocol is the one being
                // cleared has nothing left to show, so it is removed and not reinserted.
                if ((contact.hint == null) && (contact.userName == null) && onlyProtocol == 1) {
                    this.removeItem(contact);
                } else {
                    this.removeItem(contact);
                    // Field 'E' starts at 99 and is overwritten in order by hint, style, altText,
                    // caption and footer. Each of the last four applies only while the contact's x
                    // is 99, so the last one that applies wins.
                    contact.setField('E', "99");
                    if (contact.hint != null) {
                        contact.setField('E', contact.align + "");
                    }

                    if (contact.style != null && contact.x == '\u0063') {
                        contact.setField('E', contact.fontSize + "");
                    }

                    if (contact.altText != null && contact.x == '\u0063') {
                        contact.setField('E', contact.fontStyle + "");
                    }

                    if (contact.caption != null && contact.x == '\u0063') {
                        contact.setField('E', contact.layout + "");
                    }

                    if (contact.footer != null && contact.x == '\u0063') {
                        contact.setField('E', contact.anchor + "");
                    }

                    this.insertItem(contact, false, (contact.y == 1) ? true : false);
                }
            }

            cursorIndex = 0;
            topIndex = 0;
            this.layoutFrom(0);
        }
    }

    /**
     * Linear search for a contact row by contact id; returns -1 when no contact matches.
     */
    public int indexOfAccount(int contactId) {
        synchronized (items) {
            int result = -1;

            for (int index = 0; index < items.size(); ++index) {
                if (this.getItem(index).kind == 1) {
                    if (this.getItem(index).index == contactId) {
                        return index;
                    }
                }
            }

            return -1;
        }

    }

    /**
     * Linear search for the group row whose width equals groupId; returns -1 when none matches.
     */
    public int indexOfGroup(int groupId) {
        synchronized (items) {
            int result = -1;

            for (int index = 0; index < items.size(); ++index) {
                if (this.getItem(index).kind == 0) {
                    if (this.getItem(index).width == groupId) {
                        return index;
                    }
                }

            }
            return -1;
        }
    }

    /**
     * Finds a row by identity. A group matches by width. A contact is found by scanning only the
     * contact rows directly after the group with its width, comparing index. Any other kind, or no
     * match, gives -1.
     */
    public int indexOf(ProfileItem item) {

        synchronized (items) {
            int result = -1;

            for (int index = 0; index < items.size(); ++index) {
                if (this.getItem(index).kind == 0) {
                    if (item.kind == 1) {
                        if (this.getItem(index).width == item.width) {
                            // The inner loop advances the shared index, so the outer scan resumes
                            // after this group's contact rows.
                            for (index = index + 1; index < items.size(); ++index) {
                                if (this.getItem(index).kind != 1) {
                                    break;
                                }

                                if (this.getItem(index).index == item.index) {
                                    return index;
                                }
                            }
                        }
                    } else if (item.kind == 0) {
                        if (this.getItem(index).width == item.width) {
                            return index;
                        }
                    }
                }
            }

            return -1;
        }

    }

    public int getSelectedIndex() {
        return cursorIndex;
    }

    /**
     * Returns the group rows in list order; each call builds a new Vector and stores it in
     * groupList.
     */
    public Vector getGroups() {
        synchronized (items) {
            groupList = new Vector();

            for (int index = 1; index < items.size(); ++index) {
                if (this.getItem(index).kind == 0) {
                    groupList.addElement(this.getItem(index));
                }
            }

            return groupList;
        }
    }

    /**
     * Neither locks nor checks bounds; an index outside the list makes Vector.elementAt throw, so
     * callers must hold valid indexes.
     */
    public ProfileItem getItem(int index) {
        return (ProfileItem) items.elementAt(index);
    }

    /**
     * Sets the checked flag on the row under the cursor, not on the row at groupIndex, then writes
     * presence 1 or 0 to the contact rows starting at groupIndex + 1. groupIndex must therefore be
     * the cursor's group.
     */
    public void setGroupExpanded(boolean expanded, int groupIndex) {
        synchronized (items) {
            getItem(cursorIndex).setChecked(expanded);
            setPresence(expanded ? 1 : 0, groupIndex + 1);
            layoutFrom(topIndex);
        }
    }

    public void paint(Graphics g) {

        synchronized (items) {
            // Set the panel origin
            originX = padding;
            // Two extra pixels below the menu bar plus padding give the top of the first row.
            originY = ChatCanvas.menuBarTop + padding + 2;

            // Paint the background icon
            g.drawRGB(ChatCanvas.getSprite(42), 0, ChatCanvas.spriteWidth, padding + ((listWidth - 6) / 2) - (ChatCanvas.spriteWidth / 2), ChatCanvas.menuBarTop + padding + (listHeight / 2) - (ChatCanvas.spriteHeight / 2), ChatCanvas.spriteWidth, ChatCanvas.spriteHeight, true);

            // Paint the items
            int offsetY = 0;
            int index = 0;
            boolean paintUp = false;

            // needsRedraw forces a downward paint from topIndex and is consumed here.
            if (needsRedraw) {
                needsRedraw = false;
            } else if (topIndex != focusIndex) {
                // With the cursor on the bottom row, the layout from topIndex is re-run; if it
                // uses up the height, painting goes upward from focusIndex so that row sits at the
                // bottom of the panel.
                if (getSelectedIndex() == focusIndex) {
                    int remaining = listHeight;

                    for (int row = topIndex; remaining > 0 && row <= focusIndex; row++, remaining -= rowHeight) {
                        if ((getItem(row).kind == 0) && (getItem(row).total > 0) && (getItem(row).checked)) {
                            row += getItem(row).total;
                        }
                    }

                    paintUp = (remaining > 0) ? false : true;
                } else if (getSelectedIndex() != topIndex) {
                    // A cursor between top and bottom keeps the previous paint direction.
                    paintUp = (scrollDirection == 0) ? false : true;
                }
            }

            scrollDirection = paintUp ? 1 : 0;
            // Upward painting starts at the panel bottom less padding and 2 pixels; for example,
            // height 196 starts at 192, and each row is drawn one rowHeight above the current
            // offset.
            offsetY = paintUp ? (listHeight - padding) - 2 : 0;
            index = paintUp ? focusIndex : topIndex;

            if (paintUp) {
                // paint upwards from focusIndex, decrementing index while offsetY is positive

                while ((offsetY > 0) && (index >= 0)) {
                    if (getItem(index).kind == 0) {
                        //check if it is group
                        paintGroup(originX, originY + offsetY - rowHeight, (index == getSelectedIndex()), getItem(index).title, getItem(index).checked, g);
                        offsetY -= rowHeight;
                    } else if (getItem(index).kind == 1) {
                        ProfileItem lastItem = (ProfileItem) getItem(index);
                        protocolName = "mig33";
                        // Without a hint, or with hint status 99, the label is the first of MSN,
                        // Yahoo!, Google Talk and AIM whose status is not 99. Failing that, the
                        // first present field is used; otherwise the label stays mig33.
                        if (lastItem.hint == null || lastItem.align == '\u0063') {
                            if (lastItem.style != null && lastItem.fontSize != '\u0063') {
                                protocolName = "MSN";
                            } else if (lastItem.altText != null && lastItem.fontStyle != '\u0063') {
                                protocolName = "Yahoo!";
                            } else if (lastItem.caption != null && lastItem.layout != '\u0063') {
                                protocolName = "Google Talk";
                            } else if (lastItem.footer != null && lastItem.anchor != '\u0063') {
                                protocolName = "AIM";
                            } else if (lastItem.hint == null) {
                                if (lastItem.style != null) {
                                    protocolName = "MSN";
                                } else if (lastItem.altText != null) {
                                    protocolName = "Yahoo!";
                                } else if (lastItem.caption != null) {
                                    protocolName = "Google Talk";
                                } else if (lastItem.footer != null) {
                                    protocolName = "AIM";
                                }
                            }
                        }

                        // In upward painting, only contacts with y equal to 0 are drawn and take
                        // height.
                        if (lastItem.y == 0) {
                            paintContact(originX, originY + offsetY - rowHeight, (index == getSelectedIndex()), lastItem.text, lastItem.x, g, protocolName);
                            offsetY -= rowHeight;
                        }
                        lastItem = null;
                    } else {
                        paintSpecialRow(originX, originY + offsetY - rowHeight, (index == getSelectedIndex()), getItem(index).kind, g);
                        offsetY -= rowHeight;
                    }
                    --index;
                }

                // If we need to scroll up, paint the scroll arrow
                if (offsetY <= 0) {
                    ChatCanvas.drawArrowLeft(g, originX + listWidth - 6, originY + 2);
                }

                // If there are more items below, paint the scroll arrow
                if (focusIndex + 1 <= items.size() - 1) {
                    // The down marker is drawn when a row follows the bottom row, unless the
                    // bottom row is a group that has its checked flag set and whose members end
                    // the list.
                    if (getItem(focusIndex + 1).kind == 0) {
                        ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);
                    } else if (getItem(focusIndex).kind == 1) {
                        ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);
                    } else {
                        if (!getItem(focusIndex).checked) {
                            ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);
                        } else if (getItem(focusIndex).total + focusIndex != items.size() - 1) {
                            ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);
                        }
                    }
                }
            } else {
                while ((offsetY < listHeight) && (index <= items.size() - 1)) {
                    if (getItem(index).kind == 0) {
                        paintGroup(originX, originY + offsetY, (index == getSelectedIndex()), getItem(index).title, getItem(index).checked, g);
                        // A group with its checked flag set and members is drawn as one row, and
                        // index jumps past its total contact rows.
                        if ((getItem(index).total > 0) && (getItem(index).checked)) {
                            index += getItem(index).total;
                        }
                    } else if (getItem(index).kind == 1) {
                        ProfileItem lastItem = (ProfileItem) getItem(index);
                        protocolName = "mig33";
                        if (lastItem.hint == null || lastItem.align == '\u0063') {
                            if (lastItem.style != null && lastItem.fontSize != '\u0063') {
                                protocolName = "MSN";
                            } else if (lastItem.altText != null && lastItem.fontStyle != '\u0063') {
                                protocolName = "Yahoo!";
                            } else if (lastItem.caption != null && lastItem.layout != '\u0063') {
                                protocolName = "Google Talk";
                            } else if (lastItem.footer != null && lastItem.anchor != '\u0063') {
                                protocolName = "AIM";
                            } else if (lastItem.hint == null) {
                                if (lastItem.style != null) {
                                    protocolName = "MSN";
                                } else if (lastItem.altText != null) {
                                    protocolName = "Yahoo!";
                                } else if (lastItem.caption != null) {
                                    protocolName = "Google Talk";
                                } else if (lastItem.footer != null) {
                                    protocolName = "AIM";
                                }
                            }
                        }

                        paintContact(originX, originY + offsetY, index == getSelectedIndex(), lastItem.text, lastItem.x, g, protocolName);
                    } else {
                        paintSpecialRow(originX, originY + offsetY, (index == getSelectedIndex()), getItem(index).kind, g);
                    }

                    offsetY += rowHeight;
                    ++index;
                }

                // If there are more items below, paint the scroll arrow
                if (offsetY > listHeight) {
                    ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);
                }

                // If we need to scroll up, paint the scroll arrow
                if (topIndex != 0) {
                    ChatCanvas.drawArrowLeft(g, originX + listWidth - 6, originY + 2);
                }
            }

        }
    }

    /**
     * Draws a non-group, non-contact row: kind 3 shows "Chat Rooms", and any other kind shows
     * "Mail" with the canvas's spareCounter in brackets. Text is truncated to listWidth - 2*margin
     * - textOffset - 4, for example 172 - 6 - 12 - 4 = 150 pixels.
     */
    public void paintSpecialRow(int x, int y, boolean selected, int kind, Graphics g) {

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        clippedText = ChatCanvas.truncateText(kind == 3 ? "Chat Rooms" : "Mail (" + ChatCanvas.spareCounter + ")", (listWidth - (2 * margin) - textOffset) - 4, g);

        // Outline the text if the row is selected
        if (selected) {
            g.setColor(242, 245, 251);
            // The highlight box matches the truncated text width plus 3 pixels and leaves a
            // 1-pixel gap at the top and bottom of the row.
            g.fillRect((x + (2 * margin)) + textOffset, y + 1, g.getFont().stringWidth(clippedText) + 3, (rowHeight - 2));
            g.setColor(51, 85, 153);
            g.drawRect((x + (2 * margin)) + textOffset, y + 1, g.getFont().stringWidth(clippedText) + 3, (rowHeight - 2));
        }

        // Render the text
        g.setColor(0x000000);
        g.drawString(clippedText, (x + (2 * margin) + textOffset + 2), (y + (rowHeight / 2) - (ChatCanvas.getTextHeight(g) / 2)), Graphics.TOP | Graphics.LEFT);
        // The 12x12 icon is centred vertically in the row; its sprite depends on the kind and on
        // whether spareCounter is above zero.
        g.drawRGB(ChatCanvas.getSprite(kind == 3 ? 40 : (ChatCanvas.spareCounter > 0 ? 38 : 39)), 0, 12, x + margin, y + (rowHeight / 2) - 6, 12, 12, true);
    }

    public void paintGroup(int x, int y, boolean selected, String title, boolean expanded, Graphics g) {

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // A non-null title gets 6 fewer pixels of text width than the special rows use.
        clippedText = ChatCanvas.truncateText(title, (listWidth - (2 * margin) - textOffset) - (title != null ? 10 : 4), g);

        // Outline the text if the group is selected
        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect((x + (2 * margin)) + textOffset, y + 1, g.getFont().stringWidth(clippedText) + 3, (rowHeight - 2));
            g.setColor(51, 85, 153);
            g.drawRect((x + (2 * margin)) + textOffset, y + 1, g.getFont().stringWidth(clippedText) + 3, (rowHeight - 2));
        }

        // Render the text
        g.setColor(51, 85, 153);
        g.drawString(clippedText, (x + (2 * margin) + textOffset + 2), (y + (rowHeight / 2) - (ChatCanvas.getTextHeight(g) / 2)), Graphics.TOP | Graphics.LEFT);
        // The 12x12 icon comes from sprite 5 or 4 according to the expanded flag passed in.
        g.drawRGB(expanded ? ChatCanvas.getSprite(5) : ChatCanvas.getSprite(4), 0, 12, x + margin, y + (rowHeight / 2) - 6, 12, 12, true);

    }

    /**
     * Draws a contact row indented by 3*iconSpacing: the icon sits at x + 8 and the text at x + 26
     * with the default sizes.
     */
    public void paintContact(int x, int y, boolean selected, String name, int status, Graphics g, String protocol) {

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        clippedText = ChatCanvas.truncateText(name, (listWidth - textOffset - (3 * iconSpacing)) - 10, g);

        // Outline the text if the item is focused
        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect((x + (3 * iconSpacing)) + textOffset, y + 1, g.getFont().stringWidth(clippedText) + 3, (rowHeight - 2));
            g.setColor(51, 85, 153);
            g.drawRect((x + (3 * iconSpacing)) + textOffset, y + 1, g.getFont().stringWidth(clippedText) + 3, (rowHeight - 2));
        }

        // Render the status icon
        if (protocol.equals("mig33")) {
            protocolIcon = 8;
        } else if (protocol.equals("MSN")) {
            protocolIcon = 12;
        } else if (protocol.equals("Yahoo!")) {
            protocolIcon = 20;
        } else if (protocol.equals("AIM")) {
            protocolIcon = 24;
        } else if (protocol.equals("Google Talk")) {
            protocolIcon = 16;
        }

        // The status adds an offset to the protocol base: 4 adds 1, 3 adds 2, 99 adds 3, and any
        // other status adds nothing. For example, MSN with status 3 uses sprite 14.
        if (status == 4) {
            protocolIcon++;
        } else if (status == 3) {
            protocolIcon += 2;
        } else if (status == 99) {
            protocolIcon += 3;
        }

        g.drawRGB(ChatCanvas.getSprite(protocolIcon), 0, 12, x + (2 * iconSpacing),
                y + (rowHeight / 2) - 6, 12, 12, true);

        // Render the text
        g.setColor(0x000000);
        g.drawString(clippedText, (x + (3 * iconSpacing) + textOffset + 2),
                (y + (rowHeight / 2) - (ChatCanvas.getTextHeight(g) / 2)),
                Graphics.TOP | Graphics.LEFT);

    }


    /**
     * Reapplies the same static defaults as the static initializer, for example after
     * staticSuperCleaningRoutine has zeroed them. rowHeight and items are not restored here, so a
     * constructor call is still needed.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("r");
        padding = 2;
        margin = 3;
        indentWidth = 10;
        listHeight = ChatCanvas.panelHeight - 2 * padding;
        listWidth = ChatCanvas.screenWidth - 2 * padding;
        iconSpacing = 4;

        topIndex = 0;
        scrollDirection = 0;
        textOffset = 12;
        needsRedraw = false;
        selectedItem = null;
        groupList = null;
        clippedText = null;
        protocolIcon = 0;
    }


    /**
     * Zeroes every static size and index and sets items to null. Any method that touches items
     * fails until a constructor creates a new list.
     */
    public static void staticSuperCleaningRoutine() {
        rowHeight = 0;
        padding = 0;
        margin = 0;
        indentWidth = 0;
        listHeight = 0;
        listWidth = 0;
        iconSpacing = 0;

        topIndex = 0;
        scrollDirection = 0;
        textOffset = 0;
        needsRedraw = false;

        items = null;

        cursorIndex = 0;
        selectedItem = null;
        groupList = null;
        clippedText = null;
        protocolIcon = 0;
    }

}
