/*
 * Fills one rectangle in a single colour, offset by the origin passed to paint; color -1 turns
 * painting off.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class LineHighlight
{
    public int left, top, right, bottom;
    public int color = -1;

// static
	static
	{
		CalraRel.classLoaded("bb");
	}
	
// class body begin

    LineHighlight(int _color, int _left, int _top)
    {
        color = _color;
        left = _left;
        top = _top;
    }

    public void paint (Graphics g, int x, int y)
    {
        if (color == -1) return;

        g.setColor(color);
        // Width and height are right-left and bottom-top; right and bottom stay 0 until assigned,
        // since the constructor sets neither.
        g.fillRect(left + x, top + y, right - left, bottom - top);
    }

// class body end

// static
	public static void staticClinitSuperClone() 
	{
		CalraRel.classLoaded("bb");
	}
	public static void staticSuperCleaningRoutine() 
	{
	}
}
