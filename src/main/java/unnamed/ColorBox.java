/*
 * Paints a filled rectangle of one colour, shifted by a given origin; color -1 means paint
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ColorBox
{
    public int left, top, right, bottom;
    public int color = -1;

// static
	static
	{
		CalraRel.classLoaded("aa");
	}
	
// class body begin

    ColorBox (int _color, int _left, int _top)
    {
        color = _color;
        left = _left;
        top = _top;
    }

    public void paint (Graphics g, int x, int y)
    {
        if (color == -1) return;

        g.setColor(color);
        // Size is right-left by bottom-top; the constructor never sets right or bottom, so they
        // stay 0 until a caller assigns them.
        g.fillRect(left + x, top + y, right - left, bottom - top);
    }

// class body end

// static
	public static void staticClinitSuperClone() 
	{
		CalraRel.classLoaded("aa");
	}
	public static void staticSuperCleaningRoutine() 
	{
	}
}
