/*
 * Builds, lays out and draws a scrollable form of typed items (headings, text and password fields,
 * fields with a button, separators, buttons, checkbox lines and a field with an image under it),
 * all held in one Vector. The constructor picks the item list by a numeric form type, wrapping
 * long text into heading lines, then measures which items fit and picks the first selection.
 * topIndex, bottomIndex and scrollAnchor form the visible window shared by the navigation methods
 * and paint: anchor 0 lays items down from contentTop starting at topIndex, anchor 1 lays them up
 * from the screen bottom ending at bottomIndex. nextY gives each type the same height its paint
 * helper returns, so measuring and drawing agree.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Painter;
import com.quavovia.Roshan.Profile;
import com.quavovia.Roshan.ServerConfig;
import com.quavovia.Roshan.VersionInfo;
import calrarel.CalraRel;

public class FormScreen {
  
  static {
    // Reports the class load under the same key that staticClinitSuperClone repeats when it
    // restores the static fields.
    CalraRel.classLoaded("bx");
  }
  
  // Item types: 0 input field, 1 password field, 2 heading/text line, 3 input field with button,
  // 4 separator, 5 button, 6 checkbox, 16 input field with image below
  private Vector items = new Vector();
  public String title; // Form title
  public int type; // Form type
  private int selectedIndex = 0; // Index of selected item
  private int topIndex = 0; // First visible item
  private int bottomIndex = 0; // Last visible item
  /**
   * Value 1 means painting starts at bottomIndex and works upward from the screen bottom.
   */
  private int scrollAnchor = 0; // 0 - scrolling from topIndex
  public static int contentTop; // Top of Content/Title area
  public static int buttonHeight; // Button height
  public static int separatorHeight = 3; // Separator height
  /**
   * Computed once from MainCanvas.width when the class loads; staticClinitSuperClone recomputes it
   * and fieldWidth from the current width.
   */
  private static int maxTextWidth = MainCanvas.width-6; // Max width of text
  private static int fieldWidth = maxTextWidth-20; // Width of input fields
  public static int itemHeight; // Text item height
  public static int inputHeight; // Input item height
  public static int lineHeight; // Height of 1 line in a block of wrapped text
  public static int padding = 4; // Padding for items
  
  /**
   * Set while building form type 30 and again on each paintImageItem call; nextY needs it to size
   * type 16 items.
   */
  private static int imageHeight; // Image Height
  
  /**
   * Must be assigned before a type 30 form is built or a type 16 item is painted, because both
   * read resource 3 from it.
   */
  public static ImageTag resources = null;
  
  /*
   * Use this to set the value of an item in the form.
   */
  public void setItemValue (String label, String value)
  {
    // A null label or value leaves every item unchanged.
    if (label == null || value == null) return;
    
    for (int i=0; i<getItemCount(); i++)
    {
      // Only plain input fields (0) and image fields (16) match, and every item with that label is
      // replaced, not just the first, by a fresh item that keeps the old type and label.
      if ((getItemType(i) == 0 || getItemType(i) == 16) && getItemLabel(i).equals(label))
      {
        items.setElementAt(new FormItem(false, value, getItemType(i), label), i);
      }
    }
  }
  
  /*
   * Constructor
   */
  public FormScreen(String title, int type, String data) {
    // data is read only by types 4, 8, 12, 18, 22, 34, 35 and 36; the types that call
    // data.length() or data.equals() need it non-null.
    this.title = title;
    this.type = type;
    
    // Calculate the heights of a line, input field and text line
    int _itemHeight = MainCanvas.fontHolder.getFont().getHeight()+2;
    // These heights are static, so each construction resets them for every form. Example: a
    // 14-pixel font gives 16 for text, input and wrapped lines and 18 for buttons; contentTop is
    // one text line, the title band.
    itemHeight = _itemHeight;
    inputHeight = _itemHeight;
    lineHeight = _itemHeight;
    contentTop = itemHeight;
    buttonHeight = MainCanvas.fontHolder.getFont().getHeight()+4;

    // Each case appends items in screen order; indices found later by navigation and lookups
    // depend on this order. A type with no case adds nothing.
    switch (this.type) {
    case 9:
      addInputField ("Display Name", null);
      addInputField("mig33 Username", null);
      addInputField("Mobile Number", null);
      addInputField("MSN Username", null);
      addInputField("Yahoo! ID", null);
      addInputField("Gtalk Username", null);
      addInputField("AIM Username", null);
      // Buttons (type 5) are added directly, with the label as their caption.
      items.addElement(new FormItem(false, null, 5, "Update"));
      break;
    case 40:
      addWrappedText("This is your mobile number. Please change it if it is incorrect.");
      items.addElement(new FormItem(false, null, 4, null));
      addInputField("Mobile Number", MainCanvas.mobileNumber);
      items.addElement(new FormItem(false, null, 5, "Continue"));
      break;
    case 43:
      addWrappedText("Connection test using " + (VersionInfo.activeConnection == VersionInfo.tcpConnection ? "TCP" : "HTTP") + " is successful. Please select:");
      items.addElement(new FormItem(false, null, 5, "Login"));
      addWrappedText("Or");
      items.addElement(new FormItem(false, null, 5, "Registration"));
      items.addElement(new FormItem(false, null, 4, null));
      break;
    case 42:
      addWrappedText("Please select your connection type below. For Help Contact Alex to setup");
      items.addElement(new FormItem(false, null, 5, "TCP"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "HTTP"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Manual"));
      break;
    case 30: // The next step in registration; user enters mobile #
    {
      addInputField("Username", null);
      addInputField("Password", null);
      
      items.addElement(new FormItem(false, null, 2, "Mobile Number"));
      items.addElement(new FormItem(false, null, 2, "(Inc. Country Code)"));
      // This field is filled from resource string 1 and added without addInputField, so it has no
      // heading or separator of its own from that helper.
      items.addElement(new FormItem(false, resources.getString((short) 1), 0, "Mobile Number"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 2, "Enter Security Code"));
      items.addElement(new FormItem(false, null, 16, "Enter Security Code"));
      // The image height is measured here because the layout pass at the end of the constructor
      // calls nextY on the type 16 item before anything is painted.
      imageHeight = Image.createImage(resources.getBytes((short) 3), 0, resources.getBytes((short) 3).length).getHeight();
      items.addElement(new FormItem(false, null, 4, null));
      addWrappedCheckbox("I agree to the terms and conditions (see www.mig33.com)", true, "TC");
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Submit"));
      items.addElement(new FormItem(false, null, 5, "Help?"));
    }
    break;
    case 41:
    {
      addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Enter Code"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Resend Code"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Remind me later"));
    }
    break;
    case 23:
      addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
      items.addElement(new FormItem(false, null, 4, null));
      addInputField("Mobile Number", null);
      addInputField("Your name", Profile.values[0]);
      items.addElement(new FormItem(false, null, 5, "Invite Friend"));
      break;
    case 17:
      items.addElement(new FormItem(false, null, 2, "Destination Number"));
      items.addElement(new FormItem(false, null, 3, "Destination Number"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 2, "Origin Number"));
      items.addElement(new FormItem(false, null, 3, "Origin Number"));
      items.addElement(new FormItem(false, null, 4, null));
      // The call-through checkbox and the rates button exist only when calls are enabled, so item
      // indices differ between the two layouts; code that finds these items should go by label.
      if (MainCanvas.callEnabled)
      {
        addWrappedCheckbox("Call-through", MainCanvas.getSetting(15) == 2, "Call-through");
        items.addElement(new FormItem(false, null, 4, null));
      }
      items.addElement(new FormItem(false, null, 5, "Call now"));
      items.addElement(new FormItem(false, null, 4, null));
      if (MainCanvas.callEnabled)
      {
        items.addElement(new FormItem(false, null, 5, "Compare Rates"));
        items.addElement(new FormItem(false, null, 4, null));
      }
      items.addElement(new FormItem(false, null, 5, "Help?"));
      break;
    case 3:
      addWrappedText("Type of Contact:");
      items.addElement(new FormItem(false, null, 5, "mig33"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Mobile Number"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "MSN"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Yahoo!"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Google Talk"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "AIM"));
      break;
    case 4:
      addInputField("mig33 Username", data);
      addWrappedCheckbox("Share my mobile number", false, "Share Mobile");
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Continue"));
      break;
    case 8:
      addWrappedText(data + " has added you to his/her contact list.");
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Allow"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Reject"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, data, 5, "View User"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Skip"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Skip All"));
      items.addElement(new FormItem(false, null, 4, null));
      addWrappedCheckbox("Add " + data + " to my contact list", true, "Add to Contact List");
      addWrappedCheckbox("Share my mobile number with " + data, false, "Share Mobile");
      break;
    case 35:
    case 36:
      // Splits data at newlines: each non-empty line is wrapped into headings, an empty line
      // becomes a separator. Example: "ab\n\ncd" gives heading "ab", a separator, then heading
      // "cd"; a trailing newline ends the loop with no extra item, since startIndex then equals
      // the length.
      for (int startIndex = 0; startIndex < data.length();)
      {
        int endIndex = data.indexOf("\n", startIndex);
        if (endIndex == -1)
        {
          addWrappedText(data.substring(startIndex, data.length()));
          break;
        }
        else
        {
          // substring never returns null, so only the length test selects a separator.
          if ((data.substring(startIndex, endIndex) == null) || (data.substring(startIndex, endIndex).length() == 0))
            items.addElement(new FormItem(false, null, 4, null));
          else
            addWrappedText(data.substring(startIndex, endIndex));
        }
        startIndex = endIndex + 1;
      }
      break;
    case 12:
    {
      // Same newline splitting as types 35 and 36.
      for (int startIndex = 0; startIndex < data.length();)
      {
        int endIndex = data.indexOf("\n", startIndex);
        if (endIndex == -1)
        {
          addWrappedText(data.substring(startIndex, data.length()));
          break;
        }
        else
        {
          if ((data.substring(startIndex, endIndex) == null) || (data.substring(startIndex, endIndex).length() == 0))
            items.addElement(new FormItem(false, null, 4, null));
          else
            addWrappedText(data.substring(startIndex, endIndex));
        }
        startIndex = endIndex + 1;
      }
    }
    break;
    case 18:
    {
      // Same newline splitting as types 35 and 36.
      for (int startIndex = 0; startIndex < data.length(); )
      {
        int endIndex = data.indexOf("\n", startIndex);
        if (endIndex == -1)
        {
          addWrappedText(data.substring(startIndex, data.length()));
          break;
        }
        else
        {
          if ((data.substring(startIndex, endIndex) == null) || (data.substring(startIndex, endIndex).length() == 0))
            items.addElement(new FormItem(false, null, 4, null));
          else
            addWrappedText(data.substring(startIndex, endIndex));
        }
        startIndex = endIndex + 1;
      }
    }
    break;      
    case 11:
      addInputField("New room name", null);
      items.addElement(new FormItem(false, null, 5, "Create"));
      items.addElement(new FormItem(false, null, 5, "Help?"));
      break;
    case 34:
      addInputField("Room Name", data);
      items.addElement(new FormItem(false, null, 5, "Search"));
      items.addElement(new FormItem(false, null, 5, "Help?"));
      break;        
    case 14:
      addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
      items.addElement(new FormItem(false, null, 4, null));
      addInputField("Mobile Number", MainCanvas.mobileNumber);
      items.addElement(new FormItem(false, null, 5, "Continue"));
      break;
    case 15:
    {
      addInputField("Username", null);
      items.addElement(new FormItem(false, null, 2, "Password"));
      items.addElement(new FormItem(false, null, 1, "Password"));
      addWrappedCheckbox("Save Password", MainCanvas.getSetting(1) == 1, "Save Password");
      addWrappedCheckbox("Sign in as Invisible", MainCanvas.getSetting(13) == 1, "Sign in as Invisible");
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Login"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Register"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Forgot Details"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Connection Type"));
      items.addElement(new FormItem(false, null, 4, null));
      addWrappedText("Connect to:");
      addWrappedCheckbox("MSN", MainCanvas.getSetting(4) == 1, "MSN");
      addWrappedCheckbox("Yahoo!", MainCanvas.getSetting(5) == 1, "Yahoo!");
      addWrappedCheckbox("Google Talk", MainCanvas.getSetting(3) == 1, "Google Talk");
      addWrappedCheckbox("AIM", MainCanvas.getSetting(7) == 1, "AIM");
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 4, null));
      addWrappedCheckbox("Show offline contacts", MainCanvas.getSetting(6) == 1, "Show offline contacts");
    }
    break;
    case 1:
      addWrappedText("Ver: " + VersionInfo.version);
      addWrappedText("Web: www.mig33.com");
      addWrappedText("Wap: wap.mig33.com");
      items.addElement(new FormItem(false, null, 4, null));
      addWrappedText("Copyright 2006 Alex Example Corp.");
      break;
    case 22:
    {
      items.addElement(new FormItem(false, null, 2, "Username"));
      // An extra example line is inserted when data equals the tested string, which moves every
      // later item down by the lines it wraps into.
      if (data.equals("MSN"))
      {
        addWrappedText("(e.g. user@mail.com)");
      }
      items.addElement(new FormItem(false, null, 0, "Username"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 2, "Password"));
      items.addElement(new FormItem(false, null, 1, "Password"));
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Save"));
    }
    break;
    case 49:
      addWrappedText("Welcome to Alexmig33.");
      break;
    case 13:
      addInputField("Server", ServerConfig.host);
      addInputField("Port", ServerConfig.port);
      items.addElement(new FormItem(false, null, 4, null));
      items.addElement(new FormItem(false, null, 5, "Connect"));
      break;
    }
    // Layout pass: y starts as the height below the title, and each item's height is taken off
    // until it goes negative.
    topIndex = 0; // The first UI element is at the top
    int y = MainCanvas.height-contentTop; // y is the Y position of a UI Element.
    int i; // i is the index of a UI Element
    for (i=0; i<items.size(); i++) // Foreach UI Element
    {
      y = nextY(i, y);
      if (y < 0) break;
    }
    // If the loop broke at i, item i is only partly visible and becomes bottomIndex; if all fit, i
    // equals the size and the last item is used. Example: 100 pixels with heights 20, 40, 50 gives
    // y 80, 40, -10, so bottomIndex is 2.
    bottomIndex = (y < 0) ? i : i-1;
    // Index of the item to select first.
    int a = 0;
    switch (this.type)
    {
    case 1:
    case 35: // No interactive element highlighted
    case 36: // No interactive element highlighted
    case 12:
    case 18:
    case 49:
      // Forms with only text start with item 0 selected and the window at the top.
      a = topIndex;
      break;
    // Highlight the first button
    case 15:
    case 40:
      // Scans from item 0 to the first button; both form types add at least one button.
      for (a = 0; getItemType(a) != 5; a++);
      break;
    default:
      // Highlight the first interactive item
      while (getItemType(a) != 5 && getItemType(a) != 0 && getItemType(a) != 1 && getItemType(a) != 16 && getItemType(a) != 3 && a < items.size() ) a++;
      break;
    }
    // Goes through setSelectedIndex so the window moves if the chosen item is below bottomIndex.
    setSelectedIndex(a);
  }

  /**
   * Adds a heading, the field itself and a separator; all three share the label, which
   * setItemValue uses to find the field.
   */
  private void addInputField(String label, String defaultValue) {
    items.addElement(new FormItem(false, null, 2, label)); // Heading
    items.addElement(new FormItem(false, (defaultValue != null) ? defaultValue : null, 0, label));  // Input Field
    items.addElement(new FormItem(false, null, 4, null));  // Separator
  }

  /**
   * Moves the window down one item and switches to bottom anchoring; at the last item it only sets
   * the anchor.
   */
  public void scrollDown() {
    synchronized (this) {
      // Is this the last UI element, and is the entire screen taken up by UI elements?
      if (bottomIndex <= getItemCount()-1 && MainCanvas.height-contentTop - (getItemCount() * (itemHeight+1)) < 0)
      {
        if (bottomIndex != getItemCount()-1)
        {
          bottomIndex += 1;
          topIndex += 1;
        }
        scrollAnchor = 1; // scrolling from the bottom
      }
    }
  }

  /**
   * Moves selection to the next focusable item and, when that item reaches the bottom of the
   * window, rebuilds the window so it is anchored at the bottom.
   */
  public void selectNext() {
    synchronized (this) {
      if (getSelectedIndex() < getItemCount() - 1) // If the selected item is not the last UI Element
      {
        int index = getSelectedIndex();
        index += 1;
        // The checkbox clause reduces to "type 6 and highlighted", so the loop stops only at
        // fields, buttons and the first line of a checkbox; continuation lines are skipped.
        while (index <= getItemCount()-1 && getItemType(index) != 3 && getItemType(index) != 0 && getItemType(index) != 1 && getItemType(index) != 16 && getItemType(index) != 5 && !(getItemType(index) == 6 && (getItemType(index) != 6 || (getItemType(index) == 6 && isItemHighlighted(index))))) { index++; }
        int _index = index; // <- This is index of next suitable UI Element
        // With no focusable item left, the last item is used; setSelectedIndex then leaves
        // selection alone if that item is a heading or separator.
        if (_index > getItemCount()-1) _index = getItemCount()-1;
        if (_index > getItemCount()-1) return;
        
        if (_index >= bottomIndex) // If _index could possibly be off the bottom of the screen
        {
          setSelectedIndex(_index); // Ensures that bottom index is adjusted if necessary
          index = _index;
          // Given that this is a checkbox item, add the following plain checkbox lines to bottomIndex
          if (getItemType(index) == 6)
          {
            // Extends the bottom over the following checkbox continuation lines so the whole
            // wrapped label stays visible.
            while (index+1 <= getItemCount()-1 && getItemType(index+1) == 6 && !isItemHighlighted(index+1)) 
              index += 1;
          }
          
          bottomIndex = index; // Force: index = bottom index
          int y = MainCanvas.height-contentTop;
          int i = bottomIndex;
          // Work out the height of the form from the top of the screen (contentTop) to i == bottomIndex
          for ( ; i >= 0 ; i--)
          {
            y = nextY(i, y);
            if (y < 0) break;
          }
          
          // y is still 0 or more only if every item from 0 to bottomIndex fits, because the loop
          // breaks only on y < 0. Otherwise item i is cut off at the top, so painting anchors to
          // the bottom.
          if (y >= 0)
          {
            // Every item from 0 to bottomIndex fits, so the window starts just below the last
            // index tried.
            topIndex = i + 1;
            scrollAnchor = 0; // Anchor to the top
          }
          else
          {
            // Example: 100 pixels and heights 30, 40, 50 counted up from the bottom give y 70, 30,
            // -20; the third item becomes topIndex, cut off at the top.
            topIndex = i;
            scrollAnchor = 1; // Anchor to the bottom
          }
          return; // done
        }
        // The target is above bottomIndex, so only the selection changes.
        setSelectedIndex(_index);
      }
    }
  }

  /**
   * Measures the whole form from item 0; only when it overflows does the window move up one item,
   * and top anchoring is set either way.
   */
  public void scrollUp() {
    synchronized (this) {
      if (topIndex >= 0)
      { 
        int y = MainCanvas.height-contentTop;
        for (int i = 0; i < getItemCount(); i++)
        {
          y = nextY(i, y);
          if (y < 0) break;
        }
        
        if (y < 0)
        {
          if (topIndex > 0)
          {
            bottomIndex -= 1;
            topIndex -= 1;
          }
          scrollAnchor = 0; // Anchor to the top
        }
      }
    }
  }

  /**
   * Moves selection to the previous focusable item, skipping headings, separators and checkbox
   * continuation lines; the loop stops at index 0, which is not taken as a target.
   */
  public void selectPrevious() {
    synchronized (this) {
      if (getSelectedIndex() > 0) // If the selected item is not the first UI element
      {
        int prevIndex = getSelectedIndex();
        prevIndex -= 1;
        
        while (prevIndex > 0 && (getItemType(prevIndex) == 4 // First look for a suitable prevIndex
        || getItemType(prevIndex) == 2 // Skip separators, headings and plain checkbox lines
          || (getItemType(prevIndex) == 6 && (getItemType(prevIndex) == 6 && !isItemHighlighted(prevIndex)))) ) { prevIndex--; }
        
        if (prevIndex > 0) // If a suitable UI Element was found
        {
          setSelectedIndex(prevIndex);
          
          // Pulls the window start up over headings and separators directly above, so a field's
          // heading shows with it.
          while (prevIndex-1 >= 0 && (getItemType(prevIndex-1) == 4 || getItemType(prevIndex-1) == 2))
            prevIndex -= 1;
          
          if (prevIndex <= topIndex) // If the selection is above the top of the form
          {
            // Rebuilds a top-anchored window: bottomIndex becomes the item where the remaining
            // height runs out.
            topIndex = prevIndex; // force: topIndex = prevIndex
            int y = MainCanvas.height-contentTop;
            int i = topIndex;
            // Work out how many items fit below topIndex
            for ( ; i < getItemCount(); i++)
            {
              y = nextY(i, y);
              if (y < 0) break;
            }
            
            bottomIndex = i;
            scrollAnchor = 0; // Anchor to the top
          }
        }
      }
    }
  }
  
  /**
   * Returns y minus the height of item i; the amounts equal what each paint helper returns.
   * Example with a 14-pixel font: a heading takes 17, an input 18, a button 20, a separator 3. A
   * type with no case returns 0 whatever y was.
   */
  private int nextY(int i, int y)
  {
    switch (getItemType(i))
    {
    case 4:
      return y - separatorHeight;
    case 2:
      return y - (itemHeight + 1);
    case 0:
    case 1:
    case 3:
      return y - (inputHeight + 2);
    case 16:
      return y - (inputHeight + 3 + imageHeight);
    case 6:
      return y - (lineHeight + 2);
    case 5:
      return y - (buttonHeight + 2);
    }
    return 0;
  }

  /**
   * Fills the fields labelled Username and Password, replacing them with type 0 and type 1 items.
   * go holds the field to focus: an empty username takes priority over an empty password.
   * Selection moves there only when a button follows the fields. Example: username "a" and
   * password "" select the password field.
   */
  public synchronized void setCredentials(String username, String password) {
    int go = -1;
    for (int i = 0; i < getItemCount(); i++) {
      if (getItemType(i) == 0 || getItemType(i) == 1) {
        if (getItemLabel(i).equals("Username")) {
          items.setElementAt(new FormItem(false, username, 0, "Username"), i);
          if (username == null || username.length() == 0) go = i;
        } else if (getItemLabel(i).equals("Password")) {
          items.setElementAt(new FormItem(false, password, 1, "Password"), i);
          if ((password == null || password.length() == 0) && go == -1) go = i;
        }
      } else if (getItemType(i) == 5 && go != -1) {
        setSelectedIndex(go);
      }
    }
  }

  /**
   * The accessors below lock the form like the navigation methods do; an index out of range throws
   * from Vector.elementAt.
   */
  public synchronized int getItemCount() {
    return items.size();
  }
  
  public synchronized int getSelectedIndex()
  {
    return selectedIndex;
  }
  
  public synchronized int getItemType(int index)
  {
    return ((FormItem)items.elementAt(index)).type;
  }
  
  public synchronized boolean isItemHighlighted(int index)
  {
    return ((FormItem)items.elementAt(index)).highlighted;
  }
  
  public synchronized boolean isItemChecked(int index)
  {
    return ((FormItem)items.elementAt(index)).checked;
  }
  
  public synchronized void setItemChecked(int index, boolean checked)
  {
    ((FormItem)items.elementAt(index)).checked = checked;
  }
  
  public synchronized void setItemText(int index, String text)
  {
    ((FormItem)items.elementAt(index)).data = text;
  }
  
  /**
   * Returns the item's data; headings are built with null data, their text being in the label.
   */
  public synchronized String getItemValue(int index)
  {
    return ((FormItem)items.elementAt(index)).data;
  }
  
  public synchronized String getItemLabel(int index)
  {
    return ((FormItem)items.elementAt(index)).label;
  }

  public synchronized void paint(Graphics g)
  {
    // Set font and clear whole canvas
    g.setFont(Font.getFont (Font.FACE_PROPORTIONAL,
                            Font.STYLE_PLAIN, 
                            Font.SIZE_SMALL));
    // Paint background
    g.setColor(255, 255, 255);
    // Clears the whole canvas, so each paint redraws every visible item.
    g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
    
    // Paint Image for Connection type
    if (type == 42)
    {
      // Centres the icon in the content area. Example: width 176 and icon width 32 give x = 85 -
      // 16 = 69.
      g.drawRGB(MainCanvas.getIcon(42), 0, MainCanvas.iconWidth, (MainCanvas.width - 6)/2 - (MainCanvas.iconWidth/2), contentTop + ((MainCanvas.height - contentTop)/2) - (MainCanvas.iconHeight/2), MainCanvas.iconWidth, MainCanvas.iconHeight, true);
    }

    // The anchor set by the last navigation call decides the drawing direction.
    if (scrollAnchor == 0) paintFromTop(g); else paintFromBottom(g);
  }
  
  private void paintFromTop(Graphics g)
  {
    int y = contentTop;
    // Draws down from topIndex at contentTop, moving y by each helper's returned height, and stops
    // once y passes the screen bottom.
    for (int i = this.topIndex; y <= MainCanvas.height && i <= getItemCount()-1; i ++) {
      
      g.setStrokeStyle(Graphics.SOLID);
      
      switch (((FormItem)items.elementAt(i)).type) {
      case 4:
        y += separatorHeight;
        break;
        
      case 0:
      case 1:
      case 3:
        y += paintInputField(g, ((FormItem)items.elementAt(i)).type, ((FormItem)items.elementAt(i)).data, y, (i == getSelectedIndex()));
        break;
      case 2:
        y += paintLabel(g, ((FormItem)items.elementAt(i)).label, y);
        break;
      case 6:
        y += paintCheckboxItem(g, ((FormItem)items.elementAt(i)).label, padding+2, y, (i == getSelectedIndex()), ((FormItem)items.elementAt(i)).highlighted, ((FormItem)items.elementAt(i)).checked);
        break;
      case 5:
        y += paintButton(g, ((FormItem)items.elementAt(i)).label, padding+2, y, (i == getSelectedIndex()));
        break;
      case 16:
        y += paintImageItem(g, ((FormItem)items.elementAt(i)).data, y, (i == getSelectedIndex()));
        break;
      }
    }
    
    // The title band is drawn after the items.
    Painter.drawTitle(g, title, contentTop, false);

    // Paint the scroll indicators if necessary
    if (topIndex > 0)
    {
      MainCanvas.drawScrollUp(g, MainCanvas.width-8, contentTop+4);
    }
    
    // y past the screen bottom means the last drawn item was cut off, so more content lies below.
    if (y > MainCanvas.height)
    {
      MainCanvas.drawScrollDown(g, MainCanvas.width-8, MainCanvas.height-7);
    }
  }
  
  private void paintFromBottom(Graphics g) // ONLY called from paint
  {
    // y moves up by each item's height before the item is drawn downward from it, so the bottom
    // item ends at the screen bottom.
    int y = MainCanvas.height;
    for (int i = bottomIndex; y >= 0 && i >= 0; i --) {
      // y moves up by the item's height first, then the item is drawn downward from there.
      y = nextY(i, y);
      switch (((FormItem)items.elementAt(i)).type) {
      case 4:
        // Separators draw nothing and only take up space.
        break;
        
      case 0:
      case 1:
      case 3:
        paintInputField(g, ((FormItem)items.elementAt(i)).type, ((FormItem)items.elementAt(i)).data, y, (i == getSelectedIndex()));
        break;
      case 2:
        paintLabel(g, ((FormItem)items.elementAt(i)).label, y);
        break;
      case 6:
        paintCheckboxItem(g, ((FormItem)items.elementAt(i)).label, padding+2, y, (i == getSelectedIndex()), ((FormItem)items.elementAt(i)).highlighted, ((FormItem)items.elementAt(i)).checked);
        break;
      case 5:
        paintButton(g, ((FormItem)items.elementAt(i)).label, padding+2, y, (i == getSelectedIndex()));
        break;
      case 16:
        paintImageItem(g, ((FormItem)items.elementAt(i)).data, y, (i == getSelectedIndex()));
        break;
      }
    }
    
    // Drawing the title last covers items that extend above contentTop.
    Painter.drawTitle(g, title, contentTop, false);

    // Paint the scroll indicators if necessary
    if (y < 0)
    {
      if (this.topIndex >= 0) MainCanvas.drawScrollUp(g, MainCanvas.width-8, contentTop+4); 
      if (this.bottomIndex != getItemCount()-1) MainCanvas.drawScrollDown(g, MainCanvas.width-8, MainCanvas.height-7); 
    }
  }

  /**
   * checkbox is true only for the line that owns the box; continuation lines draw text alone.
   * Icons 0 and 1 are unchecked and checked when not selected, 2 and 3 when selected.
   */
  private int paintCheckboxItem(Graphics g, String item, int x, int y, boolean selected, boolean checkbox, boolean checked)
  {
    g.setColor (0, 0, 0);
    if (checkbox)
      if (selected == true)
      {
        
        g.drawRGB(MainCanvas.getIcon((checked) ? 3 : 2), 0, 12, x, y+2, 12, 12, true);
      }
      else
      {
        
        g.drawRGB(MainCanvas.getIcon((checked) ? 1 : 0), 0, 12, x, y+2, 12, 12, true);
      }
    // Text starts after the 12-pixel icon plus padding and is centred vertically in lineHeight.
    g.drawString (item, x + padding+12,
                  y + lineHeight / 2 - MainCanvas.getFontHeight(g) / 2,
                  g.TOP | g.LEFT);
    
    // Matches nextY for type 6.
    return lineHeight+2;
  }
  
  private int paintLabel(Graphics g, String item, int y)
  {
    g.setColor (0, 0, 0);
    // Centres the text vertically within itemHeight.
    g.drawString (item, padding,
                  y + itemHeight / 2 - MainCanvas.getFontHeight(g) / 2,
                  g.TOP | g.LEFT);
    return itemHeight+1;
  }
  
  private int paintInputField(Graphics g, int type, String item, int y, boolean selected)
  {
    // Box spans padding to padding + fieldWidth, one input line tall.
    Painter.drawBox(g, padding, padding+fieldWidth, y, y + inputHeight);
    if (type == 3)
    {
      // Type 3 adds a small square button at the field's right end, 3 pixels inside the box.
      Painter.drawGradientBox(g, padding+fieldWidth-inputHeight+3, padding+fieldWidth-3, y + 3, y + (inputHeight-3), 255, 255, 255, 188, 212, 246);
      // Centres the arrow over the button square. Example: inputHeight 16, padding 4 and
      // fieldWidth 150 give arrowX = 154 - 5 = 149.
      int arrowX = padding+fieldWidth-(inputHeight-6)/2;
      g.setColor(0, 0, 0);
      g.fillTriangle(arrowX, y + inputHeight/2, arrowX-5, y + inputHeight/2-3, arrowX-5, y + inputHeight/2+3);
    }
    if (selected)
    {
      Painter.drawBorder(g, padding, padding+fieldWidth, y, y + inputHeight);
    }
    if (item != null)
    {
      if (item.length() > 0)
      {
        // Passwords show one '*' per character, so "abc" becomes "***".
        if (type == 1)
        {
          StringBuffer sb = new StringBuffer();
          for (int i = 0; i < item.length(); i++)
          {
            sb.append('*');
          }
          item = sb.toString();
        }
        g.setColor(0, 0, 0);
        // Type 3 text is truncated to a width that leaves room for the button square.
        if (type == 3)
          g.drawString(MainCanvas.truncateString(item, fieldWidth - inputHeight - 4, g), padding+4, y + inputHeight / 2 - MainCanvas.getFontHeight(g) / 2, g.TOP | g.LEFT);
        else
          g.drawString(MainCanvas.truncateString(item, fieldWidth - 6, g), padding+4, y + inputHeight / 2 - MainCanvas.getFontHeight(g) / 2, g.TOP | g.LEFT);
      }
    }
    // Matches nextY for input types.
    return inputHeight+2;
  }
  
  private int paintImageItem(Graphics g, String item, int y, boolean selected)
  {
    // Draw 'Security Image'
    Image image = Image.createImage(resources.getBytes((short) 3), 0, resources.getBytes((short) 3).length);
    imageHeight = image.getHeight();
    
    int _y = y;

    // The entry box is about half the field width, shifted down 1 pixel.
    Painter.drawBox(g, padding, (padding+fieldWidth)/2, 1+_y, 1+_y + inputHeight);
    if (selected)
    {
      Painter.drawBorder(g, padding, (padding+fieldWidth)/2, 1+_y, 1+_y+inputHeight);
    }
    if (item != null)
    {
      if (item.length() > 0)
      {
        g.setColor(0, 0, 0);
        g.drawString(MainCanvas.truncateString(item, (padding+fieldWidth)/2 - padding - 6, g), padding+3, 1+_y+1, g.TOP | g.LEFT);
      }
    }
    
    // The image is drawn under the box, 3 pixels below it.
    g.drawImage(image, padding, _y + inputHeight+3, g.TOP | g.LEFT);
    return inputHeight+imageHeight+3;
  }
  
  private int paintButton(Graphics g, String label, int x, int y, boolean selected)
  {
    // Despite its name, this is the right edge: x plus the text width plus 10. Example: x 6 and
    // text 40 wide give an edge at 56.
    final int width = x+g.getFont().stringWidth(label)+10;
    final int itemLineHeight = y + buttonHeight;
    
    Painter.drawBox(g, x, width, y, itemLineHeight);
    Painter.drawGradientBox(g, x, width, y, itemLineHeight, 255, 255, 255, 188, 212, 246);
    if (selected) Painter.drawBorder(g, x, width, y, itemLineHeight);

    g.setColor(0, 0, 0);
    // Text sits 6 pixels in and is centred in buttonHeight.
    g.drawString(label, x+6, y + (itemLineHeight - y - MainCanvas.getFontHeight(g)) / 2, g.TOP | g.LEFT);
    return buttonHeight + 2;
  }
  
  /**
   * Shifts the window toward the target: past the bottom, topIndex grows by one and the target
   * becomes bottomIndex; above the top, the target becomes topIndex and bottomIndex drops by one.
   */
  public synchronized void setSelectedIndex(int _orig)
  {
    if (_orig > bottomIndex)
    {
      topIndex += 1; // selection was off the screen so scroll down
      bottomIndex = _orig; // _orig becomes the new bottom most item
    }
    else if (_orig < topIndex)
    {
      topIndex = _orig;
      bottomIndex = bottomIndex - 1;
    }
    // Selection is not moved onto a heading or separator that is the last item; every other target
    // is taken.
    if (!((getItemType(_orig) == 2 || getItemType(_orig) == 4) && _orig == getItemCount()-1))
      selectedIndex = _orig;
  }

  /**
   * Greedy word wrap into heading lines of at most maxTextWidth; a word wider than a line stays
   * whole on its own line. An empty message adds nothing.
   */
  public synchronized void addWrappedText(String message)
  // The same algorithm is used for each wrap function
  // But since each wrap function adds a different item, they have been coded separately
  {
    int space = 0;
    int spaces = 0;
    String orig = "";
    String wrapped = "";
    if (message.length() > 0)
      do
      {
        spaces += 1;
        // Ends when indexOf returns -1 and the increment makes space 0, so spaces becomes the
        // number of spaces plus one, the word count; doubled spaces count empty words.
        space = message.indexOf(" ", space);
      } while ( ( ++space ) > 0 );
      
    int marker = 0; // Start
    for ( int i = 0 ; i < spaces ; i++)
    {
      if ( i < spaces-1)
      {
        // Substring to next space
        orig = message.substring(marker, message.indexOf(" ", marker));
        // Move to beginning of next substring
        marker = message.indexOf(" ", marker)+1;
      }
      else
      {
        orig = message.substring(marker, message.length());
      }
      
      // Adds the word to the current line if the line with a space and the word still fits.
      if ( wrapped.length() > 0 && MainCanvas.fontHolder.getFont().stringWidth(wrapped+" "+orig) <= maxTextWidth )
      {
        wrapped = wrapped.concat(" "+orig);
      }
      else if ( wrapped.length() == 0 && MainCanvas.fontHolder.getFont().stringWidth(orig) <= maxTextWidth )
      {
        wrapped = wrapped.concat(orig);
      }
      else
      {
        // Flushes the full line, and the word that did not fit starts the next one.
        if (wrapped != null && wrapped.length() > 0)
          items.addElement(new FormItem(false, null, 2, wrapped));
        wrapped = orig;
      }
      // After the last word, the line still pending is flushed.
      if ( i+1 == spaces ) items.addElement(new FormItem(false, null, 2, wrapped)); 
    }
  }
  
  /**
   * Only the first wrapped line becomes the checkbox item (type 6 with the box flag set); the rest
   * of the message is added as one heading without further wrapping, and the method returns there.
   */
  public synchronized void addWrappedCheckbox(String message, boolean checked, String label)
  // The same algorithm is used for each wrap function
  // But since each wrap function adds a different item, they have been coded separately
  {
    int space = 0;
    int spaces = 0;
    String orig = "";
    String wrapped = "";
    boolean labelledItem = true;
    if (message.length() > 0)
      do
      {
        spaces += 1;
        space = message.indexOf(" ", space);
      } while ( ( ++space ) > 0 );
      
    int marker = 0; // Start
    for ( int i = 0 ; i < spaces ; i++)
    {
      if ( i < spaces-1)
      {
        // Substring to next space
        orig = message.substring(marker, message.indexOf(" ", marker));
        // Move to beginning of next substring
        marker = message.indexOf(" ", marker)+1;
      }
      else
      {
        orig = message.substring(marker, message.length());
      }
      // Lines are narrower by 19 + padding to leave room for the box and its gap.
      if ( wrapped.length() > 0 && MainCanvas.fontHolder.getFont().stringWidth(wrapped+" "+orig) <= maxTextWidth-19-padding )
      {
        wrapped = wrapped.concat(" "+orig);
      }
      else if ( wrapped.length() == 0 && MainCanvas.fontHolder.getFont().stringWidth(orig) <= maxTextWidth-19-padding )
      {
        wrapped = wrapped.concat(orig);
      }
      else
      {
        if (labelledItem)
        {
          items.addElement(new FormItem(labelledItem, checked, label, 6, wrapped));
          if (!wrapped.trim().equals(message.trim()))
            items.addElement(new FormItem(false, null, 2, message.substring(wrapped.length())));
          return;
        }
        else
          items.addElement(new FormItem(false, null, 2, wrapped));
        labelledItem = false;
        wrapped = orig;
      }
      if ( i+1 == spaces )
      {
        if (labelledItem)
        {
          items.addElement(new FormItem(labelledItem, checked, label, 6, wrapped));
          // When the whole message fits on the box line, no heading follows.
          if (!wrapped.trim().equals(message.trim()))
            items.addElement(new FormItem(false, null, 2, message.substring(wrapped.length())));
          return;
        }
        else
          items.addElement(new FormItem(false, null, 2, wrapped)); 
        labelledItem = false;
      }
    }
  }

  /**
   * Restores the class-initialisation values of the static fields, recomputing the widths from the
   * current MainCanvas.width; the heights are left for the next constructor to set.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("bx");
    separatorHeight = 3;
    padding = 4;
    maxTextWidth = MainCanvas.width-6;
    fieldWidth = maxTextWidth-20;
    resources = null;
  }

  /**
   * Zeroes every static metric and clears resources. The constructor resets only the heights and
   * contentTop, so separatorHeight, padding and the widths stay zero until staticClinitSuperClone
   * runs.
   */
  public static void staticSuperCleaningRoutine() {
    contentTop = 0;
    buttonHeight = 0;
    separatorHeight = 0;
    itemHeight = 0;
    inputHeight = 0;
    lineHeight = 0;
    padding = 0;
    maxTextWidth = 0;
    fieldWidth = 0;
    imageHeight = 0;
    resources = null;
  }
}
