package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.TextFieldFrame;

import calrarel.CalraRel;

class WrappedText {

  public String caption;
  public String text;
  public String hint;

  /**
   * Text past this many lines is dropped without any marker.
   */
  public int maxLines = 1;

  public int maxWidth = 5;

  public int boxWidth = 320;

  static {
    CalraRel.classLoaded("d");
  }
    
  public void drawText(Graphics g, int x, int y, int w, int h, boolean selected) {
    TextFieldFrame.drawFrame(g, x, w, y, h);
    
    if(selected) {
      // The highlight covers maxWidth pixels from x, not the full frame width w.
      TextFieldFrame.drawHighlight(g, x, x + maxWidth, y, h);
    }
    
    // Null or empty text draws only the frame.
    if(text == null || text.length() <= 0)
      return;
    
    g.setColor(0,0,0);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    
    Font f = g.getFont();
    char text_split[] = new char[text.length()];
    text.getChars(0,text.length(),text_split, 0);  

    int width = 0, height = 0, 
    line = 1, i = 0, gap = 1;

    // Write text, wrapping when line too wide.
    y++; int drawX = x + 2;
    
    // Write text out char by char so we can wrap whenever we like
    // Loop through text
    while(i < text_split.length)
    {
      char array_c = text_split[i];
      int sub = f.charWidth(array_c);
 
      // Add this character's width to the line width
      width += sub;
 
      // Wrap when the line gets wider than maxWidth
      if(width > maxWidth)
      {
        // Stop once the last allowed line is full
        if(line >= maxLines)
          return;

        // Otherwise start a new line holding only this character
        line++;
        // Lines are spaced by the font height plus a one-pixel gap.
        y += f.getHeight() + gap;
        width = sub;
        drawX = x + 2; // Set back to left hand side
      }
      g.drawChar(array_c, drawX, y,
              Graphics.TOP | Graphics.LEFT);
        
      // The next character starts after the line width so far. With maxWidth 100 and 6-pixel
      // characters, 16 fit on a line and the 17th wraps.
      drawX = width + x + 2;
      
      i++;
           
    }
      
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("d");
  }

  public static void staticSuperCleaningRoutine() {}
  
}
