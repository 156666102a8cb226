package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Holds an image and the panels of a single screen.
 */
class ScreenLayout {

    /**
     * Position and sizes start at 0, and nothing in this class sets them.
     */
    int originX, originY;
    int width, height, spacing, selectedIndex, rowCount;
    
    // Screen Images //
    public Image icon;
    
    // Possible Panels //
    public TextItem textPanel;
    /**
     * This class assigns none of the panels, so each stays null until assigned.
     */
    public TextInputBox menuPanel;
    public PairField imagePanel;
    public ScrollList2 list;
    public WrappedText2 toolBar;
    public CheckField statusBar;

    static {
        CalraRel.classLoaded("dc");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dc");
    }

    public static void staticSuperCleaningRoutine() {}

}
