/*
 * Captures a Graphics context's current font style, size and colour together with some text, then
 * redraws that text with those attributes later, optionally highlighted as a touched link.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

class TextRun2
{
    public int style = 0;
    public String text;
    public int color, size;

// static
	static
	{
		CalraRel.classLoaded("ad");
	}
	
// class body begin

    TextRun2 (Graphics g, String _text)
    {
        style = g.getFont().getStyle();
        text = _text;
        color = g.getColor();
        size = g.getFont().getSize();
    }

    public void draw (Graphics g, int x, int y, boolean touched)
    {
        // The face is always proportional, whatever face g had when the run was captured.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, style, size));

        if (touched)
        {
            g.setColor(0xD5E3FA);
            g.fillRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
            g.setColor(0, 0, 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
            // Drawing a touched run also sets the shared status text as a side effect.
            ChatSession.statusText = "Open link";
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

// class body end

// static
	public static void staticClinitSuperClone() 
	{
		CalraRel.classLoaded("ad");
	}
	public static void staticSuperCleaningRoutine() 
	{
	}
}
