/*
 * Holds a name and a value; HttpRequest reads the value of a ListMenu's selected item from it.
 */
package unnamed;

import calrarel.CalraRel;

public class NameValuePair {
    public String name;
    public String value;

    static {
        CalraRel.classLoaded("j");
    }
    
    NameValuePair(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("j");
    }

    public static void staticSuperCleaningRoutine() {}
}
