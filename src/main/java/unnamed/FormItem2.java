/*
 * Plain holder for one form choice: whether it is enabled and checked, its text, its label and an
 * integer type, all public for direct access.
 */
package unnamed;

import calrarel.CalraRel;

public class FormItem2 {
    public boolean enabled;
    public boolean checked;
    public String text;
    public String label;
    public int type;

    static {
        CalraRel.classLoaded("ce");
    }

    /**
     * Leaves checked at its default false; the five-argument constructor sets it explicitly.
     */
    public FormItem2(boolean enabled, String label, int code, String description) {
        this.enabled = enabled;
        this.text = label;
        this.type = code;
        this.label = description;
    }

    public FormItem2(boolean enabled, boolean selected, String label, int code, String description) {
        this.enabled = enabled;
        this.text = label;
        this.type = code;
        this.label = description;
        this.checked = selected;
    }

    // Hooks used by the CalraRel runtime.
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ce");
    }

    public static void staticSuperCleaningRoutine() {}
}
