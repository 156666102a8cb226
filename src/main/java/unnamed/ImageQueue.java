/*
 * Collects images in a Vector in the order they are added and returns the image at index, which
 * starts at 0, so by default the first image added is returned.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

class ImageQueue {
	
Vector images=new Vector(1);
int index=0;

static{
	CalraRel.classLoaded("s");
}

public void addImage(Image i){
	images.addElement(i);
}

public int getCount(){
	return images.size();
}

public Image getCurrentImage(){
	// An empty queue gives null here instead of letting elementAt throw.
	if(getCount()==0){
		return null;
	}
	else{
		Image i=(Image)images.elementAt(index);
		return i;
	}
}

public static void staticClinitSuperClone(){
	CalraRel.classLoaded("s");
}

public static void staticSuperCleaningRoutine(){}
} // Ende class ImageQueue
