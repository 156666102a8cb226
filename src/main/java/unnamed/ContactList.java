package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import calrarel.CalraRel;

/**
 * Tab bar of open chats. Holds the Vector of ChatItems and the
 * range of tabs that is currently visible.
 */
public class ContactList {

    //First visible tab
    private int firstIndex = -1;
    //Last visible tab
    private int lastIndex = -1;

    /**
     * Currently selected tab's index
     */
    private int selectedIndex = -1;

    /**
     * Width of the tab bar
     */
    public static int panelWidth;

    /**
     * Height of the tab bar
     */
    public static int rowHeight;

    /**
     * Pointer back to MainCanvas
     */
    private MainCanvas app;

    /**
     * Pointer back to Roster
     */
    private ChatListView roster;

    /**
     * Vector of ChatItems
     */
    private Vector items;

    static {
        CalraRel.classLoaded("bc");
        panelWidth = MainCanvas.screenWidth;
        rowHeight = MainCanvas.headerHeight;
    }

    /**
     * Constructor
     * @param app MainCanvas
     * @param roster
     */
    public ContactList(MainCanvas app, ChatListView roster) {
        this.app = app;

        this.roster = roster;

        items = new Vector();
    }

    /**
     * Retrieve the index of the selected chat
     * @return the index of the chat
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Clear the content of the list
     */
    public void clear() {
        synchronized (this) {
            items.removeAllElements();
            roster.reset();
            firstIndex = -1;
            lastIndex = -1;
            selectedIndex = -1;
        }
    }

    /**
     * Return the ChatItem at the specified index of the list
     * @param index the index to check
     * @return
     */
    public ChatItem getItem(int index) {
        return (ChatItem)items.elementAt(index);
    }

    /**
     * Update the status of a user and alert of the change
     * if it was significant
     * @param userID user's uid
     * @param newStatus the user's new status
     */
    public void updateStatus(int userID, int newStatus) {
        synchronized (items) {
            int index = -1;

            for (int i = 0; i < items.size(); i++) {
                if (((ChatItem)items.elementAt(i)).getContactId() != -1 &&
                    ((ChatItem)items.elementAt(i)).getContactId() == userID) {
                    index = i;
                    break;
                }
            }

            if (index != -1 && ((ChatItem)items.elementAt(index)).getStatus() != newStatus) {
                ((ChatItem)items.elementAt(index)).addMessage(3,
                                                     "Info",
                                                     new StringBuffer().
                                                     append(((ChatItem)items.
                        elementAt(index)).getDisplayName()).
                                                     append(newStatus == 1 ?
                        " is online" :
                        (newStatus == 3 ? " is busy" :
                         (newStatus == 4 ? " is away" :
                          " is offline"))).toString().trim(), null,
                                                     (short) 1,
                                                     -1, -1);

                if (this.getSelectedIndex() != index &&
                    !((ChatItem)items.elementAt(index)).hasUnread()) {
                    ((ChatItem)items.elementAt(index)).setUnread(true);
                    app.markUnread();
                }

                if (MainCanvas.getSetting(2) == 1) {
                    AlertType.INFO.playSound(app.display);
                }
            }
        }
    }

    /**
     * Delete selected tab from list and adjust the selection
     */
    public void removeSelected() {
        synchronized (this) {
            synchronized (items) {
                if (selectedIndex != -1) {
                    items.removeElementAt(selectedIndex);

                    if (selectedIndex == lastIndex) {
                        if ((items.size() <= 0 || lastIndex != 0) &&
                            lastIndex > items.size() - 1) {
                            if (items.size() == 0 && lastIndex == 0) {
                                selectedIndex--;
                                lastIndex--;
                            } else {
                                selectedIndex--;
                                lastIndex--;
                                firstIndex--;
                            }
                        }
                    } else if (selectedIndex == firstIndex) {
                        selectedIndex--;
                        firstIndex--;
                        lastIndex--;
                    }
                }
            }
            // end block synchronized(items)

            MainCanvas.menuMode = getSelectedIndex() == -1 ? 10 : 6;
        }
    }

    /**
     * Add a new contact to the list, or if the contact is already in the list
     * select the existing one and clear its unread flag
     * @param contact ChatEntry containing the contact
     * @param status the contact's status
     * @param clientType chat type of a new item
     */
    public void addContact(ChatEntry contact, int status, int clientType) {
        synchronized (this) {
            synchronized (items) {
                int index = -1;
                for (int i = 0; i < items.size(); i++) {
                    if ((((ChatItem)items.elementAt(i)).getUsername() != null &&
                         ((ChatItem)items.elementAt(i)).getUsername().equals(contact.username))
                        || (((ChatItem)items.elementAt(i)).getType4Address() != null &&
                            ((ChatItem)items.elementAt(i)).getType4Address().equals(contact.
                            type4Address)) ||
                        (((ChatItem)items.elementAt(i)).getType6Address() != null &&
                         ((ChatItem)items.elementAt(i)).getType6Address().equals(contact.type6Address))
                        || (((ChatItem)items.elementAt(i)).getType5Address() != null &&
                            ((ChatItem)items.elementAt(i)).getType5Address().equals(contact.
                            type5Address)) ||
                        (((ChatItem)items.elementAt(i)).getType8Address() != null &&
                         ((ChatItem)items.elementAt(i)).getType8Address().equals(contact.type8Address))) {

                        ((ChatItem)items.elementAt(i)).setEntry(contact);
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    ((ChatItem)items.elementAt(index)).setStatus(status);

                    setSelectedIndex(index);

                    if (((ChatItem)items.elementAt(index)).hasUnread()) {
                        ((ChatItem)items.elementAt(index)).setUnread(false);

                        app.unreadCount--;

                        if (app.unreadCount <= 0) {
                            MainCanvas.hasUnreadMessages = false;
                        }
                    }
                } else {
                    ChatItem newItem = new ChatItem(contact, status, null,
                                                      clientType, app);
                    items.addElement(newItem);

                    firstIndex = items.size() - 2;
                    lastIndex = items.size() - 1;
                    selectedIndex = lastIndex;
                }
            }
            // end block synchronized(items)

            app.switchView(0);

            MainCanvas.menuMode = 6;
        }
    }

    /**
     * Turn a chat into a group chat
     * @param preview value passed to the chat item
     * @param uid contact's uid, or null for the selected chat
     */
    public void setPreview(String preview, String uid) {
        synchronized (this) {
            int index = -1;
            if (uid != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (uid.equals(((ChatItem)items.elementAt(i)).getUsername())) {
                        index = i;
                        break;
                    }
                }
            }
            else {
                index = this.selectedIndex;
            }

            if (index != -1) {
                ChatItem item =
                        ((ChatItem)items.elementAt(index));
                item.setPreview(preview);
                item.setEntry((ChatEntry)null);
                item.setChatType(2);
            }
        }
    }

    /**
     * Receive a message, find the chat it belongs to or create a new one,
     * and add the message to it
     * @param mailID message type passed to the chat item
     * @param messageID contact id looked up in the roster, or -1
     * @param messageText
     * @param sendType
     * @param sendName
     * @param displayName
     * @param msgArea chat type (2 group chat, 3 room)
     * @param areaName
     * @param seed
     * @param age
     * @param status
     * @param clientType
     */
    public void addMessage(int mailID, int messageID, String messageText,
                           int sendType, String sendName, String displayName,
                           int msgArea, String areaName, String seed,
                           short age, int status, int clientType) {
        synchronized (this) {
            synchronized (items) {

                int index = -1;

                ChatItem n = null;
                for (int i = 0; i < items.size(); i++) {
                    n = (ChatItem)items.elementAt(i);

                    boolean ni = sendName != null &&
                            (sendType == 1 && n.getUsername() != null &&
                             n.getUsername().equals(sendName));

                    boolean mi = sendName != null &&
                            sendType == 4 &&
                            n.getType4Address() != null &&
                            n.getType4Address().equals(sendName);

                    boolean fi = sendName != null &&
                            sendType == 5 &&
                            n.getType5Address() != null &&
                            n.getType5Address().equals(sendName);

                    boolean wi = sendName != null &&
                            sendType == 8 &&
                            n.getType8Address() != null &&
                            n.getType8Address().equals(sendName);

                    boolean chi = sendName != null &&
                            sendType == 6 &&
                            n.getType6Address() != null &&
                            n.getType6Address().equals(sendName);

                    boolean ci = (msgArea == 3 || msgArea == 2) && n.getRoomName() != null &&
                            n.getRoomName().equals(areaName);

                    if (ni || mi || fi || chi || wi || ci) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {

                    if (msgArea == 3 || msgArea == 2) {

                        if (areaName.equals(displayName)) {
                            mailID = 3;
                        }

                        ((ChatItem)items.elementAt(index)).addMessage(mailID,
                                (mailID == 3 &&
                                 msgArea == 2 ?
                                 "Group Chat" :
                                 displayName), messageText.trim(),
                                seed,  age, status, clientType);
                    } else {

                        if (sendName.equals(displayName)) {
                            displayName = n.getDisplayName();
                        }

                        ((ChatItem)items.elementAt(index)).addMessage(mailID,
                                displayName, messageText.trim(), seed, age,
                                status, clientType);
                    }

                } else {
                    ChatItem newItem;

                    int i;
                    ChatEntry ce;
                    if (msgArea == 3 || msgArea == 2) {
                        newItem = new ChatItem(null, sendType,
                                                          areaName, msgArea, app);

                        if (areaName.equals(displayName)) {
                            mailID = 3;
                        }
                    } else {
                        if (messageID != -1) {
                            i = -1;
                            if (roster.indexOfMail(messageID) != -1) {
                                ce = roster.getEntry(roster.indexOfMail(messageID));
                                newItem = new ChatItem(ce, sendType,
                                                                  null,
                                                                  msgArea, app);
                            } else {
                                ce = new ChatEntry(sendName, -1, -1, 0);
                                ce.setField(57, sendName);

                                if (sendType == 4) {
                                    ce.setField(59, sendName);
                                }

                                if (sendType == 6) {
                                    ce.setField(75, sendName);
                                }

                                if (sendType == 8) {
                                    ce.setField(79, sendName);
                                }

                                if (sendType == 5) {
                                    ce.setField(77, sendName);
                                }

                                newItem = new ChatItem(ce,
                                        sendType,
                                        null,
                                        msgArea, app);
                            }
                        } else {
                            ce = new ChatEntry(sendName, -1, -1, 0);
                            ce.setField(57,
                                    sendName);

                            newItem = new ChatItem(ce, sendType,
                                    null,
                                    msgArea, app);
                        }
                    }

                    items.addElement(newItem);

                    index = items.size() - 1;

                    if (this.firstIndex == this.lastIndex) {
                        this.lastIndex = index;
                    }


                    ((ChatItem)items.elementAt(index)).addMessage(mailID,
                            (newItem.getDisplayName() != null ? newItem.getDisplayName() :
                             (mailID == 3 &&
                              newItem.getChatType() ==
                              2 ?
                              "Group Chat" :
                              areaName)), messageText.trim(),
                            seed, age, status, clientType);

                    if (msgArea == 3)
                    {
                        setSelectedIndex(index);
                        MainCanvas.menuMode = 6;
                    }
                }

                if (getSelectedIndex() != index &&
                    !((ChatItem)items.elementAt(index)).hasUnread()) {
                    ((ChatItem)items.elementAt(index)).setUnread(true);
                    app.markUnread();
                }
            }
            
            if (MainCanvas.getSetting(2) == 1) {
                AlertType.INFO.playSound(app.display);
            }
        }
    }

    /**
     * Paint the tab bar
     * @param g  Graphics
     */
    public void paintList(Graphics g) {
        synchronized (this) {
            synchronized (items) {
                boolean unseenLeft = false;

                for (int i = 0; i < rowHeight - 1; i++) {
                    int[] rgb = interpolateColor(197, 218, 247, 243, 248, 254,
                            i, 0, rowHeight - 2);

                    g.setColor(rgb[0], rgb[1], rgb[2]);

                    g.drawLine(0, i, panelWidth, i);
                }

                g.setColor(59, 97, 156);

                g.drawLine(0, rowHeight - 1, panelWidth, rowHeight - 1);

                if (firstIndex > -1) {
                    for (int i = 0; i < firstIndex; i++) {
                        if (((ChatItem)items.elementAt(i)).hasUnread()) {
                            unseenLeft = true;

                            break;
                        }
                    }

                    int base = rowHeight / 2 + 3;

                    g.setColor(0, 0, 0);

                    g.drawLine(1, base - 4, 5, base - 8);
                    g.drawLine(5, base - 8, 5, base);
                    g.drawLine(5, base, 1, base - 4);

                    if (unseenLeft && app.blinkOn) {
                        g.setColor(255, 128, 0);

                        g.drawLine(2, base - 4, 2, base - 4);
                        g.drawLine(3, base - 5, 3, base - 3);
                        g.drawLine(4, base - 6, 4, base - 2);
                    }
                }

                boolean unseenRight = false;

                if (lastIndex < items.size() - 1) {
                    for (int i = items.size() - 1; i > lastIndex; i--) {
                        if (((ChatItem)items.elementAt(i)).hasUnread()) {
                            unseenRight = true;

                            break;
                        }
                    }

                    int base = rowHeight / 2 + 3;

                    g.setColor(0, 0, 0);

                    g.drawLine(panelWidth - 2, base - 4, panelWidth - 6,
                               base - 8);
                    g.drawLine(panelWidth - 6, base - 8, panelWidth - 6, base);
                    g.drawLine(panelWidth - 6, base, panelWidth - 2, base - 4);

                    if (unseenRight && app.blinkOn) {
                        g.setColor(255, 128, 0);
                        g.drawLine(panelWidth - 5, base - 6, panelWidth - 5,
                                base - 2);
                        g.drawLine(panelWidth - 4, base - 5, panelWidth - 4,
                                base - 3);
                        g.drawLine(panelWidth - 3, base - 4, panelWidth - 3,
                                base - 4);
                    }
                }
                paintItems(g);
            }
        }
    }

    /**
     * Paint one tab with a vertical gradient fill and its title.
     * The selected tab and tabs with unread messages use other colors
     * @param x
     * @param itemNo
     * @param selected
     * @param g Graphics
     * @return the width of the tab
     */
    public int paintHeader(int x, int itemNo, boolean selected, Graphics g) {
        //Tab width
        int midPoint = (panelWidth - 12) / 2;

        g.setColor(59, 97, 156);

        g.drawLine(x, rowHeight - 1, x + rowHeight - 1, 0);
        g.drawLine(x + rowHeight - 1, 0, x + midPoint, 0);
        g.drawLine(x + midPoint, 0, x + midPoint, rowHeight - 1);

        g.setColor(255, 255, 255);

        g.drawLine(x + 2, rowHeight - 2, x + rowHeight - 1, 1);

        g.drawLine(x + rowHeight - 1, 1, x + midPoint - 1, 1);

        g.drawLine(x + midPoint - 1, 2, x + midPoint - 1,
                   selected ? rowHeight - 1 : rowHeight - 2);

        for (int i = 2; i <= rowHeight - 2; i++) {
            int[] rgb = null;

            if (selected) {
                rgb = interpolateColor(213, 230, 251, 142, 179, 231, i, 3,
                                       rowHeight - 1);
            } else if (itemNo != -1 && itemNo < items.size() &&
                       ((ChatItem)items.elementAt(itemNo)).hasUnread() && app.blinkOn) {
                rgb = interpolateColor(245, 194, 88, 255, 128, 0, i, 3,
                                       rowHeight - 2);
            } else {
                rgb = interpolateColor(228, 238, 252, 192, 216, 249,
                                       i, 3, rowHeight - 2);
            }

            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(x + rowHeight + 1 - i, i, x + midPoint - 2, i);
        }

        if (selected) {
            g.setColor(142, 179, 231);
            g.drawLine(x + 2, rowHeight - 1, x + midPoint - 1, rowHeight - 1);

            g.setColor(255, 255, 255);
            g.drawLine(x + 1, rowHeight - 1, x + 1, rowHeight - 1);
            g.drawLine(x + midPoint - 1, rowHeight - 1, x + midPoint - 1,
                       rowHeight - 1);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ?
                               Font.STYLE_BOLD : Font.STYLE_PLAIN,
                               Font.SIZE_SMALL));

        String typeString = "Friends";

        if (itemNo != -1) {
            if (((ChatItem)items.elementAt(itemNo)).getChatType() ==
                2) {
                typeString = "Group Chat";
            } else if (((ChatItem)items.elementAt(itemNo)).getChatType() ==
                       3) {
                typeString = ((ChatItem)items.elementAt(itemNo)).
                        getRoomName();
            } else {
                typeString = ((ChatItem)items.elementAt(itemNo)).
                        getDisplayName();
            }
        }

        typeString = MainCanvas.truncateToWidth(typeString, midPoint - rowHeight, g);

        g.setColor(0, 0, 0);

        g.drawString(typeString,
                     x + rowHeight +
                     (midPoint -
                      rowHeight) / 2 -
                     g.getFont().stringWidth(typeString) / 2, 2,
                     Graphics.TOP | Graphics.LEFT);

        return midPoint;
    }

    /**
     * Paints all of the visible tabs, the selected one last.
     * @param g Graphics
     */
    private void paintItems(Graphics g) {
        int startX = 8;

        int startX1 = 8;

        for (int x = this.firstIndex; x < this.lastIndex; x++) {
            startX += (ContactList.panelWidth - 12) / 2 -
                    ContactList.rowHeight / 2;
        }

        for (int x = this.lastIndex; x >= this.firstIndex; x--) {
            if (x == selectedIndex) {
                startX1 = startX;

                startX -= (panelWidth - 12) / 2 - rowHeight / 2;
            } else {
                startX -= paintHeader(startX, x, false, g) - rowHeight / 2;
            }

        }

        paintHeader(startX1, items.size() == 0 ? -1 : selectedIndex, true, g);
    }

    /**
     * Set the selected index to the specified one, updating the first and last indices
     * @param selectedIndex the new selected index
     */
    public void setSelectedIndex(int selectedIndex) {
        synchronized (this) {
            this.selectedIndex = selectedIndex;

            if (selectedIndex != -1) {

                this.firstIndex = selectedIndex - 1;
                this.lastIndex = selectedIndex;
            } else {

                this.firstIndex = -1;
                this.lastIndex = items.size() > 0 ? selectedIndex + 1 : -1;
            }
        }
    }

    /**
     * Calculate the interpolation of a color based on the start and end colors
     * @param r1 start red
     * @param g1 start green
     * @param b1 start blue
     * @param r2 end red
     * @param g2 end green
     * @param b2 end blue
     * @param posit current position
     * @param n start position
     * @param n1 end position
     * @return int[] of RGB
     */
    public static int[] interpolateColor(int r1, int g1, int b1,
                                         int r2, int g2, int b2, int posit,
                                         int n, int n1) {
        return new int[]
                {(r2 * (posit - n) + r1 * (n1 - posit)) / (n1 - n),
                (g2 * (posit - n) + g1 * (n1 - posit)) / (n1 - n),
                (b2 * (posit - n) + b1 * (n1 - posit)) / (n1 - n)};
    }

    /**
     * Move the selection in the tab bar
     * @param direction 1 moves to the previous tab, 2 to the next one
     */
    public void moveSelection(int direction) {
        synchronized (this) {
            if (direction == 1) {
                if (selectedIndex > -1) {
                    selectedIndex--;

                    if (selectedIndex < firstIndex) {
                        firstIndex--;
                        lastIndex--;
                    }
                }
            } else if (direction == 2) {
                if (selectedIndex < items.size() - 1) {
                    selectedIndex++;

                    if (selectedIndex > lastIndex) {
                        firstIndex++;
                        lastIndex++;
                    }
                }
            }

            if (getSelectedIndex() == -1) {
                MainCanvas.menuMode = 10;
            } else {
                if (((ChatItem)items.elementAt(getSelectedIndex())).hasUnread()) {
                    ((ChatItem)items.elementAt(selectedIndex)).setUnread(false);
                    app.markRead();
                }
                MainCanvas.menuMode = 6;
            }
        }
        // end block synchronized (this)
        ((Canvas)app).repaint();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bc");
        panelWidth = MainCanvas.screenWidth;
        rowHeight = MainCanvas.headerHeight;
    }

    public static void staticSuperCleaningRoutine() {
        panelWidth = 0;
        rowHeight = 0;
    }

}
