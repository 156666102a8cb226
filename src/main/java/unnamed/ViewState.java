/*
 * Groups a position, offset, size and index with public references to an image and several page
 * elements, and has no behaviour of its own beyond reporting its load to CalraRel under the tag
 * by.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

class ViewState
{
    int x, y;
    int offsetX, offsetY;
    int width, height;
    int index;
    
    public Image image;
    public SubmitButton frame;
    public CheckBoxItem footer;
    public TextAreaBox header;
    public ScrollList list;
    public TextInputBox scrollBar;
    public TextRun panel;
    
    static
    {
        CalraRel.classLoaded ("by");
    }
    
    public static void staticClinitSuperClone ()
    {
        CalraRel.classLoaded ("by");
    }
    
    public static void staticSuperCleaningRoutine ()
    {
    }
}
