/*
 * Caches small emoticon images under a full key, treats space-separated keywords as aliases for
 * that key, keeps each record in its own record store, and draws the keys as a scrollable grid
 * with a movable selection. store and putEntry fill the shared static cache. lookup answers from
 * that cache or falls back to loadRecord, which reads record 1 of a store through deserialize,
 * while saveRecord writes through serialize. paint lays out cells from primaryKeys starting at the
 * top visible row, and the move and page methods only change selectedIndex and pageIndex for the
 * next paint. matchKeywords separately scans text for keys from primaryKeys and secondaryKeys.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.quavovia.Roshan.MainCanvas2;
import com.quavovia.Roshan.StringUtil;

import calrarel.CalraRel;

public class CachedImageGrid {
    static {
        CalraRel.classLoaded("cq");
    }

    /**
     * Grid width in cells, static and so shared by every instance; the constructor and recalcGrid
     * both overwrite it.
     */
    public static int columns = 0;
    /**
     * Both sizes are the screen size divided by cellSize, less two cells of margin, e.g. width 176
     * with cellSize 16 gives 176 / 16 - 2 = 9 columns.
     */
    public static int rows = 0;
    /**
     * 1-based index into primaryKeys of the highlighted cell; currentKey reads element
     * selectedIndex - 1.
     */
    private int selectedIndex = 1;
    /**
     * 1-based grid row shown at the top of the view, not a page number: paint's first slot is
     * (pageIndex - 1) * columns + 1, and the move methods scroll it one row at a time.
     */
    private int pageIndex = 1;
    /**
     * Maps a full key to its CacheRecord, or a keyword to the String full key it aliases; lookup
     * follows one such alias, and all access here synchronizes on this table.
     */
    public static Hashtable cache = new Hashtable();
    private MainCanvas2 owner;
    /**
     * Keys shown in the grid, in order; paint and matchKeywords lock on this vector.
     */
    public static Vector primaryKeys = new Vector();
    /**
     * Keys that matchKeywords tries only when no primary key matches at a position.
     */
    public static Vector secondaryKeys = new Vector();

    public String lastKey = null;
    public boolean dirty = false;
    /**
     * Cell pitch: the emoticon side plus 3 pixels of spacing.
     */
    public static int cellSize = MainCanvas2.emoticonSize + 3;
    /**
     * Stream fields shared by serialize and deserialize, which are static synchronized so two
     * threads never use them at once.
     */
    private static ByteArrayInputStream recordInput = null;
    private static DataInputStream dataInput = null;
    private static ByteArrayOutputStream recordBytes = null;
    private static DataOutputStream dataOutput = null;
    /**
     * Store opened by saveRecord or loadRecord; both reset it, use it only while holding storeLock
     * and close it in finally.
     */
    private static RecordStore recordStore = null;
    private static Object storeLock = new Object();
    /**
     * Result of the latest deserialize, set back to null at the start of each call.
     */
    private static CacheRecord cachedEntry = null;
    /**
     * Scratch values for paint: the slot number of the cell being drawn and whether that cell got
     * an image.
     */
    private static int slot = 0;
    private static boolean emptyCell = true;

    /**
     * Also writes the static grid size, so whichever constructor or recalcGrid call ran last
     * decides columns and rows for all instances.
     */
    public CachedImageGrid(MainCanvas2 mainCanvas) {
        this.owner = mainCanvas;
        columns = MainCanvas2.screenWidth / cellSize - 2;
        rows = MainCanvas2.screenHeight / cellSize - 2;
    }

    /**
     * Call after emoticonSize or the screen size changes; cellSize is recomputed first because
     * columns and rows are divided by it.
     */
    public static void recalcGrid() {
        cellSize = MainCanvas2.emoticonSize + 3;
        columns = MainCanvas2.screenWidth / cellSize - 2;
        rows = MainCanvas2.screenHeight / cellSize - 2;
    }

    /**
     * Scans text once, left to right. At each position the first primaryKeys entry that starts
     * there wins, and secondaryKeys are tried only if none did. A match is appended to the
     * space-separated result unless it is already there as a whole word, and the index then jumps
     * past the match. Returns null when nothing matched. Example: key ':)' in 'a:):)' matches at
     * positions 1 and 3, and the result holds ':)' once.
     */
    public String matchKeywords(String text) {
        String result;
        // Takes primaryKeys before secondaryKeys; any other code that holds both must take them in
        // the same order to avoid deadlock.
        synchronized (primaryKeys) {
            synchronized (secondaryKeys) {
                String matches = null;
                for (int i = 0; i < text.length(); i++) {
                    boolean found = false;
                    for (int j = 0; j < primaryKeys.size(); j++) {
                        String key = primaryKeys.elementAt(j).toString();
                        if (text.startsWith(key, i)) {
                            if (matches == null) {
                                matches = key;
                            } else if ((" " + matches + " ").indexOf(" " + key + " ") < 0) {
                                matches = new StringBuffer().append(matches).append(" ").append(key).toString();
                            }
                            // Subtracts one because the loop's i++ finishes the skip to the first
                            // character after the key.
                            i += key.length() - 1;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int k = 0; k < secondaryKeys.size(); k++) {
                            String key2 = secondaryKeys.elementAt(k).toString();
                            if (text.startsWith(key2, i)) {
                                if (matches == null) {
                                    matches = key2;
                                } else if ((" " + matches + " ").indexOf(" " + key2 + " ") < 0) {
                                    matches = new StringBuffer().append(matches).append(" ").append(key2).toString();
                                }
                                i += key2.length() - 1;
                                break;
                            }
                        }
                    }
                }
                result = matches;
            }
        }
        return result;
    }

    /**
     * Returns an empty string when the selection lies past the last key, e.g. selectedIndex 6 with
     * five keys.
     */
    public synchronized String currentKey() {
        if (this.selectedIndex - 1 > primaryKeys.size() - 1) {
            return "";
        }
        return primaryKeys.elementAt(this.selectedIndex - 1).toString();
    }

    /**
     * Deletes every record store listed for the 'cq' owner whose name is not in the keep list
     * below. Cached image and keyword stores are named by keys and keywords, so all of them go. A
     * failed delete is ignored and the loop continues; false is returned only when listing or
     * setup throws.
     */
    public static boolean pruneRecordStores() {
        try {
            Vector names = new Vector();
            Vector stores = new Vector();
            names.addElement("Save Password");
            names.addElement("Sound");
            names.addElement("Google Talk");
            names.addElement("MSN");
            names.addElement("Yahoo!");
            names.addElement("Show offline contacts");
            names.addElement("AIM");
            names.addElement("Camera Settings");
            names.addElement("Camera Calibration");
            names.addElement("TCP");
            names.addElement("Emoticons");
            names.addElement("Emoticon Size");
            names.addElement("Sign in as Invisible");
            names.addElement("Background");
            names.addElement("Wallpaper");
            names.addElement("&width=120&height=160");
            names.addElement("&width=240&height=320");
            names.addElement("&width=288&height=352");
            names.addElement("&width=480&height=640");
            names.addElement("&width=160&height=120");
            names.addElement("&width=320&height=240");
            names.addElement("&width=352&height=288");
            names.addElement("&width=640&height=480");
            names.addElement("Server");
            names.addElement("Port");
            names.addElement("SignIn");
            String[] rmsList = CalraRel.listRecordStores("cq");
            for (int i = 0; i < rmsList.length; i++) {
                stores.addElement(rmsList[i]);
            }
            for (int i2 = 0; i2 < stores.size(); i2++) {
                if (!names.contains(stores.elementAt(i2).toString())) {
                    try {
                        CalraRel.deleteRecordStore(stores.elementAt(i2).toString(), "cq");
                    } catch (Exception e) {
                    }
                }
            }
            return true;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Record layout: an int flag, 1 when pixels are present, then key and keywords as UTF strings.
     * A full record then adds the description, the pixel count and each pixel as an int. Returns
     * null if any write throws, for example writeUTF given a null string.
     */
    public static synchronized byte[] serialize(CacheRecord entry) {
        try {
            try {
                recordBytes = new ByteArrayOutputStream();
                dataOutput = new DataOutputStream(recordBytes);
                if (entry.pixels != null) {
                    dataOutput.writeInt(1);
                    dataOutput.writeUTF(entry.key);
                    dataOutput.writeUTF(entry.keywords);
                    dataOutput.writeUTF(entry.description);
                    int size = entry.pixels.length;
                    dataOutput.writeInt(size);
                    for (int i2 = 0; i2 < size; i2++) {
                        dataOutput.writeInt(entry.pixels[i2]);
                    }
                } else {
                    dataOutput.writeInt(0);
                    dataOutput.writeUTF(entry.key);
                    dataOutput.writeUTF(entry.keywords);
                }
                dataOutput.flush();
            } catch (Exception e) {
                return null;
            } finally {
                if (recordBytes != null) {
                    recordBytes.close();
                }
                if (dataOutput != null) {
                    dataOutput.close();
                }
            }
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // written bytes after the finally block.
            return recordBytes.toByteArray();
        } catch (Throwable th) {
            // Reached only if a close call throws; rethrow passes that throwable on unchecked.
            throw rethrow(th);
        }
    }

    /**
     * Reverses serialize: a nonzero flag means a full record with description and pixels, and zero
     * means an alias record with only key and keywords. Truncated or malformed data makes a read
     * throw, and null is returned.
     */
    public static synchronized CacheRecord deserialize(byte[] data) {
        try {
            cachedEntry = null;
            try {
                recordInput = new ByteArrayInputStream(data);
                dataInput = new DataInputStream(recordInput);
                cachedEntry = new CacheRecord();
                if (dataInput.readInt() != 0) {
                    cachedEntry.key = dataInput.readUTF();
                    cachedEntry.keywords = dataInput.readUTF();
                    cachedEntry.description = dataInput.readUTF();
                    int len = dataInput.readInt();
                    cachedEntry.pixels = new int[len];
                    for (int i2 = 0; i2 < len; i2++) {
                        cachedEntry.pixels[i2] = dataInput.readInt();
                    }
                } else {
                    cachedEntry.key = dataInput.readUTF();
                    cachedEntry.keywords = dataInput.readUTF();
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (recordInput != null) {
                    recordInput.close();
                }
                if (dataInput != null) {
                    dataInput.close();
                }
            }
            return cachedEntry;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Writes one serialized record to a store named by fullKey for an image record, or by keywords
     * for an alias record. Each store therefore holds a single record with id 1: addRecord creates
     * it on the first save and setRecord overwrites it afterwards.
     */
    private static boolean saveRecord(String fullKey, String keywords, String description, int[] imagePixels) {
        boolean boolResult;
        synchronized (storeLock) {
            recordStore = null;
            try {
                byte[] buffer = serialize(new CacheRecord(fullKey, keywords, description, imagePixels));
                RecordStore store = CalraRel.openRecordStore(imagePixels != null ? fullKey : keywords, true, "cq");
                recordStore = store;
                if (store.getNumRecords() == 0) {
                    recordStore.addRecord(buffer, 0, buffer.length);
                } else {
                    recordStore.setRecord(1, buffer, 0, buffer.length);
                }
                boolResult = true;

            } catch (RecordStoreFullException e) {
                // When storage is full, prunes the non-setting stores and returns false, which
                // makes store stop its current pass.
                pruneRecordStores();
                boolResult = false;
            } catch (Exception e2) {
                // Any other failure is only logged and still reports true, so callers carry on.
                CalraRel.out.println(new StringBuffer().append("ex:").append(e2).toString());
                boolResult = true;
            } finally {
                // Closes whatever store was opened, even when serialize or addRecord failed.
                MainCanvas2.closeStore(recordStore);
            }

            return boolResult;
        }
    }

    /**
     * Does nothing when lookup already finds the key in memory or in storage, so storing a key
     * again never overwrites it. Otherwise each space-separated keyword becomes a cache alias and
     * also gets its own stored alias record. The image is then decoded, and the full record is
     * cached and saved. Example: keywords ' smile wink ' are trimmed and give aliases smile and
     * wink, both pointing at key.
     */
    public static void store(String key, String keywords, String description, byte[] imageData) {
        synchronized (cache) {
            if (keywords != null) {
                keywords = keywords.trim();
            }
            CacheRecord existing = lookup(key);
            if (existing == null) {
                if (keywords != null) {
                    int startIndex = 0;
                    while (startIndex < keywords.length()) {
                        // Splits on single spaces; the last keyword runs to the end of the string.
                        int endIndex = keywords.indexOf(" ", startIndex);
                        if (endIndex == -1) {
                            endIndex = keywords.length();
                        }
                        String keyword = keywords.substring(startIndex, endIndex);
                        cache.put(keyword, key);
                        // A failed save, as after a full store, abandons the remaining keywords
                        // and the image record.
                        if (!saveRecord(key, keyword, null, null)) {
                            CalraRel.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
                            return;
                        } else {
                            startIndex = endIndex + 1;
                        }
                    }
                }
                // Copies an emoticonSize-square block of ARGB pixels from the top-left of the
                // decoded image, e.g. 13 x 13 = 169 ints.
                int[] rgbData = new int[MainCanvas2.emoticonSize * MainCanvas2.emoticonSize];
                ScrollableHtmlPage.decodeImage(imageData).getRGB(rgbData, 0, MainCanvas2.emoticonSize, 0, 0, MainCanvas2.emoticonSize, MainCanvas2.emoticonSize);
                cache.put(key, new CacheRecord(key, keywords, description, rgbData));
                if (!saveRecord(key, keywords, description, rgbData)) {
                    return;
                }
            }
        }
    }

    /**
     * Updates only the in-memory cache, never storage: a non-null alias maps key to that string,
     * otherwise key maps to a record with no keywords.
     */
    public static void putEntry(String key, int[] pixels, String alias, String description) {
        synchronized (cache) {
            if (alias != null) {
                cache.put(key, alias);
            } else {
                cache.put(key, new CacheRecord(key, (String) null, description, pixels));
            }
        }
    }

    /**
     * Opens the store named key without creating it and reads record 1; a missing store or any
     * read error yields null.
     */
    public static CacheRecord loadRecord(String key) {
        CacheRecord entry;
        synchronized (storeLock) {
            recordStore = null;
            try {
                recordStore = CalraRel.openRecordStore(key, false, "cq");
                entry = deserialize(recordStore.getRecord(1));
            } catch (Exception e) {
                entry = null;
            } finally {
                MainCanvas2.closeStore(recordStore);
            }
        }
        return entry;
    }

    /**
     * A cache hit returns the record directly, or after following one String alias; if the alias
     * target is not cached, the result is null. On a miss the record is loaded from storage. An
     * image record is cached under fullKey, and an alias record is replaced by the full record its
     * key names. Each keyword of that record is then registered as an alias, so later lookups by
     * any keyword hit the cache.
     */
    public static CacheRecord lookup(String fullKey) {
        synchronized (cache) {
            if (cache.containsKey(fullKey)) {
                // A String value is a keyword alias naming the full key
                if (cache.get(fullKey) instanceof String) {
                    fullKey = cache.get(fullKey).toString();
                }
                return (CacheRecord) cache.get(fullKey);
            }
            CacheRecord entry = loadRecord(fullKey);
            if (entry == null) {
                return null;
            }
            if (entry.pixels != null) {
                cache.put(fullKey, entry);
                // No keywords means there are no aliases to register.
                if (entry.keywords == null || entry.keywords.length() == 0) {
                    return entry;
                }
            } else {
                // An alias record's key field names the store that holds the image record.
                entry = loadRecord(entry.key);
                if (entry == null) {
                    return null;
                }
                cache.put(entry.key, entry);
            }
            int startIndex = 0;
            while (startIndex < entry.keywords.length()) {
                int endIndex = entry.keywords.indexOf(" ", startIndex);
                if (endIndex == -1) {
                    endIndex = entry.keywords.length();
                }
                cache.put(entry.keywords.substring(startIndex, endIndex), entry.key);
                startIndex = endIndex + 1;
            }
            return (CacheRecord) cache.get(entry.key);
        }
    }

    /**
     * Clears the screen and draws rows x columns cells centred on the content area, starting at
     * row pageIndex. A cell with an image shows it, a key without a cached image goes to the
     * owner's sendPendingText, and an empty cell gets a grey outline. The selected cell gets a
     * double frame, a preview near the bottom left and a caption below the grid. Example: width
     * 176 and 9 columns of 16 pixels give x = (176 - 144) / 2 = 16.
     */
    public void paint(Graphics g) {
        synchronized (primaryKeys) {
            // Proportional, plain, small font, per the MIDP Font constants.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int x = (MainCanvas2.screenWidth - (columns * cellSize)) / 2;
            int y = (MainCanvas2.contentHeight - (rows * cellSize)) / 2;
            int originX = x;
            int originY = y;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
            g.setColor(0, 0, 0);
            slot = 0;
            emptyCell = true;
            String text = null;
            int[] selectedImage = (int[])null;
            CacheRecord entry = null;
            int slotIndex = this.pageIndex;
            for (int row = 1; row <= rows; row++) {
                for (int col = 1; col <= columns; col++) {
                    // 1-based position in the key list; e.g. pageIndex 2 with 9 columns makes the
                    // first cell of the top row slot 10.
                    slot = ((slotIndex - 1) * columns) + col;
                    CacheRecord currentEntry = null;
                    if (slot <= primaryKeys.size()) {
                        currentEntry = lookup(primaryKeys.elementAt(slot - 1).toString());
                        entry = currentEntry;
                        if (entry != null) {
                            selectedImage = entry.pixels;
                        }
                        if (selectedImage != null) {
                            // A 144-pixel array is drawn as a 12 x 12 image; any other length is
                            // drawn as an emoticonSize square.
                            if (selectedImage.length == 144) {
                                g.drawRGB(selectedImage, 0, 12, x, y, 12, 12, true);
                            } else {
                                g.drawRGB(selectedImage, 0, MainCanvas2.emoticonSize, x, y, MainCanvas2.emoticonSize, MainCanvas2.emoticonSize, true);
                            }
                            emptyCell = false;
                        } else {
                            // No image yet, so the key is passed to the owner instead of being
                            // drawn.
                            this.owner.sendPendingText(primaryKeys.elementAt(slot - 1).toString());
                        }
                    }
                    if (emptyCell) {
                        g.setColor(204, 204, 204);
                        g.setStrokeStyle(1);
                        g.drawRect(x, y, MainCanvas2.emoticonSize, MainCanvas2.emoticonSize);
                        g.setStrokeStyle(0);
                        g.setColor(0, 0, 0);
                    }
                    // Reset for each cell so an earlier image does not suppress the outline of a
                    // later empty cell.
                    emptyCell = true;
                    if (this.selectedIndex == slot) {
                        g.drawRect(x - 2, y - 2, cellSize, cellSize);
                        g.drawRect(x - 3, y - 3, cellSize + 2, cellSize + 2);
                        if (selectedImage != null) {
                            if (selectedImage.length == 144) {
                                // The preview sits at originX, one cell above a bottom margin
                                // equal to the top margin originY.
                                g.drawRGB(selectedImage, 0, 12, originX, (MainCanvas2.screenHeight - originY) - cellSize, 12, 12, true);
                            } else {
                                g.drawRGB(selectedImage, 0, MainCanvas2.emoticonSize, originX, (MainCanvas2.screenHeight - originY) - cellSize, MainCanvas2.emoticonSize, MainCanvas2.emoticonSize, true);
                            }
                        }
                        if (entry != null) {
                            // The caption is '[description] key', with the description cut to half
                            // the screen width.
                            text = new StringBuffer().append("[").append(MainCanvas2.truncateText(entry.description, MainCanvas2.screenWidth / 2, g)).append("] ").append(entry.key).toString();
                        }
                    }
                    // Cleared so the next cell never reuses this cell's image or record.
                    selectedImage = (int[])null;
                    entry = (CacheRecord)null;
                    x += cellSize;
                }
                slotIndex++;
                x = originX;
                y += cellSize;
            }
            if (text != null) {
                // Drawn under the last row; anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawString(text, originX + cellSize, y, Graphics.TOP | Graphics.LEFT);
            }
            // A down triangle marks rows above the view; an up triangle marks keys after its last
            // cell.
            if (this.pageIndex > 1) {
                MainCanvas2.drawUpArrow(g, originX + (columns * cellSize), originY);
            }
            if (((this.pageIndex - 1) * columns) + (rows * columns) < primaryKeys.size()) {
                MainCanvas2.drawDownArrow(g, originX + (columns * cellSize), originY + (((rows - 1) * cellSize) + 6));
            }
        }
    }

    /**
     * If the selection is below the top visible row (index above pageIndex * columns), it moves up
     * one row. On the top row the view scrolls up a row instead, unless it is already at row 1,
     * which returns false. Example: 9 columns, pageIndex 1, selectedIndex 12 becomes 3.
     */
    public boolean moveUp() {
        synchronized (this) {
            if (this.pageIndex * columns < this.selectedIndex) {
                this.selectedIndex -= columns;
                return true;
            } else if (this.pageIndex == 1) {
                return false;
            } else {
                this.pageIndex--;
                this.selectedIndex -= columns;
                return true;
            }
        }
    }

    /**
     * The test holds when the selection is on the bottom visible row, row pageIndex + rows - 1.
     * The view then scrolls one row only if the keys extend past that row's last slot; otherwise
     * the method returns false. Example: 9 columns, 5 rows, pageIndex 1, 40 keys, selectedIndex
     * 38: 45 > 40, so nothing moves.
     */
    public boolean moveDown() {
        synchronized (this) {
            if (((this.pageIndex + rows) - 2) * columns < this.selectedIndex) {
                if (((this.pageIndex + rows) - 1) * columns >= primaryKeys.size()) {
                    return false;
                }
                this.pageIndex++;
                this.selectedIndex += columns;
                return true;
            }
            this.selectedIndex += columns;
            return true;
        }
    }

    /**
     * From the last column (index divisible by columns), the selection wraps to the first cell of
     * the next row, but only if more keys follow. It scrolls a row when it passes the bottom
     * visible row. Example: 9 columns, 5 rows, pageIndex 1, 50 keys: selectedIndex 45 becomes 46
     * and pageIndex becomes 2.
     */
    public boolean moveRight() {
        synchronized (this) {
            if (this.selectedIndex % columns == 0) {
                if (this.selectedIndex >= primaryKeys.size()) {
                    return false;
                }
                this.selectedIndex++;
                if (((this.pageIndex + rows) - 1) * columns < this.selectedIndex) {
                    this.pageIndex++;
                }
                return true;
            }
            this.selectedIndex++;
            return true;
        }
    }

    /**
     * From the first column (index % columns == 1), the selection wraps to the last cell of the
     * previous row and stops at index 1. pageIndex drops by one when (pageIndex - 1) * columns
     * is at least the new index. In any other column the selection just moves left one cell.
     */
    public boolean moveLeft() {
        synchronized (this) {
            if (this.selectedIndex % columns == 1) {
                if (this.selectedIndex <= 1) {
                    return false;
                }
                this.selectedIndex--;
                if ((this.pageIndex - 1) * columns >= this.selectedIndex) {
                    this.pageIndex--;
                }
                return true;
            }
            this.selectedIndex--;
            return true;
        }
    }

    /**
     * Pages forward by rows - 1 rows, so the old bottom row stays visible at the top. Near the end
     * it instead snaps so the last row of keys is the bottom row. The selection moves to the first
     * cell of the new top row, and the method returns false when the bottom row already reaches
     * the end. Example with 9 columns, 5 rows and 100 keys: pageIndex 1 goes to 5 (selectedIndex
     * 37), then to ceil(100 / 9) - 5 + 1 = 8 (selectedIndex 64).
     */
    public boolean nextPage() {
        synchronized (this) {
            if (((this.pageIndex + rows) - 1) * columns > primaryKeys.size()) {
                return false;
            } else if (((this.pageIndex + (2 * rows)) - 1) * columns < primaryKeys.size()) {
                this.pageIndex = (this.pageIndex + rows) - 1;
                this.selectedIndex = ((this.pageIndex - 1) * columns) + 1;
                return true;
            } else {
                this.pageIndex = (StringUtil.divideRoundUp(primaryKeys.size(), columns) - rows) + 1;
                this.selectedIndex = ((this.pageIndex - 1) * columns) + 1;
                return true;
            }
        }
    }

    /**
     * Goes back rows - 1 rows, clamping at row 1 with the first key selected. Example: 5 rows, 9
     * columns, pageIndex 8 becomes 4 with selectedIndex 28.
     */
    public boolean previousPage() {
        synchronized (this) {
            if (this.pageIndex == 1) {
                return false;
            }
            if ((this.pageIndex - rows) + 1 <= 1) {
                this.pageIndex = 1;
                this.selectedIndex = 1;
            } else {
                this.pageIndex = (this.pageIndex - rows) + 1;
                this.selectedIndex = ((this.pageIndex - 1) * columns) + 1;
            }
            return true;
        }
    }

    /**
     * Restores the static fields to their initial values, with a fresh empty cache, fresh key
     * vectors and a new lock. columns and rows keep their values until a constructor or recalcGrid
     * runs.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cq");
        cache = new Hashtable();
        primaryKeys = new Vector();
        secondaryKeys = new Vector();
        cellSize = MainCanvas2.emoticonSize + 3;
        recordInput = null;
        dataInput = null;
        recordBytes = null;
        dataOutput = null;
        recordStore = null;
        storeLock = new Object();
        cachedEntry = null;
        slot = 0;
        emptyCell = true;
        currentName = null;
    }

    /**
     * Zeroes the sizes and drops the static tables; the cache and key vectors are null afterwards,
     * so staticClinitSuperClone must run before CachedImageGrid is used again.
     */
    public static void staticSuperCleaningRoutine() {
        columns = 0;
        rows = 0;
        cache = null;
        primaryKeys = null;
        secondaryKeys = null;
        cellSize = 0;
        recordInput = null;
        dataInput = null;
        recordBytes = null;
        dataOutput = null;
        recordStore = null;
        cachedEntry = null;
        slot = 0;
        emptyCell = false;
        currentName = null;
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw rethrow(th) as the last statement.
        throw (T) thrown;
    }

    public static String currentName = null;
}
