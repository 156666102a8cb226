/*
 * Holds the fields of one entry, with type recording which constructor made it. setField fills
 * fields from numeric keys paired with string values, adjustCounter changes counter up or down,
 * and hasContent reports whether any optional text field is set.
 */
package unnamed;

import calrarel.CalraRel;

public class ChatEntry {

   public int index = -1;
   public int count;
   public String title;
   public String label;
   public String subtitle;
   public byte flags;
   public String extra;
   public String summary;
   public String footer;
   public String tag;
   public byte kind;
   public byte level;
   public byte mode;
   public byte rank;
   public byte posX;
   public byte posY;
   public int type;
   public String url;
   public boolean selected;
   public int counter;

   static {
      CalraRel.classLoaded("br");
   }

   /**
    * Sets type 1; note that y goes to count, while x and z become posX and posY.
    */
   public ChatEntry(String title, int x, int y, int z) {
      this.type = 1;
      this.title = title;
      this.count = y;
      this.posX = (byte)x;
      this.posY = (byte)z;
   }

   /**
    * Sets type 0 with a URL, a selection state and a starting counter.
    */
   public ChatEntry(String url, int count, boolean selected, int x) {
      this.type = 0;
      this.url = url;
      this.selected = selected;
      this.count = count;
      this.counter = x;
   }

   public ChatEntry(String label) {
      this.type = 4;
   }

   public ChatEntry() {
      this.type = 3;
   }

   /**
    * Unknown keys are ignored. Numeric keys go through Integer.parseInt, which throws
    * NumberFormatException on non-numeric text. Byte fields keep only the low 8 bits, so "300"
    * stores 44.
    */
   public void setField(int key, String value) {
      switch(key) {
      case 1:
         this.label = value;
         break;
      case 4:
         this.title = value;
         break;
      case 53:
         this.index = Integer.parseInt(value);
         break;
      case 54:
         this.count = Integer.parseInt(value);
         break;
      case 55:
         this.url = value;
         break;
      case 57:
         this.subtitle = value;
         break;
      case 58:
         this.flags = (byte)Integer.parseInt(value);
         break;
      case 59:
         this.extra = value;
         break;
      case 60:
         this.kind = (byte)Integer.parseInt(value);
         break;
      case 69:
         this.posX = (byte)Integer.parseInt(value);
         break;
      case 70:
         this.posY = (byte)Integer.parseInt(value);
         break;
      case 75:
         this.summary = value;
         break;
      case 76:
         this.level = (byte)Integer.parseInt(value);
         break;
      case 77:
         this.footer = value;
         break;
      case 78:
         this.mode = (byte)Integer.parseInt(value);
         break;
      case 79:
         this.tag = value;
         break;
      case 80:
         this.rank = (byte)Integer.parseInt(value);
      }

   }

   public void setSelected(boolean value) {
      this.selected = value;
   }

   /**
    * Type 0 adds value; any other type subtracts it.
    */
   public void adjustCounter(int type, int value) {
      if(type == 0) {
         this.counter += value;
      } else {
         this.counter -= value;
      }

   }

   /**
    * True when at least one of the five optional text fields is non-null, even if it is empty.
    */
   public boolean hasContent() {
      return this.subtitle != null || this.extra != null || this.summary != null || this.footer != null || this.tag != null;
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("br");
   }

   public static void staticSuperCleaningRoutine() {}
}
