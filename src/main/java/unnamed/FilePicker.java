/*
 * Lets the user walk the device file system through the JSR-75 FileConnection API and preview a
 * chosen GIF or JPEG before confirming it. Callers use the scroll methods and select, which change
 * the selection or scroll offsets under this object's lock; select records work in pendingAction
 * and currentPath and calls notify. The run loop takes that work, sets pendingAction back to -1,
 * performs it and repaints the canvas, whose paint shows either the entry list or the image
 * preview depending on mode. pathStack holds the directories entered, so the parent entry can
 * step back up.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas2;
import com.quavovia.Roshan.StringUtil;
import calrarel.CalraRel;

public class FilePicker extends Thread
{
    /**
     * Target of every repaint and error popup.
     */
    private MainCanvas2 canvas;
    /**
     * FileEntry objects currently listed; rebuilt wholesale by listRoots and listDirectory and
     * indexed by selectedIndex.
     */
    private Vector entries;
    /**
     * Prefix placed before every path passed to Connector.open, so paths kept in entries and
     * pathStack never include it.
     */
    public static String fileRoot;
    /**
     * Directories entered, newest last; a size of 1 means the list shows the top of a root, whose
     * parent entry leads back to the root list.
     */
    private Vector pathStack;
    /**
     * Index into entries of the row drawn centred and acted on by select; listDirectory resets it
     * to 0.
     */
    private int selectedIndex;
    private int lineHeight;
    private int selectedRowHeight;
    /**
     * Screen width less one line height, which leaves a column on the right where the scroll
     * arrows are drawn.
     */
    private int contentWidth;
    private int margin;
    /**
     * Pixel offsets of the preview's visible window into the image; stepped by 20 and reset to 0
     * after each load.
     */
    private int scrollX;
    private int scrollY;
    private String currentPath;
    private boolean enteredFolder;
    /**
     * A non-null value is what paint checks to choose between drawing the image and showing
     * statusText.
     */
    public byte[] imageData;
    public Image image;
    /**
     * Shown in the preview while no image bytes are loaded; replaced by the exception message when
     * loading fails.
     */
    public String statusText;
    // 0 = browsing entries, 1 = previewing the chosen image
    public int mode;
    // work for the thread: 0 = list roots, 1 = list currentPath, 2 = load image, -1 = idle
    public int pendingAction;
    
    /**
     * The constructor never sets pendingAction, so it starts at 0 and the first pass of run lists
     * the storage roots.
     */
    public FilePicker(final MainCanvas2 canvas) {
        entries = new Vector();
        pathStack = new Vector();
        selectedIndex = 0;
        statusText = "Processing...";
        this.canvas = canvas;
        // Row height of the normal list font; also used as the title bar height and for the arrow
        // offsets.
        lineHeight = MainCanvas2.measureGraphics.getFont().getHeight();
        // The selected row uses the large font plus 4 pixels of padding inside its frame.
        selectedRowHeight = MainCanvas2.largeFont.getHeight() + 4;
        contentWidth = MainCanvas2.screenWidth - lineHeight;
        margin = 4;
        mode = 0;
    }
    
    /**
     * Replaces entries with one folder entry per storage root whose name is shorter than 5
     * characters, using the root string as both path and label. A SecurityException, thrown when
     * file access is refused, and any other failure each end in an error popup instead of
     * propagating.
     */
    public void listRoots() {
        try {
            final Enumeration listRoots = FileSystemRegistry.listRoots();
            entries.removeAllElements();
            while (listRoots.hasMoreElements()) {
                final String root = (String)listRoots.nextElement();
                if (root.length() < 5) {
                    entries.addElement(new FileEntry(32, 0, root, root));
                }
            }
        }
        catch (SecurityException ex) {
            canvas.showPopup("MIDlet needs to be signed to be able to retrieve photos from the storage.", MainCanvas2.formAction, "Error", 0, MainCanvas2.screenId, 21);
        }
        catch (Exception ex2) {
            canvas.showPopup("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", MainCanvas2.formAction, "Error", 0, MainCanvas2.screenId, 21);
        }
    }
    
    /**
     * Returns the whole content of fileRoot + path, opened read-only (mode 1 is Connector.READ).
     * Files over 153600 bytes are refused before any read. Every failure is rethrown as a plain
     * Exception carrying only the original message, which run shows as statusText; the connection
     * is closed in all cases.
     */
    public byte[] readFile(final String path) throws Exception {
        FileConnection fileConnection = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream openInputStream = null;
        try {
            fileConnection = (FileConnection)Connector.open(new StringBuffer(String.valueOf(FilePicker.fileRoot)).append(path).toString(), 1);
            if ((int)fileConnection.fileSize() > 153600) {
                throw new Exception("File size too large.");
            }
            openInputStream = fileConnection.openInputStream();
            byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            // Copies one byte per read call until the stream reports end of data.
            while ((read = openInputStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
        finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                }
                catch (Exception ex2) {}
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                }
                catch (Exception ex3) {}
            }
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                }
                catch (Exception ex4) {}
            }
        }
    }
    
    /**
     * Lists fileRoot + path into entries, always starting with a "..." parent entry of type 36.
     * Its path is null when pathStack holds one element, which select treats as going back to the
     * root list; otherwise it holds the newest pathStack element, and select pops that element
     * before relisting.
     */
    public void listDirectory(final String path) {
        selectedIndex = 0;
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(new StringBuffer(String.valueOf(FilePicker.fileRoot)).append(path).toString(), 1);
            final Enumeration list = fileConnection.list();
            entries.removeAllElements();
            if (pathStack.size() == 1) {
                entries.addElement(new FileEntry(36, 0, null, "..."));
            }
            else {
                entries.addElement(new FileEntry(36, 0, pathStack.elementAt(pathStack.size() - 1).toString(), "..."));
            }
            while (list.hasMoreElements()) {
                final String name = (String)list.nextElement();
                // Each child keeps its path relative to fileRoot; FileConnection.list ends
                // directory names with a slash, so getFileType marks them as folders.
                entries.addElement(new FileEntry(getFileType(name), 0, new StringBuffer(String.valueOf(path)).append(name).toString(), name));
            }
        }
        catch (Exception ex) {
            // If opening or listing fails, entries has not been cleared yet and keeps the previous
            // listing.
            if (enteredFolder) {
                enteredFolder = false;
                pathStack.removeElementAt(pathStack.size() - 1);
            }
            canvas.showPopup(ex.toString(), MainCanvas2.formAction, "Error", 0, MainCanvas2.screenId, 21);
        }
        finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * In list mode the selected entry sits in a frame centred vertically, with neighbours stacked
     * above and below it in the smaller font; in preview mode the image or statusText is drawn
     * under a title bar.
     */
    public void paint(final Graphics graphics) {
        StringUtil.drawBackground(graphics, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
        if (mode == 0 && entries.size() > 0) {
            // Example: screenHeight 320 and selectedRowHeight 24 give selectedTop 148, and rows
            // below the selection start at 172.
            final int selectedTop = MainCanvas2.screenHeight / 2 - selectedRowHeight / 2;
            int boxTop = selectedTop;
            StringUtil.drawFrame(graphics, margin - 2, contentWidth + 2, boxTop, boxTop + selectedRowHeight);
            // Icons are 12 by 12 ARGB arrays with a scan length of 12, drawn with alpha
            // processing.
            graphics.drawRGB(MainCanvas2.getSprite(((FileEntry)entries.elementAt(selectedIndex)).type), 0, 12, margin, MainCanvas2.screenHeight / 2 - 6, 12, 12, true);
            graphics.setFont(MainCanvas2.largeFont);
            // Text width is limited to the content width minus both margins and the icon, and the
            // text is centred vertically on the row.
            graphics.drawString(MainCanvas2.truncateText(((FileEntry)entries.elementAt(selectedIndex)).name, contentWidth - 2 * margin - 12, graphics), 2 * margin + 12, MainCanvas2.screenHeight / 2 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(MainCanvas2.measureGraphics.getFont());
            if (selectedIndex > 0) {
                int upperY = selectedTop;
                // Rows above are drawn outward from the selection and stop once a row reaches the
                // title bar height at the top.
                for (int i = selectedIndex - 1; i >= 0; --i) {
                    upperY -= lineHeight;
                    graphics.drawRGB(MainCanvas2.getSprite(((FileEntry)entries.elementAt(i)).type), 0, 12, margin, upperY, 12, 12, true);
                    graphics.drawString(MainCanvas2.truncateText(((FileEntry)entries.elementAt(i)).name, contentWidth - 2 * margin - 12, graphics), 2 * margin + 12, upperY, Graphics.TOP | Graphics.LEFT);
                    if (upperY <= lineHeight) {
                        break;
                    }
                }
                MainCanvas2.drawUpArrow(graphics, MainCanvas2.screenWidth - lineHeight / 2 - margin, selectedTop - 4);
            }
            int lowerY = MainCanvas2.screenHeight / 2 + selectedRowHeight / 2;
            if (selectedIndex < entries.size() - 1) {
                for (int j = selectedIndex + 1; j < entries.size(); ++j) {
                    graphics.drawRGB(MainCanvas2.getSprite(((FileEntry)entries.elementAt(j)).type), 0, 12, margin, lowerY, 12, 12, true);
                    graphics.drawString(MainCanvas2.truncateText(((FileEntry)entries.elementAt(j)).name, contentWidth - 2 * margin - 12, graphics), 2 * margin + 12, lowerY, Graphics.TOP | Graphics.LEFT);
                    // Drawing stops after the row that reaches the last line height of the screen.
                    if (lowerY >= MainCanvas2.screenHeight - lineHeight) {
                        break;
                    }
                    lowerY += lineHeight;
                }
                MainCanvas2.drawDownArrow(graphics, MainCanvas2.screenWidth - lineHeight / 2 - margin, MainCanvas2.screenHeight / 2 + selectedRowHeight / 2 + 4);
            }
            // The title bar is drawn last so it lies over any row that reaches the top.
            StringUtil.drawTitleBar(graphics, "Select File", lineHeight, true);
        }
        else if (mode == 1) {
            if (imageData != null) {
                // The image starts one line height down, below the title bar, shifted by the
                // scroll offsets.
                graphics.drawImage(image, -scrollX, lineHeight - scrollY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.setColor(0, 0, 0);
                // Anchor 17 is TOP|HCENTER, centring statusText horizontally.
                graphics.drawString(statusText, MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight / 2 - (graphics.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            StringUtil.drawTitleBar(graphics, "Confirm", lineHeight, true);
            if (imageData != null) {
                if (scrollY != 0) {
                    MainCanvas2.drawUpArrow(graphics, contentWidth + lineHeight / 2, lineHeight + 4);
                }
                // The visible image height is the screen height minus two line heights; the down
                // arrow appears while the image extends past it.
                if (scrollY + MainCanvas2.screenHeight - 2 * lineHeight < image.getHeight()) {
                    MainCanvas2.drawDownArrow(graphics, MainCanvas2.screenWidth - lineHeight / 2, MainCanvas2.screenHeight - 2 * lineHeight);
                }
                if (scrollX > 0) {
                    MainCanvas2.drawLeftArrow(graphics, 2, MainCanvas2.screenHeight - 2 * lineHeight + 6);
                }
                if (scrollX + contentWidth < image.getWidth()) {
                    MainCanvas2.drawRightArrow(graphics, contentWidth, MainCanvas2.screenHeight - 2 * lineHeight + 6);
                }
            }
        }
    }
    
    // 32 = folder, 33 = image, 34 = mp3, 35 = other file, 36 = parent entry
    public int getFileType(final String name) {
        // Checks run in order on the lower-cased name: a trailing slash wins, so "x.jpg/" counts
        // as a folder; only names ending in "..." give 36, and anything unmatched gives 35.
        final String lowerCase = name.toLowerCase();
        if (lowerCase.endsWith("/")) {
            return 32;
        }
        if (lowerCase.endsWith(".mp3")) {
            return 34;
        }
        if (lowerCase.endsWith(".gif") || lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".jpg")) {
            return 33;
        }
        if (!lowerCase.endsWith("...")) {
            return 35;
        }
        return 36;
    }
    
    public void scrollDown() {
        synchronized (this) {
            if (mode == 0) {
                if (selectedIndex < entries.size() - 1) {
                    ++selectedIndex;
                }
            }
            else if (mode == 1) {
                // Example: image height 500, screen height 320 and line height 20 give a visible
                // height of 280; at scrollY 200 the bottom is 480 and 20 pixels remain, so it
                // moves by 20 to 220 and then stops; with 7 left it would move by exactly 7.
                final int visibleBottom = scrollY + MainCanvas2.screenHeight - 2 * lineHeight;
                if (image != null && image.getHeight() > visibleBottom) {
                    if (image.getHeight() - visibleBottom < 20) {
                        scrollY += image.getHeight() - visibleBottom;
                    }
                    else {
                        scrollY += 20;
                    }
                }
            }
        }
        ((Canvas)canvas).repaint();
    }
    
    public void scrollUp() {
        synchronized (this) {
            if (mode == 0) {
                if (selectedIndex > 0) {
                    --selectedIndex;
                }
            }
            else if (mode == 1 && scrollY > 0) {
                // Steps up by 20 but never below 0.
                if (scrollY > 20) {
                    scrollY -= 20;
                }
                else {
                    scrollY = 0;
                }
            }
        }
        ((Canvas)canvas).repaint();
    }
    
    /**
     * Returns true only if the offset changed; unlike the vertical scroll methods it does not
     * repaint.
     */
    public boolean scrollLeft() {
        synchronized (this) {
            if (mode == 1 && scrollX > 0) {
                if (scrollX > 20) {
                    scrollX -= 20;
                }
                else {
                    scrollX = 0;
                }
                return true;
            }
            return false;
        }
    }
    
    public boolean scrollRight() {
        synchronized (this) {
            // Moves right by 20, or by just the remaining width so the image's right edge lines up
            // with contentWidth.
            if (mode == 1 && image != null && scrollX + contentWidth < image.getWidth()) {
                if (image.getWidth() - scrollX - contentWidth > 20) {
                    scrollX += 20;
                }
                else {
                    scrollX += image.getWidth() - scrollX - contentWidth;
                }
                return true;
            }
            return false;
        }
    }
    
    /**
     * Turns the highlighted entry into work for run: a folder is pushed and listed, a parent entry
     * either goes back to the root list or pops one level, and an image switches to preview mode
     * and is loaded. Types 34 and 35 change nothing.
     */
    public void select() {
        synchronized (this) {
            // An empty list, such as after listRoots failed, only shows a popup.
            if (entries.size() == 0) {
                canvas.showPopup("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", 43, "Info", 0, MainCanvas2.screenId, 20);
                ((Canvas)canvas).repaint();
                return;
            }
            final int type = ((FileEntry)entries.elementAt(selectedIndex)).type;
            if (type == 32) {
                currentPath = ((FileEntry)entries.elementAt(selectedIndex)).path;
                pathStack.addElement(currentPath);
                enteredFolder = true;
                pendingAction = 1;
            }
            else if (type == 36) {
                enteredFolder = false;
                if (((FileEntry)entries.elementAt(selectedIndex)).path == null) {
                    pendingAction = 0;
                }
                else {
                    // Example: pathStack [root, root/sub/] pops to [root], and root is listed
                    // again.
                    pathStack.removeElementAt(pathStack.size() - 1);
                    currentPath = pathStack.elementAt(pathStack.size() - 1).toString();
                    pendingAction = 1;
                }
            }
            else if (type == 33) {
                mode = 1;
                pendingAction = 2;
                currentPath = ((FileEntry)entries.elementAt(selectedIndex)).path;
            }
            try {
                // notify must be called while holding this object's lock, which the synchronized
                // block provides; it wakes run out of its wait.
                this.notify();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Worker loop that never ends: it takes the action select recorded, marks it taken with -1,
     * performs it and repaints after every pass. When idle it waits for a notify or 30 seconds,
     * whichever comes first, then checks again.
     */
    public void run() {
        while (true) {
            final int action;
            final String path;
            synchronized (this) {
                action = pendingAction;
                path = currentPath;
                pendingAction = -1;
            }
            if (action == 0) {
                 // Going back to the roots discards every directory entered.
                 pathStack.removeAllElements();
                listRoots();
            }
            else if (action == 1) {
                listDirectory(path);
            }
            else if (action == 2) {
                try {
                    final byte[] data = readFile(path);
                    image = Image.createImage(data, 0, data.length);
                    imageData = data;
                }
                catch (Exception ex) {
                    // The error message becomes the preview text while mode stays 1.
                    imageData = null;
                    image = null;
                    statusText = ex.getMessage();
                }
                // Each newly loaded image is shown from its top-left corner.
                scrollY = 0;
                scrollX = 0;
            }
            else {
                synchronized (this) {
                    try {
                        if (pendingAction == -1) {
                            this.wait(30000L);
                        }
                    }
                    catch (Exception ex2) {}
                }
            }
            ((Canvas)canvas).repaint();
        }
    }
    static {
        CalraRel.classLoaded("ck");
        // Prefix for JSR-75 file URLs.
        fileRoot = "file:///";
    }
    /**
     * Repeats the static initializer's steps, including setting fileRoot again.
     */
    public static void staticClinitSuperClone() {
      CalraRel.classLoaded("ck");
      fileRoot = "file:///";
    }
    public static void staticSuperCleaningRoutine() {
      // Clears fileRoot; staticClinitSuperClone sets it again.
      fileRoot = null;
    }
}
