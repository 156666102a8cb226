/*
 * Plain holder of shared UI state: offsets, cursor position, scroll offset, a frame counter and
 * references to an image, a menu, a dialog and other UI objects; loading the class reports "u" to
 * CalraRel.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

class AppState {
int background;
int offsetX;
int offsetY;
int cursorX;
int cursorY;
int scrollOffset;
int frameCount;
public Image image;
public Panel panel;
public ValueParam view;
public HiddenParam input;
public ListMenu menu;
public WrappedText dialog;
public CheckBoxField game;

static{
	CalraRel.classLoaded("u");
}

public static void staticClinitSuperClone(){
	CalraRel.classLoaded("u");
}

public static void staticSuperCleaningRoutine(){}
} // Ende class AppState
