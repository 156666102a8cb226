/*
 * Plain record of a position plus label, tag and kind slots; the constructor sets only x and y
 * and zeroes kind.
 */
package unnamed;

import calrarel.CalraRel;

public class Point
{
    public int x;
    public int y;
    public String label;
    public String tag;
    public int kind;
    
    Point(final int x, final int y) {
        kind = 0;
        this.x = x;
        this.y = y;
    }
    static {
        CalraRel.classLoaded("cj");
    }
    public static void staticClinitSuperClone() {
      CalraRel.classLoaded("cj");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
