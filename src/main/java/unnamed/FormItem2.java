/*
 * Plain holder for one form choice: whether it is enabled and selected, its label, its description
 * and an integer code, all public for direct access.
 */
package unnamed;

import calrarel.CalraRel;

public class FormItem2 {
    public boolean enabled;
    public boolean selected;
    public String label;
    public String description;
    public int code;

    static {
        CalraRel.classLoaded("ce");
    }

    /**
     * Leaves selected at its default false; the five-argument constructor sets it explicitly.
     */
    public FormItem2(boolean enabled, String label, int code, String description) {
        this.enabled = enabled;
        this.label = label;
        this.code = code;
        this.description = description;
    }

    public FormItem2(boolean enabled, boolean selected, String label, int code, String description) {
        this.enabled = enabled;
        this.label = label;
        this.code = code;
        this.description = description;
        this.selected = selected;
    }

    // Hooks used by the CalraRel runtime.
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ce");
    }

    public static void staticSuperCleaningRoutine() {}
}
