/*
 * Holds one item's attributes as public fields, with kind fixed by the constructor used: 1, 0, 4
 * or 3. After construction, setProperty fills fields from numeric property ids and string values,
 * parsing some of the values as integers. setChecked and adjustDelta change state later, and
 * hasText reports whether any descriptive text is present.
 */
package unnamed;

import calrarel.CalraRel;

public class FormItem3 {
    public int itemId = -1;
    public int number;
    public String title;
    public String url;
    public String name;
    public byte type;
    public String subtitle;
    public String value;
    public String description;
    public byte maxValue;
    public byte minValue;
    public byte red;
    public byte green;
    public boolean checked;
    public int delta;
    public byte rowSpan;
    public String prompt;
    public String hint;
    public byte step;
    public int kind;

    static {
        CalraRel.classLoaded("cv");
    }

    /**
     * Kind 1 item; the byte fields keep only the low 8 bits of their ints, so 200 is stored as
     * -56.
     */
    public FormItem3(String itemTitle, int itemRed, int itemGreen, int itemBlue) {
        this.kind = 1;
        this.title = itemTitle;
        this.number = itemGreen;
        this.red = (byte) itemRed;
        this.green = (byte) itemBlue;
    }

    /**
     * Kind 0 item: the delta argument goes into number, and startIndex seeds the delta field that
     * adjustDelta later changes.
     */
    public FormItem3(String text, int delta, boolean checked, int startIndex) {
        this.kind = 0;
        this.url = text;
        this.checked = checked;
        this.number = delta;
        this.delta = startIndex;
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
                this.name = value;
                return;
            case 4:
                this.title = value;
                return;
            case 53:
                this.itemId = Integer.parseInt(value);
                return;
            case 54:
                this.number = Integer.parseInt(value);
                return;
            case 55:
                this.url = value;
                return;
            case 57:
                this.description = value;
                return;
            case 58:
                this.type = (byte) Integer.parseInt(value);
                return;
            case 59:
                this.hint = value;
                return;
            case 60:
                this.minValue = (byte) Integer.parseInt(value);
                return;
            case 69:
                this.red = (byte) Integer.parseInt(value);
                return;
            case 70:
                this.green = (byte) Integer.parseInt(value);
                return;
            case 75:
                this.subtitle = value;
                return;
            case 76:
                this.maxValue = (byte) Integer.parseInt(value);
                return;
            case 77:
                this.prompt = value;
                return;
            case 78:
                this.step = (byte) Integer.parseInt(value);
                return;
            case 79:
                this.value = value;
                return;
            case 80:
                this.rowSpan = (byte) Integer.parseInt(value);
                return;
            default:
                return;
        }
    }

    public void setChecked(boolean isChecked) {
        this.checked = isChecked;
    }

    /**
     * Direction 0 adds amount and any other value subtracts it, e.g. delta 5 with arguments (1, 2)
     * becomes 3.
     */
    public void adjustDelta(int direction, int amount) {
        if (direction == 0) {
            this.delta += amount;
        } else {
            this.delta -= amount;
        }
    }

    /**
     * True if any of the five text fields is non-null; an empty string still counts as text.
     */
    public boolean hasText() {
        return (this.description == null && this.hint == null && this.subtitle == null && this.prompt == null && this.value == null) ? false : true;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cv");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
