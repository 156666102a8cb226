package unnamed;

import calrarel.CalraRel;

/**
 * Pair of strings
 */
class StringPair {

    public String key;
    public String value;

    static {
        CalraRel.classLoaded("bd");
    }

    /**
     * Constructor
     * @param S1 key
     * @param S2 value
     */
    StringPair(String S1, String S2) {
        key = S1;
        value = S2;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bd");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
