package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Holds a list of images and the index of the current one.
 */
class ImageSequence2 {  

  Vector images = new Vector(1); // Images in the sequence.
  int currentIndex = 0;

  static {
    CalraRel.classLoaded("da");
  }

  public void addImage(Image image) {
      images.addElement(image);
  }

  public int getImageCount() {
    return images.size();
  }

  public Image getCurrentImage() {
    if(getImageCount() == 0) {
      return null;
    }

    // currentIndex is not range-checked. It must stay below getImageCount(), or elementAt throws
    // ArrayIndexOutOfBoundsException.
    return (Image)images.elementAt(currentIndex);
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("da");
  }

  public static void staticSuperCleaningRoutine() {}

}
