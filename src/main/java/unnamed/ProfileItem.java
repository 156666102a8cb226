/*
 * Holds the attributes of one displayed item, set by a constructor that also fixes kind, or field
 * by field through setField. index starts at -1 in every constructor until a value is given.
 */
package unnamed;

import calrarel.CalraRel;

public class ProfileItem
{
  public String text;
  public int total;
  public byte align;
  public byte fontStyle;
  public byte fontSize;
  public int kind;
  public String hint;
  public boolean checked;
  public int index;
  public byte anchor;
  public byte layout;
  public int width;
  public String altText;
  public byte x;
  public byte y;
  public String style;
  public String title;
  public String footer;
  public String url;
  public String caption;
  
  static
  {
    CalraRel.classLoaded("n");
  }
  
  /**
   * kind 3; every other field keeps its default.
   */
  public ProfileItem ()
  {
    this.index = -1;
    kind = 3;
  }
  
  public ProfileItem(String t)
  {
    this.index = -1;
    kind = 4;
  }
  
  /**
   * kind 0 with url, width, checked state and total.
   */
  public ProfileItem(String n, int d, boolean c, int total)
  {
    this.index = -1;
    kind = 0;
    url = n;
    this.checked = c;
    width = d;
    this.total = total;
  }
  
  /**
   * kind 1; h and l1 are cast to byte, keeping only the low 8 bits, so 200 becomes -56.
   */
  public ProfileItem(String l, int h, int d, int l1)
  {
    this.index = -1;
    kind = 1;
    title = l;
    width = d;
    x = (byte)h;
    y = (byte)l1;
  }
  
  /**
   * Each numeric key selects one field and unknown keys are ignored. Numeric fields go through
   * Integer.parseInt, which throws NumberFormatException on non-numeric text, and byte fields keep
   * only the low 8 bits.
   */
  public void setField(int k, String v)
  {
    switch(k)
    {
      case 53:
        index = Integer.parseInt(v);
        break;
      case 54:
        width = Integer.parseInt(v);      
        break;
      case 55:
        url = v;      
        break;
      case 57:
        hint = v;
        break;
      case 58:
        align = (byte)Integer.parseInt(v);
        break;
      case 59:
        style = v;
        break;
      case 60:
        fontSize = (byte)Integer.parseInt(v);
        break;
      case 76:
        fontStyle = (byte)Integer.parseInt(v);      
        break;
      case 78:
        anchor = (byte)Integer.parseInt(v);
        break;
      case 69:
        x = (byte)Integer.parseInt(v);
        break;
      case 70:
        y = (byte)Integer.parseInt(v);
        break;
      case 4:
        title = v;
        break;
      case 1:
        text = v;
        break;
      case 77:
        footer = v;
        break;
      case 79:
        caption = v;
        break;
      case 80:
        layout =(byte)Integer.parseInt(v);
        break;
      case 75:
        altText = v;
        break;
    }
  }
  
  public void setChecked(boolean v)
  {
    checked = v;
  }
  
  // Adds n to the total when m is 0, otherwise subtracts it
  public void adjustTotal(int m, int n)
  {
    if (m == 0)
    {
      total += n;
    }
    else
    {
      total -= n;
    }
  }
  
  /**
   * Only hint, style, altText, footer and caption count; text, title and url do not.
   */
  public boolean hasContent()
  {
    return hint != null || style != null || altText != null || footer != null || caption != null;
  }
  
  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("n");
  }
  
  public static void staticSuperCleaningRoutine()
  {
  }
}
