/*
 * Plain record of a position plus label, data and state slots; the constructor sets only x and y
 * and zeroes state.
 */
package unnamed;

import calrarel.CalraRel;

public class Point
{
    public int x;
    public int y;
    public String label;
    public String data;
    public int state;
    
    Point(final int x, final int y) {
        state = 0;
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
