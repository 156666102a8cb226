/*
 * Manages image entries: a shared static cache, their persistence in record stores, text matching,
 * and a scrolling grid for choosing one. cache maps each key to a CacheEntry and each shortcut to
 * its key as a String; getEntry fills it lazily from stores written by saveEntry, one store per
 * key or shortcut holding a single record in the serialize layout. An instance holds only the
 * cursor: selected is a 1-based item index and page the 1-based top visible row, changed by the
 * move and page methods and read by paint. cellSize, columns and rows derive from
 * ChatCanvas.emoticonSize, refreshed only by recalc and the static initializer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.quavovia.Roshan.ChatCanvas;
import com.quavovia.Roshan.DeviceCapabilities;
import calrarel.CalraRel;

public class IconGrid {
    /**
     * Visible columns and rows, shared by all instances and recomputed by the constructor and
     * recalc.
     */
    public static int columns;
    public static int rows;
    /**
     * 1-based index into items of the highlighted cell; currentItem returns "" when it points past
     * the last item.
     */
    private int selected;
    /**
     * 1-based number of the grid row shown at the top, not a page count: paint shows rows page
     * through page + rows - 1.
     */
    private int page;
    /**
     * Values are a CacheEntry under its key or a String key under a shortcut; getEntry follows one
     * String hop.
     */
    public static Hashtable cache;
    private ChatCanvas canvas;
    /**
     * Keys shown in the grid, in order; paint and findMatches lock this vector while reading it.
     */
    public static Vector items;
    /**
     * Texts that findMatches tries after the items at each position.
     */
    public static Vector shortcuts;
    public String label;
    public boolean changed;
    public static int cellSize;
    /**
     * Scratch streams shared by serialize and deserialize; both are synchronized on the class so
     * their use does not interleave.
     */
    private static ByteArrayInputStream inputBuffer;
    private static DataInputStream dataInput;
    private static ByteArrayOutputStream outputBuffer;
    private static DataOutputStream dataOutput;
    /**
     * Store opened by saveEntry or loadEntry, guarded by storeLock and closed in their finally
     * blocks.
     */
    private static RecordStore store;
    private static Object storeLock;
    /**
     * Result slot reused by every deserialize call.
     */
    private static CacheEntry loadedEntry;
    /**
     * Per-cell scratch for paint; anyDrawn stays true while the current cell has drawn no image.
     */
    private static int cellIndex;
    private static boolean anyDrawn;
    public static String lastName;

    public IconGrid(final ChatCanvas canvas) {
        this.selected = 1;
        this.page = 1;
        this.label = null;
        this.changed = false;
        this.canvas = canvas;
        // Uses the cellSize set at class load or by the last recalc; the selection starts on the
        // first item of the first row.
        columns = ChatCanvas.screenWidth / cellSize - 2;
        rows = ChatCanvas.screenHeight / cellSize - 2;
    }

    public static void recalc() {
        // Adds 3 pixels around each image and keeps one cell of margin per side: with emoticonSize
        // 16 and a 240-pixel-wide screen, cellSize is 19 and columns is 240 / 19 - 2 = 10.
        cellSize = ChatCanvas.emoticonSize + 3;
        columns = ChatCanvas.screenWidth / cellSize - 2;
        rows = ChatCanvas.screenHeight / cellSize - 2;
    }

    // Collects the known items and shortcuts found in the text, separated by spaces; null if none.
    public String findMatches(final String s) {
        String replacement = null;
        // Both vectors are held for the whole scan so their indexes stay valid; matching uses
        // startsWith, so it is case-sensitive.
        synchronized (IconGrid.items) {
            synchronized (IconGrid.shortcuts) {
                for (int i = 0; i < s.length(); ++i) {
                    boolean found = false;
                    int index = 0;
                    // At each position, items are tried before shortcuts. A match already in
                    // the collected text as a whole word is not added again.
                    while (index < IconGrid.items.size()) {
                        final String s2 = IconGrid.items.elementAt(index).toString();
                        if (s.startsWith(s2, i)) {
                            if (replacement == null) {
                                replacement = s2;
                            }
                            else if ((" " + replacement + " ").indexOf(" " + s2 + " ") < 0) {
                                // Padding both sides with spaces makes the check whole-word, so
                                // "a" is still added when "ab" is already collected.
                                replacement = replacement.concat(new StringBuffer(" ").append(s2).toString());
                            }
                            // Jumping to the match's last character lets the loop increment resume
                            // right after it, so overlapping matches are not found. Example: with
                            // items ["smile"] and shortcuts [":)"], "hi :) smile :)" yields ":)
                            // smile", since the second ":)" is already present as a word.
                            i += s2.length() - 1;
                            found = true;
                            break;
                        }
                        ++index;
                    }
                    if (!found) {
                        index = 0;
                        while (index < IconGrid.shortcuts.size()) {
                            final String s3 = IconGrid.shortcuts.elementAt(index).toString();
                            if (s.startsWith(s3, i)) {
                                if (replacement == null) {
                                    replacement = s3;
                                }
                                else if ((" " + replacement + " ").indexOf(" " + s3 + " ") < 0) {
                                    replacement = replacement.concat(new StringBuffer(" ").append(s3).toString());
                                }
                                i += s3.length() - 1;
                                break;
                            }
                            ++index;
                        }
                    }
                }
            }
        }
        return replacement;
    }

    public synchronized String currentItem() {
        String s;
        // selected is 1-based, so it points past the list when selected - 1 exceeds the last
        // index.
        if (this.selected - 1 > IconGrid.items.size() - 1) {
            s = "";
        }
        else {
            s = IconGrid.items.elementAt(this.selected - 1).toString();
        }
        return s;
    }

    // Deletes every record store that is not one of the known settings stores.
    public static boolean cleanStores() {
        // Names listed here are kept; saveEntry names stores after entry keys and shortcuts, so a
        // call removes every saved entry whose name does not match one of these.
        final Vector<String> vector = new Vector<String>();
        final Vector<String> vector2 = new Vector<String>();
        vector.addElement("Save Password");
        vector.addElement("Sound");
        vector.addElement("Google Talk");
        vector.addElement("MSN");
        vector.addElement("Yahoo!");
        vector.addElement("Show offline contacts");
        vector.addElement("AIM");
        vector.addElement("Camera Settings");
        vector.addElement("Camera Calibration");
        vector.addElement("TCP");
        vector.addElement("Emoticons");
        vector.addElement("Emoticon Size");
        vector.addElement("Sign in as Invisible");
        vector.addElement("Background");
        vector.addElement("Wallpaper");
        vector.addElement("&width=120&height=160");
        vector.addElement("&width=240&height=320");
        vector.addElement("&width=288&height=352");
        vector.addElement("&width=480&height=640");
        vector.addElement("&width=160&height=120");
        vector.addElement("&width=320&height=240");
        vector.addElement("&width=352&height=288");
        vector.addElement("&width=640&height=480");
        vector.addElement("Server");
        vector.addElement("Port");
        vector.addElement("SignIn");
        try {
            // Failure to list the stores returns false; failure to delete one store is ignored and
            // the rest are still tried.
            for (final String s2 : CalraRel.listRecordStores("i")) {
                vector2.addElement(s2);
            }
            for (int i = 0; i < vector2.size(); ++i) {
                if (!vector.contains(vector2.elementAt(i).toString())) {
                    try {
                        CalraRel.deleteRecordStore(vector2.elementAt(i).toString(), "i");
                    }
                    catch (Exception ex2) {}
                }
            }
            return true;
        }
        catch (Exception ex3) {
            return false;
        }
    }

    /**
     * Writes an int flag, then key and labels, and when pixels exist also name, pixel count and
     * each pixel; flag 1 marks a full entry, 0 an alias. Any exception while writing, including
     * writeUTF rejecting a null string, returns null instead of bytes.
     */
    public static synchronized byte[] serialize(final CacheEntry cacheEntry) {
        try {
            byte[] byteArray = null;
            try {
                IconGrid.outputBuffer = new ByteArrayOutputStream();
                IconGrid.dataOutput = new DataOutputStream(IconGrid.outputBuffer);
                if (cacheEntry.pixels != null) {
                    IconGrid.dataOutput.writeInt(1);
                    IconGrid.dataOutput.writeUTF(cacheEntry.key);
                    IconGrid.dataOutput.writeUTF(cacheEntry.labels);
                    IconGrid.dataOutput.writeUTF(cacheEntry.name);
                    final int length = cacheEntry.pixels.length;
                    IconGrid.dataOutput.writeInt(length);
                    for (int i = 0; i < length; ++i) {
                        IconGrid.dataOutput.writeInt(cacheEntry.pixels[i]);
                    }
                }
                else {
                    IconGrid.dataOutput.writeInt(0);
                    IconGrid.dataOutput.writeUTF(cacheEntry.key);
                    IconGrid.dataOutput.writeUTF(cacheEntry.labels);
                }
                IconGrid.dataOutput.flush();
                byteArray = IconGrid.outputBuffer.toByteArray();
            }
            catch (Exception ex2) {
                byteArray = null;
            }
            finally {
                // Only an IOException from closing escapes this method, rethrown unchecked.
                if (IconGrid.outputBuffer != null) {
                    IconGrid.outputBuffer.close();
                }
                if (IconGrid.dataOutput != null) {
                    IconGrid.dataOutput.close();
                }
            }
            return byteArray;
        }
        catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Reads the serialize layout: a nonzero flag means name and pixels follow the labels.
     * Truncated or malformed bytes make it return null.
     */
    public static synchronized CacheEntry deserialize(final byte[] array) {
        try {
            IconGrid.loadedEntry = null;
            try {
                IconGrid.inputBuffer = new ByteArrayInputStream(array);
                IconGrid.dataInput = new DataInputStream(IconGrid.inputBuffer);
                IconGrid.loadedEntry = new CacheEntry();
                if (IconGrid.dataInput.readInt() != 0) {
                    IconGrid.loadedEntry.key = IconGrid.dataInput.readUTF();
                    IconGrid.loadedEntry.labels = IconGrid.dataInput.readUTF();
                    IconGrid.loadedEntry.name = IconGrid.dataInput.readUTF();
                    final int int1 = IconGrid.dataInput.readInt();
                    IconGrid.loadedEntry.pixels = new int[int1];
                    for (int i = 0; i < int1; ++i) {
                        IconGrid.loadedEntry.pixels[i] = IconGrid.dataInput.readInt();
                    }
                }
                else {
                    IconGrid.loadedEntry.key = IconGrid.dataInput.readUTF();
                    IconGrid.loadedEntry.labels = IconGrid.dataInput.readUTF();
                }
                // The finally block still closes both streams before this value is returned.
                return IconGrid.loadedEntry;
            }
            catch (Exception ex) {
                IconGrid.loadedEntry = null;
            }
            finally {
                if (IconGrid.inputBuffer != null) {
                    IconGrid.inputBuffer.close();
                }
                if (IconGrid.dataInput != null) {
                    IconGrid.dataInput.close();
                }
            }
            return IconGrid.loadedEntry;
        }
        catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Saves one entry in its own record store holding a single record, replacing record 1 on later
     * saves. Returns false only when the store is full, after cleanStores has run; other failures
     * are printed and still return true.
     */
    private static boolean saveEntry(final String s, final String s2, final String s3, final int[] array) {
        synchronized (IconGrid.storeLock) {
            IconGrid.store = null;
            try {
                final byte[] array2 = serialize(new CacheEntry(s, s2, s3, array));
                // Entries with pixels are stored under their key, aliases under the shortcut text
                final String s4 = ((array != null) ? s : s2);
                IconGrid.store = CalraRel.openRecordStore(s4, true, "i");
                if (IconGrid.store.getNumRecords() == 0) {
                    IconGrid.store.addRecord(array2, 0, array2.length);
                }
                else {
                    IconGrid.store.setRecord(1, array2, 0, array2.length);
                }
            }
            catch (RecordStoreFullException ex) {
                cleanStores();
                return false;
            }
            catch (Exception ex2) {
                CalraRel.out.println(new StringBuffer("ex:").append(ex2).toString());
            }
            finally {
                // Runs on every path, including the return after cleanStores.
                ChatCanvas.closeStore(IconGrid.store);
            }
            return true;
        }
    }

    /**
     * Parameters are the key, a space-separated shortcut list, a display name and encoded image
     * bytes. Nothing happens if getEntry already finds the key in the cache or in a store.
     */
    public static void addEntry(final String s, String substring, final String s2, final byte[] array) {
        synchronized (IconGrid.cache) {
            int n = 0;
            int n2 = 0;
            String s3 = null;
            if (substring != null) {
                substring = substring.trim();
            }
            if (getEntry(s) != null) {
                return;
            }
            // Each shortcut is mapped to the key in the cache and saved as its own alias store: "a
            // b" yields "a" then "b". A full store stops the method before the image is decoded,
            // leaving shortcuts already mapped in the cache.
            if (substring != null) {
                n = 0;
                while (n < substring.length()) {
                    n2 = substring.indexOf(" ", n);
                    if (n2 == -1) {
                        n2 = substring.length();
                    }
                    s3 = substring.substring(n, n2);
                    IconGrid.cache.put(s3, s);
                    if (!saveEntry(s, s3, null, null)) {
                        CalraRel.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
                        return;
                    }
                    n = n2 + 1;
                }
            }
            // Only the top-left emoticonSize square of the decoded image is copied into pixels,
            // row by row.
            final Image image = ChatSession.createImage(array);
            final int[] array2 = new int[ChatCanvas.emoticonSize * ChatCanvas.emoticonSize];
            image.getRGB(array2, 0, ChatCanvas.emoticonSize, 0, 0, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize);
            IconGrid.cache.put(s, new CacheEntry(s, substring, s2, array2));
            if (!saveEntry(s, substring, s2, array2)) {
                return;
            }
        }
    }

    /**
     * With s2 given, s becomes a shortcut to key s2; otherwise s gets a full entry with no labels.
     * Nothing is written to a store.
     */
    public static void addCachedEntry(final String s, final int[] array, final String s2, final String s3) {
        synchronized (IconGrid.cache) {
            if (s2 != null) {
                IconGrid.cache.put(s, s2);
            }
            else {
                IconGrid.cache.put(s, new CacheEntry(s, null, s3, array));
            }
        }
    }

    /**
     * Opens the store named s without creating it; a missing store or unreadable record gives
     * null.
     */
    public static CacheEntry loadEntry(final String s) {
        synchronized (IconGrid.storeLock) {
            IconGrid.store = null;
            CacheEntry deserialize = null;
            try {
                IconGrid.store = CalraRel.openRecordStore(s, false, "i");
                deserialize = deserialize(IconGrid.store.getRecord(1));
            }
            catch (Exception ex) {
                deserialize = null;
            }
            finally {
                ChatCanvas.closeStore(IconGrid.store);
            }
            return deserialize;
        }
    }

    public static CacheEntry getEntry(String s) {
        synchronized (IconGrid.cache) {
            if (IconGrid.cache.containsKey(s)) {
                // Shortcut keys map to the key of the entry that holds the pixels
                if (IconGrid.cache.get(s) instanceof String) {
                    s = IconGrid.cache.get(s).toString();
                }
                // If the String points at a key not in the cache, this returns null without
                // reading any store.
                return (CacheEntry)IconGrid.cache.get(s);
            }
            // On a miss, a full entry is cached under its key, while an alias record is followed
            // once to the store of its key and that entry cached. Each space-separated label is
            // then mapped to the key, so later shortcut lookups hit the cache. Example: store ":)"
            // holds an alias of key "smile"; getEntry(":)") loads "smile", caches it and maps each
            // of its labels to "smile".
            CacheEntry entry = loadEntry(s);
            if (entry != null) {
                if (entry.pixels != null) {
                    IconGrid.cache.put(s, entry);
                    if (entry.labels == null || entry.labels.length() == 0) {
                        return entry;
                    }
                }
                else {
                    entry = loadEntry(entry.key);
                    if (entry == null) {
                        return null;
                    }
                    IconGrid.cache.put(entry.key, entry);
                }
                int n = 0;
                while (n < entry.labels.length()) {
                    int index = entry.labels.indexOf(" ", n);
                    if (index == -1) {
                        index = entry.labels.length();
                    }
                    IconGrid.cache.put(entry.labels.substring(n, index), entry.key);
                    n = index + 1;
                }
                return (CacheEntry)IconGrid.cache.get(entry.key);
            }
        }
        return null;
    }

    /**
     * Draws a rows-by-columns block starting at row page, centred in the panel, then the
     * selection, a caption and scroll arrows. Items without an entry or pixels are passed to
     * canvas.sendChatStatus and get a grey frame instead of an image.
     */
    public void paint(final Graphics graphics) {
        synchronized (IconGrid.items) {
            graphics.setFont(Font.getFont(64, 0, 8));
            // Margins that centre the block: with width 240, 10 columns and cellSize 19, n is (240
            // - 190) / 2 = 25.
            final int n = (ChatCanvas.screenWidth - IconGrid.columns * IconGrid.cellSize) / 2;
            final int n2 = (ChatCanvas.panelHeight - IconGrid.rows * IconGrid.cellSize) / 2;
            int n3 = n2;
            int n4 = n;
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
            graphics.setColor(0, 0, 0);
            CacheEntry cacheEntry = null;
            IconGrid.cellIndex = 0;
            IconGrid.anyDrawn = true;
            String truncateText = null;
            int[] pixels = null;
            String s = null;
            int n5 = this.page;
            for (int i = 1; i <= IconGrid.rows; ++i) {
                for (int j = 1; j <= IconGrid.columns; ++j) {
                    // n5 starts at page, so with page 3 and 10 columns the first cell is item 21.
                    IconGrid.cellIndex = (n5 - 1) * IconGrid.columns + j;
                    if (IconGrid.cellIndex <= IconGrid.items.size()) {
                        final CacheEntry entry = getEntry(IconGrid.items.elementAt(IconGrid.cellIndex - 1).toString());
                        cacheEntry = entry;
                        if (entry != null) {
                            pixels = cacheEntry.pixels;
                        }
                        if (pixels != null) {
                            // A 144-value array is drawn as 12 by 12 pixels; any other length is
                            // drawn at emoticonSize, so it must hold at least emoticonSize squared
                            // values.
                            if (pixels.length == 144) {
                                graphics.drawRGB(pixels, 0, 12, n4, n3, 12, 12, true);
                            }
                            else {
                                graphics.drawRGB(pixels, 0, ChatCanvas.emoticonSize, n4, n3, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize, true);
                            }
                            IconGrid.anyDrawn = false;
                        }
                        else {
                            this.canvas.sendChatStatus(IconGrid.items.elementAt(IconGrid.cellIndex - 1).toString());
                        }
                    }
                    // Empty cells get a grey placeholder frame
                    if (IconGrid.anyDrawn) {
                        graphics.setColor(204, 204, 204);
                        graphics.setStrokeStyle(1);
                        graphics.drawRect(n4, n3, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize);
                        graphics.setStrokeStyle(0);
                        graphics.setColor(0, 0, 0);
                    }
                    IconGrid.anyDrawn = true;
                    // The selected cell gets a double frame and its image repeated at the
                    // bottom-left; only this cell's caption is kept.
                    if (this.selected == IconGrid.cellIndex) {
                        graphics.drawRect(n4 - 2, n3 - 2, IconGrid.cellSize, IconGrid.cellSize);
                        graphics.drawRect(n4 - 3, n3 - 3, IconGrid.cellSize + 2, IconGrid.cellSize + 2);
                        if (pixels != null) {
                            if (pixels.length == 144) {
                                graphics.drawRGB(pixels, 0, 12, n, ChatCanvas.screenHeight - n2 - IconGrid.cellSize, 12, 12, true);
                            }
                            else {
                                graphics.drawRGB(pixels, 0, ChatCanvas.emoticonSize, n, ChatCanvas.screenHeight - n2 - IconGrid.cellSize, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize, true);
                            }
                        }
                        if (cacheEntry != null) {
                            truncateText = ChatCanvas.truncateText(cacheEntry.name, ChatCanvas.screenWidth / 2, graphics);
                            s = new StringBuffer("[").append(truncateText).append("] ").append(cacheEntry.key).toString();
                        }
                    }
                    // Cleared so a missing entry in the next cell does not reuse this cell's
                    // pixels.
                    cacheEntry = null;
                    pixels = null;
                    n4 += IconGrid.cellSize;
                }
                ++n5;
                n3 += IconGrid.cellSize;
                n4 = n;
            }
            // The caption "[name] key" goes just below the last row, indented one cell, with the
            // name cut to half the screen width.
            if (s != null) {
                graphics.drawString(s, n + IconGrid.cellSize, n3, 20);
            }
            if (this.page > 1) {
                ChatCanvas.drawArrowLeft(graphics, n + IconGrid.columns * IconGrid.cellSize, n2);
            }
            // The down arrow shows while the last visible index, (page - 1 + rows) * columns, is
            // below the item count.
            if ((this.page - 1) * IconGrid.columns + IconGrid.rows * IconGrid.columns < IconGrid.items.size()) {
                ChatCanvas.drawArrowDown(graphics, n + IconGrid.columns * IconGrid.cellSize, n2 + (IconGrid.rows - 1) * IconGrid.cellSize + 6);
            }
        }
    }

    /**
     * Moving up from the top visible row scrolls by one row, and fails on row 1. Example: columns
     * 5, page 2, selected 8: 10 >= 8, so page becomes 1 and selected 3.
     */
    public boolean moveUp() {
        synchronized (this) {
            if (this.page * IconGrid.columns >= this.selected) {
                if (this.page == 1) {
                    return false;
                }
                --this.page;
                this.selected -= IconGrid.columns;
            }
            else {
                this.selected -= IconGrid.columns;
            }
        }
        return true;
    }

    /**
     * Inside the view it moves down one row; from the bottom row it scrolls only if rows remain
     * below. With columns 5, rows 4, page 1 and 30 items, selected 12 becomes 17, then 17 becomes
     * 22 with page 2.
     */
    public boolean moveDown() {
        synchronized (this) {
            if ((this.page + IconGrid.rows - 2) * IconGrid.columns >= this.selected) {
                this.selected += IconGrid.columns;
            }
            else {
                if ((this.page + IconGrid.rows - 1) * IconGrid.columns >= IconGrid.items.size()) {
                    return false;
                }
                ++this.page;
                this.selected += IconGrid.columns;
            }
        }
        return true;
    }

    /**
     * From the last column it wraps to the first cell of the next row, scrolling if that row is
     * below the view: with columns 5, rows 4 and page 1, selected 20 becomes 21 and page 2. It
     * fails at or past the last item.
     */
    public boolean moveRight() {
        synchronized (this) {
            if (this.selected % IconGrid.columns == 0) {
                if (this.selected >= IconGrid.items.size()) {
                    return false;
                }
                ++this.selected;
                if ((this.page + IconGrid.rows - 1) * IconGrid.columns < this.selected) {
                    ++this.page;
                }
            }
            else {
                ++this.selected;
            }
        }
        return true;
    }

    /**
     * From the first column it wraps to the end of the previous row, scrolling up if needed: with
     * columns 5 and page 2, selected 6 becomes 5 and page 1. It fails on item 1.
     */
    public boolean moveLeft() {
        synchronized (this) {
            if (this.selected % IconGrid.columns == 1) {
                if (this.selected <= 1) {
                    return false;
                }
                --this.selected;
                if ((this.page - 1) * IconGrid.columns >= this.selected) {
                    --this.page;
                }
            }
            else {
                --this.selected;
            }
        }
        return true;
    }

    /**
     * Fails when the bottom visible row already reaches past the last item. Otherwise the bottom
     * row becomes the top one, or near the end the last item row is placed at the bottom, and the
     * selection moves to the new top row's first cell. Example: columns 5, rows 4, 50 items, page
     * 1 gives page 4 and selected 16.
     */
    public boolean pageDown() {
        synchronized (this) {
            if ((this.page + IconGrid.rows - 1) * IconGrid.columns > IconGrid.items.size()) {
                return false;
            }
            if ((this.page + 2 * IconGrid.rows - 1) * IconGrid.columns < IconGrid.items.size()) {
                this.page = this.page + IconGrid.rows - 1;
                this.selected = (this.page - 1) * IconGrid.columns + 1;
            }
            else {
                this.page = DeviceCapabilities.ceilDivide(IconGrid.items.size(), IconGrid.columns) - IconGrid.rows + 1;
                this.selected = (this.page - 1) * IconGrid.columns + 1;
            }
        }
        return true;
    }

    /**
     * Scrolls up by rows - 1, clamping at row 1 where selected resets to 1: with rows 4, page 6
     * becomes 3 with selection on row 3's first cell, and page 3 becomes 1.
     */
    public boolean pageUp() {
        synchronized (this) {
            if (this.page == 1) {
                return false;
            }
            if (this.page - IconGrid.rows + 1 <= 1) {
                this.page = 1;
                this.selected = 1;
            }
            else {
                this.page = this.page - IconGrid.rows + 1;
                this.selected = (this.page - 1) * IconGrid.columns + 1;
            }
        }
        return true;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so callers need not declare IOException;
        // the return type lets them write throw, though the method never returns.
        throw (T) thrown;
    }

    static {
        // cellSize takes ChatCanvas.emoticonSize as it is when the class loads and keeps it until
        // recalc runs.
        CalraRel.classLoaded("i");
        cache = new Hashtable();
        IconGrid.items = new Vector();
        IconGrid.shortcuts = new Vector();
        IconGrid.cellSize = ChatCanvas.emoticonSize + 3;
        IconGrid.inputBuffer = null;
        IconGrid.dataInput = null;
        IconGrid.outputBuffer = null;
        IconGrid.dataOutput = null;
        IconGrid.store = null;
        IconGrid.storeLock = new Object();
        IconGrid.loadedEntry = null;
        IconGrid.cellIndex = 0;
        IconGrid.anyDrawn = true;
        IconGrid.lastName = null;
    }

    /**
     * Repeats the static initializer, replacing the cache and both vectors with new empty ones.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("i");
        cache = new Hashtable();
        IconGrid.items = new Vector();
        IconGrid.shortcuts = new Vector();
        IconGrid.cellSize = ChatCanvas.emoticonSize + 3;
        IconGrid.inputBuffer = null;
        IconGrid.dataInput = null;
        IconGrid.outputBuffer = null;
        IconGrid.dataOutput = null;
        IconGrid.store = null;
        IconGrid.storeLock = new Object();
        IconGrid.loadedEntry = null;
        IconGrid.cellIndex = 0;
        IconGrid.anyDrawn = true;
        IconGrid.lastName = null;
    }

    /**
     * Nulls the shared collections, so getEntry, findMatches, paint and the add methods throw
     * NullPointerException until staticClinitSuperClone runs again; storeLock is left in place.
     */
    public static void staticSuperCleaningRoutine() {
        IconGrid.columns = 0;
        IconGrid.rows = 0;
        cache = null;
        IconGrid.items = null;
        IconGrid.shortcuts = null;
        IconGrid.cellSize = 0;
        IconGrid.inputBuffer = null;
        IconGrid.dataInput = null;
        IconGrid.outputBuffer = null;
        IconGrid.dataOutput = null;
        IconGrid.store = null;
        IconGrid.loadedEntry = null;
        IconGrid.cellIndex = 0;
        IconGrid.anyDrawn = false;
        IconGrid.lastName = null;
    }

}
