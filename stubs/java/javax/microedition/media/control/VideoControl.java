/*
 * Stand-in for the JSR-135 (Mobile Media API) interface of the same name, which MicroEmulator
 * 2.0.4 does not provide (it has no video capture). Written from the JSR-135 signatures: controls
 * where and how video is shown, and takes snapshots of it.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    /**
     * Mode for initDisplayMode: the video is drawn straight onto the Canvas given as the
     * argument.
     */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();

    /**
     * Returns the current frame encoded as asked by imageType, e.g.
     * "encoding=jpeg&width=160&height=120", or in the default format when imageType is null.
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
