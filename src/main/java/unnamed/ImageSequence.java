/*
 * Collects Images in the order they are added and returns the one at the package-visible index, or
 * null when none have been added.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

class ImageSequence
{
    Vector images = new Vector(1);
    int index = 0;
    
    static
    {
        CalraRel.classLoaded ("bw");
    }
    
    public void addImage (Image image)
    {
        images.addElement (image);
    }
    
    public int getCount ()
    {
        return images.size();
    }
    
    public Image getCurrent ()
    {
        // Keeps elementAt from being called on an empty Vector.
        if (getCount() == 0)
            return null;
        return (Image)images.elementAt (index);
    }
    
    public static void staticClinitSuperClone ()
    {
        CalraRel.classLoaded ("bw");
    }
    
    public static void staticSuperCleaningRoutine ()
    {
    }
}
