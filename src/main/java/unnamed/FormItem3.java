/*
 * Holds one contact-list row's attributes as public fields, with kind fixed by the constructor
 * used: 1 (a contact), 0 (a group head), 4 (Mail) or 3 (Chat Rooms). After construction,
 * setProperty fills fields from numeric property ids and string values, parsing some of the
 * values as integers. setChecked and adjustDelta change state later, and hasText reports whether
 * any username is present.
 */
package unnamed;

import calrarel.CalraRel;

public class FormItem3 {
    public int contactId = -1;
    public int groupId;
    public String displayName;
    public String groupName;
    public String mobileNumber;
    public byte status;
    public String yahooUsername;
    public String gtalkUsername;
    public String username;
    public byte yahooStatus;
    public byte msnStatus;
    public byte presence;
    public byte hidden;
    public boolean collapsed;
    public int contactCount;
    public byte gtalkStatus;
    public String aimUsername;
    public String msnUsername;
    public byte aimStatus;
    public int kind;

    static {
        CalraRel.classLoaded("cv");
    }

    /**
     * Kind 1 item; the byte fields keep only the low 8 bits of their ints, so 200 is stored as
     * -56.
     */
    public FormItem3(String displayName, int presence, int groupId, int hidden) {
        this.kind = 1;
        this.displayName = displayName;
        this.groupId = groupId;
        this.presence = (byte) presence;
        this.hidden = (byte) hidden;
    }

    /**
     * Kind 0 item (a group head); contactCount seeds the field that adjustDelta later changes.
     */
    public FormItem3(String groupName, int groupId, boolean collapsed, int contactCount) {
        this.kind = 0;
        this.groupName = groupName;
        this.collapsed = collapsed;
        this.groupId = groupId;
        this.contactCount = contactCount;
    }

    /**
     * Kind 4 item; all other fields keep their defaults.
     */
    public FormItem3(String text) {
        this.kind = 4;
    }

    /**
     * Kind 3 item; all other fields keep their defaults.
     */
    public FormItem3() {
        this.kind = 3;
    }

    /**
     * Unknown ids are ignored. Numeric ids go through Integer.parseInt, which throws
     * NumberFormatException on non-numeric text and leaves the field unchanged. Byte fields wrap
     * outside -128..127, so '300' becomes 44.
     */
    public void setProperty(int propertyId, String value) {
        switch (propertyId) {
            case 1:
                this.mobileNumber = value;
                return;
            case 4:
                this.displayName = value;
                return;
            case 53:
                this.contactId = Integer.parseInt(value);
                return;
            case 54:
                this.groupId = Integer.parseInt(value);
                return;
            case 55:
                this.groupName = value;
                return;
            case 57:
                this.username = value;
                return;
            case 58:
                this.status = (byte) Integer.parseInt(value);
                return;
            case 59:
                this.msnUsername = value;
                return;
            case 60:
                this.msnStatus = (byte) Integer.parseInt(value);
                return;
            case 69:
                this.presence = (byte) Integer.parseInt(value);
                return;
            case 70:
                this.hidden = (byte) Integer.parseInt(value);
                return;
            case 75:
                this.yahooUsername = value;
                return;
            case 76:
                this.yahooStatus = (byte) Integer.parseInt(value);
                return;
            case 77:
                this.aimUsername = value;
                return;
            case 78:
                this.aimStatus = (byte) Integer.parseInt(value);
                return;
            case 79:
                this.gtalkUsername = value;
                return;
            case 80:
                this.gtalkStatus = (byte) Integer.parseInt(value);
                return;
            default:
                return;
        }
    }

    public void setChecked(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Direction 0 adds amount and any other value subtracts it, e.g. contactCount 5 with arguments
     * (1, 2) becomes 3.
     */
    public void adjustDelta(int direction, int amount) {
        if (direction == 0) {
            this.contactCount += amount;
        } else {
            this.contactCount -= amount;
        }
    }

    /**
     * True if any of the five usernames is non-null; an empty string still counts as text.
     */
    public boolean hasText() {
        return (this.username == null && this.msnUsername == null && this.yahooUsername == null && this.aimUsername == null && this.gtalkUsername == null) ? false : true;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cv");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
