/*
 * A scrolling pick list of KeyValuePair2 entries, drawn as a box centred on the screen using the
 * sizes held in ScrollableHtmlPage (lineStep, linesPerPage, screenWidth, screenHeight). paint
 * draws only the entries from firstVisible to lastVisible. moveUp and moveDown move cursorIndex
 * and shift that window with it. saveSelection copies the cursor into savedIndex, and
 * restoreSelection rebuilds the cursor and window from savedIndex. Both window bounds start at 0,
 * so paint shows just the first entry until a move or restoreSelection widens the window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.StringUtil;
import com.quavovia.Roshan.MainCanvas2;

import calrarel.CalraRel;

class ScrollList2 {

  String label;
  int left, top;
  Vector items;
  /**
   * Index of the committed entry: drawEntry shows its key, and paint marks it with the sprite
   * icon.
   */
  int savedIndex = 0;
  int cursorIndex = 0;
  int width; 
  /**
   * firstVisible and lastVisible are inclusive bounds of the drawn window, at most linesPerPage
   * entries apart.
   */
  int firstVisible = 0;
  int lastVisible = 0;
  
  static {
    CalraRel.classLoaded("cw");
  }
  
  ScrollList2(String n, int x, int y, int i, int w, Vector list)
  {
    this.label = n;
    this.left = x;
    this.top = y;
    this.savedIndex = i;
    this.items = list;
    width = w;
  }
  
  public void drawEntry(Graphics g, int x, int y, int w, int h, boolean selected)
  {

    StringUtil.drawFrame(g, x, w, y, h);
    
    if(selected)
    {
      StringUtil.drawHighlight(g, x, w, y, h);
    }
  
    g.setColor(0,0,0);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    // The arrow sits 10 px in from w, half a lineStep below the top of the field.
    MainCanvas2.drawDownArrow(g, w - 10, y + ((ScrollableHtmlPage.lineStep)/ 2 ) );

    // Shows the saved entry rather than the cursor entry, truncated to fit w - x - 10 pixels.
    g.drawString(MainCanvas2.truncateText( ((KeyValuePair2) items.elementAt(savedIndex)).key ,
      w - x - 10, g), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
  
  }
  
  public void paint(Graphics g)
  {
    int entryHeight = ScrollableHtmlPage.lineStep;
    // The box is always linesPerPage rows tall, even when fewer entries are visible.
    int buttonHeight = ScrollableHtmlPage.linesPerPage * entryHeight;
    // Centring example: screenWidth 240 and width 200 give startX 20.
    int startX = ((ScrollableHtmlPage.screenWidth / 2) - (width /2));
    int startY = ((ScrollableHtmlPage.screenHeight / 2) - (buttonHeight /2));
    
    int x = startX, y = startY;
    
    
    // Clear list area
    g.setColor(255, 255, 255);
    g.fillRect(startX, startY, width, buttonHeight);
    

    for(int i = firstVisible; i <= lastVisible; i++)
    {
      if(i == cursorIndex) {
        g.setColor(226, 226, 226);
        g.fillRect(x, y, width, entryHeight);
      }
      
      g.setColor(0, 0, 0);      
      // Text starts 16 px from the left edge so the 12 px icon column stays clear.
      g.drawString( MainCanvas2.truncateText( ((KeyValuePair2) items.elementAt(i)).key  , 
          width - 4 - entryHeight, g), x + 4 + 12, y, Graphics.TOP | Graphics.LEFT);
  
      // Mark the saved entry with a 12x12 icon.
      if(i == savedIndex) {
        // Centres the 12x12 icon on x + entryHeight/2; with entryHeight 20 it is drawn at (x + 4,
        // y + 4).
        g.drawRGB(MainCanvas2.getSprite(1), 0, 12, (x + (entryHeight/2)) - 6,
            (y + ((entryHeight - 12) / 2) ), 12, 12, true);
      }
          
      y += entryHeight;
    }

    // Draw list border.
    g.setColor(0, 0, 0);
    g.drawRect(startX, startY,
        width, buttonHeight);
    

  }
  
  public void moveDown()
  {
    // The cursor is on the bottom row, so the window must either wrap to the top or scroll down by
    // one.
    if(cursorIndex == lastVisible)
    {
      // At the last entry wrap around to the top.
      if(lastVisible == items.size()-1)
      {
        firstVisible = 0;
        cursorIndex = 0;
        adjustLastVisible();
      }
      else
      {
        // Example: linesPerPage 5, window 0..4, cursor 4, 10 items gives cursor 5, window 1..5.
        cursorIndex++;
        lastVisible++;
        adjustFirstVisible();
      }
    }
    else
      cursorIndex++;
  }

  public void moveUp()
  {
    if(cursorIndex == firstVisible)
    {
      // At the first entry wrap around to the bottom.
      if(firstVisible == 0)
      {
        // Wrapping jumps to the last item and fills the window upward from it.
        cursorIndex = items.size()-1;
        lastVisible = items.size()-1;
        adjustFirstVisible();
      }
      else
      {
        cursorIndex--;
        firstVisible--;
        adjustLastVisible();
      }
    }
    else
      cursorIndex--;
  }

  public void saveSelection()
  {
      synchronized(this) {
        savedIndex = cursorIndex;  
      }
      
  }  

  public void restoreSelection()
  {
    cursorIndex = savedIndex;
    // A saved index inside the first page keeps the window at the top; otherwise the window ends
    // on it, e.g. linesPerPage 5 and savedIndex 7 give window 3..7.
    if(cursorIndex < ScrollableHtmlPage.linesPerPage)
    {
      firstVisible = 0;
      adjustLastVisible();
    }
    else
    {
      lastVisible = cursorIndex;
      adjustFirstVisible();
    }
  }

  private void adjustFirstVisible()
  {
    // Clamps at 0 so a short list never gets a negative first index.
    if( lastVisible - (ScrollableHtmlPage.linesPerPage - 1) <= 0)
      firstVisible = 0;
    else
      firstVisible = lastVisible - (ScrollableHtmlPage.linesPerPage - 1);
  }

  private void adjustLastVisible()
  {
    // Clamps to the last item when fewer than linesPerPage entries remain.
    if( firstVisible + (ScrollableHtmlPage.linesPerPage - 1) >= items.size() -1)
      lastVisible = items.size() -1;
    else
      lastVisible = firstVisible + (ScrollableHtmlPage.linesPerPage - 1);
  }    
  
  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("cw");
  }

  public static void staticSuperCleaningRoutine() {}
  
}
