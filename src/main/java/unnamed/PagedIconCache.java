/*
 * Keeps a grid picker of small icons, with pixels held in a memory cache that is backed by one
 * record store per icon name or alias. The cache maps an icon name to an IconEntry and an alias to
 * the name it stands for. getEntry fills the cache lazily from stored records, and addEntry and
 * putEntry add to it. Each instance draws names as a grid of rows by columns. The select, move and
 * page methods move the 1-based cursor item (selectedIndex) and the 1-based grid row shown at the
 * top (pageNumber). Record streams and the open store are shared static fields, so every method
 * that uses them takes a lock.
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
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import calrarel.CalraRel;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Painter;

public class PagedIconCache {

   /**
    * 1-based index into names of the highlighted cell; currentName and paint subtract one to index
    * the Vector.
    */
   private int selectedIndex = 1;
   /**
    * 1-based grid row drawn at the top, not a screen number: row r holds items (r-1)*columns+1 to
    * r*columns, so scrolling moves it one row at a time.
    */
   private int pageNumber = 1;
   /**
    * Grid size in cells, shared by all instances and recomputed by the constructor and
    * updateLayout.
    */
   public static int columns;
   public static int rows;
   /**
    * Values are either an IconEntry stored under an icon name, or a String holding the icon name
    * stored under each alias; getEntry follows exactly one alias step.
    */
   public static Hashtable cache;
   private MainCanvas host;
   /**
    * Icon names in display order; the grid, currentName and every paging bound index this 1-based.
    */
   public static Vector names;
   /**
    * Searched only by findMatches, and only at positions where no entry of names matched.
    */
   public static Vector extraNames;
   public String text = null;
   public boolean loaded = false;
   /**
    * Pixel size of one grid cell: the icon plus a 3-pixel gap, used for cell spacing and the
    * selection frame.
    */
   public static int cellSize;
   /**
    * Stream fields are static and reused on each call, which is why serializeEntry and
    * deserializeEntry are synchronized.
    */
   private static ByteArrayInputStream inStream;
   private static DataInputStream dataIn;
   private static ByteArrayOutputStream byteOut;
   private static DataOutputStream dataOut;
   /**
    * Single open-store slot shared by saveRecord and loadRecord; lock keeps one of them using it
    * at a time.
    */
   private static RecordStore store;
   private static Object lock;
   private static IconEntry entry;
   /**
    * Scratch state for paint: itemIndex is the item of the cell being drawn, and drawnFlag stays
    * true until that cell's pixels are drawn.
    */
   private static int itemIndex;
   private static boolean drawnFlag;
   public static String pendingKey;

   static {
      CalraRel.classLoaded("bm");
      cache = new Hashtable();
      names = new Vector();
      extraNames = new Vector();
      // Static setup; staticClinitSuperClone repeats these same assignments.
      cellSize = MainCanvas.emoticonSize + 3;
      inStream = null;
      dataIn = null;
      byteOut = null;
      dataOut = null;
      store = null;
      lock = new Object();
      entry = null;
      itemIndex = 0;
      drawnFlag = true;
      pendingKey = null;
   }

   public PagedIconCache(MainCanvas host) {
      this.host = host;
      // Two cells are taken off each dimension as margin; e.g. a 176-pixel width with emoticonSize
      // 16 gives cellSize 19 and 176/19-2 = 7 columns.
      columns = MainCanvas.displayWidth / cellSize - 2;
      rows = MainCanvas.displayHeight / cellSize - 2;
   }

   /**
    * Must run after MainCanvas.emoticonSize or the display size changes, because the grid sizes
    * are static and derived from them.
    */
   public static void updateLayout() {
      cellSize = MainCanvas.emoticonSize + 3;
      columns = MainCanvas.displayWidth / cellSize - 2;
      rows = MainCanvas.displayHeight / cellSize - 2;
   }

   /**
    * Scans text left to right and returns the distinct names found, joined by single spaces, or
    * null when none match; e.g. names ":)" and ":(" with text ":)x:(" give ":) :(".
    */
   public String findMatches(String text) {
      // Locks names before extraNames; other code that takes both must use the same order.
      synchronized(names) {
         synchronized(extraNames) {
            String result = null;

            for(int i = 0; i < text.length(); ++i) {
               boolean matched = false;

               int j;
               String str;
               // The first name in Vector order that starts at i wins, so a name listed before a
               // longer one that shares its prefix hides it.
               for(j = 0; j < names.size(); ++j) {
                  str = names.elementAt(j).toString();
                  if(text.startsWith(str, i)) {
                     if(result == null) {
                        result = str;
                     } else if((" " + result + " ").indexOf(" " + str + " ") < 0) {
                        result = result.concat(new StringBuffer(" ").append(str).toString());
                     }

                     // Jumps past the match; the loop's own ++i supplies the last step.
                     i += str.length() - 1;
                     matched = true;
                     break;
                  }
               }

               // extraNames are tried only at positions where no entry of names matched.
               if(!matched) {
                  for(j = 0; j < extraNames.size(); ++j) {
                     str = extraNames.elementAt(j).toString();
                     if(text.startsWith(str, i)) {
                        if(result == null) {
                           result = str;
                        } else if((" " + result + " ").indexOf(" " + str + " ") < 0) {
                           result = result.concat(new StringBuffer(" ").append(str).toString());
                        }

                        i += str.length() - 1;
                        break;
                     }
                  }
               }
            }

            return result;
         }
      }
   }

   /**
    * Returns "" when the cursor is past the last name, which moveDown and selectNext can allow.
    */
   public synchronized String currentName() {
      return this.selectedIndex - 1 > names.size() - 1?"":names.elementAt(this.selectedIndex - 1).toString();
   }

   /**
    * Deletes every record store listed under "bm" whose name is not exactly one of the kept names;
    * since icon records are stored under icon names and aliases, this clears them from storage
    * while the memory cache keeps its entries.
    */
   public static boolean purgeStores() {
      try {
         Vector keptStores = new Vector();
         Vector storeNames = new Vector();
         keptStores.addElement("Save Password");
         keptStores.addElement("Sound");
         keptStores.addElement("Google Talk");
         keptStores.addElement("MSN");
         keptStores.addElement("Yahoo!");
         keptStores.addElement("Show offline contacts");
         keptStores.addElement("AIM");
         keptStores.addElement("Camera Settings");
         keptStores.addElement("Camera Calibration");
         keptStores.addElement("TCP");
         keptStores.addElement("Emoticons");
         keptStores.addElement("Emoticon Size");
         keptStores.addElement("Sign in as Invisible");
         keptStores.addElement("Background");
         keptStores.addElement("Wallpaper");
         keptStores.addElement("&width=120&height=160");
         keptStores.addElement("&width=240&height=320");
         keptStores.addElement("&width=288&height=352");
         keptStores.addElement("&width=480&height=640");
         keptStores.addElement("&width=160&height=120");
         keptStores.addElement("&width=320&height=240");
         keptStores.addElement("&width=352&height=288");
         keptStores.addElement("&width=640&height=480");
         keptStores.addElement("Server");
         keptStores.addElement("Port");
         keptStores.addElement("SignIn");
         // Copied into a Vector so that contains can be used for the exact-name test below.
         String[] aStoreNames = CalraRel.listRecordStores("bm");

         for(int i = 0; i < aStoreNames.length; ++i) {
            storeNames.addElement(aStoreNames[i]);
         }

         for(int i = 0; i < storeNames.size(); ++i) {
            if(!keptStores.contains(storeNames.elementAt(i).toString())) {
               try {
                  // A failed delete is ignored, so the loop still tries the remaining stores.
                  CalraRel.deleteRecordStore(storeNames.elementAt(i).toString(), "bm");
               } catch (Exception ex) {
               }
            }
         }

         return true;
      } catch (Exception ex) {
         // False only when listing the stores throws.
         return false;
      }
   }

   // Record layout: flag, name, aliases, and for image entries also label and pixels.
   public static synchronized byte[] serializeEntry(IconEntry entry) {
      try {
         try {
            // Builds fresh streams on each call; because they sit in static fields, two
            // unsynchronized callers would write into each other's buffers.
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // Leading int 1 marks an image entry with label and pixel count; 0 marks an alias
            // entry that has only name and aliases.
            if(entry.pixels != null) {
               dataOut.writeInt(1);
               dataOut.writeUTF(entry.name);
               dataOut.writeUTF(entry.aliases);
               dataOut.writeUTF(entry.label);
               int length = entry.pixels.length;
               dataOut.writeInt(length);

               for(int idx = 0; idx < length; ++idx) {
                  dataOut.writeInt(entry.pixels[idx]);
               }
            } else {
               dataOut.writeInt(0);
               dataOut.writeUTF(entry.name);
               dataOut.writeUTF(entry.aliases);
            }

            dataOut.flush();
         } catch (Exception ex) {
            // DataOutputStream.writeUTF throws on a null string, so a null name or aliases value,
            // or a null label on an image entry, yields null here.
            return null;
         } finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the written bytes.
            if(byteOut != null) {
               byteOut.close();
            }

            if(dataOut != null) {
               dataOut.close();
            }
         }

         return byteOut.toByteArray();
      } catch (Throwable thrown) {
         // Rethrows close failures and other throwables unchanged, without wrapping them.
         throw rethrow(thrown);
      }
   }

   /**
    * Reads the layout written by serializeEntry; any nonzero leading int is treated as an image
    * entry.
    */
   public static synchronized IconEntry deserializeEntry(byte[] data) {
      try {
         // Cleared first so an earlier result in the shared static field is never returned.
         entry = null;
         try {
            inStream = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(inStream);
            entry = new IconEntry();
            if(dataIn.readInt() != 0) {
               entry.name = dataIn.readUTF();
               entry.aliases = dataIn.readUTF();
               entry.label = dataIn.readUTF();
               // The stored count sizes the array, so a 16x16 icon reads back exactly 256 ints.
               int count = dataIn.readInt();
               entry.pixels = new int[count];

               for(int idx = 0; idx < count; ++idx) {
                  entry.pixels[idx] = dataIn.readInt();
               }
            } else {
               entry.name = dataIn.readUTF();
               entry.aliases = dataIn.readUTF();
            }
         } catch (Exception ex) {
            // Truncated or malformed data gives null, never a partial entry.
            return null;
         } finally {
            if(inStream != null) {
               inStream.close();
            }

            if(dataIn != null) {
               dataIn.close();
            }
         }

         return entry;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Writes one entry into a store of its own, named after the icon name for image entries and
    * after the alias for alias entries.
    */
   private static boolean saveRecord(String name, String aliases, String label, int[] pixels) {
      synchronized(lock) {
         store = null;

         try {
            byte[] record = serializeEntry(new IconEntry(name, aliases, label, pixels));
            store = CalraRel.openRecordStore(pixels != null?name:aliases, true, "bm");
            // Each store holds exactly one record, so an existing one is overwritten at record id
            // 1.
            if(store.getNumRecords() == 0) {
               store.addRecord(record, 0, record.length);
            } else {
               store.setRecord(1, record, 0, record.length);
            }
         } catch (RecordStoreFullException ex) {
            // A full store clears the other record stores and reports failure, so addEntry stops
            // saving.
            purgeStores();
            return false;
         } catch (Exception ex) {
            CalraRel.out.println(new StringBuffer("ex:").append(ex).toString());
            return true;
         } finally {
            // Runs on every path, so the shared store handle is always passed to
            // MainCanvas.closeStore.
            MainCanvas.closeStore(store);
         }

         return true;
      }
   }

   /**
    * Adds an icon only if getEntry does not already know the name from memory or storage. Each
    * space-separated alias is mapped to the name and saved before the image. The image is then
    * decoded, read as emoticonSize by emoticonSize ARGB pixels, cached and saved.
    */
   public static void addEntry(String name, String aliases, String label, byte[] data) {
      synchronized(cache) {
         int start = 0;
         if(aliases != null) {
            // Trimming keeps leading and trailing spaces from producing empty aliases at the ends.
            aliases = aliases.trim();
         }

         if(getEntry(name) == null) {
            if(aliases != null) {
               while(start < aliases.length()) {
                  int end = aliases.indexOf(" ", start);
                  if(end == -1) {
                     end = aliases.length();
                  }

                  String alias = aliases.substring(start, end);
                  cache.put(alias, name);
                  // Stops at the first failed save, which leaves the image itself unsaved and
                  // uncached.
                  if(!saveRecord(name, alias, (String)null, (int[])null)) {
                     CalraRel.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
                     return;
                  }

                  start = end + 1;
               }
            }

            Image image = HtmlPage.decodeImage(data);
            // The pixel array is always sized to the current emoticonSize, whatever the size of
            // the decoded image.
            int[] pixels = new int[MainCanvas.emoticonSize * MainCanvas.emoticonSize];
            image.getRGB(pixels, 0, MainCanvas.emoticonSize, 0, 0, MainCanvas.emoticonSize, MainCanvas.emoticonSize);
            cache.put(name, new IconEntry(name, aliases, label, pixels));
            if(!saveRecord(name, aliases, label, pixels)) {
               return;
            }
         }

      }
   }

   /**
    * Memory-only insert: with line1 given, name becomes an alias for line1; otherwise it holds an
    * IconEntry with no aliases, line3 as its label and data as its pixels.
    */
   public static void putEntry(String name, int[] data, String line1, String line3) {
      synchronized(cache) {
         if(line1 != null) {
            cache.put(name, line1);
         } else {
            cache.put(name, new IconEntry(name, (String)null, line3, data));
         }

      }
   }

   /**
    * Returns null when no store exists under that name, because the store is opened without
    * creating it, or when record 1 cannot be read or parsed.
    */
   public static IconEntry loadRecord(String name) {
      synchronized(lock) {
         store = null;

         try {
            store = CalraRel.openRecordStore(name, false, "bm");
            return deserializeEntry(store.getRecord(1));
         } catch (Exception ex) {
            return null;
         } finally {
            MainCanvas.closeStore(store);
         }
      }
   }

   /**
    * Looks up the memory cache first and falls back to the record stores. A loaded image entry is
    * cached under its own name and all its aliases are cached as pointers to that name. Returns
    * null for unknown keys.
    */
   public static IconEntry getEntry(String key) {
      synchronized(cache) {
         if(cache.containsKey(key)) {
            // A String value is an alias; the second lookup uses the name it points to.
            if(cache.get(key) instanceof String) {
               key = cache.get(key).toString();
            }

            return (IconEntry)cache.get(key);
         }

         IconEntry entry = loadRecord(key);
         if(entry != null) {
            // An image record found directly is cached under the key it was loaded by, which is
            // its own name.
            if(entry.pixels != null) {
               cache.put(key, entry);
               // With no aliases there is nothing more to index.
               if(entry.aliases == null || entry.aliases.length() == 0) {
                  return entry;
               }
            } else {
               // The record only points to the entry that holds the image
               entry = loadRecord(entry.name);
               if(entry == null) {
                  return null;
               }
               cache.put(entry.name, entry);
            }

            int end;
            // Splits on single spaces the same way addEntry does, so every alias maps back to the
            // icon name.
            for(int start = 0; start < entry.aliases.length(); start = end + 1) {
               end = entry.aliases.indexOf(" ", start);
               if(end == -1) {
                  end = entry.aliases.length();
               }

               cache.put(entry.aliases.substring(start, end), entry.name);
            }

            // Read back from the cache so that alias and direct lookups return the same cached
            // object.
            return (IconEntry)cache.get(entry.name);
         }

         return null;
      }
   }

   /**
    * Draws the visible rows starting at grid row pageNumber, outlines cells with no drawn pixels
    * in grey, frames the selected cell, and shows the selected icon and caption below the grid.
    * Names without loaded pixels are requested from the host on every repaint.
    */
   public void paint(Graphics g) {
      synchronized(names) {
         // The MIDP constants for proportional face, plain style and small size.
         g.setFont(Font.getFont(64, 0, 8));
         // Centres the grid; the vertical offset uses contentHeight, while the clear below covers
         // the full display height.
         int left = (MainCanvas.displayWidth - columns * cellSize) / 2;
         int top = (MainCanvas.contentHeight - rows * cellSize) / 2;
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, MainCanvas.displayWidth, MainCanvas.displayHeight);
         g.setColor(0, 0, 0);
         int paddingLeft = left;
         int paddingTop = top;
         itemIndex = 0;
         drawnFlag = true;
         String caption = null;
         int[] pixels = null;
         // The grid row being drawn; it advances once per screen row.
         int startIndex = this.pageNumber;

         for(int i = 1; i <= rows; ++i) {
            for(int j = 1; j <= columns; ++j) {
               // E.g. with 5 columns and pageNumber 3, the first cell shows item (3-1)*5+1 = 11.
               itemIndex = (startIndex - 1) * columns + j;
               IconEntry cellEntry;
               if(itemIndex <= names.size()) {
                  cellEntry = getEntry(names.elementAt(itemIndex - 1).toString());
                  if(cellEntry != null) {
                     pixels = cellEntry.pixels;
                  }

                  if(pixels != null) {
                     // An array of 144 pixels is drawn as 12 by 12; any other length is drawn at
                     // the current emoticonSize.
                     if(pixels.length == 144) {
                        g.drawRGB(pixels, 0, 12, paddingLeft, paddingTop, 12, 12, true);
                     } else {
                        g.drawRGB(pixels, 0, MainCanvas.emoticonSize, paddingLeft, paddingTop, MainCanvas.emoticonSize, MainCanvas.emoticonSize, true);
                     }

                     drawnFlag = false;
                  } else {
                     // Asks the host to fetch the missing icon; until it arrives the cell gets the
                     // grey outline below.
                     this.host.requestIcon(names.elementAt(itemIndex - 1).toString());
                  }
               } else {
                  cellEntry = null;
               }

               // Cells past the end of names and cells without pixels keep drawnFlag true and get
               // the outline.
               if(drawnFlag) {
                  g.setColor(204, 204, 204);
                  g.setStrokeStyle(1);
                  g.drawRect(paddingLeft, paddingTop, MainCanvas.emoticonSize, MainCanvas.emoticonSize);
                  g.setStrokeStyle(0);
                  g.setColor(0, 0, 0);
               }

               drawnFlag = true;
               if(this.selectedIndex == itemIndex) {
                  g.drawRect(paddingLeft - 2, paddingTop - 2, cellSize, cellSize);
                  g.drawRect(paddingLeft - 3, paddingTop - 3, cellSize + 2, cellSize + 2);
                  if(pixels != null) {
                     if(pixels.length == 144) {
                        // Repeats the selected icon in the bottom-left area below the grid, next
                        // to where the caption is drawn.
                        g.drawRGB(pixels, 0, 12, left, MainCanvas.displayHeight - top - cellSize, 12, 12, true);
                     } else {
                        g.drawRGB(pixels, 0, MainCanvas.emoticonSize, left, MainCanvas.displayHeight - top - cellSize, MainCanvas.emoticonSize, MainCanvas.emoticonSize, true);
                     }
                  }

                  if(cellEntry != null) {
                     // The label is shortened to half the display width so that the name still
                     // fits after it.
                     caption = new StringBuffer("[")
                           .append(MainCanvas.truncateText(cellEntry.label, MainCanvas.displayWidth / 2, g))
                           .append("] ").append(cellEntry.name).toString();
                  }
               }

               // Cleared per cell, so a cell whose entry is missing never reuses the previous
               // cell's pixels.
               pixels = null;
               paddingLeft += cellSize;
            }

            ++startIndex;
            paddingTop += cellSize;
            paddingLeft = left;
         }

         if(caption != null) {
            // Drawn at paddingTop, which after the loop is just below the last row; anchor 20 is
            // TOP|LEFT.
            g.drawString(caption, left + cellSize, paddingTop, 20);
         }

         // Marks rows above the view; the next check marks items below the last visible row.
         if(this.pageNumber > 1) {
            MainCanvas.drawCornerTopLeft(g, left + columns * cellSize, top);
         }

         if((this.pageNumber - 1) * columns + rows * columns < names.size()) {
            MainCanvas.drawCornerBottomLeft(g, left + columns * cellSize, top + (rows - 1) * cellSize + 6);
         }

      }
   }

   /**
    * Moves the cursor up one row and scrolls up one row when it leaves the top row. E.g. with 5
    * columns, pageNumber 3 and selection 12: 12 <= 15, so pageNumber becomes 2 and the selection
    * 7. Returns false only when the cursor is on the top row and pageNumber is 1.
    */
   public synchronized boolean selectPrevious() {
      if(this.pageNumber * columns >= this.selectedIndex) {
         if(this.pageNumber == 1) {
            return false;
         }

         --this.pageNumber;
         this.selectedIndex -= columns;
      } else {
         this.selectedIndex -= columns;
      }

      return true;
   }

   /**
    * Moves the cursor down one row; when it is on the last visible row it scrolls one row, unless
    * the items up to that last visible row already cover every name. E.g. with 5 columns, 4 rows,
    * pageNumber 1, selection 17 and 22 names: 15 < 17 and 20 < 22, so pageNumber becomes 2 and
    * the selection 22.
    */
   public synchronized boolean selectNext() {
      if((this.pageNumber + rows - 2) * columns >= this.selectedIndex) {
         this.selectedIndex += columns;
      } else {
         if((this.pageNumber + rows - 1) * columns >= names.size()) {
            return false;
         }

         ++this.pageNumber;
         this.selectedIndex += columns;
      }

      return true;
   }

   /**
    * Steps right and wraps to the next row at a row end, scrolling one row when the new index
    * passes the last visible item; the stop at the last name is applied only at row ends.
    */
   public synchronized boolean moveDown() {
      if(this.selectedIndex % columns == 0) {
         if(this.selectedIndex >= names.size()) {
            return false;
         }

         ++this.selectedIndex;
         if((this.pageNumber + rows - 1) * columns < this.selectedIndex) {
            ++this.pageNumber;
         }
      } else {
         ++this.selectedIndex;
      }

      return true;
   }

   /**
    * Steps left and wraps to the previous row at a row start, scrolling up one row when the new
    * index falls above the view; it stops at item 1.
    */
   public synchronized boolean moveUp() {
      if(this.selectedIndex % columns == 1) {
         if(this.selectedIndex <= 1) {
            return false;
         }

         --this.selectedIndex;
         if((this.pageNumber - 1) * columns >= this.selectedIndex) {
            --this.pageNumber;
         }
      } else {
         --this.selectedIndex;
      }

      return true;
   }

   /**
    * Scrolls down by rows-1, so the old bottom row becomes the new top row. Near the end, the top
    * row is instead set rows-1 before the value Painter.pageCount returns for the name count and
    * columns. Either way the cursor moves to the first cell of the new top row.
    */
   public synchronized boolean nextPage() {
      if((this.pageNumber + rows - 1) * columns > names.size()) {
         return false;
      } else {
         if((this.pageNumber + 2 * rows - 1) * columns < names.size()) {
            this.pageNumber = this.pageNumber + rows - 1;
            this.selectedIndex = (this.pageNumber - 1) * columns + 1;
         } else {
            this.pageNumber = Painter.pageCount(names.size(), columns) - rows + 1;
            this.selectedIndex = (this.pageNumber - 1) * columns + 1;
         }

         return true;
      }
   }

   /**
    * Scrolls up by rows-1 rows and is clamped at row 1, where the cursor also goes back to item 1;
    * otherwise the cursor moves to the first cell of the new top row.
    */
   public synchronized boolean previousPage() {
      if(this.pageNumber == 1) {
         return false;
      } else {
         if(this.pageNumber - rows + 1 <= 1) {
            this.pageNumber = 1;
            this.selectedIndex = 1;
         } else {
            this.pageNumber = this.pageNumber - rows + 1;
            this.selectedIndex = (this.pageNumber - 1) * columns + 1;
         }

         return true;
      }
   }

   /**
    * Repeats the static initializer, giving fresh cache, names and streams; needed again after
    * staticSuperCleaningRoutine.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("bm");
      cache = new Hashtable();
      names = new Vector();
      extraNames = new Vector();
      cellSize = MainCanvas.emoticonSize + 3;
      inStream = null;
      dataIn = null;
      byteOut = null;
      dataOut = null;
      store = null;
      lock = new Object();
      entry = null;
      itemIndex = 0;
      drawnFlag = true;
      pendingKey = null;
   }

   /**
    * Sets the static state to null or zero, leaving lock as it is; until staticClinitSuperClone
    * runs, any method that touches cache or names fails.
    */
   public static void staticSuperCleaningRoutine() {
      columns = 0;
      rows = 0;
      cache = null;
      names = null;
      extraNames = null;
      cellSize = 0;
      inStream = null;
      dataIn = null;
      byteOut = null;
      dataOut = null;
      store = null;
      entry = null;
      itemIndex = 0;
      drawnFlag = false;
      pendingKey = null;
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable propagates unchanged and the
      // return type only lets callers write throw rethrow(...).
      throw (T) thrown;
   }
}
