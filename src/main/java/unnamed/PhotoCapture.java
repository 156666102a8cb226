/*
 * Runs one camera capture for a photo-sending screen. The constructor opens a capture player, adds
 * its viewfinder to the canvas's camera form and starts it; running the thread takes a snapshot,
 * scales it for preview and closes the camera. The state field links capture to painting: it stays
 * 1 while processing and becomes 2 once the scaled photo is ready, and paint reads it to show
 * either a waiting message or the image. The encoded snapshot bytes stay public in snapshot after
 * capture.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.quavovia.Roshan.MainCanvas2;
import com.quavovia.Roshan.StringUtil;
import calrarel.CalraRel;

public class PhotoCapture extends Thread {
    private VideoControl videoControl;
    private Player player;
    /**
     * Encoded bytes of the last snapshot, set by run; null until a capture succeeds.
     */
    public byte[] snapshot;
    private int scaledWidth;
    private int scaledHeight;
    private int titleY;
    /**
     * 1 while capturing and 2 once photo holds the scaled preview; a failed capture leaves it at
     * 1.
     */
    public int state;
    private Image photo;
    /**
     * Suffix appended to the jpeg encoding string, or null to take the device's default snapshot
     * format.
     */
    private String encodingParams;
    private int imageWidth;
    private int imageHeight;

    private MainCanvas2 screen;

    static {
        CalraRel.classLoaded("cd");
    }

    public PhotoCapture(MainCanvas2 screen) {
        this.screen = screen;
        this.snapshot = null;
        this.scaledHeight = -1;
        this.state = 1;
        this.photo = null;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.titleY = MainCanvas2.lineHeight + 6;

        // The capture size setting picks the width and height sent with the encoding. Setting 3,
        // for example, yields "encoding=jpeg&width=288&height=352", and any value outside 0 to 8
        // leaves the suffix null.
        switch (MainCanvas2.readSetting(8)) {
            case 0:
                if (MainCanvas2.cameraDisplayMode == 0) {
                    this.encodingParams = "&width=320&height=240";
                } else {
                    this.encodingParams = null;
                }
                break;
            case 1:
                this.encodingParams = "&width=120&height=160";
                break;
            case 2:
                this.encodingParams = "&width=240&height=320";
                break;
            case 3:
                this.encodingParams = "&width=288&height=352";
                break;
            case 4:
                this.encodingParams = "&width=480&height=640";
                break;
            case 5:
                this.encodingParams = "&width=160&height=120";
                break;
            case 6:
                this.encodingParams = "&width=320&height=240";
                break;
            case 7:
                this.encodingParams = "&width=352&height=288";
                break;
            case 8:
                this.encodingParams = "&width=640&height=480";
                break;
        }

        try {
            // The few device models listed here open the image capture locator; every other device
            // opens the video locator.
            if ((MainCanvas2.deviceModel.indexOf("Nokia5300") != -1)
                    || (MainCanvas2.deviceModel.indexOf("Nokia6233") != -1)
                    || (MainCanvas2.deviceModel.indexOf("Nokia6085") != -1)
                    || (MainCanvas2.deviceModel.indexOf("Nokia6131") != -1)) {
                this.player = Manager.createPlayer("capture://image");
            } else {
                this.player = Manager.createPlayer("capture://video");
            }
            this.player.realize();
            this.videoControl = ((VideoControl) ((Controllable) this.player).getControl("VideoControl"));
            // The viewfinder becomes an item on the canvas's camera form, and its size is fixed
            // only under the small display setting.
            screen.cameraForm.append((Item) this.videoControl.initDisplayMode(0, null));

            if (MainCanvas2.cameraDisplayMode == 1) {
                if (MainCanvas2.deviceModel.indexOf("EricssonW300c") >= 0) {
                    this.videoControl.setDisplaySize(116, 108);
                } else {
                    this.videoControl.setDisplaySize(120, 160);
                }
            }
            this.player.start();
        } catch (Exception ex) {
            // On any failure the player is closed first, then the error is rethrown unchecked with
            // only its message kept, so the constructor needs no throws clause.
            releaseCamera();
            throw PhotoCapture.<RuntimeException>sneakyThrow(new Exception(ex.getMessage()));
        }
    }

    private Image scaleImage(Image image) {
        // The longer side takes three fifths of the matching display side and the aspect ratio is
        // kept; a 320x240 shot on a 240-wide display gives a width of 144 and a height of
        // 144*240/320 = 108.
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();

        if (this.imageWidth > this.imageHeight) {
            this.scaledWidth = (3 * MainCanvas2.screenWidth / 5);
            this.scaledHeight = (this.scaledWidth * this.imageHeight / this.imageWidth);
        } else {
            this.scaledHeight = (3 * MainCanvas2.screenHeight / 5);
            this.scaledWidth = (this.scaledHeight * this.imageWidth / this.imageHeight);
        }

        Image image2 = Image.createImage(this.scaledWidth, this.scaledHeight);
        Graphics graphics = image2.getGraphics();

        // Nearest-neighbour copy: each 1x1 clip lets a single destination pixel through, and the
        // source is shifted so that source column j*imageWidth/scaledWidth lands on column j. With
        // widths 320 and 144, column 10 takes source column 22 by drawing at offset -12.
        for (int i = 0; i < this.scaledHeight; ++i) {
            for (int j = 0; j < this.scaledWidth; ++j) {
                graphics.setClip(j, i, 1, 1);
                graphics.drawImage(image, j - j * this.imageWidth / this.scaledWidth,
                        i - i * this.imageHeight / this.scaledHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Returns an immutable copy of the drawn mutable image.
        return Image.createImage(image2);
    }

    public void run() {
        // Locking this object keeps two runs on the same capture from overlapping.
        synchronized (this) {
            try {
                if (this.encodingParams == null) {
                    this.snapshot = this.videoControl.getSnapshot(null);
                } else {
                    this.snapshot = this.videoControl.getSnapshot("encoding=jpeg" + this.encodingParams);
                }
                this.photo = scaleImage(Image.createImage(this.snapshot, 0, this.snapshot.length));
                this.state = 2;
            } catch (SecurityException securityException) {
                screen.showPopup("You need to allow the application to access the mobile phone Camera. ",
                        43, "Error", 0, MainCanvas2.screenId, 20);
            } catch (MediaException mediaException) {
                screen.showPopup(mediaException.toString(), MainCanvas2.formAction, "Error",
                        screen.getMenuMode(), MainCanvas2.screenId, 21);
            } finally {
                // The camera is released and the canvas put back on the display whether capture
                // succeeded or failed.
                releaseCamera();
                screen.display.setCurrent(screen);
            }
            screen.repaint();
        }
    }

    /**
     * Closing is skipped when the player is already null, so a second call only clears the fields
     * again; any exception from closing is ignored.
     */
    public void releaseCamera() {
        try {
            if (this.player != null) {
                this.player.close();
            }
            this.player = null;
            this.videoControl = null;
        } catch (Exception exception) {
        }
    }

    public void paint(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        StringUtil.drawTitleBar(graphics, "Send Photo", this.titleY, false);

        // Any state other than 1 or 2 paints only the background and title.
        if (this.state == 1) {
            graphics.setColor(0, 0, 0);
            graphics.drawString("Processing...", MainCanvas2.screenWidth / 2,
                    MainCanvas2.screenHeight / 2 - (graphics.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (this.state == 2) {
            graphics.drawImage(this.photo, MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // Hooks used by the CalraRel runtime.
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cd");
    }

    public static void staticSuperCleaningRoutine() {}

    /** Throws a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as it is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
