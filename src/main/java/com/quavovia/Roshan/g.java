/*
 * Drives the whole visible client on a single Canvas. paint draws the screen chosen by the static
 * currentScreen code and then any popup Menu chosen by menuState, and it rebuilds the soft-key
 * commands on every frame. commandAction and __keyPressed turn soft keys and keypad game actions
 * into screen changes, form validation and requests on the network object. A worker thread started
 * by the constructor waits out the splash, builds commands, menus and the network object in
 * initUi, then runs camera probing, cache clearing and the blinking busy indicator. Settings, the
 * background image, camera size results, recent numbers and frequent room names are kept as text
 * in small record stores, each opened and closed per call through the shared static recordStore
 * field.
 */
package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

import unnamed.ChatEntry;
import unnamed.ChatItem;
import unnamed.ChatListView;
import unnamed.ContactList;
import unnamed.DataValue;
import unnamed.FileBrowser;
import unnamed.FormScreen;
import unnamed.HtmlPage;
import unnamed.ImageTag;
import unnamed.Menu;
import unnamed.PagedIconCache;
import unnamed.PhotoCapture;
import unnamed.RoomEntry2;

/**
 * Implements Runnable for its own worker thread and CommandListener for itself, the text box and
 * the camera form. Every soft key therefore ends in commandAction, and that method must tell the
 * displays apart through display.getCurrent() and the mode fields.
 */
public class g extends Canvas
  implements Runnable, CommandListener, PublicKeys {
  public static int displayWidth;
  public static int displayHeight;
  /**
   * Top of the content area, set once in the constructor to fontLineHeight plus 4. With a 14-pixel
   * font line it is 18, and contentHeight on a 320-pixel display is then 302. All list, frame and
   * popup geometry in paint is measured from these two values.
   */
  public static int menuBarTop;
  public static int contentHeight;
  /**
   * Queue of contact requests as String arrays. Element 0 is the id passed to acceptContact or to
   * command 414, and element 1 is opened as a page by "View User". paint turns the first element
   * into the Contact Request form whenever a list screen is showing, but never removes it. Only
   * Skip and Skip All remove elements here, and every access goes through a lock on this vector.
   */
  public Vector pendingRequests = new Vector();

  private VersionInfo midlet;

  /**
   * Holds the open conversations and wraps roster. A selected index of -1 means no conversation is
   * open, so paint shows the roster and several Back and Close paths choose screen 10 rather than
   * screen 6.
   */
  public ContactList chatList = null;
  /**
   * Contact and group entries. Their kind field decides which of contactMenu, groupMenu,
   * chatRoomMenu or mailMenu opens, and code that walks it for invite lists locks on it first.
   */
  public ChatListView roster = null;
  private PhotoCapture cameraView = null;
  private Profile network = null;
  /**
   * The page currently shown on screens 44, 46 and 48. openChat replaces it, Close sets it back to
   * null, and onDataReceived feeds it incoming bytes. Close paths for camera and file browser test
   * it to return to the page screen instead of a list.
   */
  private HtmlPage chatSession = null;
  private FileBrowser fileBrowser = null;
  /**
   * Shown while the camera is active. Its Capture and Close commands also report to commandAction,
   * and it is emptied before each new PhotoCapture is created.
   */
  public Form cameraForm = new Form("Camera");
  /**
   * 1 when emoticons are on and 0 when off. initUi loads it from setting 11, and the Emoticons
   * menu item flips it before saving.
   */
  public static int emoticonsOn;

  /**
   * Form behind most input screens. paint rebuilds it only when its type differs from
   * currentScreen, so text typed into fields survives repaints. Setting it to null forces a fresh
   * form.
   */
  public FormScreen currentForm = null;
  /**
   * Second form slot, used for screens 1, 8, 12, 18, 35, 36 and 49, which show information or a
   * contact request. Keeping it apart from currentForm lets a request screen appear without losing
   * a half-filled input form.
   */
  public FormScreen notifyForm = null;
  /**
   * Picker drawn on screen 7, whose selected entry the Insert command appends to the message. It
   * also holds the single text queued by queueText until clearQueuedText empties it.
   */
  public PagedIconCache roomList = null;
  public ChatEntry selectedGroup;
  public ChatEntry selectedContact;

  /**
   * Room ImageTags listed by showChatRooms. Field 1 is the name, and fields 4 and 3 are shown as
   * "(4/3)". "Open Chat Rooms" clears it before asking for a new list.
   */
  public Vector chatRooms = new Vector();
  /**
   * Stack of received file ImageTags, newest at the end. paint raises a state 37 prompt for the
   * newest one. Ok opens field 5 as a page and No drops it, both through removePendingItem.
   */
  private Vector pendingItems = new Vector();
  /**
   * Recently used destination and origin numbers, most recent first. They are saved to record
   * stores named after the form labels, "Destination Number" and "Origin Number".
   */
  private static Vector recentDestNumbers;
  private static Vector recentOriginNumbers;
  /**
   * Nesting count of busy periods. beginBusy and endBusy change it under the object lock, and
   * blinking stays true while it is above zero.
   */
  public int busyCount = 0;
  /**
   * Image counters for the page being laid out. paint keeps loadState at 2 and shows "Loading
   * Images loaded/total" until loadedImages becomes greater than totalImages.
   */
  public static int totalImages;
  public static int loadedImages;
  /**
   * While true, the worker thread flips blinkState and repaints only the title strip every 750 ms
   * instead of waiting.
   */
  public static boolean blinking;
  /**
   * True from class load until the worker thread's first pass. That pass sets it false before
   * initUi, and paint shows only the splash while it is true.
   */
  public static boolean loading;
  /**
   * When true, the worker probes one capture size per loop pass. calibrationStep runs from 1 to 8,
   * and 9 ends the run.
   */
  public static boolean calibrating;
  /**
   * Set by "Clear Cache". The worker thread clears PagedIconCache on its next pass, resets the
   * flag and returns to the settings menu.
   */
  public static boolean clearCacheRequested;
  public static int startupState;
  public static int calibrationStep;

  /**
   * Code of the IM network being set up or connected, 85 to 88. connectNextIM also uses it as a
   * cursor. The initial 1 matches none of these, so getImTypeName gives null until a network is
   * chosen.
   */
  public int imNetwork = 1;
  /**
   * Copied into the "Origin Number" field when Make Call builds its form.
   */
  public static String originNumber;
  /**
   * Gates Make Call and Send SMS, which show an activation prompt instead when it is false.
   * advanceLogin sends the user to screen 41 while it is false.
   */
  public static boolean accountActivated;
  /**
   * Each chat flag decides whether the Chat menu offers that network for a contact.
   */
  public static boolean msnChatEnabled;
  public static boolean yahooChatEnabled;
  public static boolean aimChatEnabled;
  public static boolean gtalkChatEnabled;
  /**
   * Each connected flag is the first-run default of that IM's setting in readIntSetting.
   * showIMSignInMenu also uses it to decide whether Remove IM can be chosen.
   */
  public static boolean msnConnected;
  public static boolean yahooConnected;
  public static boolean aimConnected;
  public static boolean gtalkConnected;
  public static boolean showOfflineContacts;
  /**
   * Page requested from requestRooms. showChatRooms resets it to 1, and menu values 4 and 5
   * pre-increment or pre-decrement it before the request.
   */
  public static int chatRoomPage;
  public static String deviceModel;
  /**
   * When 1, captureSnapshot gives the viewfinder a fixed size: 116 by 108 on one listed model and
   * 120 by 160 otherwise.
   */
  public static int smallCameraDisplay;
  /**
   * Announcement handled by advanceLogin. Type 1 shows announcementText in a notice, and any other
   * type opens announcementUrl as a page.
   */
  public static String announcementText;
  public static byte announcementType;
  /**
   * Consumed by paint unless the text box is showing. With popupType 1 the text appears as an Info
   * notice, and otherwise it is opened as a page URL on screen 48. It is cleared either way.
   */
  public static String pendingPopup;
  public static byte popupType;
  public static String noticeText;
  public static String noticeDetail;
  public static boolean initialized;
  /**
   * Last room search term. Next and previous page requests reuse it, and it is set to null for
   * unfiltered listings and room creation.
   */
  private String roomSearchTerm;
  /**
   * Step in the IM connection flow. advanceLogin sets 0 while prompting for setup forms and 1
   * while connecting in order. Add/Edit IM and leaving the sign-in menu set 2, Remove IM sets 3,
   * and connectNextIM sets 4 when nothing is left. Back on screen 22 and the error path read it.
   */
  public int connectionStage = 0;
  /**
   * While true on a page screen, Select and FIRE activate the page's link instead of a menu item,
   * and paint offers Select and Back in place of Menu.
   */
  public static boolean messageSending;
  /**
   * Result of chatSession.paint on the last frame. When true, the page menu built for the Menu
   * command includes "Continue".
   */
  private static boolean continueAllowed;
  /**
   * Page load stage driven by paint. 0 shows "Loading...". 1 with raw lines present lays the page
   * out and moves to 2 if images are pending, else 3. 2 waits for the image counters. 3 calls
   * finishLoading on each paint. Values above 1 also enable scrolling and link moves in
   * __keyPressed.
   */
  public static int loadState;
  /**
   * Link entries, as RoomEntry2, appended to the conversation menu. roomUsers is used for rooms,
   * and the per-network vectors are chosen by the conversation's IM type.
   */
  public static Vector roomUsers;
  public static Vector chatRoomItems;
  public static Vector mig33Members;
  public static Vector yahooMembers;
  public static Vector gtalkMembers;
  public static Vector msnMembers;
  public static Vector aimMembers;
  public static Vector unusedMembers;
  /**
   * Pixel cache from Integer key to ARGB int array. Key 42 is the background written by
   * loadBackgroundImage, and keys 0 to 41 are 12-by-12 cells cut out by getSprite.
   */
  public static Hashtable imageCache;
  /**
   * Toggled by the worker thread while blinking, presumably read when the title strip repaints. It
   * has no other use here.
   */
  public boolean blinkState = false;
  private Thread uiThread;
  /**
   * 0 means no popup. Any other value picks the Menu through getCurrentMenu and decides the soft
   * keys in paint. commandAction's Back and Select branches also switch on it first.
   */
  private int menuState = 0;
  /**
   * Shared mode telling commandAction what the open text box, confirmation or notice is for. The
   * same number can mean different things in the popup branch and the text-box branch, so it must
   * always be set together with the screen that reads it.
   */
  public static int textEntryMode;
  /**
   * Replaced by a new TextBox on every showTextBox call or Write command. hasInput and
   * trimTrailingNull read whichever box was built last.
   */
  private TextBox textBox;

  /**
   * Display wrapper obtained for the midlet. Every switch between the canvas, the text box and the
   * camera form goes through it.
   */
  public FakeDisplay display;
  /**
   * Carries a value between two steps: the SMS body before the number is asked, the mobile number
   * before the display name, or the username before the group picker. It is also the number used
   * by call actions.
   */
  public static String pendingText;
  public static String callBackNumber;
  /**
   * Reused flag. Before the activation prompt it marks that the prompt came from a menu, so
   * "Remind me later" returns to the list instead of continuing login. When adding or accepting
   * contacts it carries the add-or-share choice passed to the network.
   */
  private static boolean addContactFlag;
  private static boolean shareMobileFlag;
  /**
   * Screen code read by paint, commandAction and __keyPressed. Changing it alone is enough to
   * switch screens on the next repaint.
   */
  public static int currentScreen;
  public static String emptyText;
  public ImageTag imAccount = null;
  /**
   * Once the user has opened the "Connection Type" field, screen 42's form is titled that way.
   * That title also changes its soft keys.
   */
  public static boolean connectionTypeChosen;
  /**
   * Cached page URLs. While one is null, its menu item calls requestUrl with a per-item code and
   * shows a wait message. Once set, the item opens the page directly.
   */
  public static String myScrapbookUrl;
  public static String announcementUrl;
  public static String myAccountUrl;
  public static String communityUrl;
  public static String myProfileUrl;
  public static String sendPhotoUrl;
  public static String mailUrl;
  public static int pendingStatus;
  /**
   * Chooses help topic 34 over 4 on the call screen. It also decides whether "Call now" passes
   * setting 15 or a fixed 1 to requestCall.
   */
  public static boolean callThroughActive;
  /**
   * Holds the emoticon sheet only while getSprite cuts a cell, then is set back to null.
   */
  public static Image backgroundImage;
  private static int[] spriteBuffer;
  /**
   * One shared slot for the store open in any persistence helper. Each helper sets it to null
   * first, so closeStore in its finally block never closes a store left over from an earlier call.
   */
  public static RecordStore recordStore;
  public static String composeText;
  /**
   * Colour saved by the corner helpers before drawing black, and restored afterwards.
   */
  public static int savedColor;
  /**
   * Size of the cached background pixels. paint uses them both as the drawRGB scan length and to
   * centre the splash image.
   */
  public static int backgroundWidth;
  public static int backgroundHeight;

  /**
   * Scratch statics used by commandAction and showContactMenu. selectedChatItem is set back to
   * null after most uses.
   */
  private static ChatItem selectedChatItem;
  private static ChatEntry pendingBuddy;
  private static String[] sendResult;
  private static String[] pendingRequest;
  /**
   * Enumeration used by the recent and frequent list helpers. It is destroyed in their finally
   * blocks.
   */
  private static RecordEnumeration recordEnumerator;

  /**
   * Scratch results of the form validation loop in commandAction. All of them are reset before
   * each pass, and formValid is cleared at the first missing required field.
   */
  private static boolean formValid;
  private static boolean shareMobile;
  private static String usernameValue;
  private static String passwordValue;
  private static String mobileValue;
  private static String destinationValue;
  private static String originValue;
  private static String roomNameValue;
  private static String mig33UsernameValue;
  private static String displayNameValue;
  private static String msnUsernameValue;
  private static String aimUsernameValue;
  private static String yahooIdValue;
  private static String gtalkUsernameValue;
  private static String serverValue;
  private static String portValue;
  private static String fieldLabel;
  private static String fieldValue;
  private static boolean fieldFilled;

  private Command closeCommand;
  private Command menuCommand;
  private Command writeCommand;
  private Command backCommand;
  private Command selectCommand;
  private Command cancelSendCommand;
  private Command continueCommand;
  private Command sendCommand;
  private Command editCommand;
  private Command finishCommand;
  private Command exitCommand;
  /**
   * The command that FIRE triggers through __keyPressed. paint sets it as it re-adds the soft
   * keys, as do showTextBox and the Write command.
   */
  private Command activeCommand;
  private Command unblockCommand;
  private Command captureCommand;
  /**
   * Placeholder command labelled with a space. commandAction returns at once when it fires.
   */
  private Command blankCommand;
  private Command okCommand;
  private Command noCommand;
  private Command insertCommand;
  private Command insertEmoticonCommand;
  private Command insertUsernameCommand;

  /**
   * Popup menus chosen by menuState in getCurrentMenu. infoMenu is rebuilt for many short-lived
   * lists and serves every state not mapped explicitly.
   */
  public Menu contactMenu;
  public Menu groupMenu;
  public Menu settingsMenu;
  public Menu groupPickerMenu;
  public Menu chatRoomMenu;
  public Menu mailMenu;
  public Menu confirmMenu;
  public Menu infoMenu;
  public Menu alertMenu = null;
  public Menu errorMenu = null;
  public Menu noticeMenu = null;

  public static String amountLabel;
  /**
   * Graphics of a 1-by-1 image, used only to measure fonts before any real Graphics is available.
   */
  public static Graphics offscreenGraphics;
  /**
   * Proportional face (64) in small plain, small bold, medium plain and large sizes. These are the
   * Font.FACE_, STYLE_ and SIZE_ constants of MIDP.
   */
  public static Font smallPlainFont;
  public static Font smallBoldFont;
  public static Font mediumPlainFont;
  public static Font largeFont;
  /**
   * Per-instance line height from getLineHeight, used for menuBarTop. lineHeight is the static
   * height that other drawing reads.
   */
  public int fontLineHeight = 0;
  public static int lineHeight;
  /**
   * Emoticon edge in pixels. It defaults to 12 and is replaced in the constructor by setting 12,
   * whose own first-run default is also 12.
   */
  public static int emoticonSize;

  /**
   * The ellipsis widths are measured once here, so text-fitting code need not call stringWidth
   * repeatedly for "...".
   */
  public static String ellipsis;
  public static int ellipsisWidth;
  public static int boldEllipsisWidth;

  static {
    // Registers the class with the CalraRel host before any static state is set.
    // staticClinitSuperClone repeats this whole block line for line, so a changed default must be
    // changed in both places.
    CalraRel.classLoaded("com.quavovia.Roshan.g");
    emoticonsOn = 1;
    recentDestNumbers = new Vector();
    recentOriginNumbers = new Vector();
    totalImages = 0;
    loadedImages = 0;
    blinking = false;
    loading = true;
    calibrating = false;
    clearCacheRequested = false;
    startupState = 1;
    calibrationStep = 1;
    msnChatEnabled = false;
    yahooChatEnabled = false;
    aimChatEnabled = false;
    gtalkChatEnabled = false;
    msnConnected = false;
    yahooConnected = false;
    aimConnected = false;
    gtalkConnected = false;
    showOfflineContacts = false;
    chatRoomPage = 1;
    deviceModel = null;
    smallCameraDisplay = 0;
    announcementText = null;
    announcementType = 1;
    pendingPopup = null;
    popupType = 1;
    noticeText = null;
    noticeDetail = null;
    initialized = false;
    messageSending = false;
    continueAllowed = false;
    loadState = 0;
    roomUsers = new Vector();
    chatRoomItems = new Vector();
    mig33Members = new Vector();
    yahooMembers = new Vector();
    gtalkMembers = new Vector();
    msnMembers = new Vector();
    aimMembers = new Vector();
    unusedMembers = new Vector();
    imageCache = new Hashtable();
    textEntryMode = 0;
    pendingText = "";
    callBackNumber = "";
    addContactFlag = false;
    shareMobileFlag = false;
    emptyText = "";
    connectionTypeChosen = false;
    myScrapbookUrl = null;
    announcementUrl = null;
    myAccountUrl = null;
    communityUrl = null;
    myProfileUrl = null;
    sendPhotoUrl = null;
    mailUrl = null;
    pendingStatus = 0;
    callThroughActive = false;
    backgroundImage = null;
    recordStore = null;
    composeText = null;
    savedColor = 0;
    backgroundWidth = 0;
    backgroundHeight = 0;
    selectedChatItem = null;
    pendingBuddy = null;
    sendResult = null;
    pendingRequest = null;
    recordEnumerator = null;
    formValid = true;
    shareMobile = false;
    usernameValue = null;
    passwordValue = null;
    mobileValue = null;
    destinationValue = null;
    originValue = null;
    roomNameValue = null;
    mig33UsernameValue = null;
    displayNameValue = null;
    msnUsernameValue = null;
    aimUsernameValue = null;
    yahooIdValue = null;
    gtalkUsernameValue = null;
    serverValue = null;
    portValue = null;
    fieldLabel = null;
    fieldValue = null;
    fieldFilled = false;
    amountLabel = "Amount (AUD$)";
    // Font measuring needs a Graphics. A 1-by-1 mutable image gives one without touching the
    // screen.
    offscreenGraphics = Image.createImage(1, 1).getGraphics();
    smallPlainFont = Font.getFont(64, 0, 8);
    smallBoldFont = Font.getFont(64, 1, 8);
    mediumPlainFont = Font.getFont(64, 0, 0);
    largeFont = Font.getFont(64, 0, 16);
    lineHeight = 0;
    emoticonSize = 12;
    ellipsis = "...";
    // Each width is measured with the font the matching text is drawn in, because small plain and
    // small bold strings differ in width.
    ellipsisWidth = smallPlainFont.stringWidth(ellipsis);
    boldEllipsisWidth = smallBoldFont.stringWidth(ellipsis);
  }

  /**
   * The worker thread starts first. run sees loading true and waits, up to 10 seconds or until the
   * splash's paint notifies it, before building the UI. The rest of the constructor therefore only
   * measures the screen and loads the background.
   */
  public g(VersionInfo midlet) {
    this.midlet = midlet;
    this.uiThread = new Thread(this);
    this.uiThread.start();
    // Obtained after the thread starts. run touches display only through initUi, which runs after
    // its wait ends.
    this.display = FakeDisplay.getDisplay(this.midlet);
    displayWidth = getWidth();
    displayHeight = getHeight();
    offscreenGraphics.setFont(Font.getFont(64, 0, 8));
    // getLineHeight prefers the baseline position, and menuBarTop adds 4 pixels of padding below
    // it.
    this.fontLineHeight = getLineHeight(offscreenGraphics);
    menuBarTop = this.fontLineHeight + 4;
    contentHeight = displayHeight - menuBarTop;
    // Some fonts report a very small height. Font height is used when above 5, otherwise baseline
    // plus 3, so a font with height 4 and baseline 3 gives lineHeight 6.
    if (offscreenGraphics.getFont().getHeight() > 5) {
      lineHeight = offscreenGraphics.getFont().getHeight();
    } else {
      lineHeight = offscreenGraphics.getFont().getBaselinePosition() + 3;
    }

    // Setting 12 is read before the first paint, so emoticon layout uses the saved size from the
    // start.
    emoticonSize = readIntSetting(12);
    // Fills cache key 42 so the splash drawn by paint has background pixels.
    loadBackgroundImage();
  }

  /**
   * Returns the baseline position when it is above 4, otherwise the full height. A font with
   * baseline 11 and height 14 gives 11, while a font reporting baseline 3 falls back to its
   * height.
   */
  public static int getLineHeight(Graphics g) {
    return (g.getFont().getBaselinePosition() <= 4) ?
      g.getFont().getHeight() :
      g.getFont().getBaselinePosition();
  }

  /**
   * Prefers a user background saved in the "Background" store and falls back to the bundled
   * "/k.png". It decodes the image into ARGB pixels under cache key 42 and records its size. Any
   * failure is swallowed, leaving the previous pixels in the cache.
   */
  public static void loadBackgroundImage() {
    try {
      byte[] buffer;
      Image image;
      if ((buffer = readBackgroundImage()) != null) {
        image = Image.createImage(buffer, 0, buffer.length);
      } else {
        image = CalraRel.createImage("/k.png", "com.quavovia.Roshan.g");
      }
      backgroundWidth = image.getWidth();
      backgroundHeight = image.getHeight();

      int[] data = new int[backgroundWidth * backgroundHeight];

      // Scan length equals the width, so the array is row-major with width times height entries.
      // paint passes backgroundWidth as scan length to read it back the same way.
      image.getRGB(data, 0, backgroundWidth, 0, 0, backgroundWidth, backgroundHeight);
      // Replacing the key drops the old pixel array before the new one is stored, so a new
      // wallpaper shows on the next splash draw.
      imageCache.remove(new Integer(42));
      imageCache.put(new Integer(42), data);
    } catch (Exception ex) {
    }
  }

  // Index 42 is the background; lower indices are 12x12 cells of the emoticon sheet.
  public static int[] getSprite(int key) {
    // Keys outside 0 to 42 return null, and callers must handle that.
    if ((key >= 0) && (key <= 42)) {
      // Cells already cached come straight from the table. Key 42 is never built here, so it
      // depends on loadBackgroundImage having run.
      if ((key != 42) && (imageCache.get(new Integer(key)) == null)) {
        backgroundImage = null;
        try {
          // The whole sheet is loaded for each uncached cell and released right after copying, so
          // only the small 144-pixel cells stay in memory.
          backgroundImage = CalraRel.createImage("/j.png", "com.quavovia.Roshan.g");
        } catch (Exception ex) {
        }
        // A new buffer each time, so every cached key owns its own array and no cell overwrites
        // another.
        spriteBuffer = new int[12 * 12];
        // The sheet is laid out in columns of four cells. x is key/4*12 and y is key%4*12, so key
        // 9 reads the cell at x 24, y 12.
        backgroundImage.getRGB(spriteBuffer, 0, 12, key / 4 * 12, key % 4 * 12, 12, 12);
        imageCache.put(new Integer(key), spriteBuffer);
        backgroundImage = null;
      }
      return (int[]) imageCache.get(new Integer(key));
    }
    return null;
  }

  /**
   * Counts nested busy periods under the object lock. Only the first one switches blinking on and
   * notifies the worker thread, which may be parked in its 30-second wait, so the indicator starts
   * at once.
   */
  public void beginBusy() {
    synchronized (this) {
      this.busyCount += 1;
      if (!blinking) {
        blinking = true;
        try {
          notify();
        } catch (Exception ex) {
        }
      }
    }
  }

  /**
   * Blinking stops when the count reaches zero or below. Each beginBusy needs one matching
   * endBusy, or resetBusy to clear everything.
   */
  public void endBusy() {
    synchronized (this) {
      this.busyCount -= 1;
      if (this.busyCount <= 0)
        blinking = false;
    }
  }

  public void resetBusy()
  {
    synchronized (this) {
      this.busyCount = 0;
      blinking = false;
    }
  }

  /**
   * Bytes arriving while no page is open are dropped. The page created by openChat receives
   * everything after its request is sent.
   */
  public void onDataReceived(byte[] data, int offset, int length)
  {
    if (this.chatSession != null)
      this.chatSession.appendData(data, offset, length);
  }

  /**
   * Hands a "tel:" URL to the platform. A true result from platformRequest means the MIDlet must
   * exit before the platform can act, so quit follows. Failures show an error popup (state 21)
   * over the current screen.
   */
  public void callNumber(String number)
  {
    try {
      if (this.midlet.platformRequest("tel:" + number)) {
        this.midlet.quit();
      }
    } catch (Exception ex) {
      showMessage("Unable to call-through: " + ex.getMessage(), textEntryMode, "Error", 0, currentScreen, 21);
    }
  }

  public void setMenuState(int state)
  {
    this.menuState = state;
  }

  public int getMenuState() {
    return this.menuState;
  }

  /**
   * Opens a page. It resets loadState so paint shows "Loading..." and creates the HtmlPage before
   * requesting it with id 998, so incoming data lands in the new page. It then moves to the given
   * screen with no popup. The base URL is taken from the full URL for later relative links.
   */
  public void openChat(String url, String htmlClass, int screen) {
    loadState = 0;
    this.chatSession = new HtmlPage(this, this.network);
    HtmlPage.baseUrl = Painter.extractBaseUrl(url);
    currentScreen = screen;
    this.menuState = 0;

    this.network.requestPage((short)998, url, htmlClass);
    this.chatSession.load(url);

    this.chatSession.beginLoading();
    repaint();
  }

  /**
   * Maps 85 to 88 to the network names shown in titles and messages. Any other code, including the
   * initial 1, gives null.
   */
  public String getImTypeName() {
    return (this.imNetwork == 85) ?
      "MSN" : (this.imNetwork == 86) ?
      "Yahoo!" : (this.imNetwork == 87) ?
      "Google Talk" : (this.imNetwork == 88) ?
      "AIM" : null;
  }

  /**
   * Runs once on the worker thread after the splash. The roster must exist before ContactList,
   * which takes it, and both must exist before the network object, which receives them. Saved
   * credentials choose the login form (screen 15), and otherwise the welcome screen 49 appears.
   */
  private void initUi() {
    this.roster = new ChatListView(this);
    this.chatList = new ContactList(this, this.roster);

    // Type 4 is Command.OK and type 2 is Command.BACK, all with priority 1. paint adds and removes
    // these same instances on every frame, so they must not be recreated elsewhere.
    this.sendCommand = new Command("Send", 4, 1);
    this.menuCommand = new Command("Menu", 4, 1);
    this.selectCommand = new Command("Select", 4, 1);
    this.editCommand = new Command("Edit", 4, 1);
    this.continueCommand = new Command("Continue", 4, 1);
    this.cancelSendCommand = new Command("Back", 2, 1);
    this.finishCommand = new Command("Finish", 4, 1);
    this.unblockCommand = new Command("Unblock", 4, 1);
    this.blankCommand = new Command(" ", 4, 1);
    this.captureCommand = new Command("Capture", 4, 1);
    this.writeCommand = new Command("Write", 2, 1);
    this.closeCommand = new Command("Close", 2, 1);
    this.backCommand = new Command("Back", 2, 1);
    this.exitCommand = new Command("Exit", 2, 1);
    this.okCommand = new Command("Ok", 4, 1);
    this.noCommand = new Command("No", 2, 1);
    this.insertCommand = new Command("Insert", 4, 1);
    this.insertEmoticonCommand = new Command("Insert Emoticon", 4, 1);
    this.insertUsernameCommand = new Command("Insert Username", 4, 1);

    setCommandListener(this);
    buildMenus();

    this.cameraForm.addCommand(this.captureCommand);
    this.cameraForm.addCommand(this.closeCommand);
    this.cameraForm.setCommandListener(this);

    // The network object is started only after the menus and commands exist, since its replies can
    // open popups and change screens.
    this.network = new Profile(this, this.midlet, this.roster, this.chatList);
    this.network.start();

    emoticonsOn = readIntSetting(11);
    if (Profile.loadCredentials()) {
      this.currentForm = new FormScreen("mig33", 15, null);
      // The password is filled in only when setting 1 (Save Password) is non-zero.
      this.currentForm.setLoginValues(Profile.credentials[0], readIntSetting(1) == 0 ? null : Profile.credentials[1]);
      currentScreen = 15;
    } else {
      this.notifyForm = new FormScreen("mig33", 49, null);
      currentScreen = 49;
    }
    this.roomList = new PagedIconCache(this);
  }

  /**
   * Builds the fixed popup menus. Labels are matched as text in commandAction, so a renamed item
   * must also be renamed there. Item 0 of contactMenu and groupMenu is rewritten by setItem before
   * each show, so the Chat and Collapse slots must stay first.
   */
  public void buildMenus()
  {
    this.contactMenu = new Menu(this, 1, "Menu", 0);
    this.contactMenu.addItem(-1, "Chat", (byte)1, null, -1);
    this.contactMenu.addItem(-1, null, (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.contactMenu.addItem(-1, null, (byte)1, null, -1);
    this.contactMenu.addItem(-1, "View Profile", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "View Details", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
    this.contactMenu.addItem(-1, null, (byte)1, null, -1);
    this.contactMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.contactMenu.addItem(-1, "Exit", (byte)1, null, -1);

    this.groupMenu = new Menu(this, 2, "Menu", 0);
    this.groupMenu.addItem(-1, "Collapse", (byte)1, null, -1);
    this.groupMenu.addItem(-1, null, (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.groupMenu.addItem(-1, null, (byte)1, null, -1);
    this.groupMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Rename Group", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Delete Group", (byte)1, null, -1);
    this.groupMenu.addItem(-1, null, (byte)1, null, -1);
    this.groupMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Exit", (byte)1, null, -1);

    this.chatRoomMenu = new Menu(this, 10, "Menu", 0);
    this.chatRoomMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.chatRoomMenu.addItem(-1, "Exit", (byte)1, null, -1);

    this.mailMenu = new Menu(this, 39, "Menu", 0);
    this.mailMenu.addItem(-1, "Open Mail", (byte)1, null, -1);
    this.mailMenu.addItem(-1, null, (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.mailMenu.addItem(-1, null, (byte)1, null, -1);
    this.mailMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.mailMenu.addItem(-1, null, (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Exit", (byte)1, null, -1);

    // Settings items 0, 1, 3 and 4 are rewritten by index in commandAction, so new items must be
    // added after them. The camera items get type byte 2 when Painter.hasCamera() is false.
    this.settingsMenu = new Menu(this, 3, "Settings", 0);
    this.settingsMenu.addItem(-1, "Save Password", (byte)1, "ON", -1);
    this.settingsMenu.addItem(-1, "Sound", (byte)1, readIntSetting(2) == 1 ?
      "ON" : "OFF", -1);
    this.settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
    this.settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
    this.settingsMenu.addItem(-1, "Emoticons", (byte)1, readIntSetting(11) == 1 ?
      "ON" : "OFF", -1);
    this.settingsMenu.addItem(-1, "Clear Cache", (byte)1, null, -1);
    this.settingsMenu.addItem(-1, "Camera Settings", Painter.hasCamera() ?
      (byte)1 : (byte)2, null, -1);
    this.settingsMenu.addItem(-1, "Camera Retest", Painter.hasCamera() ?
      (byte)1 : (byte)2, null, -1);
    this.settingsMenu.addItem(-1, "About mig33", (byte)1, null, -1);
  }

  /**
   * Draws one frame: the splash or the current screen, then any popup menu, then a fresh set of
   * soft keys. It also consumes pending contact requests, popups and received files, turning them
   * into screens or menus. Because the soft keys are rebuilt here, a screen change only takes
   * effect for input after the next repaint.
   */
  public void paint(Graphics g) {
    if (loading) {
      // Centred by subtracting half sizes. A 100-pixel-wide background on a 240-pixel display
      // starts at x 70. Anchor 17 is HCENTER plus TOP.
      g.drawRGB(getSprite(42), 0, backgroundWidth, displayWidth / 2 - backgroundWidth / 2, displayHeight / 2 - backgroundHeight / 2, backgroundWidth, backgroundHeight, true);
      g.drawString("Loading...", displayWidth / 2, displayHeight / 2, 17);
      // Wakes the worker thread waiting in run, so initUi begins after the first splash frame
      // rather than after the 10-second timeout.
      synchronized (this) {
        try {
          notify();
        } catch (Exception ex) {
        }
      }
      return;
    }

    // A queued contact request pre-empts both list screens. Its first element becomes the Contact
    // Request form on screen 8 and any popup is closed. The element stays queued until it is
    // accepted, rejected or skipped.
    if ((!this.pendingRequests.isEmpty()) && ((currentScreen == 10) || (currentScreen == 6))) {
      synchronized (this.pendingRequests) {
        String[] request = (String[]) this.pendingRequests.firstElement();
        this.notifyForm = new FormScreen("Contact Request", 8, request[0]);
        currentScreen = 8;
        setMenuState(0);
      }
    } else if ((pendingPopup != null) && (this.display.getCurrent() != this.textBox)) {
      if (popupType != 1) {
        openChat(pendingPopup, null, 48);
        pendingPopup = null;
        return;
      }
      showMessage(pendingPopup, 43, "Info", 0, currentScreen, 20);
      pendingPopup = null;
    }

    // List screens. chatList draws first, then a blue frame and a white panel are filled below
    // menuBarTop and clipped 2 pixels inside. Only the roster, when no conversation is selected,
    // or the selected conversation draws within that clip.
    if ((currentScreen == 10) || (currentScreen == 6)) {
      this.chatList.paint(g);
      g.setColor(142, 179, 231);
      g.fillRect(0, menuBarTop, displayWidth, displayHeight - menuBarTop);
      g.setColor(255, 255, 255);
      g.fillRect(2, menuBarTop + 2, displayWidth - 4, contentHeight - 4);
      g.setClip(2, menuBarTop + 2, displayWidth - 4, contentHeight - 4);
      if (this.chatList.getSelectedIndex() == -1) {
        this.roster.paint(g);
      } else {
        this.chatList.getItem(this.chatList.getSelectedIndex()).paint(g);
      }
      // The newest received file becomes a "File Received" prompt. Field 4 is its text, and state
      // 37 gives it Ok and No keys.
      if (!this.pendingItems.isEmpty()) {
        synchronized (this.pendingItems) {
          ImageTag item = peekPendingItem();
          this.infoMenu = new Menu(this, 37, "File Received", 0);
          this.infoMenu.setText(item.getString((short)4));
          setMenuState(37);
        }
      }

      // Dark lines on the left and top and light lines on the right and bottom give the panel a
      // sunken bevel.
      g.setColor(51, 85, 153);
      g.drawLine(2, menuBarTop + contentHeight - 2, 2, menuBarTop + 2);
      g.drawLine(2, menuBarTop + 2, displayWidth - 2, menuBarTop + 2);
      g.setColor(136, 170, 221);
      g.drawLine(displayWidth - 2, menuBarTop + 2, displayWidth - 2, menuBarTop + contentHeight - 2);
      g.drawLine(displayWidth - 2, menuBarTop + contentHeight - 2, 2, menuBarTop + contentHeight - 2);
    } else if ((currentScreen == 44) || (currentScreen == 48) || (currentScreen == 46)) {
      if (loadState == 0) {
        HtmlPage.statusText = "Loading...";
      } else if ((loadState == 1) && (HtmlPage.rawLines != null)) {
        try {
          this.chatSession.layout(g);
          if (totalImages > 0) {
            HtmlPage.statusText = "Loading Images " + loadedImages + "/" + totalImages;
            loadState = 2;
          } else {
            loadState = 3;
          }
        } catch (Exception ex) {
          loadState = 3;
          HtmlPage.statusText = "Error loading";
        }
      } else if (loadState == 2) {
        // Moves on only when loadedImages exceeds totalImages. With 3 images the text reads
        // "Loading Images 3/3" until the counter passes 3.
        if (loadedImages > totalImages) {
          HtmlPage.statusText = "Loading Complete";
          loadState = 3;
        } else {
          HtmlPage.statusText = "Loading Images " + loadedImages + "/" + totalImages;
        }
      }

      if (loadState == 3) {
        this.chatSession.finishLoading();
      }
      // Saved for the Menu command, which offers "Continue" only when the page's paint returned
      // true.
      continueAllowed = this.chatSession.paint(g);
    } else if (currentScreen == 45) {
      // The camera view draws nothing until its state reaches 1, set by the Capture command.
      if (this.cameraView.state >= 1)
        this.cameraView.paint(g);
    } else if (currentScreen == 47) {
      this.fileBrowser.paint(g);
    } else if (currentScreen == 7) {
      this.roomList.paint(g);
    } else {
      // Input forms are recreated only when the cached form belongs to another screen. Screens
      // with no case keep the old form, and the later switch still paints currentForm for them.
      if ((this.currentForm == null) || (this.currentForm.type != currentScreen)) {
        switch (currentScreen) {
        case 3:
          this.currentForm = new FormScreen("Add Contact", currentScreen, null); break;
        case 4:
          this.currentForm = new FormScreen("Add mig33 contact", currentScreen, null); break;
        case 9:
          this.currentForm = new FormScreen("Contact Details", currentScreen, null); break;
        case 11:
          this.currentForm = new FormScreen("Create Room", currentScreen, null); break;
        case 13:
          this.currentForm = new FormScreen("Connection Type", currentScreen, null); break;
        case 14:
          this.currentForm = new FormScreen("Forgot Details", currentScreen, null); break;
        case 15:
          this.currentForm = new FormScreen("Login", currentScreen, null);
          // Credentials are reloaded each time the login form is rebuilt. The password is filled
          // only when Save Password reads 1.
          Profile.loadCredentials();
          this.currentForm.setLoginValues(Profile.credentials[0], readIntSetting(1) == 1 ? Profile.credentials[1] : null);
          break;
        case 17:
          this.currentForm = new FormScreen("Make Call", currentScreen, null); break;
        case 22:
          // The title follows imNetwork. 87 and any unlisted code both give the Gtalk title, while
          // the form's third argument comes from getImTypeName.
          this.currentForm = new FormScreen((this.imNetwork == 85) ? "MSN Setup" : (this.imNetwork == 86) ? "Yahoo! Setup" : (this.imNetwork == 88) ? "AIM Setup" : "Gtalk Setup", currentScreen, getImTypeName());
          break;
        case 23:
          this.currentForm = new FormScreen("Invite Friend", currentScreen, null); break;
        case 30:
          // Registration needs FormScreen.resources. Until that exists the notify form is painted
          // here, and currentForm keeps its previous contents.
          if (FormScreen.resources == null) {
            this.notifyForm.paint(g);
            break;
          }
          this.currentForm = new FormScreen("Registration", currentScreen, null);
          break;
        case 34:
          this.currentForm = new FormScreen("Search Room", currentScreen, null); break;
        case 40:
          this.currentForm = new FormScreen("Resend Code", currentScreen, null); break;
        case 41:
          this.currentForm = new FormScreen("Authenticate Account", currentScreen, null); break;
        case 42:
          this.currentForm = new FormScreen(connectionTypeChosen ? "Connection Type" : "mig33", currentScreen, null); break;
        case 43:
          this.currentForm = new FormScreen("Wc to Demouser", currentScreen, null); break;
        default:
          break;
        }
      }
      // Notify-style screens keep their own form. It is recreated only for screens 8, 1 and 49
      // when the cached one belongs elsewhere.
      if ((this.notifyForm == null) || (this.notifyForm.type != currentScreen)) {
        if (currentScreen == 8)
          this.notifyForm = new FormScreen("Contact Request", currentScreen, " ");
        else if (currentScreen == 1)
          this.notifyForm = new FormScreen("About mig33", currentScreen, null);
        else if (currentScreen == 49)
          this.notifyForm = new FormScreen("mig33", currentScreen, null);
      }
      switch (currentScreen) {
      case 1:
      case 8:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
        this.notifyForm.paint(g); break;
      default:
        this.currentForm.paint(g); break;
      }
    }

    // The popup is centred in the content area. A 160 by 100 menu on a 240-pixel display with
    // contentHeight 302 and menuBarTop 18 sits at (40, 119), with a grey shadow offset by 3
    // pixels.
    Menu activeMenu = getCurrentMenu();

    if (activeMenu != null) {
      g.setColor(160, 160, 160);
      g.fillRect((displayWidth - activeMenu.width) / 2 + 3, (contentHeight - activeMenu.height) / 2 + menuBarTop + 3, activeMenu.width, activeMenu.height);
      g.setClip((displayWidth - activeMenu.width) / 2, (contentHeight - activeMenu.height) / 2 + menuBarTop, activeMenu.width, activeMenu.height);
      activeMenu.paint(g);
    }
    // Every soft key is removed and then re-added. The visible set always matches the current
    // menuState or screen, and activeCommand is set alongside so FIRE agrees with it.
    removeCommand(this.selectCommand);
    removeCommand(this.menuCommand);
    removeCommand(this.writeCommand);
    removeCommand(this.closeCommand);
    removeCommand(this.finishCommand);
    removeCommand(this.cancelSendCommand);
    removeCommand(this.editCommand);
    removeCommand(this.continueCommand);
    removeCommand(this.exitCommand);
    removeCommand(this.backCommand);
    removeCommand(this.unblockCommand);
    removeCommand(this.blankCommand);
    removeCommand(this.captureCommand);
    removeCommand(this.okCommand);
    removeCommand(this.noCommand);
    removeCommand(this.insertCommand);
    // Popup states pick their keys. Cases that return skip the shared Back added after the switch.
    // State 37 adds Ok and No without changing activeCommand.
    if (this.menuState > 0) {
      switch (this.menuState) {
      case 8:
        addCommand(this.finishCommand);
        this.activeCommand = this.finishCommand; break;
      case 20:
        addCommand(this.continueCommand);
        this.activeCommand = this.continueCommand; return;
      case 21:
      case 23:
      case 40:
        addCommand(this.blankCommand);
        addCommand(this.backCommand);
        this.activeCommand = this.backCommand; return;
      case 22:
        addCommand(this.continueCommand);
        this.activeCommand = this.continueCommand; break;
      case 34:
        addCommand(this.unblockCommand);
        this.activeCommand = this.unblockCommand; break;
      case 37:
        addCommand(this.okCommand);
        addCommand(this.noCommand); return;
      default:
        addCommand(this.selectCommand);
        this.activeCommand = this.selectCommand; break;
      }
      addCommand(this.backCommand);
    } else {
      switch (currentScreen) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
        addCommand(this.blankCommand);
        addCommand(this.closeCommand);
        this.activeCommand = this.closeCommand; break;
      case 3:
      case 4:
      case 9:
      case 11:
      case 13:
      case 14:
      case 15:
      case 17:
      case 22:
      case 23:
      case 30:
      case 34:
      case 40:
      case 41:
      case 42:
      case 43:
        // A focused field of type 5 gets Continue and any other gets Edit. Screens 41, 15 and 42
        // never get Back. Exit appears on screen 15, and on 42 while its form is titled "mig33".
        // Screen 42 titled "Connection Type" gets Back.
        if (this.currentForm.getFieldType(this.currentForm.getFocusIndex()) == 5) {
          addCommand(this.continueCommand);
          this.activeCommand = this.continueCommand;
        } else {
          addCommand(this.editCommand);
          this.activeCommand = this.editCommand;
        }
        if ((currentScreen != 41) && (currentScreen != 15) && (currentScreen != 42)) {
          addCommand(this.backCommand);
        }
        if ((currentScreen != 15) && ((currentScreen != 42) || (!this.currentForm.title.equals("mig33")))) {
          if ((currentScreen == 42) && (this.currentForm.title.equals("Connection Type"))) {
            addCommand(this.backCommand);
          }
          break;
        }
        addCommand(this.exitCommand);
        break;
      case 6:
        addCommand(this.menuCommand);
        addCommand(this.writeCommand);
        this.activeCommand = this.writeCommand; break;
      case 7:
        this.activeCommand = this.insertCommand;
        addCommand(this.insertCommand);
        addCommand(this.closeCommand); break;
      case 8:
        if (this.notifyForm.getFieldType(this.notifyForm.getFocusIndex()) == 5) {
          addCommand(this.continueCommand);
          this.activeCommand = this.continueCommand;
          break;
        }
        addCommand(this.editCommand);
        this.activeCommand = this.editCommand;
        break;
      case 10:
        addCommand(this.menuCommand);
        this.activeCommand = this.menuCommand; break;
      case 44:
      case 46:
      case 48:
        // While a message is being sent on a page, Select and Back replace Menu. Otherwise the
        // cancelSend command, also labelled Back, appears once loading has passed stage 1 and the
        // page history holds more than one entry.
        if (messageSending) {
          addCommand(this.selectCommand);
          this.activeCommand = this.selectCommand;
          addCommand(this.backCommand);
          break;
        }
        addCommand(this.menuCommand);
        this.activeCommand = this.menuCommand;
        if ((loadState > 1) && (HtmlPage.history.size() > 1)) {
          addCommand(this.cancelSendCommand);
        }
        break;
      case 45:
        // Continue is offered only after the camera reaches state 2.
        if (this.cameraView.state == 2) {
          addCommand(this.continueCommand);
          this.activeCommand = this.continueCommand;
        }
        addCommand(this.closeCommand); break;
      case 47:
        // The browser's state 0 gets Continue and Close. In other states Continue appears only
        // once data is selected, with the blank placeholder taking its place otherwise.
        if (this.fileBrowser.state == 0) {
          addCommand(this.continueCommand);
          addCommand(this.closeCommand);
          this.activeCommand = this.continueCommand;
          break;
        }
        if (this.fileBrowser.selectedData != null) {
          addCommand(this.continueCommand);
          this.activeCommand = this.continueCommand;
        } else {
          addCommand(this.blankCommand);
          this.activeCommand = this.backCommand;
        }
        addCommand(this.backCommand);
        break;
      case 49:
        this.activeCommand = this.continueCommand;
        addCommand(this.continueCommand);
        addCommand(this.exitCommand); break;
      default:
        break;
      }
    }
  }

  /**
   * Clears the queued text so queueText will accept and send the next one.
   */
  public void clearQueuedText()
  {
    this.roomList.pendingText = null;
  }

  /**
   * Rebuilds PagedIconCache.names and extraNames by splitting trimmed text on single spaces,
   * holding each vector's lock while it changes. Repeated spaces produce empty entries: "a b  c"
   * gives "a", "b", "" and "c". A null argument leaves that vector empty.
   */
  public void splitIntoLists(String words1, String words2)
  {
    int pos = 0; int end = 0;
    synchronized (PagedIconCache.names) {
      PagedIconCache.names.removeAllElements();
      if (words1 != null) {
        words1 = words1.trim();
        while (pos < words1.length()) {
          end = words1.indexOf(" ", pos);
          if (end == -1) {
            end = words1.length();
          }
          PagedIconCache.names.addElement(words1.substring(pos, end));
          pos = end + 1;
        }
      }
    }

    pos = end = 0;
    synchronized (PagedIconCache.extraNames) {
      PagedIconCache.extraNames.removeAllElements();
      if (words2 != null) {
        words2 = words2.trim();
        while (pos < words2.length()) {
          end = words2.indexOf(" ", pos);
          if (end == -1) {
            end = words2.length();
          }
          PagedIconCache.extraNames.addElement(words2.substring(pos, end));
          pos = end + 1;
        }
      }
    }
  }

  // Each setting lives in its own record store; record 1 holds the value as text.
  public static int readIntSetting(int field) {
    // Returned when the store cannot be opened or read, as with an unknown field, where
    // recordStore stays null. It is also the default for fields without their own first-run value.
    int value = 1;
    recordStore = null;
    try {
      switch (field) {
      case 1:
        recordStore = CalraRel.openRecordStore("Save Password", true, "com.quavovia.Roshan.g");
        break;
      case 2:
        recordStore = CalraRel.openRecordStore("Sound", true, "com.quavovia.Roshan.g");
        break;
      case 3:
        recordStore = CalraRel.openRecordStore("Google Talk", true, "com.quavovia.Roshan.g");
        break;
      case 4:
        recordStore = CalraRel.openRecordStore("MSN", true, "com.quavovia.Roshan.g");
        break;
      case 5:
        recordStore = CalraRel.openRecordStore("Yahoo!", true, "com.quavovia.Roshan.g");
        break;
      case 6:
        recordStore = CalraRel.openRecordStore("Show offline contacts", true, "com.quavovia.Roshan.g");
        break;
      case 7:
        recordStore = CalraRel.openRecordStore("AIM", true, "com.quavovia.Roshan.g");
        break;
      case 8:
        recordStore = CalraRel.openRecordStore("Camera Settings", true, "com.quavovia.Roshan.g");
        break;
      case 9:
        recordStore = CalraRel.openRecordStore("Camera Calibration", true, "com.quavovia.Roshan.g");
        break;
      case 10:
        recordStore = CalraRel.openRecordStore("TCP", true, "com.quavovia.Roshan.g");
        break;
      case 11:
        recordStore = CalraRel.openRecordStore("Emoticons", true, "com.quavovia.Roshan.g");
        break;
      case 12:
        recordStore = CalraRel.openRecordStore("Emoticon Size", true, "com.quavovia.Roshan.g");
        break;
      case 13:
        recordStore = CalraRel.openRecordStore("Sign in as Invisible", true, "com.quavovia.Roshan.g");
        break;
      case 14:
        recordStore = CalraRel.openRecordStore("Wallpaper", true, "com.quavovia.Roshan.g");
        break;
      case 15:
        recordStore = CalraRel.openRecordStore("Call-through", true, "com.quavovia.Roshan.g");
        break;
      default:
        break;
      }

      // The first read of a field writes its default. IM fields 3, 4, 5 and 7 take the matching
      // connected flag. Fields 6, 8, 9, 13 and 14 take 0, field 12 takes 12 and field 15 takes 2.
      // Field 10 returns -1 and writes nothing, so an unset connection type stays distinguishable.
      if (recordStore.getNumRecords() == 0) {
        if (field == 3)
          value = gtalkConnected ? 1 : 0;
        else if (field == 4)
          value = msnConnected ? 1 : 0;
        else if (field == 5)
          value = yahooConnected ? 1 : 0;
        else if ((field == 6) || (field == 8) || (field == 9) || (field == 13) || (field == 14))
          value = 0;
        else if (field == 7)
          value = aimConnected ? 1 : 0;
        else if (field == 10)
          return -1;
        else if (field == 12)
          value = 12;
        else if (field == 15)
          value = 2;
        // Values are stored as decimal text, so 12 becomes the two bytes of "12" and is read back
        // with Integer.parseInt.
        byte[] buffer = new StringBuffer().append(value).toString().getBytes();
        recordStore.addRecord(buffer, 0, buffer.length);
      } else {
        // Record ID 1 is the first record added to a store, the one written on first read.
        value = Integer.parseInt(new String(recordStore.getRecord(1)));
      }
    } catch (Exception ex) {
    } finally {
      closeStore(recordStore);
    }
    return value;
  }

  /**
   * Returns the saved wallpaper bytes from record 1, or null when none is saved or the store
   * fails. The finally block closes the store even after the return inside try.
   */
  public static byte[] readBackgroundImage() {
    recordStore = null;
    try {
      recordStore = CalraRel.openRecordStore("Background", true, "com.quavovia.Roshan.g");
      if (recordStore.getNumRecords() != 0) {
        return recordStore.getRecord(1);
      }
      return null;
    }
    catch (Exception ex) {
      return null;
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Adds the first record, then overwrites record 1 on later saves, so the store never holds more
   * than one image.
   */
  public static void saveBackgroundImage(byte[] buffer) {
    recordStore = null;
    try {
      recordStore = CalraRel.openRecordStore("Background", true, "com.quavovia.Roshan.g");
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(buffer, 0, buffer.length);
      else
        recordStore.setRecord(1, buffer, 0, buffer.length);
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Writes record 1 of the field's store. Except for field 10, which is added when the store is
   * empty, the record must already exist, which readIntSetting ensures by writing a default on
   * first read. A write to a never-read field fails silently.
   */
  public static void writeIntSetting(int field, int value) {
    recordStore = null;
    try {
      switch (field) {
      case 1:
        recordStore = CalraRel.openRecordStore("Save Password", true, "com.quavovia.Roshan.g");
        break;
      case 2:
        recordStore = CalraRel.openRecordStore("Sound", true, "com.quavovia.Roshan.g");
        break;
      case 3:
        recordStore = CalraRel.openRecordStore("Google Talk", true, "com.quavovia.Roshan.g");
        break;
      case 4:
        recordStore = CalraRel.openRecordStore("MSN", true, "com.quavovia.Roshan.g");
        break;
      case 5:
        recordStore = CalraRel.openRecordStore("Yahoo!", true, "com.quavovia.Roshan.g");
        break;
      case 6:
        recordStore = CalraRel.openRecordStore("Show offline contacts", true, "com.quavovia.Roshan.g");
        break;
      case 7:
        recordStore = CalraRel.openRecordStore("AIM", true, "com.quavovia.Roshan.g");
        break;
      case 8:
        recordStore = CalraRel.openRecordStore("Camera Settings", true, "com.quavovia.Roshan.g");
        break;
      case 9:
        recordStore = CalraRel.openRecordStore("Camera Calibration", true, "com.quavovia.Roshan.g");
        break;
      case 10:
        recordStore = CalraRel.openRecordStore("TCP", true, "com.quavovia.Roshan.g");
        break;
      case 11:
        recordStore = CalraRel.openRecordStore("Emoticons", true, "com.quavovia.Roshan.g");
        break;
      case 12:
        recordStore = CalraRel.openRecordStore("Emoticon Size", true, "com.quavovia.Roshan.g");
        break;
      case 13:
        recordStore = CalraRel.openRecordStore("Sign in as Invisible", true, "com.quavovia.Roshan.g");
        break;
      case 14:
        recordStore = CalraRel.openRecordStore("Wallpaper", true, "com.quavovia.Roshan.g");
        break;
      case 15:
        recordStore = CalraRel.openRecordStore("Call-through", true, "com.quavovia.Roshan.g");
        break;
      default:
        break;
      }
      byte[] buffer = new StringBuffer().append(value).toString().getBytes();
      if ((field == 10) && (recordStore.getNumRecords() == 0))
        recordStore.addRecord(buffer, 0, buffer.length);
      else
        recordStore.setRecord(1, buffer, 0, buffer.length);
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Keeps one store per capture size, named by its query fragment. Setting 1 to 4 are portrait
   * sizes and 5 to 8 landscape. The value is 1 when a probe succeeded and 0 when it failed.
   */
  public static void writeSnapshotSize(int setting, int val) {
    recordStore = null;
    try {
      switch (setting) {
      case 1:
        recordStore = CalraRel.openRecordStore("&width=120&height=160", true, "com.quavovia.Roshan.g");
        break;
      case 2:
        recordStore = CalraRel.openRecordStore("&width=240&height=320", true, "com.quavovia.Roshan.g");
        break;
      case 3:
        recordStore = CalraRel.openRecordStore("&width=288&height=352", true, "com.quavovia.Roshan.g");
        break;
      case 4:
        recordStore = CalraRel.openRecordStore("&width=480&height=640", true, "com.quavovia.Roshan.g");
        break;
      case 5:
        recordStore = CalraRel.openRecordStore("&width=160&height=120", true, "com.quavovia.Roshan.g");
        break;
      case 6:
        recordStore = CalraRel.openRecordStore("&width=320&height=240", true, "com.quavovia.Roshan.g");
        break;
      case 7:
        recordStore = CalraRel.openRecordStore("&width=352&height=288", true, "com.quavovia.Roshan.g");
        break;
      case 8:
        recordStore = CalraRel.openRecordStore("&width=640&height=480", true, "com.quavovia.Roshan.g");
        break;
      default:
        break;
      }
      byte[] buffer = new StringBuffer().append(val).toString().getBytes();
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(buffer, 0, buffer.length);
      else
        recordStore.setRecord(1, buffer, 0, buffer.length);
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Returns the stored probe result for a size, writing 0 the first time. A size never probed
   * therefore reads as unsupported, and the settings menu shows it with type byte 2.
   */
  public static int readSnapshotSize(int setting) {
    int val = 0;
    recordStore = null;
    try {
      switch (setting) {
      case 1:
        recordStore = CalraRel.openRecordStore("&width=120&height=160", true, "com.quavovia.Roshan.g");
        break;
      case 2:
        recordStore = CalraRel.openRecordStore("&width=240&height=320", true, "com.quavovia.Roshan.g");
        break;
      case 3:
        recordStore = CalraRel.openRecordStore("&width=288&height=352", true, "com.quavovia.Roshan.g");
        break;
      case 4:
        recordStore = CalraRel.openRecordStore("&width=480&height=640", true, "com.quavovia.Roshan.g");
        break;
      case 5:
        recordStore = CalraRel.openRecordStore("&width=160&height=120", true, "com.quavovia.Roshan.g");
        break;
      case 6:
        recordStore = CalraRel.openRecordStore("&width=320&height=240", true, "com.quavovia.Roshan.g");
        break;
      case 7:
        recordStore = CalraRel.openRecordStore("&width=352&height=288", true, "com.quavovia.Roshan.g");
        break;
      case 8:
        recordStore = CalraRel.openRecordStore("&width=640&height=480", true, "com.quavovia.Roshan.g");
        break;
      default:
        break;
      }
      if (recordStore.getNumRecords() == 0) {
        byte[] buffer = new StringBuffer().append(val).toString().getBytes();
        recordStore.addRecord(buffer, 0, buffer.length);
      } else {
        val = Integer.parseInt(new String(recordStore.getRecord(1)));
      }
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(recordStore);
    }
    return val;
  }

  // Probes whether the camera can take a snapshot at the given size and records the result.
  public boolean captureSnapshot(int setting) {
    Player player = null;
    String encoding = null;
    try
    {
      if ((deviceModel.indexOf("Nokia5300") == -1) && (deviceModel.indexOf("Nokia6233") == -1) && (deviceModel.indexOf("Nokia6085") == -1))
        player = Manager.createPlayer("capture://video");
      else {
        player = Manager.createPlayer("capture://image");
      }
      player.realize();
      VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
      // Mode 0 is VideoControl.USE_GUI_PRIMITIVE. The returned item is not placed anywhere, since
      // the control is used only to take a snapshot.
      videoControl.initDisplayMode(0, null);
      if (smallCameraDisplay == 1)
      {
        if (deviceModel.indexOf("EricssonW300c") >= 0)
          videoControl.setDisplaySize(116, 108);
        else
          videoControl.setDisplaySize(120, 160);
      }
      player.start();

      switch (setting) {
      case 1:
        encoding = "&width=120&height=160"; break;
      case 2:
        encoding = "&width=240&height=320"; break;
      case 3:
        encoding = "&width=288&height=352"; break;
      case 4:
        encoding = "&width=480&height=640"; break;
      case 5:
        encoding = "&width=160&height=120"; break;
      case 6:
        encoding = "&width=320&height=240"; break;
      case 7:
        encoding = "&width=352&height=288"; break;
      case 8:
        encoding = "&width=640&height=480"; break;
      default:
        break;
      }
      try
      {
        // Asks for a JPEG at the size's query fragment, e.g. "encoding=jpeg&width=240&height=320"
        // for setting 2. Success records 1 and an exception records 0, while an unknown setting
        // records nothing.
        if (encoding != null) {
          videoControl.getSnapshot(new StringBuffer().append("encoding=jpeg").append(encoding).toString());
          writeSnapshotSize(setting, 1);
        }
      } catch (Exception ex) {
        writeSnapshotSize(setting, 0);
      }
    } catch (Exception e) {
      return false;
    }
    finally
    {
      // Stopping can throw on some states, so it is guarded separately to make sure close always
      // runs and releases the camera.
      if (player != null) {
        try {
          player.stop();
        }
        catch (Exception ex) {
        }
        player.close();
      }
    }
    return true;
  }

  /**
   * Field 1 reads the "Server" store and field 2 the "Port" store. The stored bytes come back as a
   * string, and null is returned when nothing is saved or the store fails.
   */
  public static String readServerSetting(int field) {
    recordStore = null;
    try {
      switch (field) {
      case 1:
        recordStore = CalraRel.openRecordStore("Server", true, "com.quavovia.Roshan.g");
        break;
      case 2:
        recordStore = CalraRel.openRecordStore("Port", true, "com.quavovia.Roshan.g");
        break;
      default:
        break;
      }

      if (recordStore.getNumRecords() == 0)
        return null;
      return new String(recordStore.getRecord(1));
    } catch (Exception ex) {
      return null;
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Saves the raw bytes of the value, adding the first record or overwriting record 1. A null
   * value throws inside try and nothing is saved.
   */
  public static void writeServerSetting(int field, String value) {
    recordStore = null;
    try {
      switch (field) {
      case 1:
        recordStore = CalraRel.openRecordStore("Server", true, "com.quavovia.Roshan.g");
        break;
      case 2:
        recordStore = CalraRel.openRecordStore("Port", true, "com.quavovia.Roshan.g");
        break;
      default:
        break;
      }

      byte[] buffer = value.getBytes();
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(buffer, 0, buffer.length);
      else
        recordStore.setRecord(1, buffer, 0, buffer.length);
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Ignores null stores and close errors, so it can sit in any finally block.
   */
  public static void closeStore(RecordStore store) {
    try {
      if (store != null)
        store.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * Moves the value to the front of the list: [A, B, C] with B becomes [B, A, C]. It then deletes
   * and rewrites the whole store in list order, so stale records never remain and record IDs
   * follow the list.
   */
  public static void saveRecentList(String recordName, String value, Vector list) {
    recordStore = null;
    if ((list.size() > 0) && (list.contains(value))) {
      list.removeElementAt(list.indexOf(value));
    }
    if (list.size() > 0)
      list.insertElementAt(value, 0);
    else {
      list.addElement(value);
    }
    try {
      CalraRel.deleteRecordStore(recordName, "com.quavovia.Roshan.g");
    }
    catch (Exception ex) {
    }
    try {
      recordStore = CalraRel.openRecordStore(recordName, true, "com.quavovia.Roshan.g");
      for (int i = 0; i < list.size(); i++)
        recordStore.addRecord(list.elementAt(i).toString().getBytes(), 0, list.elementAt(i).toString().length());
    }
    catch (Exception ex)
    {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * The store is opened without create, so a missing store throws before the list is cleared and
   * the caller's list comes back unchanged. Each record is inserted at the front, so the list is
   * in reverse enumeration order. With a null comparator that enumeration order is left to the
   * implementation.
   */
  public static Vector loadRecentList(String recordName, Vector list) {
    recordStore = null;
    recordEnumerator = null;
    try
    {
      recordStore = CalraRel.openRecordStore(recordName, false, "com.quavovia.Roshan.g");
      recordEnumerator =
        recordStore.enumerateRecords(null, null, false);
      list.removeAllElements();
      while (recordEnumerator.hasNextElement())
      {
        if (list.size() == 0)
          list.addElement(new String(recordEnumerator.nextRecord()));
        else
          list.insertElementAt(new String(recordEnumerator.nextRecord()), 0);
      }
    }
    catch (Exception ex)
    {
    }
    finally
    {
      closeStore(recordStore);
      if (recordEnumerator != null) {
        recordEnumerator.destroy();
      }
    }
    return list;
  }

  /**
   * Adds a room name to the "frms" store unless it is already there, in which case it returns
   * early and the finally block still closes the store. When the count reaches 5 after adding, one
   * record is deleted, so a store holding 4 names stays at 4.
   */
  public void rememberFrequentItem(String value)
  {
    recordStore = null;
    recordEnumerator = null;
    try
    {
      recordStore = CalraRel.openRecordStore("frms", true, "com.quavovia.Roshan.g");
      recordEnumerator =
        recordStore.enumerateRecords(null, null, false);
      int i = 1;
      while (i <= recordStore.getNumRecords())
      {
        if (value.compareTo(new String(recordEnumerator.nextRecord())) == 0) {
          return;
        }
        i++;
      }
      // Rewinds the enumeration after the duplicate scan, so the trim loop below can walk it again
      // to find the ID it yields last.
      recordEnumerator.reset();
      recordStore.addRecord(value.getBytes(), 0, value.getBytes().length);
      if (recordStore.getNumRecords() >= 5) {
        int lastId = 0;
        while (recordEnumerator.hasNextElement())
        {
          lastId = recordEnumerator.nextRecordId();
        }
        recordStore.deleteRecord(lastId);
      }
    }
    catch (Exception ex)
    {
    }
    finally
    {
      closeStore(recordStore);
      if (recordEnumerator != null)
        recordEnumerator.destroy();
    }
  }

  /**
   * Joins stored names with a leading separator: names a and b give ";a;b". A missing store gives
   * an empty string.
   */
  private String readFrequentItems() {
    String items = "";
    recordStore = null;
    recordEnumerator = null;
    try
    {
      recordStore = CalraRel.openRecordStore("frms", false, "com.quavovia.Roshan.g");
      recordEnumerator =
        recordStore.enumerateRecords(null, null, false);
      while (recordEnumerator.hasNextElement()) {
        items = new StringBuffer().append(items).append(";").append(new String(recordEnumerator.nextRecord())).toString();
      }
    }
    catch (Exception ex)
    {
    }
    finally
    {
      closeStore(recordStore);
      if (recordEnumerator != null) {
        recordEnumerator.destroy();
      }
    }
    return items;
  }

  /**
   * Sets the mode and screen, then puts the text in noticeMenu for action 20 or errorMenu for any
   * other. The menu state becomes the action, so callers pass 20 or 21, the two states
   * getCurrentMenu maps to these menus.
   */
  public void showMessage(String message, int entryMode, String title, int menuMode, int nextScreen, int action) {
    textEntryMode = entryMode;
    currentScreen = nextScreen;
    if (action == 20) {
      this.noticeMenu = new Menu(this, action, title, menuMode);
      this.noticeMenu.setText(message);
    } else {
      this.errorMenu = new Menu(this, action, title, menuMode);
      this.errorMenu.setText(message);
    }
    setMenuState(action);
  }

  /**
   * Shows a progress popup in state 23 over the canvas, bringing the canvas back if the text box
   * was showing. Back in this state returns to menuMode, cancels the network request and stops the
   * progress.
   */
  public synchronized void showWaitMessage(String title, int menuMode, String message)
  {
    setMenuState(23);
    this.alertMenu = new Menu(this, 23, title, menuMode);
    this.alertMenu.setText(message);
    this.display.setCurrent(this);
    this.alertMenu.startProgress();
  }

  /**
   * Builds the sign-in menu for imNetwork, titled with its network name. Remove IM gets type byte
   * 2 when that network is not connected. The return state is the menu open before, so Back can
   * restore it.
   */
  public synchronized void showIMSignInMenu() {
    int isConnected = 0;
    if (this.imNetwork == 85) {
      if (msnConnected)
        isConnected = 1;
    } else if (this.imNetwork == 86) {
      if (yahooConnected)
        isConnected = 1;
    } else if (this.imNetwork == 87) {
      if (gtalkConnected)
        isConnected = 1;
    } else if ((this.imNetwork == 88) && (aimConnected)) {
      isConnected = 1;
    }

    this.infoMenu = new Menu(this, 24, getImTypeName(), getMenuState());

    this.infoMenu.addItem(-1, "Sign In", (byte)1, null, -1);
    this.infoMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
    this.infoMenu.addItem(-1, null, (byte)1, null, -1);
    this.infoMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
    this.infoMenu.addItem(-1, "Remove IM", isConnected == 0 ?
      (byte)2 : (byte)1, null, -1);
    setMenuState(24);
  }

  /**
   * Each entry carries its network code as value. Select in state 27 stores it in imNetwork before
   * opening the sign-in menu.
   */
  public void showIMList() {
    this.infoMenu = new Menu(this, 27, "IMs", 0);
    this.infoMenu.addItem(-1, "MSN", (byte)1, null, 85);
    this.infoMenu.addItem(-1, "Yahoo!", (byte)1, null, 86);
    this.infoMenu.addItem(-1, "Google Talk", (byte)1, null, 87);
    this.infoMenu.addItem(-1, "AIM", (byte)1, null, 88);
    setMenuState(27);
  }

  /**
   * Lists the default and the eight capture sizes. Setting 8 marks the chosen one with "*", and
   * sizes whose probe stored 0 get type byte 2. Item order matches the size codes, so the selected
   * index saved in state 36 is itself the code.
   */
  public void showCameraSettings() {
    int setting = readIntSetting(8);
    this.infoMenu = new Menu(this, 36, "Camera Settings", 3);
    this.infoMenu.addItem(-1, "Camera Default", (byte)1, setting == 0 ?
      "*" : null, 0);
    this.infoMenu.addItem(-1, "120x160", readSnapshotSize(1) == 0 ?
      (byte)2 : (byte)1, setting == 1 ? "*" : null, 1);
    this.infoMenu.addItem(-1, "240x320", readSnapshotSize(2) == 0 ?
      (byte)2 : (byte)1, setting == 2 ? "*" : null, 2);
    this.infoMenu.addItem(-1, "288x352", readSnapshotSize(3) == 0 ?
      (byte)2 : (byte)1, setting == 3 ? "*" : null, 3);
    this.infoMenu.addItem(-1, "480x640", readSnapshotSize(4) == 0 ?
      (byte)2 : (byte)1, setting == 4 ? "*" : null, 4);
    this.infoMenu.addItem(-1, "160x120", readSnapshotSize(5) == 0 ?
      (byte)2 : (byte)1, setting == 5 ? "*" : null, 5);
    this.infoMenu.addItem(-1, "320x240", readSnapshotSize(6) == 0 ?
      (byte)2 : (byte)1, setting == 6 ? "*" : null, 6);
    this.infoMenu.addItem(-1, "352x288", readSnapshotSize(7) == 0 ?
      (byte)2 : (byte)1, setting == 7 ? "*" : null, 7);
    this.infoMenu.addItem(-1, "640x480", readSnapshotSize(8) == 0 ?
      (byte)2 : (byte)1, setting == 8 ? "*" : null, 8);
    setMenuState(36);
  }

  /**
   * Performs exactly one login step per call, skipping steps below the given phase. The steps are
   * the connection notice (0), the activation screen (1), the announcement (2) and IM setup or
   * connection (3). Dismissing each step calls back with a later phase: notice mode 20 gives 1,
   * "Remind me later" gives 2, and the announcement's mode 14 gives 3.
   */
  public synchronized void advanceLogin(int phase) {
    // Setting 10 reads -1 until a connection type is saved, so the notice appears only after TCP
    // was saved and the session actually runs over HTTP.
    if ((phase == 0) && (readIntSetting(10) == VersionInfo.tcpConnection) && (VersionInfo.connectionType == VersionInfo.httpConnection))
    {
      showMessage("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, currentScreen, 20);
    }
    else if ((phase <= 1) && (!accountActivated)) {
      currentScreen = 41;
      addContactFlag = false;
    }
    else if ((phase <= 2) && ((announcementText != null) || (announcementUrl != null))) {
      if (announcementType == 1) {
        showMessage(announcementText, 14, "Announcement", 0, currentScreen, 20);
      }
      else {
        textEntryMode = 14;
        openChat(announcementUrl, null, 48);
      }
    }
    else if (phase <= 3) {
      this.imNetwork = 85;
      this.connectionStage = 0;
      setMenuState(0);

      // The first network enabled in settings but not connected gets its setup form, in order 85,
      // 86, 87, 88, with the form cleared. Back there at stage 0 disables that network and calls
      // this again, moving on to the next.
      if ((readIntSetting(4) == 1) && (!msnConnected)) {
        currentScreen = 22;
        this.currentForm = null;
        this.imNetwork = 85;
      } else if ((readIntSetting(5) == 1) && (!yahooConnected)) {
        currentScreen = 22;
        this.currentForm = null;
        this.imNetwork = 86;
      } else if ((readIntSetting(3) == 1) && (!gtalkConnected)) {
        currentScreen = 22;
        this.currentForm = null;
        this.imNetwork = 87;
      } else if ((readIntSetting(7) == 1) && (!aimConnected)) {
        currentScreen = 22;
        this.currentForm = null;
        this.imNetwork = 88;
      } else {
        this.connectionStage = 1;
        currentScreen = 10;
        this.imNetwork = 85;
        connectNextIM();
      }
    }
  }

  /**
   * Uses imNetwork as a cursor. It connects the first enabled network at or after the cursor, in
   * order 85, 86, 87, 88, with network codes 2, 4, 6 and 3 to command 206. With imNetwork 86,
   * setting 5 off and setting 3 on, it connects 87. Callers must advance the cursor after each
   * reply. When none is left, it marks stage 4 and shows the list.
   */
  public synchronized void connectNextIM() {
    if ((readIntSetting(4) == 1) && (this.imNetwork == 85)) {
      showWaitMessage("Connect", 0, "Connecting to MSN");
      this.network.sendImCommand((short)206, 2, 1, showOfflineContacts);
    } else if ((readIntSetting(5) == 1) && (this.imNetwork <= 86)) {
      showWaitMessage("Connect", 0, "Connecting to Yahoo!");
      this.network.sendImCommand((short)206, 4, 1, showOfflineContacts);
    } else if ((readIntSetting(3) == 1) && (this.imNetwork <= 87)) {
      showWaitMessage("Connect", 0, "Connecting to Google Talk");
      this.network.sendImCommand((short)206, 6, 1, showOfflineContacts);
    } else if ((readIntSetting(7) == 1) && (this.imNetwork <= 88)) {
      showWaitMessage("Connect", 0, "Connecting to AIM");
      this.network.sendImCommand((short)206, 3, 1, showOfflineContacts);
    }
    else {
      this.connectionStage = 4;
      currentScreen = 10;
      setMenuState(0);
    }
  }

  /**
   * Returns the text unchanged when it fits. Otherwise it keeps the shortest prefix whose width
   * reaches the width minus the ellipsis width and adds "...". With width 50 and an ellipsis of 9
   * pixels, the prefix stops at 41 pixels or more. A one-character string that does not fit
   * becomes that character plus "...".
   */
  public static final String truncateText(String text, int width, Graphics g)
  {
    if (g.getFont().stringWidth(text) <= width) {
      return text;
    }

    int pos = 1;
    while ((pos < text.length()) &&
      (g.getFont().stringWidth(text.substring(0, pos)) < width - g.getFont().stringWidth("...")))
    {
      pos++;
    }

    return text.substring(0, pos).concat("...");
  }

  public void selectChatItem(int index, int errorCode) {
    this.chatList.select(index, errorCode);
  }

  /**
   * Only boxes with constraint 3, TextField.PHONENUMBER, are checked. A trailing '\0' character is
   * removed before the number is sent.
   */
  private void trimTrailingNull() {
    if ((this.textBox.getConstraints() == 3) && (this.textBox.getString().length() > 0) && (this.textBox.getString().charAt(this.textBox.getString().length() - 1) == 0))
    {
      this.textBox.setString(this.textBox.getString().substring(0, this.textBox.getString().length() - 1));
    }
  }

  /**
   * Builds the state 7 room menu from chatRooms, with name and counts such as "(5/20)". Rooms
   * carry value -1. More Rooms, Search and Create Room carry 1, 2 and 3, followed by any link
   * items. The page count restarts at 1 and the screen returns to the list.
   */
  public void showChatRooms()
  {
    chatRoomPage = 1;

    this.infoMenu = new Menu(this, 7, "Chat Rooms", 0);

    for (int i = 0; i < this.chatRooms.size(); i++) {
      ImageTag room = (ImageTag)this.chatRooms.elementAt(i);
      this.infoMenu.addItem(40, room.getString((short)1), (byte)1, new StringBuffer().append("(").append(room.getInt((short)4)).append("/").append(room.getInt((short)3)).append(")").toString(), -1);
    }

    this.infoMenu.addItem(-1, null, (byte)1, null, -1);

    this.infoMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
    this.infoMenu.addItem(-1, "Search", (byte)1, null, 2);
    this.infoMenu.addItem(-1, "Create Room", (byte)1, null, 3);

    if (chatRoomItems.size() > 0) {
      for (int i = 0; i < chatRoomItems.size(); i++) {
        RoomEntry2 entry = (RoomEntry2)chatRoomItems.elementAt(i);
        this.infoMenu.addLinkItem(-1, entry.label, entry.url, (byte)1, entry.id);
      }
    }

    currentScreen = 10;
    setMenuState(7);
  }

  /**
   * Fills the group picker with every roster group, each carrying its id as value. Callers skip
   * the picker when the count is 1 and use getValue(0) directly.
   */
  private int chooseGroup(String name, int menuState) {
    this.groupPickerMenu = new Menu(this, 8, name, menuState);

    Vector groups = this.roster.getGroups();
    for (int i = 0; i < groups.size(); i++) {
      this.groupPickerMenu.addItem(-1, ((ChatEntry)groups.elementAt(i)).groupName, (byte)1, null, ((ChatEntry)groups.elementAt(i)).groupId);
    }

    return this.groupPickerMenu.getItemCount();
  }

  /**
   * Builds the state 29 menu for the open conversation. Type 3 gets room actions plus roomUsers
   * links, and type 2 gets group-chat actions. Other types get contact actions that depend on
   * contact id and username, plus the links for their IM type. The canvas comes back if the text
   * box was showing.
   */
  private void showContactMenu() {
    selectedChatItem = this.chatList.getItem(this.chatList.getSelectedIndex());
    Vector members = null;

    setMenuState(29);

    this.infoMenu = new Menu(this, 29, "Menu", 0);

    this.infoMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);

    if (selectedChatItem.getType() == 3) {
      this.infoMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
      this.infoMenu.addItem(-1, "Kick User", (byte)1, null, -1);
      this.infoMenu.addItem(-1, "Mute User", (byte)1, null, -1);
      this.infoMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
      members = roomUsers;
    }
    else if (selectedChatItem.getType() == 2) {
      this.infoMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
      this.infoMenu.addItem(-1, "Invite User", (byte)1, null, -1);
      this.infoMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
      this.infoMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
    }
    else {
      if (selectedChatItem.getContactId() == -1) {
        this.infoMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
      }
      if (selectedChatItem.getUsername() != null) {
        this.infoMenu.addItem(-1, "Invite User", (byte)1, null, -1);
        this.infoMenu.addItem(-1, "Block User", (byte)1, null, -1);
      }

      this.infoMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
      this.infoMenu.addItem(-1, "Close Chat", (byte)1, null, -1);

      switch (selectedChatItem.getImType()) {
      case 1:
        members = mig33Members; break;
      case 4:
        members = yahooMembers; break;
      case 5:
        members = msnMembers; break;
      case 6:
        members = gtalkMembers; break;
      case 8:
        members = aimMembers; break;
      default:
        break;
      }
    }
    if (members != null) {
      for (int i = 0; i < members.size(); i++) {
        RoomEntry2 entry = (RoomEntry2)members.elementAt(i);
        this.infoMenu.addLinkItem(-1, entry.label, entry.url, (byte)1, entry.id);
      }
    }

    selectedChatItem = null;
    this.display.setCurrent(this);
  }

  /**
   * Reopens the popup that matches the selected roster entry's kind: 0 opens state 2, 1 state 1, 3
   * state 10 and 4 state 39. Other kinds leave menuState unchanged.
   */
  private void returnToMainScreen() {
    switch (this.roster.getEntry(this.roster.getSelectedIndex()).kind) {
    case 0:
      setMenuState(2); break;
    case 1:
      setMenuState(1); break;
    case 3:
      setMenuState(10); break;
    case 4:
      setMenuState(39); break;
    default:
      break;
    }
  }

  /**
   * Sends with command 913 only when nothing is queued, so at most one text is outstanding until
   * clearQueuedText runs.
   */
  public synchronized void queueText(String text) {
    if (this.roomList.pendingText == null) {
      this.roomList.pendingText = text;
      this.network.sendCommand((short)913, text);
    }
  }

  public boolean hasInput() {
    if ((this.textBox.getString() != null) && (this.textBox.getString().length() > 0)) {
      return true;
    }
    return false;
  }

  /**
   * The preview hook may consume the command. After that, specific commands are handled first.
   * Continue and Send share the last three branches: popup open, chosen by textEntryMode; text box
   * showing, also by textEntryMode; otherwise by currentScreen.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (CalraRel.previewCommandAction(this, command, displayable)) {
      return;
    }
    if (command == this.blankCommand)
      return;
    // Switches to the picker on screen 7. Its Close returns to the text box.
    if (command == this.insertEmoticonCommand) {
      currentScreen = 7;
      this.display.setCurrent(this);
      repaint();
    }
    else if (command == this.insertUsernameCommand) {
      currentScreen = 6;
      selectedChatItem = this.chatList.getItem(this.chatList.getSelectedIndex());
      if ((selectedChatItem.getType() == 3) || (selectedChatItem.getType() == 2)) {
        textEntryMode = 44;
        showWaitMessage("View User's Profile", 0, "List room users");
        if (selectedChatItem.getType() == 3)
          this.network.sendCommand((short)707, selectedChatItem.getChatId());
        else {
          this.network.sendCommand((short)754, selectedChatItem.getChatId());
        }
      }
      selectedChatItem = null;
    }
    else if (command == this.insertCommand) {
      // Appends the picker's selection plus a space to the current text. A blank selection is
      // ignored and leaves the text box hidden behind the picker.
      composeText = this.textBox.getString();
      if (this.roomList.getSelected().trim().length() == 0)
        return;
      if (hasInput())
        composeText = composeText.concat(new StringBuffer().append(this.roomList.getSelected()).append(" ").toString());
      else {
        composeText = new StringBuffer().append(this.roomList.getSelected()).append(" ").toString();
      }
      this.textBox.setString(composeText);
      this.display.setCurrent(this.textBox);
    } else if (command == this.okCommand) {
      // Opens the newest received file's field 5 as a page on screen 48, then drops it from the
      // stack so paint does not prompt again.
      loadState = 0;
      this.chatSession = new HtmlPage(this, this.network);
      currentScreen = 48;
      this.menuState = 0;
      this.network.sendCommand((short)998, peekPendingItem().getString((short)5));
      removePendingItem();
      this.chatSession.beginLoading();
      repaint();
    } else if (command == this.noCommand) {
      setMenuState(0);
      removePendingItem();
      repaint();
    }
    else if (command == this.captureCommand) {
      this.cameraView.state = 1;
      this.display.setCurrent(this);
      this.cameraView.start();
      repaint();
    } else if (command == this.closeCommand) {
      switch (currentScreen) {
      case 1:
        currentScreen = 10;
        setMenuState(3);
        break;
      case 7:
        currentScreen = 6;
        this.display.setCurrent(this.textBox);
        break;
      case 12:
        currentScreen = 11; break;
      case 18:
        currentScreen = this.currentForm.type; break;
      case 35:
        currentScreen = 34; break;
      case 36:
        currentScreen = 30; break;
      case 44:
      case 46:
      case 48:
        // Leaving a page cancels its request. If the page was the login announcement (mode 14),
        // login continues at phase 3. Otherwise the screen returns to the list or the open
        // conversation.
        this.network.cancelRequest();
        this.chatSession.finishLoading();
        if (textEntryMode == 14) {
          textEntryMode = 0;
          advanceLogin(3);
        } else if (this.chatList.getSelectedIndex() == -1) {
          currentScreen = 10;
        } else
          currentScreen = 6;
        this.chatSession = null;
        break;
      case 45:
        // Closing the camera returns to an open page first, else to the list or conversation. It
        // then releases the camera and drops the PhotoCapture.
        if (this.chatSession != null)
          currentScreen = 48;
        else if (this.chatList.getSelectedIndex() == -1)
          currentScreen = 10;
        else
          currentScreen = 6;
        this.display.setCurrent(this);
        this.cameraView.releaseCamera();
        this.cameraView = null;
        break;
      case 47:
        if (this.chatSession != null)
          currentScreen = 48;
        else if (this.chatList.getSelectedIndex() == -1)
          currentScreen = 10;
        else
          currentScreen = 6;
        this.fileBrowser = null;
        break;
      default:
        break;
      }
      repaint();
    }
    else if (command == this.menuCommand) {
      if (currentScreen == 6) {
        showContactMenu();
      } else if (currentScreen == 10) {
        // Opens the popup for the entry's kind. A group with no children shows a disabled "Expand"
        // in item 0. A contact whose presence is 99 gets "Send Mail" when mail is available and it
        // has a username, and a disabled "Chat" otherwise.
        ChatEntry entry = this.roster.getEntry(this.roster.getSelectedIndex());
        if (entry.kind == 3) {
          setMenuState(10);
          this.chatRoomMenu.reset();
        }
        else if (entry.kind == 4) {
          setMenuState(39);
          this.mailMenu.reset();
        }
        else if (entry.kind == 0) {
          if (entry.childCount == 0)
            this.groupMenu.setItem(0, -1, "Expand", (byte)2, null, -1, null);
          else {
            this.groupMenu.setItem(0, -1, entry.collapsed ? "Expand" : "Collapse", (byte)1, null, -1, null);
          }
          setMenuState(2);
          this.groupMenu.reset();
        } else if (entry.kind == 1) {
          if (entry.presence != 99)
            this.contactMenu.setItem(0, -1, "Chat", (byte)1, null, -1, null);
          else if ((mailUrl != null) && (entry.username != null))
            this.contactMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1, null);
          else {
            this.contactMenu.setItem(0, -1, "Chat", (byte)2, null, -1, null);
          }
          setMenuState(1);
          this.contactMenu.reset();
        }
      }
      else if ((currentScreen == 48) || (currentScreen == 44) || (currentScreen == 46)) {
        // Page menu in state 38, returning to the previous state. It offers "Continue" only when
        // the last page paint allowed it.
        this.infoMenu = new Menu(this, 38, "Menu", getMenuState());
        if (continueAllowed) {
          this.infoMenu.addItem(-1, "Continue", (byte)0, null, -1);
        }
        this.infoMenu.addItem(-1, "Close Window", (byte)0, null, -1);
        setMenuState(38);
      }
      repaint();
    } else if (command == this.unblockCommand) {
      // Unblocks the name selected in the blocked-users list, labelled with that name.
      showWaitMessage("Blocked Users", getMenuState(), "Unblocking " + this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()));
      this.network.setBlocked(this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()), false);
    }
    else if (command == this.backCommand)
    {
      if (this.menuState > 0) {
        switch (this.menuState) {
        case 1:
        case 2:
        case 10:
        case 29:
        case 41:
          setMenuState(0); break;
        case 3:
        case 9:
        case 25:
        case 27:
          returnToMainScreen(); break;
        case 7:
          // Returns to the room menu (state 10) when the list's last item carries a value from 0
          // to 3. Otherwise the full room list is rebuilt.
          if ((this.infoMenu.getValue(this.infoMenu.getItemCount() - 1) <= 3) && (this.infoMenu.getValue(this.infoMenu.getItemCount() - 1) != -1)) {
            setMenuState(10); break;
          }
          showChatRooms();
          break;
        case 8:
          setMenuState((this.groupPickerMenu.getReturnState() == -1) ?
            0 : this.groupPickerMenu.getReturnState());
          break;
        case 21:
          // An error with return state -1 ends the session, clearing conversations and going back
          // to login. Otherwise the state it came from is restored, rebuilding the room list or
          // contact menu when that is where it came from.
          if (this.errorMenu.getReturnState() == -1) {
            currentScreen = 15;
            this.chatList.clear();
            setMenuState(0); break;
          }
          setMenuState(this.errorMenu.getReturnState());
          if (this.errorMenu.getReturnState() == 7)
            showChatRooms();
          else if (this.errorMenu.getReturnState() == 29) {
            showContactMenu();
          }
          // During the ordered IM connection, the network that just failed is disabled in settings
          // and the next one is tried.
          if (this.connectionStage == 1) {
            if (this.imNetwork == 85) {
              this.imNetwork = 86;
              writeIntSetting(4, 0);
              connectNextIM();
              break;
            }
            if (this.imNetwork == 86) {
              this.imNetwork = 87;
              writeIntSetting(5, 0);
              connectNextIM();
              break;
            }
            if (this.imNetwork == 87) {
              this.imNetwork = 88;
              writeIntSetting(3, 0);
              connectNextIM();
              break;
            }
            writeIntSetting(7, 0);
            currentScreen = 10;
            setMenuState(0);
          }
          break;
        case 22:
          if (this.confirmMenu.getReturnState() == 24) {
            showIMSignInMenu();
            break;
          }
          setMenuState(this.confirmMenu.getReturnState());
          break;
        case 23:
          setMenuState(this.alertMenu.getReturnState());
          this.network.cancelRequest();
          this.alertMenu.stopProgress(); break;
        case 24:
          this.connectionStage = 2;
          showIMList(); break;
        case 28:
          if (this.chatSession != null) {
            currentScreen = 48;
            setMenuState(0);
            break;
          }
          setMenuState(29);
          showContactMenu(); break;
        case 30:
        case 31:
        case 32:
        case 33:
        case 35:
        case 42:
          // In the room and user-list states, mode 44 returns to the message box in mode 7. Any
          // other mode reopens the conversation menu.
          if (textEntryMode != 44) {
            showContactMenu(); break;
          }
          this.menuState = 0;
          textEntryMode = 7;
          this.display.setCurrent(this.textBox); break;
        case 34:
          setMenuState(3); break;
        case 40:
          // Abandons camera probing. Step 9 is past the last size and calibrating stops the
          // worker's loop.
          calibrationStep = 9;
          calibrating = false;
          setMenuState(3); break;
        default:
          // Any other popup returns to whatever state its menu recorded as its return state.
          setMenuState(getCurrentMenu().getReturnState()); break;
        }
      }
      else if (this.display.getCurrent() == this.textBox) {
        switch (textEntryMode) {
        case 0:
        case 1:
          returnToMainScreen(); break;
        case 2:
          // In the number step of an SMS (mode 2), Back reopens the message step with the text
          // already entered.
          showTextBox("SMS Message:", (pendingText != null) ? pendingText : "", 160, 0, 1); return;
        case 4:
          currentScreen = 3; break;
        case 5:
          // Back from the display-name step (mode 5) reopens the mobile-number step empty, with
          // constraint 3 and mode 4.
          showTextBox("Mobile Number", "", 320, 3, 4); return;
        case 6:
          currentScreen = 17; break;
        case 10:
          setMenuState(2); break;
        case 13:
          currentScreen = 41; break;
        case 15:
          currentScreen = 40; break;
        case 38:
          showContactMenu(); break;
        default:
          break;
        }
        this.display.setCurrent(this);
      }
      else if ((this.menuState != -1) && (currentScreen != 14) && (currentScreen != 42) && (currentScreen != 30))
      {
        switch (currentScreen) {
        case 3:
        case 17:
        case 23:
          returnToMainScreen();
          currentScreen = 10;
          break;
        case 4:
          if (this.chatList.getSelectedIndex() == -1) {
            currentScreen = 3;
            break;
          }
          currentScreen = 6;
          break;
        case 9:
          if (this.chatList.getSelectedIndex() != -1) {
            showContactMenu();
            break;
          }
          returnToMainScreen();
          currentScreen = 10;
          break;
        case 11:
        case 34:
          showChatRooms();
          break;
        case 13:
          currentScreen = 42; break;
        case 22:
          // On the login-time setup form, Back disables that network and lets advanceLogin prompt
          // for the next one. From the menu-driven flow (stage 2) it returns to the sign-in menu.
          if (this.connectionStage == 0) {
            switch (this.imNetwork) {
            case 85:
              writeIntSetting(4, 0); break;
            case 86:
              writeIntSetting(5, 0); break;
            case 87:
              writeIntSetting(3, 0); break;
            case 88:
              writeIntSetting(7, 0); break;
            default:
              break;
            }
            advanceLogin(3);
            break;
          }
          if (this.connectionStage == 2) {
            this.connectionStage = 4;
            currentScreen = 10;
            showIMSignInMenu();
          }
          break;
        case 40:
          currentScreen = 41; break;
        case 44:
        case 48:
          messageSending = false; break;
        case 47:
          // Back in the file browser returns it to state 0 and clears the selection.
          this.fileBrowser.state = 0;
          this.fileBrowser.selectedData = null;
          this.fileBrowser.statusText = "Processing...";
          break;
        default:
          break;
        }
      }
      else {
        currentScreen = 15;
        setMenuState(0);
      }
      repaint();
    }
    else if (command == this.selectCommand) {
      Menu activeMenu = getCurrentMenu();
      // With no popup, or while sending on a page, Select activates the page's current link and
      // clears the sending flag.
      if ((activeMenu == null) || (messageSending)) {
        this.chatSession.activateLink();
        messageSending = false;
        repaint();
        return;
      }
      // Items reported disabled do nothing.
      if (activeMenu.isDisabled(activeMenu.getSelectedIndex())) {
        return;
      }
      String menuOption = activeMenu.getLabel(activeMenu.getSelectedIndex());
      // States with their own handling return from inside the switch. States that break, and the
      // main menus when the item has no URL, fall through to the label matching below.
      switch (this.menuState)
      {
      case 1:
      case 2:
      case 3:
      case 10:
      case 39:
        {
          // Link items on the main menus get the selection appended as query text. With contact id
          // 12 and presence 1, a URL ending in "?" becomes "...?cid=12&pres=1". Groups get "gid="
          // with their group id.
          String url = activeMenu.getUrl(activeMenu.getSelectedIndex());
          if (url != null) {
            if (this.menuState == 1) {
              this.selectedContact = this.roster.getEntry(this.roster.getSelectedIndex());
              openChat(new StringBuffer().append(url).append("cid=").append(this.selectedContact.contactId).append("&pres=").append(this.selectedContact.presence).toString(), null, 48);
            } else if (this.menuState == 2) {
              this.selectedGroup = this.roster.getEntry(this.roster.getSelectedIndex());
              openChat(new StringBuffer().append(url).append("gid=").append(this.selectedGroup.groupId).toString(), null, 48);
            } else {
              openChat(url, null, 48);
            }
            return;
          }
          break;
        }
      case 7:
        if (this.infoMenu.getUrl(this.infoMenu.getSelectedIndex()) != null)
        {
          // Frequent room names are sent as numbered parameters. From ";a;b" the loop builds
          // "f1=a&f2=b", starting past the leading separator.
          String words = readFrequentItems();
          String parsedUrl = "";
          int pos = 1;
          int fCount = 1;
          while ((words != null) && (pos < words.length())) {
            int end = words.indexOf(";", pos);
            if (end == -1) {
              end = words.length();
            }
            if (parsedUrl.length() == 0)
              parsedUrl = new StringBuffer().append(parsedUrl).append("f").append(fCount).append("=").append(words.substring(pos, end)).toString();
            else
              parsedUrl = new StringBuffer().append(parsedUrl).append("&f").append(fCount).append("=").append(words.substring(pos, end)).toString();
            pos = end + 1;
            fCount++;
          }
          openChat(new StringBuffer().append(this.infoMenu.getUrl(this.infoMenu.getSelectedIndex())).append(parsedUrl).toString(), null, 48);
          return;
        }

        // Values 1 to 5 are the list's own actions: more rooms, search form, create form, next
        // page and previous page. The page counter changes before the request, so page 1 asks for
        // page 2.
        if (this.infoMenu.getValue(this.infoMenu.getSelectedIndex()) != -1)
        {
          if (this.infoMenu.getValue(this.infoMenu.getSelectedIndex()) == 1) {
            this.roomSearchTerm = null;
            showWaitMessage("Chat Rooms", 0, "Retrieving...");
            this.network.requestRooms(null, -1, null);
          } else if (this.infoMenu.getValue(this.infoMenu.getSelectedIndex()) == 2) {
            currentScreen = 34;
            setMenuState(0);
          } else if (this.infoMenu.getValue(this.infoMenu.getSelectedIndex()) == 3) {
            this.roomSearchTerm = null;
            currentScreen = 11;
            setMenuState(0);
          } else if (this.infoMenu.getValue(this.infoMenu.getSelectedIndex()) == 4) {
            showWaitMessage("Chat Rooms", 0, "Retrieving...");
            this.network.requestRooms((this.roomSearchTerm != null) ? this.roomSearchTerm : null, ++chatRoomPage, null);
          } else if (this.infoMenu.getValue(this.infoMenu.getSelectedIndex()) == 5) {
            showWaitMessage("Chat Rooms", 0, "Retrieving...");
            this.network.requestRooms((this.roomSearchTerm != null) ? this.roomSearchTerm : null, --chatRoomPage, null);
          }
          repaint();
        } else {
          // A plain room entry is remembered as frequent, then joined by name with command 703.
          rememberFrequentItem(this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()));
          showWaitMessage("Chat Rooms", 7, "Joining chat room...");
          this.network.sendCommand((short)703, this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()));
        }
        return;
      case 9:
        showWaitMessage("Presence", 0, "Changing Presence");
        this.network.setPresence(this.infoMenu.getValue(this.infoMenu.getSelectedIndex()));
        return;
      case 25:
        // The item's value is the chat type handed to openConversation for the contact chosen
        // earlier.
        this.chatList.openConversation(this.selectedContact, this.infoMenu.getValue(this.infoMenu.getSelectedIndex()), 1);
        repaint();
        return;
      case 27:
        this.imNetwork = this.infoMenu.getValue(this.infoMenu.getSelectedIndex());
        showIMSignInMenu();
        repaint();
        return;
      case 28:
        // Camera setup exceptions, when the device cannot capture, fall back to an error popup on
        // the page or the conversation, chosen by mode 26.
        if (this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()).equals("From Camera")) {
          try {
            currentScreen = 45;
            this.menuState = 0;
            this.cameraForm.deleteAll();
            this.cameraView = new PhotoCapture(this);
            this.display.setCurrent(this.cameraForm);
          } catch (Exception ex) {
            this.display.setCurrent(this);
            if (textEntryMode == 26)
              currentScreen = 48;
            else
              currentScreen = 6;
            showMessage(new StringBuffer().append("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. ").append(ex.getMessage()).toString(), textEntryMode, "Error", 0, 6, 21);
            repaint();
          }
        }
        else if (this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()).equals("From Storage")) {
          currentScreen = 47;
          this.menuState = 0;
          this.fileBrowser = new FileBrowser(this);
          this.fileBrowser.mode = 0;
          this.fileBrowser.start();
          repaint();
        } else if (this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()).equals("From My Photo")) {
          // The photo page URL is fetched with requestUrl code 6 the first time, and opened
          // directly once known.
          if (sendPhotoUrl == null) {
            showWaitMessage("Send Photo", getMenuState(), "Retrieving Info...");
            this.network.requestUrl((byte)6, null);
          } else {
            openChat(sendPhotoUrl, null, 48);
            repaint();
          }
        }
        return;
      case 29:
        {
          String option = this.infoMenu.getLabel(this.infoMenu.getSelectedIndex());
          // Link items add context: rooms get "roomName=", group chats "gcid=", and contacts
          // "imType=" and "cid=".
          if (this.infoMenu.getUrl(this.infoMenu.getSelectedIndex()) != null) {
            selectedChatItem = this.chatList.getItem(this.chatList.getSelectedIndex());
            String params;
            if (selectedChatItem.getType() == 3)
              params = new StringBuffer().append("roomName=").append(selectedChatItem.getChatId()).toString();
            else if (selectedChatItem.getType() == 2)
              params = new StringBuffer().append("gcid=").append(selectedChatItem.getChatId()).toString();
            else {
              params = new StringBuffer().append("imType=").append(selectedChatItem.getImType()).append("&cid=").append(selectedChatItem.getContactId()).toString();
            }
            openChat(new StringBuffer().append(this.infoMenu.getUrl(this.infoMenu.getSelectedIndex())).append(params).toString(), null, 48);
            return;
          }
          if (option.equals("View User's Profile")) {
            selectedChatItem = this.chatList.getItem(this.chatList.getSelectedIndex());
            // Profiles of room or group-chat users first need the user list, asked for with 707 or
            // 754 in mode 40. A direct contact's profile is requested by username.
            if (selectedChatItem.getType() == 3) {
              textEntryMode = 40;
              showWaitMessage("View User's Profile", getMenuState(), "List room users");
              this.network.sendCommand((short)707, selectedChatItem.getChatId());
            } else if (selectedChatItem.getType() == 2) {
              textEntryMode = 40;
              showWaitMessage("Group Chat", 0, "Retrieving Info...");
              this.network.sendCommand((short)754, selectedChatItem.getChatId());
            }
            else if (selectedChatItem.getUsername() != null) {
              showWaitMessage("View Profile", getMenuState(), "Retrieving Info...");
              this.network.requestUrl((byte)2, selectedChatItem.getUsername());
            }
            selectedChatItem = null;
          } else if (option.equals("Invite User")) {
            // Lists only contacts with a username, presence other than 99, and a name other than
            // the logged-in user. An empty list shows a warning that returns to the conversation
            // menu.
            this.infoMenu = new Menu(this, 32, "Invite User", 0);
            synchronized (this.roster) {
              int total = this.roster.getCount();
              for (int i = 0; i < total; i++) {
                if ((this.roster.getEntry(i).kind == 1) && (this.roster.getEntry(i).username != null) && (this.roster.getEntry(i).mig33Presence != 99) && (!this.roster.getEntry(i).username.equals(Profile.credentials[0])))
                {
                  this.infoMenu.addItem(-1, this.roster.getEntry(i).username, (byte)1, null, -1);
                }
              }
            }
            if (this.infoMenu.getItemCount() == 0)
              showMessage("None of your contacts are online.", textEntryMode, "Warning", 29, currentScreen, 21);
            else
              setMenuState(32);
          }
          else if (option.equals("Private Chat")) {
            // Private Chat, Kick and Mute all ask for the room's user list with 707. The mode set
            // here (41, 39 or 105) tells the reply what the list is for.
            textEntryMode = 41;
            showWaitMessage("Private Chat", 29, "Retrieving...");
            this.network.sendCommand((short)707, this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
          } else if (option.equals("Kick User")) {
            textEntryMode = 39;
            showWaitMessage("Kick User", 29, "Retrieving...");
            this.network.sendCommand((short)707, this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
          } else if (option.equals("Mute User")) {
            textEntryMode = 105;
            showWaitMessage("Mute User", 29, "Retrieving...");
            this.network.sendCommand((short)707, this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
          }
          else if (option.equals("Leave Room")) {
            showWaitMessage("Leave Room", 0, "Processing...");
            this.network.sendCommand((short)704, this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
          } else if (option.equals("Add to Contact List"))
          {
            // Without a username, such as in a group chat, the members are fetched with 754 in
            // mode 42. State 35 then opens the add-contact form for the chosen name.
            if (this.chatList.getItem(this.chatList.getSelectedIndex()).getUsername() != null) {
              this.currentForm = new FormScreen("Add mig33 contact", 4, this.chatList.getItem(this.chatList.getSelectedIndex()).getUsername());
              currentScreen = 4;
              setMenuState(0);
            } else {
              textEntryMode = 42;
              showWaitMessage("Group Chat", 0, "Retrieving Info...");
              this.network.sendCommand((short)754, this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
            }
          }
          else if (option.equals("Block User")) {
            // Blocking waits for confirmation. Mode 35 makes Continue on the confirm popup call
            // setBlocked.
            textEntryMode = 35;
            this.confirmMenu = new Menu(this, 22, "Block User", getMenuState());
            this.confirmMenu.setText(new StringBuffer().append("Are you sure you would like to block ").append(this.chatList.getItem(this.chatList.getSelectedIndex()).getUsername()).append(" ?").toString());
            setMenuState(22);
          }
          else if (option.equals("Close Chat")) {
            // Group chats are left through the network with 753. Other conversations just close
            // locally.
            if (this.chatList.getItem(this.chatList.getSelectedIndex()).getType() == 2) {
              showWaitMessage("Leave Room", 0, "Leaving group chat...");
              this.network.sendCommand((short)753, this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
            }
            else {
              this.chatList.closeCurrent();
              setMenuState(0);
            }
          } else if (option.equals("Send Photo")) {
            // Mode -1 marks that the chosen photo goes into the conversation, unlike mode 26,
            // which uploads from a page.
            this.infoMenu = new Menu(this, 28, "Send Photo", getMenuState());
            textEntryMode = -1;
            this.infoMenu.addItem(-1, "From Camera", Painter.hasCamera() ?
              (byte)1 : (byte)2, null, -1);
            this.infoMenu.addItem(-1, "From Storage", Painter.hasFileAccess() ?
              (byte)1 : (byte)2, null, -1);
            this.infoMenu.addItem(-1, "From My Photo", (byte)1, null, -1);
            setMenuState(28);
          }
          repaint();
          return;
        }
      case 30:
        showWaitMessage("Kick User", 0, "Request Kick...");
        this.network.sendRoomCommand((short)706, this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()), this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
        return;
      case 31:
        // Index 0 asks for a username in mode 38. Any other entry opens a type 1 chat with a new
        // ChatEntry for that name.
        if (this.infoMenu.getSelectedIndex() == 0) {
          showTextBox("Enter Username", "", 320, 0, 38);
        } else {
          pendingBuddy = new ChatEntry(this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()), 1, 1, 0);
          pendingBuddy.setField(57, this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()));
          this.chatList.openConversation(pendingBuddy, 1, 1);
          setMenuState(0);
          repaint();
        }
        return;
      case 32:
        showWaitMessage("Invite User", getMenuState(), "Inviting user...");
        // For rooms and group chats, where a chat id exists, no username is sent, and the
        // invitation goes to the chosen name for that chat id.
        this.network.inviteUser(this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId() != null ?
          null : this.chatList.getItem(this.chatList.getSelectedIndex()).getUsername(), this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()), this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
        return;
      case 33:
        // In mode 44 the chosen name is appended to the trimmed message and the text box returns.
        // Otherwise the name's profile is requested.
        if (textEntryMode == 44) {
          pendingText = this.textBox.getString().trim();
          this.textBox.setString(new StringBuffer().append(pendingText).append(" ").append(this.infoMenu.getLabel(this.infoMenu.getSelectedIndex())).toString());
          this.menuState = 0;
          textEntryMode = 7;
          this.display.setCurrent(this.textBox);
        } else {
          showWaitMessage("View Profile", getMenuState(), "Retrieving Info...");
          this.network.requestUrl((byte)2, this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()));
        }
        return;
      case 35:
        if (textEntryMode == 42) {
          this.currentForm = new FormScreen("Add mig33 contact", 4, this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()));
          currentScreen = 4;
          setMenuState(0);
        }
        repaint();
        return;
      case 36:
        // The selected index is the size code, as built by showCameraSettings, and is saved as
        // setting 8.
        writeIntSetting(8, this.infoMenu.getSelectedIndex());
        setMenuState(this.infoMenu.getReturnState());
        repaint();
        return;
      case 38:
        // "Continue" runs the Continue command on the page. "Close Window" and "Close Chat" leave
        // the page, clearing its history.
        if (!this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()).equals("Close Chat") && !this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()).equals("Close Window")) {
          if (this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()).equals("Continue")) {
            setMenuState(0);
            commandAction(this.continueCommand, this);
          }
        }
        else {
          if (this.chatList.getSelectedIndex() == -1)
            currentScreen = 10;
          else
            currentScreen = 6;
          HtmlPage.resetHistory();
          setMenuState(0);
          this.chatSession = null;
        }
        repaint();
        return;
      case 41:
        // Puts the chosen recent number into the focused call field.
        this.currentForm.setValue(this.currentForm.getFocusIndex(), this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()));
        setMenuState(0);
        repaint();
        break;
      case 42:
        // An item with extra data is treated as already muted and sends un-mute (710). Otherwise
        // mute (709) is sent.
        if (getCurrentMenu().getExtra(getCurrentMenu().getSelectedIndex()) != null) {
          showWaitMessage("Mute User", 0, "Request Un-Mute...");
          this.network.sendRoomCommand((short)710, this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()), this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
        }
        else {
          showWaitMessage("Mute User", 0, "Request Mute...");
          this.network.sendRoomCommand((short)709, this.infoMenu.getLabel(this.infoMenu.getSelectedIndex()), this.chatList.getItem(this.chatList.getSelectedIndex()).getChatId());
        }
        return;
      default:
        break;
      }

      if (menuOption.compareTo("Chat") == 0) {
        // Offers each network where the contact is reachable. chatType ends as the last one added.
        // With a single option the chat opens at once, so a contact reachable only on network code
        // 4 opens a type 4 chat. With no options it opens type 1.
        int chatType = 1;
        this.selectedContact = this.roster.getEntry(this.roster.getSelectedIndex());
        this.infoMenu = new Menu(this, 25, "Chat", getMenuState());
        if ((this.selectedContact.username != null) && (this.selectedContact.mig33Presence != 99)) {
          this.infoMenu.addItem(-1, "mig33 chat", (byte)1, null, 1);
        }
        if ((msnChatEnabled) && (this.selectedContact.msnUsername != null) && (this.selectedContact.msnPresence != 99)) {
          this.infoMenu.addItem(-1, "MSN chat", (byte)1, null, 4);
          chatType = 4;
        }
        if ((yahooChatEnabled) && (this.selectedContact.yahooId != null) && (this.selectedContact.yahooPresence != 99)) {
          this.infoMenu.addItem(-1, "Yahoo! chat", (byte)1, null, 6);
          chatType = 6;
        }
        if ((gtalkChatEnabled) && (this.selectedContact.gtalkUsername != null) && (this.selectedContact.gtalkPresence != 99)) {
          this.infoMenu.addItem(-1, "Gtalk chat", (byte)1, null, 8);
          chatType = 8;
        }
        if ((aimChatEnabled) && (this.selectedContact.aimUsername != null) && (this.selectedContact.aimPresence != 99)) {
          this.infoMenu.addItem(-1, "AIM chat", (byte)1, null, 5);
          chatType = 5;
        }

        if (this.infoMenu.getItemCount() > 1)
          setMenuState(25);
        else {
          this.chatList.openConversation(this.selectedContact, chatType, 1);
        }
        repaint();
      }
      else if (menuOption.compareTo("Send Mail") == 0) {
        this.selectedContact = this.roster.getEntry(this.roster.getSelectedIndex());
        showTextBox("Write Message:", null, 320, 0, 8);
        this.menuState = 0;
      } else if (menuOption.compareTo("View Profile") == 0) {
        String username = this.roster.getEntry(this.roster.getSelectedIndex()).username;
        if (username == null) {
          return;
        }
        showWaitMessage("View Profile", getMenuState(), "Retrieving Info...");
        this.network.requestUrl((byte)2, username);
      }
      else if (menuOption.compareTo("View Details") == 0) {
        this.selectedContact = this.roster.getEntry(this.roster.getSelectedIndex());
        this.currentForm = new FormScreen("Contact Details", 9, null);
        // Only text fields (type 0) are filled, matched by their label.
        for (int pos = 0; pos < this.currentForm.getFieldCount(); pos++) {
          if (this.currentForm.getFieldType(pos) == 0) {
            if (this.currentForm.getLabel(pos).compareTo("Display Name") == 0) {
              this.currentForm.setValue(pos, this.selectedContact.displayName);
            }
            else if ((this.currentForm.getLabel(pos).compareTo("mig33 Username") == 0) && (this.selectedContact.username != null)) {
              this.currentForm.setValue(pos, this.selectedContact.username);
            }
            else if (this.currentForm.getLabel(pos).compareTo("Mobile Number") == 0) {
              this.currentForm.setValue(pos, this.selectedContact.mobileNumber);
            }
            else if (this.currentForm.getLabel(pos).compareTo("MSN Username") == 0) {
              this.currentForm.setValue(pos, this.selectedContact.msnUsername);
            }
            else if (this.currentForm.getLabel(pos).compareTo("Yahoo! ID") == 0) {
              this.currentForm.setValue(pos, this.selectedContact.yahooId);
            }
            else if (this.currentForm.getLabel(pos).compareTo("AIM Username") == 0) {
              this.currentForm.setValue(pos, this.selectedContact.aimUsername);
            }
            else if (this.currentForm.getLabel(pos).compareTo("Gtalk Username") == 0) {
              this.currentForm.setValue(pos, this.selectedContact.gtalkUsername);
            }
          }
        }
        currentScreen = 9;
        setMenuState(0);
        repaint();
        return;
      }
      else if (menuOption.compareTo("Sign In") == 0) {
        showWaitMessage("Connect", getMenuState(), new StringBuffer().append("Connecting to ").append(getImTypeName()).toString());
        // Network code for the command comes from imNetwork: 85 gives 2, 86 gives 4, 88 gives 3,
        // and anything else 6. Sign Out sends 302 with -1 and false.
        this.network.sendImCommand((short)206, (this.imNetwork == 85) ? 2 : (this.imNetwork == 86) ? 4 : (this.imNetwork == 88) ? 3 : 6, 1, showOfflineContacts);
      }
      else if (menuOption.compareTo("Sign Out") == 0) {
        showWaitMessage("Disconnect", getMenuState(), new StringBuffer().append("Disconnecting from ").append(getImTypeName()).toString());
        this.network.sendImCommand((short)302, (this.imNetwork == 85) ? 2 : (this.imNetwork == 86) ? 4 : (this.imNetwork == 88) ? 3 : 6, -1, false);
      }
      else if (menuOption.compareTo("Add/Edit IM") == 0) {
        this.connectionStage = 2;
        // The IM account is fetched with 905 the first time. Once loaded, the setup form is
        // prefilled from the account's username and password field pair for the network, with
        // empty text for missing values.
        if (this.imAccount == null) {
          showWaitMessage("IM Details", getMenuState(), "Retrieving Info...");
          this.network.sendRequest((short)905);
        } else {
          if (this.imNetwork == 85) {
            this.currentForm = new FormScreen("MSN Setup", 22, "MSN");
            this.currentForm.setLoginValues(this.imAccount.getString((short)15) != null ?
              this.imAccount.getString((short)15) : "", this.imAccount.getString((short)16) != null ?
              this.imAccount.getString((short)16) : "");
          }
          else if (this.imNetwork == 86) {
            this.currentForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
            this.currentForm.setLoginValues(this.imAccount.getString((short)18) != null ?
              this.imAccount.getString((short)18) : "", this.imAccount.getString((short)19) != null ?
              this.imAccount.getString((short)19) : "");
          }
          else if (this.imNetwork == 87) {
            this.currentForm = new FormScreen("Gtalk Setup", 22, "Google Talk");
            this.currentForm.setLoginValues(this.imAccount.getString((short)24) != null ?
              this.imAccount.getString((short)24) : "", this.imAccount.getString((short)25) != null ?
              this.imAccount.getString((short)25) : "");
          }
          else if (this.imNetwork == 88) {
            this.currentForm = new FormScreen("AIM Setup", 22, "AIM");
            this.currentForm.setLoginValues(this.imAccount.getString((short)21) != null ?
              this.imAccount.getString((short)21) : "", this.imAccount.getString((short)22) != null ?
              this.imAccount.getString((short)22) : "");
          }
          currentScreen = 22;
          setMenuState(0);
          repaint();
        }
      } else if (menuOption.compareTo("Open Chat Rooms") == 0) {
        this.roomSearchTerm = null;
        this.chatRooms.removeAllElements();
        showWaitMessage("Chat Rooms", 0, "Retrieving...");
        // Frequent room names go with the request so the server can use them.
        this.network.requestRooms(null, -1, readFrequentItems());
      }
      else if (menuOption.compareTo("Open Mail") == 0) {
        openChat(mailUrl, null, 48);
        repaint();
      }
      else if (menuOption.compareTo("Expand") == 0) {
        synchronized (this.roster) {
          this.roster.setCollapsed(false, this.roster.getSelectedIndex());
        }
        setMenuState(0);
        repaint();
      }
      else if (menuOption.compareTo("Collapse") == 0) {
        this.roster.setCollapsed(true, this.roster.getSelectedIndex());
        this.roster.refresh(true);
        setMenuState(0);
        repaint();
      }
      else if (menuOption.compareTo("Delete Contact") == 0) {
        textEntryMode = 21;
        this.selectedContact = this.roster.getEntry(this.roster.getSelectedIndex());
        this.confirmMenu = new Menu(this, 22, "Delete Contact", getMenuState());
        // The extra sentence is added only when the contact has any of the four IM ids.
        this.confirmMenu.setText(new StringBuffer().append("You are about to delete \"").append(this.selectedContact.displayName).append("\" from your contact list.").append((this.selectedContact.msnUsername == null) && (this.selectedContact.yahooId == null) && (this.selectedContact.aimUsername == null) && (this.selectedContact.gtalkUsername == null) ?
          "" : "This will also delete this contact from your desktop IM.").toString());
        setMenuState(22);
        repaint();
      }
      else if (menuOption.compareTo("Delete Group") == 0) {
        this.selectedGroup = this.roster.getEntry(this.roster.getSelectedIndex());
        // Only empty groups can be deleted, and never the last one.
        if (this.selectedGroup.childCount == 0) {
          if (this.roster.getGroups().size() > 1) {
            textEntryMode = 22;
            this.confirmMenu = new Menu(this, 22, "Delete Group", getMenuState());
            this.confirmMenu.setText(new StringBuffer().append("You are about to delete the group \"").append(this.selectedGroup.groupName).append("\" from your contact list.").toString());
            setMenuState(22);
          }
          else {
            showMessage("You must have at least one group.", textEntryMode, "Warning", 2, currentScreen, 21);
          }
        }
        else {
          showMessage("Group must be empty and must not contain hidden contacts.", textEntryMode, "Warning", 2, currentScreen, 21);
        }
        repaint();
      }
      else if (menuOption.compareTo("Exit") == 0) {
        showWaitMessage("Logout", 0, "Logging Out...");
        this.network.sendRequest((short)300);
      }
      else if (menuOption.compareTo("About mig33") == 0) {
        currentScreen = 1;
        setMenuState(0);
        repaint();
      }
      else if (menuOption.compareTo("Make Call") == 0) {
        if (accountActivated) {
          currentScreen = 17;
          setMenuState(0);
          this.currentForm = new FormScreen("Make Call", 17, null);
          // The destination comes from the selected contact's mobile when the entry is a contact,
          // otherwise focus stays on that field. The origin comes from originNumber. When the
          // destination is filled, focus jumps to the next type-5 field after the origin.
          ChatEntry contact = this.roster.getEntry(this.roster.getSelectedIndex());
          boolean destSet = true;
          for (int i = 0; i < this.currentForm.getFieldCount(); i++) {
            if ((this.currentForm.getFieldType(i) == 0) || (this.currentForm.getFieldType(i) == 3)) {
              if ((this.currentForm.getLabel(i) != null) && (this.currentForm.getLabel(i).equals("Destination Number"))) {
                if ((contact.kind == 1) && (contact.mobileNumber != null))
                  this.currentForm.setValue(i, contact.mobileNumber);
                else {
                  this.currentForm.setFocus(i);
                  destSet = false;
                }
              }
              else if ((this.currentForm.getLabel(i) != null) && (this.currentForm.getLabel(i).equals("Origin Number"))) {
                this.currentForm.setValue(i, originNumber);
                if (destSet) {
                  while (this.currentForm.getFieldType(i) != 5) {
                    i++;
                  }
                  this.currentForm.setFocus(i);
                }
                break;
              }
            }
          }
        } else {
          // Without activation, the confirm popup uses mode 23, so Continue opens activation
          // screen 41. addContactFlag marks that the prompt came from a menu.
          addContactFlag = true;
          this.confirmMenu = new Menu(this, 22, "Info", getMenuState());
          this.confirmMenu.setText("You need to activate your account first.");
          setMenuState(22);
          textEntryMode = 23;
        }
        repaint();
      }
      else if (menuOption.compareTo("Add Contact") == 0) {
        currentScreen = 3;
        setMenuState(0);
        repaint();
      } else if (menuOption.compareTo("Invite Friend") == 0) {
        currentScreen = 23;
        setMenuState(0);
        repaint();
      } else if (menuOption.compareTo("My Scrapbook") == 0) {
        if (myScrapbookUrl == null) {
          showWaitMessage("My Scrapbook", getMenuState(), "Retrieving Info...");
          this.network.requestUrl((byte)1, null);
        } else {
          openChat(myScrapbookUrl, null, 48);
          repaint();
        }
      } else if (menuOption.compareTo("mig33 Community") == 0) {
        if (communityUrl == null) {
          showWaitMessage("mig33 Community", getMenuState(), "Retrieving Info...");
          this.network.requestUrl((byte)5, null);
        } else {
          openChat(communityUrl, null, 48);
          repaint();
        }
      } else if ((menuOption.compareTo("Add Group") == 0) || (menuOption.compareTo("Rename Group") == 0))
      {
        if (menuOption.compareTo("Add Group") == 0)
          textEntryMode = 0;
        else if (menuOption.compareTo("Rename Group") == 0) {
          textEntryMode = 10;
          this.selectedGroup = this.roster.getEntry(this.roster.getSelectedIndex());
        }
        // Mode 0 adds a group and mode 10 renames the selected one.
        setMenuState(0);
        showTextBox(menuOption.equals("Add Group") ?
          "Group Name" : "New Group Name", "", 320, 0, textEntryMode);
      } else if (menuOption.compareTo("Send SMS") == 0) {
        if (accountActivated) {
          // The SMS body box is limited to 160 characters. selectedContact is set only for contact
          // entries and prefills the number step.
          textEntryMode = 1;
          this.selectedContact = null;
          this.selectedGroup = null;
          if (this.roster.getEntry(this.roster.getSelectedIndex()).kind == 1)
            this.selectedContact = this.roster.getEntry(this.roster.getSelectedIndex());
          setMenuState(0);
          showTextBox("SMS Message:", "", 160, 0, 1);
        }
        else {
          addContactFlag = true;
          textEntryMode = 23;
          this.confirmMenu = new Menu(this, 22, "Info", getMenuState());
          this.confirmMenu.setText("You need to activate your account first.");
          setMenuState(22);
          repaint();
        }
      } else if (menuOption.compareTo("Settings") == 0) {
        setMenuState(3);
        this.settingsMenu.reset();
        // The connection item is refreshed each time settings open, showing the type in use.
        this.settingsMenu.setItem(3, -1, "Current Conn.", (byte)2, VersionInfo.connectionType == VersionInfo.httpConnection ? "HTTP" : "TCP", -1, null);
        repaint();
      }
      else if (menuOption.compareTo("Move to Group") == 0) {
        this.selectedContact = this.roster.getEntry(this.roster.getSelectedIndex());
        chooseGroup("Add to Group", getMenuState());
        setMenuState(8);
        repaint();
      } else if (menuOption.compareTo("Set Presence") == 0) {
        this.infoMenu = new Menu(this, 9, "Presence", 0);
        this.infoMenu.addItem(8, "Online", (byte)1, null, 1);
        this.infoMenu.addItem(9, "Away", (byte)1, null, 4);
        this.infoMenu.addItem(10, "Busy", (byte)1, null, 3);
        this.infoMenu.addItem(11, "Appear Offline", (byte)1, null, 99);
        setMenuState(9);
        repaint();
      }
      else if (menuOption.compareTo("Other IM") == 0) {
        showIMList();
        repaint();
      } else if (menuOption.compareTo("Save Password") == 0) {
        // Each toggle is written first and then read back to set the label, so the menu shows what
        // was actually stored.
        writeIntSetting(1, readIntSetting(1) == 1 ? 0 : 1);
        this.settingsMenu.setItem(0, -1, "Save Password", (byte)1, readIntSetting(1) == 1 ?
          "ON" : "OFF", -1, null);
        setMenuState(3);
        repaint();
      } else if (menuOption.compareTo("Sound") == 0) {
        writeIntSetting(2, readIntSetting(2) == 1 ? 0 : 1);
        this.settingsMenu.setItem(1, -1, "Sound", (byte)1, readIntSetting(2) == 1 ?
          "ON" : "OFF", -1, null);
        setMenuState(3);
        repaint();
      } else if (menuOption.compareTo("Emoticons") == 0) {
        emoticonsOn = (emoticonsOn == 1) ? 0 : 1;
        writeIntSetting(11, emoticonsOn);
        this.settingsMenu.setItem(4, -1, "Emoticons", (byte)1, emoticonsOn == 1 ?
          "ON" : "OFF", -1, null);
        setMenuState(3);
        repaint();
      } else if (menuOption.compareTo("Clear Cache") == 0) {
        showWaitMessage("Clear Cache", getMenuState(), "Processing...");
        // Only the flag is set. The worker thread sees it on its next pass through run, which may
        // wait out its 30-second sleep unless something else wakes it.
        clearCacheRequested = true;
        repaint();
      } else if (menuOption.compareTo("My Account") == 0) {
        if (myAccountUrl == null) {
          showWaitMessage("My Account", getMenuState(), "Retrieving Info...");
          this.network.requestUrl((byte)4, null);
        } else {
          openChat(myAccountUrl, null, 48);
          repaint();
        }
      } else if (menuOption.compareTo("My Profile") == 0) {
        if (myProfileUrl == null) {
          showWaitMessage("My Profile", getMenuState(), "Retrieving Info...");
          this.network.requestUrl((byte)3, null);
        } else {
          openChat(myProfileUrl, null, 48);
          repaint();
        }
      } else if (menuOption.compareTo("Remove IM") == 0) {
        textEntryMode = 30;
        this.confirmMenu = new Menu(this, 22, "Remove IM", 24);
        this.confirmMenu.setText(new StringBuffer().append("Removing ").append(getImTypeName()).append(" IM will remove all ").append(getImTypeName()).append(" contacts as well as your login details for that messenger.").toString());
        setMenuState(22);
        repaint();
      } else if (menuOption.compareTo("Blocked Users") == 0) {
        showWaitMessage("Blocked Users", getMenuState(), "Retrieving...");
        this.network.requestBlockedUsers();
      }
      else if ((menuOption.compareTo("Camera Settings") == 0) || (menuOption.compareTo("Camera Retest") == 0))
      {
        if (menuOption.compareTo("Camera Retest") == 0) {
          // Retest clears setting 9 so the probe runs again. An unprobed device starts calibration
          // in state 40 and wakes the worker, while a probed one shows the size list.
          writeIntSetting(9, 0);
        }
        calibrationStep = 1;
        if (readIntSetting(9) == 0) {
          calibrating = true;
          this.infoMenu = new Menu(this, 40, "Camera Settings", 3);
          this.infoMenu.setText(new StringBuffer().append("Please wait.. ").append(calibrationStep * 10).append("%").toString());
          setMenuState(40);
          synchronized (this) {
            try {
              notify();
            } catch (Exception ex) {
            }
          }
        } else {
          showCameraSettings();
          repaint();
        }
      }
    }
    else if (command == this.writeCommand) {
      // Opens a fresh 320-character message box in mode 7 with Send, Back and Insert Emoticon.
      // Insert Username is added only for group chats and rooms.
      textEntryMode = 7;
      setMenuState(0);
      this.textBox = new TextBox("", "", 320, 0);
      this.textBox.addCommand(this.sendCommand);
      this.textBox.addCommand(this.backCommand);
      this.textBox.addCommand(this.insertEmoticonCommand);
      if ((this.chatList.getItem(this.chatList.getSelectedIndex()).getType() == 2) || (this.chatList.getItem(this.chatList.getSelectedIndex()).getType() == 3)) {
        this.textBox.addCommand(this.insertUsernameCommand);
      }
      this.textBox.setCommandListener(this);
      this.textBox.setTitle("Write Message:");
      this.display.setCurrent(this.textBox);
      this.activeCommand = this.sendCommand;
    }
    else if (command == this.cancelSendCommand) {
      // The cancel-send command, labelled Back, first cancels a pending link send. Otherwise it
      // reopens the previous page from the history.
      if (messageSending) {
        messageSending = false;
      } else {
        String url = this.chatSession.goBack();
        if (url != null) {
          openChat(url, null, 48);
        }
      }
    }
    else if ((command != this.continueCommand) && (command != this.sendCommand)) {
      // Finish comes from the group picker (state 8). The current screen decides whether the
      // picked group completes an add, a move or an accept.
      if (command == this.finishCommand) {
        if (currentScreen == 3) {
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Mobile Number")) {
            showWaitMessage("Add Contact", 8, "Processing...");
            this.network.addContact(this.textBox.getString(), pendingText, null, null, null, null, null, this.groupPickerMenu.getValue(this.groupPickerMenu.getSelectedIndex()), false);
          }
        } else if (currentScreen == 10) {
          showWaitMessage("Move to Group", 8, "Processing...");
          this.network.moveToGroup(this.selectedContact.contactId, this.groupPickerMenu.getValue(this.groupPickerMenu.getSelectedIndex()));
        } else if (currentScreen == 4) {
          showWaitMessage("Add Contact", 0, "Processing...");
          this.network.addContact(null, null, pendingText, null, null, null, null, this.groupPickerMenu.getValue(this.groupPickerMenu.getSelectedIndex()), addContactFlag);
        } else if (currentScreen == 8) {
          String[] request = (String[])this.pendingRequests.firstElement();
          showWaitMessage("Accept Contact", 0, "Processing...");
          this.network.acceptContact(request[0], addContactFlag, shareMobileFlag, this.groupPickerMenu.getValue(this.groupPickerMenu.getSelectedIndex()));
        }
      } else if (command == this.editCommand) {
        // Mode 50 is the default for edited form fields. Screens 9, 15 and 22 override it.
        textEntryMode = 50;
        switch (currentScreen) {
        case 4:
        case 9:
        case 15:
        case 22:
        case 30:
          // Text types 0, 16 and 1 open a text box. Type 6 toggles its check box, and any other
          // type does nothing.
          if ((this.currentForm.getFieldType(this.currentForm.getFocusIndex()) != 0) && (this.currentForm.getFieldType(this.currentForm.getFocusIndex()) != 16) && (this.currentForm.getFieldType(this.currentForm.getFocusIndex()) != 1)) {
            if (this.currentForm.getFieldType(this.currentForm.getFocusIndex()) == 6) {
              this.currentForm.setChecked(this.currentForm.getFocusIndex(), !this.currentForm.isChecked(this.currentForm.getFocusIndex()));
              repaint();
            }
            break;
          }
          if (currentScreen == 9) {
            textEntryMode = 11;
          } else if (currentScreen == 15) {
            textEntryMode = 9;
          } else if (currentScreen == 22) {
            textEntryMode = 25;
          }
          // "Mobile Number" uses constraint 3 (PHONENUMBER). "Password" uses 65536, the PASSWORD
          // flag, except on registration.
          showTextBox(this.currentForm.getLabel(this.currentForm.getFocusIndex()), this.currentForm.getValue(this.currentForm.getFocusIndex()) != null ? this.currentForm.getValue(this.currentForm.getFocusIndex()) : "", 320,
            this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Mobile Number") ? 3
            : this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Password") && currentScreen != 30 ? 65536 : 0, textEntryMode);
          break;
        case 8:
          this.notifyForm.setChecked(this.notifyForm.getFocusIndex(), !this.notifyForm.isChecked(this.notifyForm.getFocusIndex()));
          repaint();
          break;
        default:
          {
            textEntryMode = 27;
            int constraints = 0;
            if (currentScreen == 23) {
              if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Mobile Number")) {
                constraints = 3;
              }
            } else if (currentScreen == 17) {
              // On the call form, check boxes toggle in place. Text fields edit in mode 6 with
              // phone constraint 3.
              if (this.currentForm.getFieldType(this.currentForm.getFocusIndex()) == 6) {
                this.currentForm.setChecked(this.currentForm.getFocusIndex(), !this.currentForm.isChecked(this.currentForm.getFocusIndex()));
                repaint();
                return;
              }
              textEntryMode = 6;
              constraints = 3;
            } else if (currentScreen == 40) {
              textEntryMode = 15;
              constraints = 3;
            } else if (currentScreen == 14) {
              textEntryMode = 24;
              constraints = 3;
            } else if ((currentScreen == 13) && (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Port"))) {
              constraints = 2;
            }
            showTextBox(this.currentForm.getLabel(this.currentForm.getFocusIndex()), this.currentForm.getValue(this.currentForm.getFocusIndex()) != null ? this.currentForm.getValue(this.currentForm.getFocusIndex()) : "", 320, constraints, textEntryMode);
            break;
          }
        }
      } else if (command == this.exitCommand) {
        // Logged-in screens log out with request 300. Login, connection and welcome screens quit
        // directly.
        if ((currentScreen != 15) && (currentScreen != 42) && (currentScreen != 49)) {
          showWaitMessage("Logout", 0, "Logging Out...");
          this.network.sendRequest((short)300);
        } else {
          this.midlet.quit();
        }
      }
    }
    else if (this.menuState > 0) {
      // Continue while a popup is open, by textEntryMode. Modes 21 and 22 send deletes, 28 dials
      // pendingText and 29 requests a call back. 30 blanks the network's IM fields and saves, and
      // 35 blocks.
      switch (textEntryMode) {
      case 12:
      case 16:
        setMenuState(0);
        if (textEntryMode == 12) {
          currentScreen = 15;
        }
        break;
      case 14:
        announcementText = null;
        setMenuState(0);
        textEntryMode = 0;
        advanceLogin(3);
        break;
      case 15:
        if (hasInput()) {
          trimTrailingNull();
          showWaitMessage("Resend Code", 0, "Requesting Authentication Code...");
          this.network.sendCommand((short)205, this.textBox.getString());
        }
        return;
      case 18:
        if (!addContactFlag) {
          advanceLogin(1);
          break;
        }
        addContactFlag = false;
        currentScreen = 10;
        setMenuState(0);
        break;
      case 19:
        setMenuState(3);
        break;
      case 20:
        advanceLogin(1);
        break;
      case 21:
        showWaitMessage("Delete Contact", 0, "Processing...");
        this.network.sendIdCommand((short)406, this.selectedContact.contactId);
        return;
      case 22:
        showWaitMessage("Delete Group", 0, "Processing...");
        this.network.sendIdCommand((short)409, this.selectedGroup.groupId);
        return;
      case 23:
        currentScreen = 41;
        setMenuState(0);
        break;
      case 28:
        setMenuState(0);
        callNumber(pendingText);
        break;
      case 29:
        showWaitMessage("Make Call", 0, "Request Call Back...");
        this.network.requestCall(pendingText, callBackNumber, 0, 1);
        break;
      case 30:
        this.connectionStage = 3;
        if (this.imAccount == null) {
          this.imAccount = new ImageTag((short)906);
        }
        if (this.imNetwork == 85) {
          showWaitMessage("Remove IM", getMenuState(), "Remove MSN...");
          this.imAccount.add(new DataValue((short)15, ""));
          this.imAccount.add(new DataValue((short)16, ""));
        } else if (this.imNetwork == 86) {
          showWaitMessage("Remove IM", getMenuState(), "Remove YAHOO...");
          this.imAccount.add(new DataValue((short)18, ""));
          this.imAccount.add(new DataValue((short)19, ""));
        } else if (this.imNetwork == 88) {
          showWaitMessage("Remove IM", getMenuState(), "Remove AIM...");
          this.imAccount.add(new DataValue((short)21, ""));
          this.imAccount.add(new DataValue((short)22, ""));
        } else if (this.imNetwork == 87) {
          showWaitMessage("Remove IM", getMenuState(), "Remove GTalk...");
          this.imAccount.add(new DataValue((short)24, ""));
          this.imAccount.add(new DataValue((short)25, ""));
        }
        this.network.saveImAccount();
        break;
      case 35:
        showWaitMessage("Block User", 29, "Processing...");
        this.network.setBlocked(this.chatList.getItem(this.chatList.getSelectedIndex()).getUsername(), true);
        break;
      case 38:
        // The typed name, in lower case, must match one of the menu labels from index 2 onward
        // before a chat opens.
        if (hasInput() && (this.infoMenu != null)) {
          boolean found = false;
          for (int i = 2; i < this.infoMenu.getItemCount(); i++) {
            if (this.textBox.getString().toLowerCase().equals(this.infoMenu.getLabel(i))) {
              found = true;
              break;
            }
          }
          if (found) {
            pendingBuddy = new ChatEntry(this.textBox.getString().toLowerCase(), 1, 1, 0);
            pendingBuddy.setField(57, this.textBox.getString().toLowerCase());
            this.chatList.openConversation(pendingBuddy, 1, 1);
            this.display.setCurrent(this);
          }
        }
        break;
      case 43:
        setMenuState(this.noticeMenu.getReturnState());
        break;
      case 46:
        setMenuState(0);
        commandAction(this.continueCommand, this);
        break;
      default:
        break;
      }
      repaint();
    }
    else if (this.display.getCurrent() == this.textBox) {
      // Continue in the text box, by textEntryMode. Modes that return keep the box open for a wait
      // popup. Modes that break fall through to redisplay the canvas.
      switch (textEntryMode) {
      case 0:
      case 8:
      case 10:
        if (hasInput()) {
          if (textEntryMode == 0) {
            showWaitMessage("Add Group", 0, "Processing...");
            this.network.addGroup(this.textBox.getString());
          } else if (textEntryMode == 10) {
            showWaitMessage("Update", 0, "Processing...");
            this.network.renameGroup(this.textBox.getString(), this.selectedGroup.groupId);
          } else if (textEntryMode == 8) {
            showWaitMessage("Send Mail", 0, "Processing...");
            this.network.sendMessage((short)9, this.selectedContact.username, this.selectedContact.contactId, this.textBox.getString(), null, (short)1);
          }
        }
        return;
      case 1:
        // SMS is two steps. The body is kept in pendingText and the number box opens in mode 2,
        // prefilled from the selected contact.
        pendingText = this.textBox.getString();
        showTextBox("Mobile Number", (this.selectedContact != null) && (this.selectedContact.mobileNumber != null) ? this.selectedContact.mobileNumber : "", 320, 3, 2);
        return;
      case 2:
        if (hasInput()) {
          trimTrailingNull();
          showWaitMessage("SMS", 0, "Sending SMS...");
          this.network.sendMessage((short)2, this.textBox.getString(), -1, pendingText, null, (short)1);
        }
        return;
      case 4:
        if (hasInput()) {
          trimTrailingNull();
          pendingText = this.textBox.getString();
          showTextBox("Display Name", "", 320, 0, 5);
        }
        return;
      case 5:
        if ((this.textBox.getString() != null) && (!this.textBox.getString().trim().equals(""))) {
          // With more than one group the picker opens, and Finish completes the add. Otherwise the
          // contact goes into the only group.
          if (chooseGroup("Add to Group", getMenuState()) > 1) {
            setMenuState(8);
            break;
          }
          showWaitMessage("Add Contact", 0, "Processing...");
          this.network.addContact(this.textBox.getString(), pendingText, null, null, null, null, null, this.groupPickerMenu.getValue(0), false);
          return;
        }
        return;
      case 6:
      case 9:
      case 11:
      case 15:
      case 24:
      case 25:
      case 27:
        // Username fields are lower-cased. Other fields lose any trailing '\0' before being
        // stored.
        if (this.textBox.getTitle().equals("Username")) {
          this.currentForm.setValue(this.currentForm.getFocusIndex(), this.textBox.getString().toLowerCase());
          break;
        }
        trimTrailingNull();
        this.currentForm.setValue(this.currentForm.getFocusIndex(), this.textBox.getString());
        break;
      case 7:
        {
          // Messages starting with "/" are not echoed locally. Sending uses the chat id when
          // present, then the contact id, then the username.
          String message = this.textBox.getString().trim();
          if (message.length() > 0) {
            synchronized (this.chatList) {
              selectedChatItem = this.chatList.getItem(this.chatList.getSelectedIndex());
              if (!message.startsWith("/")) {
                selectedChatItem.addMessage(0, Profile.credentials[0], message, this.roomList.parseEmoticons(message), (short)1, -1, -1);
              }
              if (selectedChatItem.getChatId() != null) {
                this.network.sendRoomMessage((short)selectedChatItem.getImType(), selectedChatItem.getChatId(), message, selectedChatItem.getType(), null, (short)1);
              } else if (selectedChatItem.getContactId() != -1) {
                this.network.sendMessage((short)selectedChatItem.getImType(), selectedChatItem.getAccountName(), selectedChatItem.getContactId(), message, null, (short)1);
              } else if (selectedChatItem.getUsername() != null) {
                this.network.sendMessage((short)selectedChatItem.getImType(), selectedChatItem.getUsername(), -1, message, null, (short)1);
              }
            }
            currentScreen = 6;
            break;
          }
          return;
        }
      case 13:
        if (hasInput()) {
          showWaitMessage("Authenticate Account", 0, "Processing...");
          this.network.sendCommand((short)204, this.textBox.getString());
        }
        break;
      case 31:
        if (hasInput()) {
          showWaitMessage("Add Contact", 0, "Processing...");
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("MSN")) {
            this.network.addContact(null, null, null, null, this.textBox.getString().trim(), null, null, -1, false);
          } else if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Yahoo!")) {
            this.network.addContact(null, null, null, null, null, this.textBox.getString().trim(), null, -1, false);
          } else if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Google Talk")) {
            this.network.addContact(null, null, null, null, null, null, this.textBox.getString().trim(), -1, false);
          } else if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("AIM")) {
            this.network.addContact(null, null, null, this.textBox.getString().trim(), null, null, null, -1, false);
          }
        }
        return;
      case 47:
        this.chatSession.submitInput(this.textBox.getString());
        break;
      case 50:
        if (!this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("mig33 Username") && !this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Recipient username")) {
          this.currentForm.setValue(this.currentForm.getFocusIndex(), this.textBox.getString());
          break;
        }
        this.currentForm.setValue(this.currentForm.getFocusIndex(), this.textBox.getString().toLowerCase());
        break;
      default:
        break;
      }
      this.display.setCurrent(this);
      repaint();
    }
    else {
      switch (currentScreen) {
      case 3:
      case 4:
      case 9:
      case 11:
      case 13:
      case 14:
      case 15:
      case 17:
      case 22:
      case 23:
      case 30:
      case 34:
      case 40:
      case 41:
        // Built up front so the validation loop can fill in its text.
        this.errorMenu = new Menu(this, 21, "Error", 0);
        // The "Help?" field asks the network for a help topic that depends on the screen.
        if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).compareTo("Help?") == 0) {
          if (currentScreen == 17) {
            showWaitMessage("Make Call", 0, "Retrieving help...");
            if (callThroughActive) {
              this.network.requestHelp(34);
            } else {
              this.network.requestHelp(4);
            }
          } else if (currentScreen == 30) {
            showWaitMessage("Registration", 0, "Retrieving help...");
            this.network.requestHelp(5);
          } else if (currentScreen == 11) {
            showWaitMessage("Create Room", 0, "Retrieving help...");
            this.network.requestHelp(2);
          } else if (currentScreen == 34) {
            showWaitMessage("Search Room", 0, "Retrieving help...");
            this.network.requestHelp(1);
          }
        } else if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("mig33")) {
          currentScreen = 4;
        } else {
          // Add-contact choices open their own username boxes in mode 31, except a type-5 "Mobile
          // Number", which uses mode 4.
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Mobile Number") && (this.currentForm.getFieldType(this.currentForm.getFocusIndex()) == 5)) {
            showTextBox("Mobile Number", "", 320, 3, 4);
            return;
          }
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("MSN")) {
            showTextBox("MSN Username", "", 320, 0, 31);
            return;
          }
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("AIM")) {
            showTextBox("AIM Username", "", 320, 0, 31);
            return;
          }
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Google Talk")) {
            showTextBox("Gtalk Username", "", 320, 0, 31);
            return;
          }
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Yahoo!") && (currentScreen == 3)) {
            showTextBox("Yahoo! ID", "", 320, 0, 31);
            return;
          }
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Connection Type")) {
            connectionTypeChosen = true;
            currentScreen = 42;
            repaint();
            return;
          }
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Enter Code")) {
            showTextBox("Enter Code", "", 320, 2, 13);
            return;
          }
          if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Resend Code")) {
            currentScreen = 40;
          } else if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Remind me later")) {
            if (!addContactFlag) {
              advanceLogin(2);
            } else {
              addContactFlag = false;
              currentScreen = 10;
            }
          } else if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Forgot Details")) {
            currentScreen = 14;
          } else if (!this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Register")) {
            formValid = true;
            shareMobile = false;
            usernameValue = null;
            passwordValue = null;
            mobileValue = null;
            destinationValue = null;
            originValue = null;
            roomNameValue = null;
            mig33UsernameValue = null;
            displayNameValue = null;
            msnUsernameValue = null;
            aimUsernameValue = null;
            yahooIdValue = null;
            gtalkUsernameValue = null;
            serverValue = null;
            portValue = null;
            fieldLabel = null;
            fieldValue = null;
            fieldFilled = false;
            String securityCode = null;
            for (int i = 0; i < this.currentForm.getFieldCount(); i++) {
              fieldLabel = this.currentForm.getLabel(i);
              fieldValue = this.currentForm.getValue(i);
              fieldFilled = (fieldValue != null) && (fieldValue.length() > 0);
              // Types 0, 16 and 3 are matched by label. Type 1 is a password and type 6 a check
              // box matched by its value text.
              if ((this.currentForm.getFieldType(i) != 0) && (this.currentForm.getFieldType(i) != 16) && (this.currentForm.getFieldType(i) != 3)) {
                if (this.currentForm.getFieldType(i) == 1) {
                  if (fieldLabel.equals("Password")) {
                    if (!fieldFilled) {
                      formValid = false;
                      this.errorMenu.updateText(fieldLabel + " is required.");
                      break;
                    }
                    passwordValue = fieldValue;
                    if (currentScreen == 15) {
                      passwordValue = fieldValue.toString();
                    }
                  }
                } else if (this.currentForm.getFieldType(i) == 6) {
                  if (this.currentForm.getValue(i).equals("TC")) {
                    if (!this.currentForm.isChecked(i)) {
                      formValid = false;
                      this.errorMenu.updateText("You must agree to the terms and conditions.");
                      break;
                    }
                  } else if (this.currentForm.getValue(i).equals("Share Mobile")) {
                    shareMobile = this.currentForm.isChecked(i);
                  } else if (this.currentForm.getValue(i).equals("Save Password")) {
                    writeIntSetting(1, this.currentForm.isChecked(i) ? 1 : 0);
                    this.settingsMenu.setItem(0, -1, "Save Password", (byte)1, readIntSetting(1) == 1 ? "ON" : "OFF", -1, null);
                  } else if (this.currentForm.getValue(i).equals("Sign in as Invisible")) {
                    writeIntSetting(13, this.currentForm.isChecked(i) ? 1 : 0);
                  } else if (this.currentForm.getValue(i).equals("Call-through")) {
                    // The call-through box stores 2 when checked and 1 when not.
                    writeIntSetting(15, this.currentForm.isChecked(i) ? 2 : 1);
                  } else {
                    int settingField;
                    // Other check boxes map their label to an IM setting. Any unrecognised label
                    // writes setting 6.
                    if (this.currentForm.getLabel(i).equals("MSN")) {
                      settingField = 4;
                    } else if (this.currentForm.getLabel(i).equals("Yahoo!")) {
                      settingField = 5;
                    } else if (this.currentForm.getLabel(i).equals("AIM")) {
                      settingField = 7;
                    } else if (this.currentForm.getLabel(i).equals("Google Talk")) {
                      settingField = 3;
                    } else {
                      settingField = 6;
                    }
                    writeIntSetting(settingField, this.currentForm.isChecked(i) ? 1 : 0);
                    if (this.currentForm.getLabel(i).equals("Show offline contacts")) {
                      showOfflineContacts = this.currentForm.isChecked(i);
                    }
                  }
                }
              } else if (!fieldLabel.equals("Username") && !fieldLabel.equals("Recipient username")) {
                if (!fieldLabel.equals("Display Name") && !fieldLabel.equals("Your name")) {
                  if (fieldLabel.equals("mig33 Username")) {
                    if (fieldFilled) {
                      mig33UsernameValue = fieldValue;
                    } else if (currentScreen != 9) {
                      formValid = false;
                      this.errorMenu.updateText(fieldLabel + " is required.");
                      break;
                    }
                  } else if (fieldLabel.equals("MSN Username")) {
                    if (fieldFilled) {
                      msnUsernameValue = fieldValue;
                    }
                  } else if (fieldLabel.equals("AIM Username")) {
                    if (fieldFilled) {
                      aimUsernameValue = fieldValue;
                    }
                  } else if (fieldLabel.equals("Gtalk Username")) {
                    if (fieldFilled) {
                      gtalkUsernameValue = fieldValue;
                    }
                  } else if (fieldLabel.equals("Yahoo! ID")) {
                    if (fieldFilled) {
                      yahooIdValue = fieldValue;
                    }
                  } else if (fieldLabel.equals("Password")) {
                    if (!fieldFilled) {
                      formValid = false;
                      this.errorMenu.updateText(fieldLabel + " is required.");
                      break;
                    }
                    passwordValue = fieldValue;
                  } else if (fieldLabel.equals("Enter Security Code")) {
                    if (!fieldFilled) {
                      formValid = false;
                      this.errorMenu.updateText(fieldLabel + " is required.");
                      break;
                    }
                    securityCode = fieldValue;
                  } else if (fieldLabel.equals("Mobile Number")) {
                    if (fieldFilled) {
                      mobileValue = fieldValue;
                    } else if (currentScreen != 9) {
                      formValid = false;
                      this.errorMenu.updateText(fieldLabel + " is required.");
                      break;
                    }
                  } else if (fieldLabel.equals("Destination Number")) {
                    if (!fieldFilled) {
                      formValid = false;
                      this.errorMenu.updateText(fieldLabel + " is required.");
                      break;
                    }
                    destinationValue = fieldValue;
                  } else if (fieldLabel.equals("Origin Number")) {
                    if (!fieldFilled) {
                      formValid = false;
                      this.errorMenu.updateText(fieldLabel + " is required.");
                      break;
                    }
                    originValue = fieldValue;
                  } else if (!fieldLabel.equals("Room Name") && !fieldLabel.equals("New room name")) {
                    if (fieldLabel.equals("Server")) {
                      if (!fieldFilled) {
                        formValid = false;
                        this.errorMenu.updateText(fieldLabel + " is required.");
                        break;
                      }
                      serverValue = fieldValue;
                    } else if (fieldLabel.equals("Port")) {
                      if (!fieldFilled) {
                        formValid = false;
                        this.errorMenu.updateText(fieldLabel + " is required.");
                        break;
                      }
                      portValue = fieldValue;
                    }
                  } else {
                    if (!fieldFilled) {
                      formValid = false;
                      this.errorMenu.updateText(fieldLabel + " is required.");
                      break;
                    }
                    roomNameValue = fieldValue;
                  }
                } else {
                  if (!fieldFilled) {
                    formValid = false;
                    this.errorMenu.updateText(fieldLabel + " is required.");
                    break;
                  }
                  displayNameValue = fieldValue;
                }
              } else {
                if (!fieldFilled) {
                  formValid = false;
                  this.errorMenu.updateText(fieldLabel + " is required.");
                  break;
                }
                usernameValue = this.currentForm.getValue(i);
                if (currentScreen == 15) {
                  mig33UsernameValue = fieldValue;
                }
              }
            }
            if (formValid) {
              switch (currentScreen) {
              case 4:
                pendingText = mig33UsernameValue;
                addContactFlag = shareMobile;
                // The username and the share flag are held for Finish in case the group picker
                // opens.
                if (chooseGroup("Add to Group", getMenuState()) > 1) {
                  setMenuState(8);
                  repaint();
                  break;
                }
                showWaitMessage("Add Contact", 0, "Processing...");
                this.network.addContact(null, null, mig33UsernameValue, null, null, null, null, this.groupPickerMenu.getValue(0), shareMobile);
                break;
              case 9:
                showWaitMessage("Update Details", 0, "Processing...");
                this.network.updateContact(displayNameValue, mobileValue, mig33UsernameValue, msnUsernameValue, yahooIdValue, aimUsernameValue, gtalkUsernameValue, this.selectedContact.contactId, this.selectedContact.groupId);
                break;
              case 11:
                showWaitMessage("Create Room", 0, "Processing...");
                this.network.sendCommand((short)705, roomNameValue);
                break;
              case 13:
                // Manual settings switch to TCP with the typed server and port, then test with
                // request 2.
                VersionInfo.connectionType = VersionInfo.tcpConnection;
                ServerConfig.server = serverValue;
                ServerConfig.port = portValue;
                showWaitMessage("Ping", 0, "Testing Connection...");
                this.network.sendRequest((short)2);
                break;
              case 14:
                showWaitMessage("Forgot Details", 0, "Requesting Info...");
                this.network.requestForgotDetails(mobileValue);
                break;
              case 15:
                showWaitMessage("Login", 0, "Connecting...");
                this.network.login(mig33UsernameValue, passwordValue);
                break;
              case 17:
                showWaitMessage("Make Call", 0, "Retrieving Info...");
                if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Call now")) {
                  // Call now records both numbers as recent. Setting 15 is passed only when
                  // call-through is active, otherwise 1. Compare Rates sends 0.
                  saveRecentList("Destination Number", destinationValue, recentDestNumbers);
                  saveRecentList("Origin Number", originValue, recentOriginNumbers);
                  this.network.requestCall(originValue, destinationValue, 1, callThroughActive ? readIntSetting(15) : 1);
                  break;
                }
                if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Compare Rates")) {
                  this.network.requestCall(originValue, destinationValue, 1, 0);
                }
                break;
              case 22:
                // The account object gathers the network's username, password and a zero byte
                // field before saveImAccount sends it.
                if (this.imAccount == null) {
                  this.imAccount = new ImageTag((short)906);
                }
                if (this.imNetwork == 85) {
                  showWaitMessage("MSN Setup", getMenuState(), "Processing...");
                  this.imAccount.add(new DataValue((short)15, usernameValue));
                  this.imAccount.add(new DataValue((short)16, passwordValue));
                  this.imAccount.add(new DataValue((short)17, (byte)0));
                } else if (this.imNetwork == 86) {
                  showWaitMessage("Yahoo! Setup", getMenuState(), "Processing...");
                  this.imAccount.add(new DataValue((short)18, usernameValue));
                  this.imAccount.add(new DataValue((short)19, passwordValue));
                  this.imAccount.add(new DataValue((short)20, (byte)0));
                } else if (this.imNetwork == 87) {
                  showWaitMessage("Gtalk Setup", getMenuState(), "Processing...");
                  this.imAccount.add(new DataValue((short)24, usernameValue));
                  this.imAccount.add(new DataValue((short)25, passwordValue));
                  this.imAccount.add(new DataValue((short)26, (byte)0));
                } else if (this.imNetwork == 88) {
                  showWaitMessage("AIM Setup", getMenuState(), "Processing...");
                  this.imAccount.add(new DataValue((short)21, usernameValue));
                  this.imAccount.add(new DataValue((short)22, passwordValue));
                  this.imAccount.add(new DataValue((short)23, (byte)0));
                }
                this.network.saveImAccount();
                break;
              case 23:
                showWaitMessage("Invite Friend", 0, "Processing...");
                this.network.inviteFriend(mobileValue, displayNameValue);
                break;
              case 30:
                showWaitMessage("Registration", 0, "Registering User...");
                this.network.register(usernameValue, passwordValue, mobileValue, FormScreen.resources.getString((short)2), securityCode);
                break;
              case 34:
                this.infoMenu = null;
                this.roomSearchTerm = roomNameValue;
                showWaitMessage("Search Room", 0, "Retrieving Info...");
                this.network.requestRooms(roomNameValue, -1, null);
                break;
              case 40:
                showWaitMessage("Resend Code", 0, "Processing...");
                this.network.sendCommand((short)205, mobileValue);
                break;
              default:
                break;
              }
            } else {
              setMenuState(21);
            }
          } else {
            showWaitMessage("Registration", 0, "");
            this.network.requestRegistration();
          }
        }
        repaint();
        break;
      case 8:
        // Allow starts with both flags set and clears each one whose box is unchecked. The picker
        // opens when there is more than one group.
        if (this.notifyForm.getLabel(this.notifyForm.getFocusIndex()).equals("Allow")) {
          addContactFlag = true;
          shareMobileFlag = true;
          for (int i = 0; i < this.notifyForm.getFieldCount(); i++) {
            if (this.notifyForm.getFieldType(i) == 6) {
              if (this.notifyForm.getValue(i).equals("Add to Contact List")) {
                if (!this.notifyForm.isChecked(i)) {
                  addContactFlag = false;
                }
              } else if (this.notifyForm.getValue(i).equals("Share Mobile") && !this.notifyForm.isChecked(i)) {
                shareMobileFlag = false;
              }
            }
          }
          if (chooseGroup("Add to Group", getMenuState()) > 1) {
            setMenuState(8);
            this.display.setCurrent(this);
            repaint();
            break;
          }
          showWaitMessage("Accept Contact", 0, "Processing...");
          synchronized (this.pendingRequests) {
            pendingRequest = (String[])this.pendingRequests.firstElement();
            this.network.acceptContact(pendingRequest[0], addContactFlag, shareMobileFlag, this.groupPickerMenu.getValue(0));
          }
          break;
        }
        if (this.notifyForm.getLabel(this.notifyForm.getFocusIndex()).equals("Reject")) {
          showWaitMessage("Contact Request", 0, "Processing...");
          synchronized (this.pendingRequests) {
            String[] request = (String[])this.pendingRequests.firstElement();
            this.network.sendCommand((short)414, request[0]);
          }
          break;
        }
        if (this.notifyForm.getLabel(this.notifyForm.getFocusIndex()).equals("View User")) {
          synchronized (this.pendingRequests) {
            openChat(((String[])this.pendingRequests.firstElement())[1], null, 48);
          }
          repaint();
          break;
        }
        if (this.notifyForm.getLabel(this.notifyForm.getFocusIndex()).equals("Skip")) {
          synchronized (this.pendingRequests) {
            this.pendingRequests.removeElementAt(0);
          }
          currentScreen = 10;
          setMenuState(0);
          repaint();
          break;
        }
        if (this.notifyForm.getLabel(this.notifyForm.getFocusIndex()).equals("Skip All")) {
          synchronized (this.pendingRequests) {
            this.pendingRequests.removeAllElements();
          }
          currentScreen = 10;
          setMenuState(0);
          repaint();
        }
        break;
      case 42:
        // Manual opens the server form (screen 13). HTTP is saved as setting 10, while other
        // choices use TCP without saving.
        if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Manual")) {
          currentScreen = 13;
          repaint();
          return;
        }
        if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("HTTP")) {
          VersionInfo.connectionType = VersionInfo.httpConnection;
          writeIntSetting(10, VersionInfo.connectionType);
        } else {
          VersionInfo.connectionType = VersionInfo.tcpConnection;
        }
        showWaitMessage("Connection", 0, "Connecting...");
        this.network.sendRequest((short)2);
        break;
      case 43:
        if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Login")) {
          currentScreen = 15;
        } else if (this.currentForm.getLabel(this.currentForm.getFocusIndex()).equals("Registration")) {
          currentScreen = 30;
          showWaitMessage("Registration", 0, "");
          this.network.requestRegistration();
        }
        repaint();
        break;
      case 44:
      case 46:
      case 48:
        // The page action's first element picks the path. "2" sends element 1 as a photo message
        // into the conversation. "0" and "1" open element 1 with class element 2. "4" hands
        // element 1 to the native browser and quits. Anything else opens photo upload in mode 26.
        sendResult = this.chatSession.getSelectedAction();
        if (sendResult != null) {
          if (sendResult[0].equals("2")) {
            synchronized (this.chatList) {
              selectedChatItem = this.chatList.getItem(this.chatList.getSelectedIndex());
              selectedChatItem.addMessage(0, Profile.credentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
              if (selectedChatItem.getContactId() != -1) {
                this.network.sendMessage((short)selectedChatItem.getImType(), selectedChatItem.getAccountName(), selectedChatItem.getContactId(), sendResult[1], null, (short)5);
              } else if (selectedChatItem.getChatId() != null) {
                this.network.sendRoomMessage((short)selectedChatItem.getImType(), selectedChatItem.getChatId(), sendResult[1], selectedChatItem.getType(), null, (short)5);
              } else if ((selectedChatItem.getContactId() == -1) && (selectedChatItem.getChatId() == null)) {
                this.network.sendMessage((short)selectedChatItem.getImType(), selectedChatItem.getAccountName(), selectedChatItem.getContactId(), sendResult[1], null, (short)5);
              }
            }
            currentScreen = 6;
          } else if (!sendResult[0].equals("0") && !sendResult[0].equals("1")) {
            if (sendResult[0].equals("4")) {
              try {
                this.midlet.platformRequest(sendResult[1]);
                this.midlet.quit();
              } catch (Exception ex) {
                showMessage("Unable to invoke native browser: " + ex.getMessage(), textEntryMode, "Error", 0, currentScreen, 21);
              }
            } else {
              this.infoMenu = new Menu(this, 28, "Upload Photos", getMenuState());
              textEntryMode = 26;
              this.infoMenu.addItem(-1, "From Camera", Painter.hasCamera() ? (byte)1 : (byte)2, null, -1);
              this.infoMenu.addItem(-1, "From Storage", Painter.hasFileAccess() ? (byte)1 : (byte)2, null, -1);
              setMenuState(28);
            }
          } else {
            openChat(sendResult[1], sendResult[2], 48);
          }
        }
        repaint();
        break;
      case 45:
      case 47:
        // The file browser's state 0 opens the selection instead of sending.
        if ((currentScreen == 47) && (this.fileBrowser.state == 0)) {
          this.fileBrowser.openSelected();
          break;
        }
        // Mode -1 sends the camera or file bytes into the open conversation. Mode 26 uploads them
        // in the category the page action names, with category 3 sent as 1.
        if (textEntryMode == -1) {
          synchronized (this.chatList) {
            selectedChatItem = this.chatList.getItem(this.chatList.getSelectedIndex());
            selectedChatItem.addMessage(0, Profile.credentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
            if (selectedChatItem.getContactId() != -1) {
              this.network.sendMessage((short)selectedChatItem.getImType(), selectedChatItem.getAccountName(), selectedChatItem.getContactId(), "Sending Photo in progress...",
                currentScreen == 45 ? this.cameraView.photoData : this.fileBrowser.selectedData, (short)2);
            } else if (selectedChatItem.getChatId() != null) {
              this.network.sendRoomMessage((short)selectedChatItem.getImType(), selectedChatItem.getChatId(), null, selectedChatItem.getType(), currentScreen == 45 ? this.cameraView.photoData : this.fileBrowser.selectedData, (short)2);
            } else if ((selectedChatItem.getContactId() == -1) && (selectedChatItem.getChatId() == null)) {
              this.network.sendMessage((short)selectedChatItem.getImType(), selectedChatItem.getAccountName(), selectedChatItem.getContactId(), "Sending Photo in progress...",
                currentScreen == 45 ? this.cameraView.photoData : this.fileBrowser.selectedData, (short)2);
            }
          }
          currentScreen = 6;
        } else if (textEntryMode == 26) {
          short category = 1;
          if (this.chatSession != null) {
            String[] action = this.chatSession.getSelectedAction();
            if (action == null) {
              return;
            }
            category = Short.parseShort(action[0]);
            if (category == 3) {
              category = 1;
            }
          }
          showWaitMessage("Upload Photos", 0, "Processing...");
          this.network.uploadPhoto((short)1, currentScreen == 45 ? this.cameraView.photoData : this.fileBrowser.selectedData, category);
          currentScreen = 48;
          textEntryMode = -1;
        }
        repaint();
        break;
      // The welcome screen leads to the connection-choice form on screen 42.
      case 49:
        this.currentForm = new FormScreen("mig33", 42, null);
        currentScreen = 42;
        repaint();
        break;
      default:
        break;
      }
    }
  }

  /**
   * Every text box is new, with Continue and Back, and Continue becomes what FIRE triggers. The
   * removeCommand calls act on the new box, so they change nothing.
   */
  public void showTextBox(String title, String value, int size, int contraints, int inputMode)
  {
    this.textBox = new TextBox(title, value, size, contraints);
    this.textBox.setCommandListener(this);
    this.textBox.removeCommand(this.editCommand);
    this.textBox.removeCommand(this.finishCommand);
    this.textBox.removeCommand(this.sendCommand);
    this.textBox.removeCommand(this.insertEmoticonCommand);
    this.textBox.removeCommand(this.insertUsernameCommand);
    this.textBox.addCommand(this.continueCommand);
    this.textBox.addCommand(this.backCommand);
    textEntryMode = inputMode;
    this.display.setCurrent(this.textBox);
    this.activeCommand = this.continueCommand;
  }

  /**
   * Every key goes to CalraRel.globalKeyPressed. This class's own key handling is in __keyPressed.
   */
  public void keyPressed(int keyCode)
  {
    CalraRel.globalKeyPressed(this, keyCode);
  }

  /**
   * Maps menuState to its Menu. Every non-zero state without a case gets infoMenu, so menus
   * rebuilt into infoMenu need no entry here.
   */
  private Menu getCurrentMenu()
  {
    switch (getMenuState()) {
    case 0:
      return null;
    case 1:
      return this.contactMenu;
    case 2:
      return this.groupMenu;
    case 3:
      return this.settingsMenu;
    case 8:
      return this.groupPickerMenu;
    case 10:
      return this.chatRoomMenu;
    case 20:
      return this.noticeMenu;
    case 21:
      return this.errorMenu;
    case 22:
      return this.confirmMenu;
    case 23:
      return this.alertMenu;
    case 39:
      return this.mailMenu;
    default:
      return this.infoMenu;
    }
  }

  /**
   * Draws four black rows, each 2 pixels longer and one step down-left. At (10, 10) they run x 10
   * to 11, 9 to 12, 8 to 13 and 7 to 14. The previous colour is restored afterwards.
   */
  public static void drawCornerTopLeft(Graphics g, int x, int y)
  {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    for (int cur_y = 0; cur_y < 4; cur_y++) {
      g.drawLine(x, y, x + 1 + cur_y * 2, y);
      x--;
      y++;
    }
    g.setColor(savedColor);
  }

  /**
   * Same shape as the top-left corner, but it starts one row up and steps upward.
   */
  public static void drawCornerBottomLeft(Graphics g, int x, int y)
  {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    y--;
    for (int cur_y = 0; cur_y < 4; cur_y++) {
      g.drawLine(x, y, x + 1 + cur_y * 2, y);
      x--;
      y--;
    }
    g.setColor(savedColor);
  }

  /**
   * Draws four vertical strokes, each 2 pixels taller, moving one pixel right and one up per
   * stroke.
   */
  public static void drawCornerTopRight(Graphics g, int x, int y)
  {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    for (int cur_y = 0; cur_y < 4; cur_y++) {
      g.drawLine(x, y, x, y + cur_y * 2 + 1);
      x++;
      y--;
    }
    g.setColor(savedColor);
  }

  /**
   * Starts one pixel left and moves left and up, so it mirrors the top-right corner.
   */
  public static void drawCornerBottomRight(Graphics g, int x, int y)
  {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    x--;
    for (int cur_y = 0; cur_y < 4; cur_y++) {
      g.drawLine(x, y, x, y + cur_y * 2 + 1);
      x--;
      y--;
    }
    g.setColor(savedColor);
  }

  public void addPendingItem(ImageTag item)
  {
    synchronized (this) {
      this.pendingItems.addElement(item);
    }
  }

  public void removePendingItem()
  {
    synchronized (this) {
      this.pendingItems.removeElementAt(this.pendingItems.size() - 1);
    }
  }

  /**
   * Returns the newest item, the one at the end, or null when the stack is empty.
   */
  public ImageTag peekPendingItem()
  {
    synchronized (this.pendingItems) {
      if (this.pendingItems.size() > 0) {
        return (ImageTag)this.pendingItems.elementAt(this.pendingItems.size() - 1);
      }
      return null;
    }
  }

  /**
   * Each pass does one job, in priority order: finish loading, probe a camera size, clear the
   * cache, blink, or wait up to 30 seconds for a notify.
   */
  public void run()
  {
    while (true)
    {
      // First pass only. It waits until paint notifies or 10 seconds pass, then builds the UI.
      if (loading) {
        synchronized (this) {
          try {
            wait(10000L);
          } catch (Exception ex) {
          }
        }
        initUi();
        loading = false;
        repaint();
        continue;
      }
      if (calibrating) {
        // Probes sizes 1 to 8, one per pass, showing (step*10)%. After size 8 the text reads 90%,
        // and the next pass saves setting 9 as 1 and shows the size list.
        if (calibrationStep <= 8) {
          captureSnapshot(calibrationStep);
          calibrationStep += 1;
          this.infoMenu.updateText(new StringBuffer().append("Please wait.. ").append(calibrationStep * 10).append("%").toString());
        }
        else {
          calibrating = false;
          writeIntSetting(9, 1);
          showCameraSettings();
        }
        repaint();
        continue;
      }
      if (clearCacheRequested) {
        PagedIconCache.clearCache();
        clearCacheRequested = false;
        this.alertMenu.stopProgress();
        setMenuState(3);
        repaint();
        continue;
      }
      // While blinking, the loop never waits. It repaints only the title strip every 750 ms until
      // endBusy or resetBusy clears the flag.
      if (blinking) {
        this.blinkState = (!this.blinkState);
        repaint(0, 0, displayWidth, menuBarTop);
        try {
          Thread.sleep(750L);
        } catch (Exception ex) {
        }
        continue;
      }
      synchronized (this) {
        try {
          wait(30000L);
        } catch (Exception ex) {
        }
      }
    }
  }

  /**
   * Repeats the static initializer's assignments to restore the class's starting state.
   */
  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("com.quavovia.Roshan.g");
    emoticonsOn = 1;
    recentDestNumbers = new Vector();
    recentOriginNumbers = new Vector();
    totalImages = 0;
    loadedImages = 0;
    blinking = false;
    loading = true;
    calibrating = false;
    clearCacheRequested = false;
    startupState = 1;
    calibrationStep = 1;
    msnChatEnabled = false;
    yahooChatEnabled = false;
    aimChatEnabled = false;
    gtalkChatEnabled = false;
    msnConnected = false;
    yahooConnected = false;
    aimConnected = false;
    gtalkConnected = false;
    showOfflineContacts = false;
    chatRoomPage = 1;
    deviceModel = null;
    smallCameraDisplay = 0;
    announcementText = null;
    announcementType = 1;
    pendingPopup = null;
    popupType = 1;
    noticeText = null;
    noticeDetail = null;
    initialized = false;
    messageSending = false;
    continueAllowed = false;
    loadState = 0;
    roomUsers = new Vector();
    chatRoomItems = new Vector();
    mig33Members = new Vector();
    yahooMembers = new Vector();
    gtalkMembers = new Vector();
    msnMembers = new Vector();
    aimMembers = new Vector();
    unusedMembers = new Vector();
    imageCache = new Hashtable();
    textEntryMode = 0;
    pendingText = "";
    callBackNumber = "";
    addContactFlag = false;
    shareMobileFlag = false;
    emptyText = "";
    connectionTypeChosen = false;
    myScrapbookUrl = null;
    announcementUrl = null;
    myAccountUrl = null;
    communityUrl = null;
    myProfileUrl = null;
    sendPhotoUrl = null;
    mailUrl = null;
    pendingStatus = 0;
    callThroughActive = false;
    backgroundImage = null;
    recordStore = null;
    composeText = null;
    savedColor = 0;
    backgroundWidth = 0;
    backgroundHeight = 0;
    selectedChatItem = null;
    pendingBuddy = null;
    sendResult = null;
    pendingRequest = null;
    recordEnumerator = null;
    formValid = true;
    shareMobile = false;
    usernameValue = null;
    passwordValue = null;
    mobileValue = null;
    destinationValue = null;
    originValue = null;
    roomNameValue = null;
    mig33UsernameValue = null;
    displayNameValue = null;
    msnUsernameValue = null;
    aimUsernameValue = null;
    yahooIdValue = null;
    gtalkUsernameValue = null;
    serverValue = null;
    portValue = null;
    fieldLabel = null;
    fieldValue = null;
    fieldFilled = false;
    amountLabel = "Amount (AUD$)";
    offscreenGraphics = Image.createImage(1, 1).getGraphics();
    smallPlainFont = Font.getFont(64, 0, 8);
    smallBoldFont = Font.getFont(64, 1, 8);
    mediumPlainFont = Font.getFont(64, 0, 0);
    largeFont = Font.getFont(64, 0, 16);
    lineHeight = 0;
    emoticonSize = 12;
    ellipsis = "...";
    ellipsisWidth = smallPlainFont.stringWidth(ellipsis);
    boldEllipsisWidth = smallBoldFont.stringWidth(ellipsis);
  }

  /**
   * Reacts to Canvas game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. Other keys use their
   * key codes. An open popup takes up and down, and each screen interprets the keys otherwise.
   */
  public void __keyPressed(int keyCode)
  {
    switch (getGameAction(keyCode)) {
    case 1:
      if (this.menuState > 0) {
        getCurrentMenu().moveUp();
        repaint();
        break;
      }
      switch (currentScreen) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
        this.notifyForm.scrollUp();
        repaint();
        break;
      case 6:
        if (this.chatList.getItem(this.chatList.getSelectedIndex()).scrollUp()) {
          repaint(0, menuBarTop, displayWidth, displayHeight - menuBarTop);
        }
        break;
      case 7:
        if (this.roomList.moveUp()) {
          repaint();
        }
        break;
      case 10:
        this.roster.moveUp();
        repaint(0, menuBarTop, displayWidth, displayHeight - menuBarTop);
        break;
      case 44:
      case 48:
        if (loadState > 1) {
          this.chatSession.scrollUp();
          repaint();
        }
        break;
      case 47:
        this.fileBrowser.moveUp();
        break;
      default:
        (currentScreen == 8 ? this.notifyForm : this.currentForm).focusPrevious();
        repaint();
        break;
      }
      break;
    case 2:
      // On the list screens, left and right with no popup switch tabs 1 and 2.
      if ((getMenuState() == 0) && ((currentScreen == 10) || (currentScreen == 6))) {
        this.chatList.switchTab(1);
        break;
      }
      if (getMenuState() == 41) {
        setMenuState(0);
        repaint();
        break;
      }
      if ((currentScreen != 48) && (currentScreen != 44)) {
        if (currentScreen == 47) {
          if (this.fileBrowser.moveLeft()) {
            repaint();
          }
          break;
        }
        if ((currentScreen == 7) && (this.roomList.moveLeft())) {
          repaint();
        }
        break;
      }
      if ((loadState > 1) && (this.chatSession.previousLink())) {
        repaint();
      }
      break;
    case 5:
      if ((getMenuState() == 0) && ((currentScreen == 10) || (currentScreen == 6))) {
        this.chatList.switchTab(2);
        break;
      }
      if ((currentScreen != 48) && (currentScreen != 44)) {
        if (currentScreen == 47) {
          if (this.fileBrowser.moveRight()) {
            repaint();
          }
          break;
        }
        if (currentScreen == 7) {
          if (this.roomList.moveRight()) {
            repaint();
          }
          break;
        }
        // Right on a number field (type 3) of the call form lists recent numbers in state 41. With
        // none saved it shows a notice.
        if ((currentScreen == 17) && (getMenuState() == 0) && (this.currentForm.getFieldType(this.currentForm.getFocusIndex()) == 3)) {
          Vector numbers = loadRecentList(this.currentForm.getLabel(this.currentForm.getFocusIndex()), this.currentForm.getLabel(this.currentForm.getFocusIndex()) == "Destination Number" ? recentDestNumbers : recentOriginNumbers);
          if (numbers.size() > 0) {
            this.infoMenu = new Menu(this, 41, "Recent Numbers", 0);
            setMenuState(41);
            for (int i = 0; i < numbers.size(); i++) {
              this.infoMenu.addItem(-1, numbers.elementAt(i).toString(), (byte)1, null, -1);
            }
          } else {
            showMessage("You have no recently used numbers.", 43, "Recent Numbers", 0, currentScreen, 20);
          }
          repaint();
        }
        break;
      }
      if ((loadState > 1) && (this.chatSession.nextLink())) {
        repaint();
      }
      break;
    case 6:
      if (getMenuState() > 0) {
        getCurrentMenu().moveDown();
        break;
      }
      switch (currentScreen) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
        this.notifyForm.scrollDown();
        repaint();
        break;
      case 6:
        if (this.chatList.getItem(this.chatList.getSelectedIndex()).scrollDown()) {
          repaint(0, menuBarTop, displayWidth, displayHeight - menuBarTop);
        }
        break;
      case 7:
        if (this.roomList.moveDown()) {
          repaint();
        }
        break;
      case 10:
        this.roster.moveDown();
        repaint(0, menuBarTop, displayWidth, displayHeight - menuBarTop);
        break;
      case 44:
      case 48:
        if (loadState > 1) {
          this.chatSession.scrollDown();
        }
        break;
      case 47:
        this.fileBrowser.moveDown();
        break;
      default:
        (currentScreen == 8 ? this.notifyForm : this.currentForm).focusNext();
        repaint();
        break;
      }
      break;
    case 8:
      // FIRE on a roster entry sets up the popup for its kind, then runs Menu and Select in turn.
      // The menu's reset selection is acted on at once, so one press acts like opening the menu
      // and choosing.
      if ((currentScreen == 10) && (getMenuState() == 0)) {
        ChatEntry contact = this.roster.getEntry(this.roster.getSelectedIndex());
        if (contact.kind == 3) {
          setMenuState(10);
          this.chatRoomMenu.reset();
        } else if (contact.kind == 4) {
          setMenuState(39);
          this.mailMenu.reset();
        } else if (contact.kind == 1) {
          setMenuState(1);
          boolean canChat = !(contact.hasMig33() && (contact.presence == 99));
          if (mailUrl != null) {
            if (canChat) {
              this.contactMenu.setItem(0, -1, "Chat", (byte)1, null, -1, null);
            } else if (contact.username != null) {
              this.contactMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1, null);
            } else {
              this.contactMenu.setItem(0, -1, "Chat", (byte)2, null, -1, null);
            }
          } else {
            this.contactMenu.setItem(0, -1, "Chat", canChat ? (byte)1 : (byte)2, null, -1, null);
          }
          this.contactMenu.reset();
        } else if (contact.kind == 0) {
          setMenuState(2);
          this.groupMenu.reset();
        }
        commandAction(this.menuCommand, this);
        commandAction(this.selectCommand, this);
        break;
      }
      // Outside page screens FIRE runs activeCommand. On pages it selects a link while sending,
      // runs activeCommand over an open popup, and otherwise opens the page menu and selects.
      if ((currentScreen != 48) && (currentScreen != 44) && (currentScreen != 46)) {
        if (this.activeCommand != null) {
          commandAction(this.activeCommand, this);
        }
        break;
      }
      if (messageSending) {
        commandAction(this.selectCommand, this);
        break;
      }
      if ((this.activeCommand != null) && (getMenuState() != 0)) {
        commandAction(this.activeCommand, this);
        break;
      }
      commandAction(this.menuCommand, this);
      commandAction(this.selectCommand, this);
      break;
    default:
      if (getMenuState() == 0) {
        if (currentScreen == 10) {
          // Number keys 3 and 9 (codes 51 and 57) page up and down. On the roster, 1 and 7 (codes
          // 49 and 55) jump to top and bottom.
          if (keyCode == 51) {
            this.roster.pageUp();
          } else if (keyCode == 57) {
            this.roster.pageDown();
          } else if (keyCode == 49) {
            this.roster.jumpToTop();
          } else if (keyCode == 55) {
            this.roster.jumpToBottom();
          }
          break;
        }
        if ((currentScreen != 48) && (currentScreen != 46) && (currentScreen != 44)) {
          if (currentScreen == 7) {
            if (keyCode == 57) {
              if (this.roomList.nextPage()) {
                repaint();
              }
            } else if ((keyCode == 51) && (this.roomList.previousPage())) {
              repaint();
            }
          }
          break;
        }
        if (keyCode == 57) {
          this.chatSession.pageDown();
        } else if (keyCode == 51) {
          this.chatSession.pageUp();
        }
      }
      break;
    }
  }

  public void keyRepeated(int keyCode)
  {
    CalraRel.globalKeyRepeated(this, keyCode);
  }

  public void __keyRepeated(int keyCode)
  {
  }

  public void keyReleased(int keyCode)
  {
    CalraRel.globalKeyReleased(this, keyCode);
  }

  public void __keyReleased(int keyCode)
  {
  }

  /**
   * Nulls or zeroes every static field, including the shared vectors and caches. The class cannot
   * draw or store anything again until staticClinitSuperClone restores them.
   */
  public static void staticSuperCleaningRoutine()
  {
    displayWidth = 0;
    displayHeight = 0;
    menuBarTop = 0;
    contentHeight = 0;
    emoticonsOn = 0;
    recentDestNumbers = null;
    recentOriginNumbers = null;
    totalImages = 0;
    loadedImages = 0;
    blinking = false;
    loading = false;
    calibrating = false;
    clearCacheRequested = false;
    startupState = 0;
    calibrationStep = 0;
    originNumber = null;
    accountActivated = false;
    msnChatEnabled = false;
    yahooChatEnabled = false;
    aimChatEnabled = false;
    gtalkChatEnabled = false;
    msnConnected = false;
    yahooConnected = false;
    aimConnected = false;
    gtalkConnected = false;
    showOfflineContacts = false;
    chatRoomPage = 0;
    deviceModel = null;
    smallCameraDisplay = 0;
    announcementText = null;
    announcementType = 0;
    pendingPopup = null;
    popupType = 0;
    noticeText = null;
    noticeDetail = null;
    initialized = false;
    messageSending = false;
    continueAllowed = false;
    loadState = 0;
    roomUsers = null;
    chatRoomItems = null;
    mig33Members = null;
    yahooMembers = null;
    gtalkMembers = null;
    msnMembers = null;
    aimMembers = null;
    unusedMembers = null;
    imageCache = null;
    textEntryMode = 0;
    pendingText = null;
    callBackNumber = null;
    addContactFlag = false;
    shareMobileFlag = false;
    currentScreen = 0;
    emptyText = null;
    connectionTypeChosen = false;
    myScrapbookUrl = null;
    announcementUrl = null;
    myAccountUrl = null;
    communityUrl = null;
    myProfileUrl = null;
    sendPhotoUrl = null;
    mailUrl = null;
    pendingStatus = 0;
    callThroughActive = false;
    backgroundImage = null;
    spriteBuffer = null;
    recordStore = null;
    composeText = null;
    savedColor = 0;
    backgroundWidth = 0;
    backgroundHeight = 0;
    selectedChatItem = null;
    pendingBuddy = null;
    sendResult = null;
    pendingRequest = null;
    recordEnumerator = null;
    formValid = false;
    shareMobile = false;
    usernameValue = null;
    passwordValue = null;
    mobileValue = null;
    destinationValue = null;
    originValue = null;
    roomNameValue = null;
    mig33UsernameValue = null;
    displayNameValue = null;
    msnUsernameValue = null;
    aimUsernameValue = null;
    yahooIdValue = null;
    gtalkUsernameValue = null;
    serverValue = null;
    portValue = null;
    fieldLabel = null;
    fieldValue = null;
    fieldFilled = false;
    amountLabel = null;
    offscreenGraphics = null;
    lineHeight = 0;
    emoticonSize = 0;
    ellipsis = null;
    ellipsisWidth = 0;
    boldEllipsisWidth = 0;
  }
}
