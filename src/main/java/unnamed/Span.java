/*
 * Records a start/end pair with depth, label and tooltip fields; the constructor sets only start
 * and end, and depth starts at zero.
 */
package unnamed;

import calrarel.CalraRel;

public class Span
{
    public int start, end, depth = 0;
    public String label, tooltip;

// static
	static
	{
		CalraRel.classLoaded("b");
	}
	
// class body begin

    Span (int _start, int _end)
    {
        start = _start;
        end = _end;
    }

// class body end

// static
	public static void staticClinitSuperClone() 
	{
		CalraRel.classLoaded("b");
	}
	public static void staticSuperCleaningRoutine() 
	{
	}
}
