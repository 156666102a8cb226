/*
 * Pairs a key string with a value; HttpRequest2 reads a select field's chosen option from one of these.
 */
package unnamed;

import calrarel.CalraRel;

public class KeyValuePair2 {
    public String key;
    public String value;

    static {
        CalraRel.classLoaded("cr");
    }

    KeyValuePair2(String k, String v) {
        this.key = k;
        this.value = v;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cr");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
