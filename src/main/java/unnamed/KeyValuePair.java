/*
 * Keeps one name string and one value string together in public fields, taken as given by the
 * constructor and open to direct reads and writes.
 */
package unnamed;

import calrarel.CalraRel;

/** A pair of strings kept together. */
class KeyValuePair {
    public String name;
    public String value;

    static {
        CalraRel.classLoaded("ch");
    }

    /** Constructs a new KeyValuePair.
     * @param name Name attribute.
     * @param value Value attribute.
     */
    KeyValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    // Hooks used by the CalraRel runtime.
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ch");
    }

    public static void staticSuperCleaningRoutine() {}
}
