/*
 * Part of the stand-in for JSR-135 video capture, which MicroEmulator 2.0.4 lacks (see
 * Manager): the fake camera that Manager.createPlayer gives for "capture://video" and
 * "capture://image". It follows the Player life cycle (UNREALIZED, REALIZED, PREFETCHED,
 * STARTED, CLOSED) and is its own VideoControl. The viewfinder is an ImageItem showing a test
 * pattern, and getSnapshot encodes the same pattern at the size asked for.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

/**
 * Unlike a real JSR-135 capture player, this one reads no device: the viewfinder and every
 * snapshot are computed by pattern, so the picture never changes between frames except in size
 * and, on screen, with the visible flag.
 */
class CameraPlayer implements Player, VideoControl {
    /**
     * Size of the camera's own frames: the viewfinder's size until setDisplaySize, and the
     * snapshot size when the request names none.
     */
    private static final int SOURCE_WIDTH = 160;
    private static final int SOURCE_HEIGHT = 120;

    /**
     * Colours of the eight vertical bars in the upper part of the pattern.
     */
    private static final int[] BARS = {
        0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000
    };

    private int state = UNREALIZED;
    private Vector listeners = new Vector();
    /**
     * The viewfinder, or null until initDisplayMode.
     */
    private ImageItem item;
    private int displayWidth = SOURCE_WIDTH;
    private int displayHeight = SOURCE_HEIGHT;
    private boolean visible = true;

    // Player

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            notifyListeners(PlayerListener.STARTED, new Long(TIME_UNKNOWN));
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, new Long(TIME_UNKNOWN));
        }
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, new Long(TIME_UNKNOWN));
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
        notifyListeners(PlayerListener.CLOSED, null);
        listeners.removeAllElements();
    }

    /**
     * A live camera cannot be positioned.
     */
    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        throw new MediaException("the camera cannot be positioned");
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public synchronized String getContentType() {
        checkRealized();
        return "video/x-raw";
    }

    /**
     * A live camera has no end to loop from; only the argument and the state are checked.
     */
    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("the player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    // Controllable: "VideoControl" or "GUIControl", short or with the package name.

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] {this};
    }

    public synchronized Control getControl(String controlType) {
        checkRealized();
        if (controlType == null) {
            throw new IllegalArgumentException("controlType is null");
        }
        String name = controlType.indexOf('.') == -1
                ? "javax.microedition.media.control." + controlType : controlType;
        if (name.equals(VideoControl.class.getName()) || name.equals(GUIControl.class.getName())) {
            return this;
        }
        return null;
    }

    // VideoControl

    /**
     * Only the lcdui Item mode (USE_GUI_PRIMITIVE with a null or "javax.microedition.lcdui.Item"
     * argument) is offered.
     */
    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (item != null) {
            throw new IllegalStateException("display mode already set");
        }
        if (mode != USE_GUI_PRIMITIVE
                || (arg != null && !"javax.microedition.lcdui.Item".equals(arg))) {
            throw new IllegalArgumentException("unsupported display mode");
        }
        item = new ImageItem(null, viewfinderImage(), ImageItem.LAYOUT_CENTER, "camera");
        return item;
    }

    /**
     * The Item is placed by its Form, so the location is ignored and reads as 0, 0.
     */
    public synchronized void setDisplayLocation(int x, int y) {
        checkDisplayMode();
    }

    public synchronized int getDisplayX() {
        checkDisplayMode();
        return 0;
    }

    public synchronized int getDisplayY() {
        checkDisplayMode();
        return 0;
    }

    public synchronized void setVisible(boolean visible) {
        checkDisplayMode();
        this.visible = visible;
        item.setImage(viewfinderImage());
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        checkDisplayMode();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("display size " + width + "x" + height);
        }
        displayWidth = width;
        displayHeight = height;
        item.setImage(viewfinderImage());
    }

    public synchronized void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        checkDisplayMode();
        if (fullScreenMode) {
            throw new MediaException("full-screen video is not supported");
        }
    }

    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }

    public synchronized int getDisplayWidth() {
        checkDisplayMode();
        return displayWidth;
    }

    public synchronized int getDisplayHeight() {
        checkDisplayMode();
        return displayHeight;
    }

    /**
     * imageType is "encoding=jpeg" or "encoding=png", optionally followed by "&width=W" and
     * "&height=H"; null means a JPEG of the source size.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        // Unlike JSR-135, where getSnapshot throws SecurityException when the caller lacks the
        // snapshot permission, this stub makes no permission check; it refuses only a closed
        // player.
        synchronized (this) {
            checkNotClosed();
        }
        String encoding = "jpeg";
        int width = SOURCE_WIDTH;
        int height = SOURCE_HEIGHT;
        if (imageType != null) {
            encoding = null;
            int start = 0;
            while (start <= imageType.length()) {
                int end = imageType.indexOf('&', start);
                if (end == -1) {
                    end = imageType.length();
                }
                String parameter = imageType.substring(start, end);
                int equals = parameter.indexOf('=');
                String key = equals == -1 ? parameter : parameter.substring(0, equals);
                String value = equals == -1 ? "" : parameter.substring(equals + 1);
                if (key.equals("encoding")) {
                    encoding = value;
                } else if (key.equals("width")) {
                    width = parseSize(value, imageType);
                } else if (key.equals("height")) {
                    height = parseSize(value, imageType);
                }
                start = end + 1;
            }
            if (!"jpeg".equals(encoding) && !"png".equals(encoding)) {
                throw new MediaException("unsupported snapshot type: " + imageType);
            }
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pattern(width, height), 0, width);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes);
            boolean written = ImageIO.write(image, encoding, stream);
            stream.close();
            if (!written) {
                throw new MediaException("no " + encoding + " encoder");
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private static int parseSize(String value, String imageType) throws MediaException {
        int size;
        try {
            size = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            size = 0;
        }
        if (size <= 0) {
            throw new MediaException("bad size in snapshot type: " + imageType);
        }
        return size;
    }

    /**
     * The viewfinder picture at the display size; blank (white) while not visible.
     */
    private Image viewfinderImage() {
        int[] rgb;
        if (visible) {
            rgb = pattern(displayWidth, displayHeight);
        } else {
            rgb = new int[displayWidth * displayHeight];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = 0xFFFFFF;
            }
        }
        return Image.createRGBImage(rgb, displayWidth, displayHeight, false);
    }

    /**
     * Test pattern, row-major RGB: eight colour bars over the upper two thirds, a grey ramp
     * below, and a one-pixel black frame.
     */
    private static int[] pattern(int width, int height) {
        int[] rgb = new int[width * height];
        int barsHeight = height * 2 / 3;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int colour;
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    colour = 0x000000;
                } else if (y < barsHeight) {
                    colour = BARS[x * BARS.length / width];
                } else {
                    int grey = x * 255 / (width - 1);
                    colour = (grey << 16) | (grey << 8) | grey;
                }
                rgb[y * width + x] = colour;
            }
        }
        return rgb;
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("the player is closed");
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("the player is not realized");
        }
    }

    private void checkDisplayMode() {
        if (item == null) {
            throw new IllegalStateException("initDisplayMode has not been called");
        }
    }
}
