package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Painter;

import calrarel.CalraRel;

/**
 * Popup list of SelectOption items. Rows firstVisible..lastVisible (inclusive) are drawn, cursor
 * is the highlighted row and selected is the chosen option.
 */
class ScrollList
{
    String label;
    int x, y;
    Vector items;
    
    int selected = 0;
    int cursor = 0;
    int width;
    /**
     * The window starts as row 0 only. restoreSelection or a move sets its real extent before a
     * full page is drawn.
     */
    int firstVisible = 0;
    int lastVisible = 0;
    
    static
    {
        CalraRel.classLoaded ("bs");
    }
    
    ScrollList (String label, int x, int y, int selected, int width, Vector options)
    {
        this.label = label;
        this.x = x;
        this.y = y;
        this.selected = selected;
        this.items = options;
        this.width = width;
    }
    
    //draw the selection box
    //g - the graphics object to draw into
    //x1, y1, x2, y2 - the co-ordinates of the top, left & bottom, right corners of the box
    //selected - true if this box is selected
    public void drawItem (Graphics g, int x1, int y1, int x2, int y2, boolean selected)
    {
        //draw background
        Painter.drawBox (g,x1,x2,y1,y2);
        
        //draw rectangle around box if box is selected
        if (selected)
            Painter.drawSelectionFrame (g,x1,x2,y1,y2);
        
        //set text properties
        g.setColor (0,0,0);
        // The text shown comes from the selected field, not the selected parameter, which only
        // controls the frame.
        g.setFont (Font.getFont (Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        //draw a down arrow at the right of the box
        MainCanvas.drawDownArrow (g,x2-10,y1+HtmlPage.rowHeight/2);
        //draw the text of the selected option
        g.drawString (MainCanvas.truncateText (((SelectOption)items.elementAt(this.selected)).label,x2-x1-10,g), x1+2, y1+1, g.TOP|g.LEFT);
    }
    
    public void paint (Graphics g)
    {
        // The popup is centred on screen and is always one page tall, even when the list has fewer
        // rows.
        int realHeight = HtmlPage.linesPerPage * HtmlPage.rowHeight; 
        int realX = HtmlPage.screenWidth/2 - width/2; 
        
        int realY = HtmlPage.screenHeight/2 - realHeight/2; 
        int realYactual = realY; 
        
        //fill white background
        g.setColor (255,255,255);
        g.fillRect (realX,realY,width,realHeight);
        
        // The range is inclusive. With an empty list, updateLastVisible sets lastVisible to -1, so
        // no row is drawn.
        for (int i=firstVisible; i<=lastVisible; i++)
        {
            if (i == cursor)
            {
                //draw grey background
                g.setColor (226, 226, 226);
                g.fillRect (realX,realY,width,HtmlPage.rowHeight);
                
                //truncate the text and draw label
                g.setColor (0,0,0);
                // Text starts 16 px in, right of the 12 px tick column. Its width loses rowHeight
                // plus 4 for that column.
                g.drawString (MainCanvas.truncateText (((SelectOption)items.elementAt(i)).label,width-4-HtmlPage.rowHeight,g), realX+4+12, realY, g.TOP|g.LEFT);
                
                //draw the tick next to the selected option
                if (i == selected)
                {
                    //draw a tick in the box
                    g.drawRGB (MainCanvas.getIconPixels(1),0,12, realX+HtmlPage.rowHeight/2-6, realY+(HtmlPage.rowHeight-12)/2, 12, 12, true);
                }
            }
            else
            {
                g.setColor (0,0,0);
                g.drawString (MainCanvas.truncateText (((SelectOption)items.elementAt(i)).label,width-4-HtmlPage.rowHeight,g), realX+4+12, realY, g.TOP|g.LEFT);
                //draw the tick next to the selected option
                if (i == selected)
                {
                    // The 12x12 tick is centred in a rowHeight-wide square at the row's left. With
                    // rowHeight 20 it sits at realX+4, realY+4.
                    g.drawRGB (MainCanvas.getIconPixels(1),0,12, realX+HtmlPage.rowHeight/2-6, realY+(HtmlPage.rowHeight-12)/2, 12, 12, true);
                }
            }
            
            //increment screen y co-ordinate
            realY += HtmlPage.rowHeight;
            
        }
        
        g.setColor (0,0,0);
        g.drawRect (realX,realYactual,width,realHeight);
    }
    
    public void moveDown()
    {
        // At the bottom of the window: wrap to the top at the end of the list, otherwise scroll
        // the window down one row.
        if (cursor == lastVisible)
        {
            if (lastVisible == items.size()-1) //cursor is at the end of the list
            {
                firstVisible = 0;
                cursor = 0;
                updateLastVisible();
            }
            else {
                cursor++;
                lastVisible++;
                updateFirstVisible();
            }
        }
        else
            cursor++;
    }
    
    public void moveUp()
    {
        // At the top of the window: wrap to the last item at the start of the list, otherwise
        // scroll the window up one row.
        if (cursor == firstVisible)
        {
            if (firstVisible == 0) //cursor is at the top of the list
            {
                cursor = items.size()-1;
                lastVisible = items.size()-1;
                updateFirstVisible();
            }
            else {
                cursor--;
                firstVisible--;
                updateLastVisible();
            }
        }
        else
            cursor--;
    }
    
    public void saveSelection()
    {
        synchronized (this){
            // Commits the highlighted row as the chosen option.
            selected = cursor;
        }
    }
    
    public void restoreSelection()
    {
        cursor = selected;
        
        // If the chosen row is on the first page, show from the top. Otherwise it becomes the
        // bottom visible row: linesPerPage 5 and selected 7 show rows 3 to 7.
        if (cursor < HtmlPage.linesPerPage)
        {
            firstVisible = 0;
            updateLastVisible();
        }
        else {
            lastVisible = cursor;
            updateFirstVisible();
        }
    }
    
    private void updateFirstVisible()
    {
        // The window ends at lastVisible and is clamped at 0. With linesPerPage 5, lastVisible 7
        // gives 3 and lastVisible 2 gives 0.
        if (lastVisible - (HtmlPage.linesPerPage-1) <= 0) //if the number of lines on this page is greater than the number of lines available
            firstVisible = 0;
        else
            firstVisible = lastVisible - (HtmlPage.linesPerPage-1);
    }
    
    private void updateLastVisible()
    {
        // Clamped to the last item. With linesPerPage 5, 3 items and firstVisible 0 this gives 2.
        if (firstVisible + (HtmlPage.linesPerPage-1) >= items.size()-1) //if the number of lines on this page is greater than the number of lines available
            lastVisible = items.size()-1;
        else
            lastVisible = firstVisible + (HtmlPage.linesPerPage-1);
    }
    
    public static void staticClinitSuperClone ()
    {
        CalraRel.classLoaded ("bs");
    }
    
    public static void staticSuperCleaningRoutine ()
    {
    }
}
