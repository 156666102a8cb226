/*
 * Drives the whole client user interface from one full-screen canvas. A static screenId picks
 * which screen paint draws, an instance menuMode picks which popup menu is drawn over it, and a
 * static formAction tells the shared Continue, Send and Back handlers which step of a multi-step
 * input they are finishing. commandAction and __keyPressed turn soft keys and game keys into
 * changes of those three values and into requests on the GatewayClient, and paint rebuilds the
 * soft-key commands from them on every frame. A background thread started in the constructor waits
 * out the splash and then builds the menus, commands and connection in initUi; afterwards it runs
 * camera calibration, cache clearing and the header blink. Settings, camera results, server
 * details, recent numbers and recent rooms persist in the record store through static helpers that
 * all share one static RecordStore field, so changing one screen's flow means keeping screenId,
 * menuMode and formAction consistent with each other.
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

import unnamed.AttributeSet;
import unnamed.CachedImageGrid;
import unnamed.PhotoCapture;
import unnamed.ChatTab;
import unnamed.ChatRoom;
import unnamed.ContactList2;
import unnamed.ContactListPanel;
import unnamed.FilePicker;
import unnamed.FormItem3;
import unnamed.FormScreen2;
import unnamed.Menu;
import unnamed.ScrollableHtmlPage;
import unnamed.TaggedValue;

/**
 * One instance is the canvas, the command listener for the canvas, for the camera form and for
 * every TextBox it creates, and the Runnable behind its own background thread. commandAction
 * compares command objects, not labels, so each Command field must be created once in initUi and
 * then reused.
 */
public class MainCanvas2 extends Canvas implements Runnable, CommandListener, PublicKeys {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Screen row where content starts, set in the constructor to baselineOffset + 4; contentHeight
     * is the rest of the screen below it. Together they bound the framed content area and the
     * popup centring in paint.
     */
    public static int contentTop;
    public static int contentHeight;
    /**
     * Queue of pending contact requests held as String arrays: element [0] is the name passed to
     * accept or reject, and element [1] is a URL that View User opens. paint turns the first entry
     * into screen 8 only while the home tree or a chat is showing; in this class entries leave the
     * queue only through Skip and Skip All.
     */
    public Vector contactRequests;
    private Midlet midlet;
    public ContactListPanel contactList;
    public ContactList2 contactTree;
    private PhotoCapture cameraCapture;
    /**
     * Null until initUi runs on the background thread after the splash; every request this class
     * sends goes through it.
     */
    private GatewayClient connection;
    private ScrollableHtmlPage session;
    private FilePicker photoPicker;
    public Form cameraForm;
    /**
     * 1 when emoticons are shown and 0 otherwise; loaded from setting 11 in initUi, then toggled
     * and saved by the Emoticons settings item.
     */
    public static int emoticonsOn;
    /**
     * Editable form for the form screens (3, 4, 9, 11, 13, 15 and so on). paint rebuilds it
     * whenever its type differs from screenId, so setting it to null forces a fresh form on the
     * next frame.
     */
    public FormScreen2 currentForm;
    /**
     * Form used for the alert-style screens 1, 8, 12, 18, 35, 36 and 49; paint and the scroll keys
     * route those screens to this field instead of currentForm.
     */
    public FormScreen2 alertForm;
    public CachedImageGrid wordLists;
    public FormItem3 selectedGroup;
    public FormItem3 selectedContact;
    public Vector chatRooms;
    /**
     * Stack of received-file notifications. The newest element is the one the File Received popup
     * shows and the one OK or No removes, and paint keeps rebuilding that popup while any remain.
     */
    private Vector notifications;
    /**
     * Recently used destination and origin numbers for the Make Call form, filled by
     * loadStringList and written back by saveStringList to record stores named after the form
     * labels.
     */
    private static Vector recentDestinations;
    private static Vector recentOriginNumbers;
    /**
     * Number of outstanding busy operations; addBusy and removeBusy keep blinking true while it is
     * above zero, which makes run toggle blinkOn every 750 ms.
     */
    public int busyCount;
    /**
     * Image counters for the page being loaded. paint shows 'Loading Images loaded/total' and
     * moves loadState from 2 to 3 only once imageLoaded exceeds imageTotal.
     */
    public static int imageTotal;
    public static int imageLoaded;
    public static boolean blinking;
    /**
     * True from class initialisation until run finishes its first wait; while it is set, paint
     * draws only the logo and 'Loading...', because the menus, forms and connection do not exist
     * yet.
     */
    public static boolean splashing;
    /**
     * While cameraCalibrating is set, run tests one resolution per pass, and cameraStep is the
     * next resolution id (1 to 8); at a step past 8 the next pass ends calibration.
     */
    public static boolean cameraCalibrating;
    /**
     * Set by the Clear Cache item and consumed by run, which clears the image cache and returns to
     * the settings menu.
     */
    public static boolean clearingCache;
    public static int startupStage;
    public static int cameraStep;
    /**
     * Network code for IM operations: 85, 86, 87 and 88 map to the four names in getNetworkName.
     * connectNext also uses it as a cursor that moves only forward through those codes.
     */
    public int imNetwork;
    /**
     * Default Origin Number on the Make Call form; assigned in this class only by the static
     * reset.
     */
    public static String mobileNumber;
    /**
     * Gates Make Call and Send SMS, and decides in advanceLogin whether the activation screen 41
     * is shown; assigned in this class only by the static reset.
     */
    public static boolean accountActivated;
    /**
     * The Available flags decide which per-network options the Chat menu offers. The Stored flags
     * record whether credentials exist for a network, and they drive login setup, the Remove IM
     * item and the readSetting defaults.
     */
    public static boolean msnAvailable;
    public static boolean yahooAvailable;
    public static boolean aimAvailable;
    public static boolean gtalkAvailable;
    public static boolean msnStored;
    public static boolean yahooStored;
    public static boolean aimStored;
    public static boolean gtalkStored;
    public static boolean showOfflineContacts;
    /**
     * Page number of the room list. showChatRooms resets it to 1, and items 4 and 5 move it up or
     * down before asking for that page.
     */
    public static int roomPage;
    /**
     * Device model tested by substring in takeSnapshot; it has to be set before calibration runs,
     * because a null value ends every snapshot attempt in the outer catch.
     */
    public static String deviceModel;
    /**
     * When 1, takeSnapshot sets an explicit viewfinder size before starting the camera.
     */
    public static int cameraDisplayMode;
    /**
     * Login announcement: kind 1 shows announcementText in a popup, and any other kind opens
     * announcementUrl as a page. advanceLogin skips this step while both strings are null.
     */
    public static String announcementText;
    public static byte announcementKind;
    /**
     * Message queued for the next paint: kind 1 becomes an Info popup and any other kind is opened
     * as a page. paint clears it once used and holds it back while the text box is on screen.
     */
    public static String pendingInfo;
    public static byte pendingInfoKind;
    public static String unusedText;
    public static String pendingTitle;
    public static boolean suppressNotice;
    /**
     * Search text of the last room search, kept so the next-page and previous-page items ask for
     * pages of the same search; null for the plain room list.
     */
    private String roomSearchTerm;
    /**
     * Progress of the IM setup that follows login: 0 while advanceLogin sends the user to setup
     * forms, 1 while connectNext walks the networks, 2 while editing from the Other IM menu, 3
     * after removing a network and 4 when done.
     */
    public int loginStage;
    /**
     * While set, a page shows Select and Back instead of its menu keys, and Select goes to
     * session.selectLink; this class only clears it.
     */
    public static boolean cancelRequested;
    /**
     * Result of the last session.paint; when true, the page menu gets a Continue item.
     */
    private static boolean hasContinue;
    /**
     * Page loading state: 0 waiting for text, 1 text received and ready for layout, 2 images still
     * arriving, 3 finished. paint moves it forward, and the scroll and link keys act only above 1.
     */
    public static int loadState;
    /**
     * Lists of ChatRoom link entries (name, topic, id) that showRoomUserMenu appends to the
     * per-chat menu, chosen by chat type or IM type; extraRooms feeds the room list instead.
     */
    public static Vector roomUsers;
    public static Vector extraRooms;
    public static Vector contactMenuItems;
    public static Vector mailMenuItems;
    public static Vector communityMenuItems;
    public static Vector photoMenuItems;
    public static Vector roomMenuItems;
    public static Vector unusedList;
    /**
     * ARGB pixel arrays keyed by Integer: keys 0 to 41 hold 12x12 tiles cut from the sprite sheet
     * by getSprite, and key 42 holds the logo or wallpaper from loadBackgroundImage.
     */
    public static Hashtable imageCache;
    public boolean blinkOn;
    private Thread uiThread;
    /**
     * Which popup is open: 0 means none, and any other value is a code that getCurrentMenu maps to
     * a Menu field. paint uses it to choose soft keys, and the Back handler uses it to decide
     * where to return.
     */
    private int menuMode;
    /**
     * Names the pending step that the next Continue, Send or Back completes, for example 1 for SMS
     * text, 2 for its number, 7 for a chat message and 44 for inserting a username. showTextBox,
     * showPopup and many handlers overwrite it.
     */
    public static int formAction;
    /**
     * Current text entry box. showTextBox and the Write command build a new one each time, and
     * several handlers compare display.getCurrent() with it to tell whether the text box is
     * showing.
     */
    private TextBox inputBox;
    public FakeDisplay display;
    /**
     * Carries the first answer of a two-step input into the second step, such as the SMS text
     * while the number is asked for, or the number while the display name is asked for.
     * secondaryInput is a second such value, used by the call-back request.
     */
    public static String inputBuffer;
    public static String secondaryInput;
    private static boolean addToContactList;
    private static boolean shareMobile;
    /**
     * Which screen paint draws; several values share handlers, e.g. 10 the contact tree, 6 an open
     * chat, 44, 46 and 48 web pages, 45 the camera, 47 the file picker and 7 the word grid.
     */
    public static int screenId;
    public static String extraInfo;
    /**
     * Request of type 906 that collects the tagged credential values for IM setup or removal
     * before saveImSettings sends it. When it is still null, Add/Edit IM first asks for the stored
     * details with request 905.
     */
    public AttributeSet imSettings;
    public static boolean connectionTypeChosen;
    public static String scrapbookUrl;
    public static String announcementUrl;
    public static String accountUrl;
    public static String communityUrl;
    public static String profileUrl;
    public static String myPhotoUrl;
    public static String mailUrl;
    public static int unusedCounter;
    public static boolean callThroughReady;
    public static Image spriteSheet;
    /**
     * Receives one 12x12 tile; a new array is allocated for every tile, so each cache entry keeps
     * its own pixels.
     */
    private static int[] spriteBuffer;
    /**
     * Shared by every record store helper. Each one sets it to null, opens the store it needs into
     * it and closes it in its finally block, so one helper must not be called while another is
     * still using this field.
     */
    public static RecordStore recordStore;
    public static String chatInput;
    public static int savedColor;
    public static int logoWidth;
    public static int logoHeight;
    /**
     * Scratch for a single handler call; chatItemSelected is the chat a menu action applies to,
     * and it is usually reset to null once the action has been sent.
     */
    private static ChatTab chatItemSelected;
    private static FormItem3 newContact;
    private static String[] photoResponse;
    private static String[] acceptedContact;
    private static RecordEnumeration recordEnum;
    /**
     * Form submission scratch: loginValid turns false at the first missing required field, and the
     * *Field values hold what the validation loop in commandAction collected for the screen's
     * request.
     */
    private static boolean loginValid;
    private static boolean shareMobileChecked;
    private static String usernameField;
    private static String passwordField;
    private static String mobileField;
    private static String destinationField;
    private static String originField;
    private static String roomNameField;
    private static String mig33UsernameField;
    private static String displayNameField;
    private static String msnUsernameField;
    private static String aimUsernameField;
    private static String yahooIdField;
    private static String gtalkUsernameField;
    private static String serverField;
    private static String portField;
    private static String currentFieldName;
    private static String currentFieldValue;
    private static boolean currentFieldFilled;
    private Command closeCommand;
    private Command menuCommand;
    private Command writeCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command cancelCommand;
    private Command continueCommand;
    private Command sendCommand;
    private Command editCommand;
    private Command finishCommand;
    private Command exitCommand;
    /**
     * Command that the FIRE key runs on most screens. paint sets it together with the soft keys,
     * so it follows the current screen's main action except in the few cases that leave it
     * unchanged.
     */
    private Command primaryCommand;
    private Command unblockCommand;
    private Command captureCommand;
    /**
     * Soft key labelled with a single space; it takes a key slot next to Back or Close, and
     * commandAction ignores it.
     */
    private Command emptyCommand;
    private Command okCommand;
    private Command noCommand;
    private Command insertCommand;
    private Command insertEmoticonCommand;
    private Command insertUsernameCommand;
    /**
     * Reusable popup menus for a contact, a group, the chat-rooms entry and the mail entry of the
     * tree. Their item order matters because the Menu and FIRE handlers rewrite item 0 before each
     * showing.
     */
    public Menu contactMenu;
    public Menu groupMenu;
    public Menu settingsMenu;
    public Menu groupPickerMenu;
    public Menu chatMenu;
    public Menu mailMenu;
    /**
     * Rebuilt for each message; the return id given to each popup is where Back goes afterwards.
     */
    public Menu confirmDialog;
    public Menu currentMenu;
    public Menu infoPopup;
    public Menu errorPopup;
    public Menu notificationPopup;
    public static String amountLabel;
    /**
     * 1x1 off-screen Graphics used only to measure fonts before the canvas has painted.
     */
    public static Graphics measureGraphics;
    public static Font mediumFont;
    public static Font boldFont;
    public static Font smallFont;
    public static Font largeFont;
    /**
     * Pixel offset from lineHeight(Graphics) for the font set in the constructor; contentTop sits
     * 4 pixels below it.
     */
    public int baselineOffset;
    /**
     * Line spacing in pixels, set in the constructor from the same font.
     */
    public static int lineHeight;
    public static int emoticonSize;
    /**
     * Widths of '...' in the plain and bold fonts, measured once during static initialisation.
     */
    public static String ellipsis;
    public static int ellipsisWidth;
    public static int ellipsisWidthBold;

    static {
        // Reports to the CalraRel host that this class has loaded before any other static value is
        // set; staticClinitSuperClone repeats this whole block.
        CalraRel.classLoaded("com.quavovia.Roshan.l");
        emoticonsOn = 1;
        recentDestinations = new Vector();
        recentOriginNumbers = new Vector();
        imageTotal = 0;
        imageLoaded = 0;
        blinking = false;
        // Starts in splash mode; run clears the flag after its first wait.
        splashing = true;
        cameraCalibrating = false;
        clearingCache = false;
        startupStage = 1;
        cameraStep = 1;
        msnAvailable = false;
        yahooAvailable = false;
        aimAvailable = false;
        gtalkAvailable = false;
        msnStored = false;
        yahooStored = false;
        aimStored = false;
        gtalkStored = false;
        showOfflineContacts = false;
        roomPage = 1;
        deviceModel = null;
        cameraDisplayMode = 0;
        announcementText = null;
        // Kind 1 selects the popup form of an announcement and of pending info.
        announcementKind = 1;
        pendingInfo = null;
        pendingInfoKind = 1;
        unusedText = null;
        pendingTitle = null;
        suppressNotice = false;
        cancelRequested = false;
        hasContinue = false;
        loadState = 0;
        roomUsers = new Vector();
        extraRooms = new Vector();
        contactMenuItems = new Vector();
        mailMenuItems = new Vector();
        communityMenuItems = new Vector();
        photoMenuItems = new Vector();
        roomMenuItems = new Vector();
        unusedList = new Vector();
        imageCache = new Hashtable();
        formAction = 0;
        inputBuffer = "";
        secondaryInput = "";
        addToContactList = false;
        shareMobile = false;
        extraInfo = "";
        connectionTypeChosen = false;
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        myPhotoUrl = null;
        mailUrl = null;
        unusedCounter = 0;
        callThroughReady = false;
        spriteSheet = null;
        recordStore = null;
        chatInput = null;
        savedColor = 0;
        logoWidth = 0;
        logoHeight = 0;
        chatItemSelected = null;
        newContact = null;
        photoResponse = null;
        acceptedContact = null;
        recordEnum = null;
        // Starts true and is set back to true before every form validation.
        loginValid = true;
        shareMobileChecked = false;
        usernameField = null;
        passwordField = null;
        mobileField = null;
        destinationField = null;
        originField = null;
        roomNameField = null;
        mig33UsernameField = null;
        displayNameField = null;
        msnUsernameField = null;
        aimUsernameField = null;
        yahooIdField = null;
        gtalkUsernameField = null;
        serverField = null;
        portField = null;
        currentFieldName = null;
        currentFieldValue = null;
        currentFieldFilled = false;
        amountLabel = "Amount (AUD$)";
        // Created during static initialisation so that font metrics are available before any
        // paint.
        measureGraphics = Image.createImage(1, 1).getGraphics();
        // These fields follow the sizes they are given, whatever their names say.
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        lineHeight = 0;
        emoticonSize = 12;
        ellipsis = "...";
        // Measured with the fonts above, so a font change must be repeated here and in
        // staticClinitSuperClone.
        ellipsisWidth = mediumFont.stringWidth(ellipsis);
        ellipsisWidthBold = boldFont.stringWidth(ellipsis);
    }
    
    /**
     * Runs on the thread that creates the canvas. It resets instance state, starts the background
     * thread and derives the layout metrics; the menus, commands and connection come later from
     * initUi on the background thread.
     */
    public MainCanvas2(final Midlet midlet) {
        this.contactRequests = new Vector();
        this.contactList = null;
        this.contactTree = null;
        this.cameraCapture = null;
        this.connection = null;
        this.session = null;
        this.photoPicker = null;
        // The camera form is created up front so that initUi can attach the Capture and Close
        // commands to it.
        this.cameraForm = new Form("Camera");
        this.currentForm = null;
        this.alertForm = null;
        this.wordLists = null;
        this.chatRooms = new Vector();
        this.notifications = new Vector();
        this.busyCount = 0;
        this.imNetwork = 1;
        this.loginStage = 0;
        this.blinkOn = false;
        this.menuMode = 0;
        this.imSettings = null;
        this.infoPopup = null;
        this.errorPopup = null;
        this.notificationPopup = null;
        this.baselineOffset = 0;
        this.midlet = midlet;
        (this.uiThread = new Thread(this)).start();
        // The background thread is already running, but it first waits up to 10 seconds or until
        // paint notifies it, so these metrics are normally ready before initUi uses them.
        this.display = FakeDisplay.getDisplay(this.midlet);
        MainCanvas2.screenWidth = this.getWidth();
        MainCanvas2.screenHeight = this.getHeight();
        // Setting the font explicitly makes the measurements below use the same face, style and
        // size as mediumFont.
        MainCanvas2.measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.baselineOffset = lineHeight(MainCanvas2.measureGraphics);
        // Example: a baseline of 14 px gives contentTop 18, and a 320 px screen then leaves
        // contentHeight 302.
        MainCanvas2.contentTop = this.baselineOffset + 4;
        MainCanvas2.contentHeight = MainCanvas2.screenHeight - MainCanvas2.contentTop;
        // A font that reports a height of 5 or less falls back to baseline + 3, so a reported
        // height of 0 still yields usable line spacing.
        if (MainCanvas2.measureGraphics.getFont().getHeight() > 5) {
            MainCanvas2.lineHeight = MainCanvas2.measureGraphics.getFont().getHeight();
        }
        else {
            MainCanvas2.lineHeight = MainCanvas2.measureGraphics.getFont().getBaselinePosition() + 3;
        }
        // Reading setting 12 also writes its default of 12 the first time it is read.
        MainCanvas2.emoticonSize = readSetting(12);
        // Loads the splash logo now so the first paint can draw image 42.
        loadBackgroundImage();
    }
    
    /**
     * Returns the baseline position, or the full font height when the baseline is 4 px or less;
     * e.g. baseline 13 with height 16 gives 13, while baseline 3 with height 10 gives 10.
     */
    public static int lineHeight(final Graphics graphics) {
        return (graphics.getFont().getBaselinePosition() <= 4) ? graphics.getFont().getHeight() : graphics.getFont().getBaselinePosition();
    }
    
    /**
     * Decodes the saved wallpaper bytes when the Background store has a record, otherwise the
     * bundled /k.png, and caches its pixels under key 42 with logoWidth and logoHeight as its
     * size. Any failure is swallowed, and the earlier cache entry stays in place.
     */
    public static void loadBackgroundImage() {
        try {
            final byte[] array = readBackground();
            Image image;
            if (array != null) {
                image = Image.createImage(array, 0, array.length);
            }
            else {
                image = CalraRel.createImage("/k.png", "com.quavovia.Roshan.l");
            }
            MainCanvas2.logoWidth = image.getWidth();
            MainCanvas2.logoHeight = image.getHeight();
            // getRGB writes one int per pixel with a scan length of logoWidth, so the array is
            // row-major and paint can pass the same width to drawRGB.
            final int[] rgb = new int[MainCanvas2.logoWidth * MainCanvas2.logoHeight];
            image.getRGB(rgb, 0, MainCanvas2.logoWidth, 0, 0, MainCanvas2.logoWidth, MainCanvas2.logoHeight);
            MainCanvas2.imageCache.remove(new Integer(42));
            MainCanvas2.imageCache.put(new Integer(42), rgb);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns the 12x12 ARGB tile for indexes 0 to 41, or the cached logo for 42; any other index
     * gives null.
     */
    public static int[] getSprite(final int n) {
        if (n < 0 || n > 42) {
            return null;
        }
        // On a cache miss the whole sheet is decoded, one tile is copied out and the sheet is
        // dropped, trading decode time for memory. Index 42 is never loaded here and stays null
        // until loadBackgroundImage succeeds.
        if (n != 42 && MainCanvas2.imageCache.get(new Integer(n)) == null) {
            MainCanvas2.spriteSheet = null;
            try {
                MainCanvas2.spriteSheet = CalraRel.createImage("/j.png", "com.quavovia.Roshan.l");
            }
            catch (Exception ex) {}
            MainCanvas2.spriteBuffer = new int[144];
            // Tiles are laid out four to a column: x = n / 4 * 12 and y = n % 4 * 12, so index 9
            // is copied from (24, 12).
            MainCanvas2.spriteSheet.getRGB(MainCanvas2.spriteBuffer, 0, 12, n / 4 * 12, n % 4 * 12, 12, 12);
            MainCanvas2.imageCache.put(new Integer(n), MainCanvas2.spriteBuffer);
            MainCanvas2.spriteSheet = null;
        }
        return (int[])MainCanvas2.imageCache.get(new Integer(n));
    }
    
    /**
     * Only the change from not blinking to blinking calls notify; that wakes run from its 30 s
     * wait so the header starts blinking at once.
     */
    public void addBusy() {
        synchronized (this) {
            ++this.busyCount;
            if (!MainCanvas2.blinking) {
                MainCanvas2.blinking = true;
                try {
                    this.notify();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Blinking stops once the count reaches zero or below, and run notices on its next pass,
     * within 750 ms.
     */
    public void removeBusy() {
        synchronized (this) {
            --this.busyCount;
            if (this.busyCount <= 0) {
                MainCanvas2.blinking = false;
            }
        }
    }
    
    /**
     * Drops every outstanding busy mark at once, however many addBusy calls were left unmatched.
     */
    public void resetBusy() {
        synchronized (this) {
            this.busyCount = 0;
            MainCanvas2.blinking = false;
        }
    }
    
    /**
     * Passes the bytes and both ints unchanged to the open page; when no page is open, the data is
     * dropped.
     */
    public void handleData(final byte[] array, final int n, final int n2) {
        if (this.session != null) {
            this.session.setImageData(array, n, n2);
        }
    }
    
    /**
     * MIDP platformRequest returns true when the MIDlet must exit before the request can be
     * handled, so exitToBrowser runs only in that case. A refused request shows an error popup and
     * keeps the current screen and formAction.
     */
    public void callPhone(final String s) {
        try {
            if (this.midlet.platformRequest("tel:" + s)) {
                this.midlet.exitToBrowser();
            }
        }
        catch (Exception ex) {
            this.showPopup("Unable to call-through: " + ex.getMessage(), MainCanvas2.formAction, "Error", 0, MainCanvas2.screenId, 21);
        }
    }
    
    public void setMenuMode(final int menuMode) {
        this.menuMode = menuMode;
    }
    
    public int getMenuMode() {
        return this.menuMode;
    }
    
    /**
     * Opens a URL as a web page. Loading restarts at state 0, a new ScrollableHtmlPage replaces
     * the previous one, the base URL for relative links is taken from s, request 998 carries s and
     * the optional s2, and s is pushed onto the page history. The connection must already exist,
     * so initUi has to have run.
     */
    public void openChat(final String s, final String s2, final int screenId) {
        MainCanvas2.loadState = 0;
        this.session = new ScrollableHtmlPage(this, this.connection);
        ScrollableHtmlPage.baseUrl = StringUtil.extractBase(s);
        MainCanvas2.screenId = screenId;
        // Closing any popup here lets paint show the page's own soft keys on the next frame.
        this.menuMode = 0;
        this.connection.sendRequestWithOptional((short)998, s, s2);
        this.session.pushHistory(s);
        this.session.startAnimation();
        this.repaint();
    }
    
    /**
     * Codes outside 85 to 88 give null, which buildSignInMenu would then use as the menu title.
     */
    public String getNetworkName() {
        if (this.imNetwork == 85) {
            return "MSN";
        }
        if (this.imNetwork == 86) {
            return "Yahoo!";
        }
        if (this.imNetwork == 87) {
            return "Google Talk";
        }
        if (this.imNetwork == 88) {
            return "AIM";
        }
        return null;
    }
    
    /**
     * Runs once on the background thread when the splash ends. The tree is created before the
     * panel that wraps it, the commands before buildMenus and the camera form use them, and the
     * GatewayClient only after the contact objects it receives exist.
     */
    private void initUi() {
        this.contactTree = new ContactList2(this);
        this.contactList = new ContactListPanel(this, this.contactTree);
        this.sendCommand = new Command("Send", Command.SCREEN, 1);
        this.menuCommand = new Command("Menu", Command.SCREEN, 1);
        this.selectCommand = new Command("Select", Command.SCREEN, 1);
        this.editCommand = new Command("Edit", Command.SCREEN, 1);
        this.continueCommand = new Command("Continue", Command.SCREEN, 1);
        // Labelled Back like backCommand but a separate object: this one steps back through page
        // history, while backCommand closes popups and screens.
        this.cancelCommand = new Command("Back", Command.BACK, 1);
        this.finishCommand = new Command("Finish", Command.SCREEN, 1);
        this.unblockCommand = new Command("Unblock", Command.SCREEN, 1);
        this.emptyCommand = new Command(" ", Command.SCREEN, 1);
        this.captureCommand = new Command("Capture", Command.SCREEN, 1);
        this.writeCommand = new Command("Write", Command.BACK, 1);
        this.closeCommand = new Command("Close", Command.BACK, 1);
        this.backCommand = new Command("Back", Command.BACK, 1);
        this.exitCommand = new Command("Exit", Command.BACK, 1);
        this.okCommand = new Command("Ok", Command.SCREEN, 1);
        this.noCommand = new Command("No", Command.BACK, 1);
        this.insertCommand = new Command("Insert", Command.SCREEN, 1);
        this.insertEmoticonCommand = new Command("Insert Emoticon", Command.SCREEN, 1);
        this.insertUsernameCommand = new Command("Insert Username", Command.SCREEN, 1);
        this.setCommandListener(this);
        this.buildMenus();
        this.cameraForm.addCommand(this.captureCommand);
        this.cameraForm.addCommand(this.closeCommand);
        this.cameraForm.setCommandListener(this);
        this.connection = new GatewayClient(this, this.midlet, this.contactTree, this.contactList);
        this.connection.start();
        MainCanvas2.emoticonsOn = readSetting(11);
        // With stored credentials the login form opens with the username filled in, and the
        // password only when Save Password (setting 1) is on; without credentials screen 49 is
        // shown first.
        if (GatewayClient.loadCredentials()) {
            this.currentForm = new FormScreen2("mig33", 15, null);
            this.currentForm.setCredentials(GatewayClient.credentials[0], (readSetting(1) == 0) ? null : GatewayClient.credentials[1]);
            MainCanvas2.screenId = 15;
        }
        else {
            this.alertForm = new FormScreen2("mig33", 49, null);
            MainCanvas2.screenId = 49;
        }
        // Created last; the word grid is only read once the user reaches screen 7.
        this.wordLists = new CachedImageGrid(this);
    }
    
    /**
     * Builds the four tree menus and the settings menu once. Entries with a null label separate
     * groups of entries, and (byte)2 is passed where an entry must not be selectable, since the
     * Select handler skips disabled entries. Item positions matter: the Menu and FIRE handlers
     * rewrite item 0 of the contact and group menus, and the settings handlers rewrite items 0, 1,
     * 3 and 4 by index.
     */
    public void buildMenus() {
        (this.contactMenu = new Menu(this, 1, "Menu", 0)).addItem(-1, "Chat", (byte)1, null, -1);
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
        (this.groupMenu = new Menu(this, 2, "Menu", 0)).addItem(-1, "Collapse", (byte)1, null, -1);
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
        (this.chatMenu = new Menu(this, 10, "Menu", 0)).addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
        this.chatMenu.addItem(-1, null, (byte)1, null, -1);
        this.chatMenu.addItem(-1, "Make Call", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
        this.chatMenu.addItem(-1, null, (byte)1, null, -1);
        this.chatMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "Add Group", (byte)1, null, -1);
        this.chatMenu.addItem(-1, null, (byte)1, null, -1);
        this.chatMenu.addItem(-1, "My Profile", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "My Account", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "Other IM", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "Settings", (byte)1, null, -1);
        this.chatMenu.addItem(-1, "Exit", (byte)1, null, -1);
        (this.mailMenu = new Menu(this, 39, "Menu", 0)).addItem(-1, "Open Mail", (byte)1, null, -1);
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
        (this.settingsMenu = new Menu(this, 3, "Settings", 0)).addItem(-1, "Save Password", (byte)1, "ON", -1);
        this.settingsMenu.addItem(-1, "Sound", (byte)1, (readSetting(2) == 1) ? "ON" : "OFF", -1);
        this.settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
        // Current Conn. is disabled and only displays the connection type; choosing Settings
        // refreshes its value.
        this.settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
        this.settingsMenu.addItem(-1, "Emoticons", (byte)1, (readSetting(11) == 1) ? "ON" : "OFF", -1);
        this.settingsMenu.addItem(-1, "Clear Cache", (byte)1, null, -1);
        // Both camera entries are disabled on devices where StringUtil.supportsCapture() is false.
        this.settingsMenu.addItem(-1, "Camera Settings", StringUtil.supportsCapture() ? (byte)1 : (byte)2, null, -1);
        this.settingsMenu.addItem(-1, "Camera Retest", StringUtil.supportsCapture() ? (byte)1 : (byte)2, null, -1);
        this.settingsMenu.addItem(-1, "About mig33", (byte)1, null, -1);
    }
    
    /**
     * Draws one frame and, as side effects, advances page loading, turns queued contact requests,
     * pending info and file notifications into screens or popups, and replaces every soft key to
     * match screenId and menuMode. Because these state changes happen here, most handlers only set
     * fields and call repaint.
     */
    public void paint(final Graphics graphics) {
        if (MainCanvas2.splashing) {
            // The logo is centred from the cached pixels under key 42; drawRGB with processAlpha
            // true keeps its transparency, and anchor 17 (HCENTER | TOP) centres the text
            // horizontally.
            graphics.drawRGB(getSprite(42), 0, MainCanvas2.logoWidth, MainCanvas2.screenWidth / 2 - MainCanvas2.logoWidth / 2, MainCanvas2.screenHeight / 2 - MainCanvas2.logoHeight / 2, MainCanvas2.logoWidth, MainCanvas2.logoHeight, true);
            graphics.drawString("Loading...", MainCanvas2.screenWidth / 2, MainCanvas2.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            // Wakes run from its splash wait, so the UI is built right after the first frame
            // instead of after the full 10 seconds.
            synchronized (this) {
                try {
                    this.notify();
                }
                catch (Exception ex) {}
            }
        }
        else {
            // A pending contact request interrupts only the home tree and an open chat; on other
            // screens it stays queued until the user returns to one of those.
            if (!this.contactRequests.isEmpty() && (MainCanvas2.screenId == 10 || MainCanvas2.screenId == 6)) {
                synchronized (this.contactRequests) {
                    final String[] array = (String[])this.contactRequests.firstElement();
                    this.alertForm = new FormScreen2("Contact Request", 8, array[0]);
                    MainCanvas2.screenId = 8;
                    this.setMenuMode(0);
                }
            }
            else if (MainCanvas2.pendingInfo != null && this.display.getCurrent() != this.inputBox) {
                // Any kind other than 1 is a URL: it is opened as a page and the rest of this
                // frame is skipped, since openChat requests another repaint.
                if (MainCanvas2.pendingInfoKind != 1) {
                    this.openChat(MainCanvas2.pendingInfo, null, 48);
                    MainCanvas2.pendingInfo = null;
                    return;
                }
                // Action 43 makes Continue return to the menu mode stored in the notification
                // popup.
                this.showPopup(MainCanvas2.pendingInfo, 43, "Info", 0, MainCanvas2.screenId, 20);
                MainCanvas2.pendingInfo = null;
            }
            if (MainCanvas2.screenId != 10 && MainCanvas2.screenId != 6) {
                // On page screens, the status label follows the loading state machine before the
                // page itself is drawn.
                if (MainCanvas2.screenId == 44 || MainCanvas2.screenId == 48 || MainCanvas2.screenId == 46) {
                    if (MainCanvas2.loadState == 0) {
                        ScrollableHtmlPage.actionLabel = "Loading...";
                    }
                    else if (MainCanvas2.loadState == 1 && ScrollableHtmlPage.rawLines != null) {
                        try {
                            this.session.layoutPage(graphics);
                            if (MainCanvas2.imageTotal > 0) {
                                ScrollableHtmlPage.actionLabel = new StringBuffer("Loading Images ").append(MainCanvas2.imageLoaded).append("/").append(MainCanvas2.imageTotal).toString();
                                MainCanvas2.loadState = 2;
                            }
                            else {
                                MainCanvas2.loadState = 3;
                            }
                        }
                        catch (Exception ex3) {
                            // A layout failure still ends loading, so the animation stops and the
                            // page keys work.
                            MainCanvas2.loadState = 3;
                            ScrollableHtmlPage.actionLabel = "Error loading";
                        }
                    }
                    else if (MainCanvas2.loadState == 2) {
                        // The state ends only once imageLoaded passes imageTotal; e.g. with 3
                        // images the label stays at 'Loading Images 3/3' until the counter reaches
                        // 4.
                        if (MainCanvas2.imageLoaded > MainCanvas2.imageTotal) {
                            ScrollableHtmlPage.actionLabel = "Loading Complete";
                            MainCanvas2.loadState = 3;
                        }
                        else {
                            ScrollableHtmlPage.actionLabel = new StringBuffer("Loading Images ").append(MainCanvas2.imageLoaded).append("/").append(MainCanvas2.imageTotal).toString();
                        }
                    }
                    if (MainCanvas2.loadState == 3) {
                        this.session.stopAnimation();
                    }
                    // The page reports whether it has more to show, and the page menu offers
                    // Continue only then.
                    MainCanvas2.hasContinue = this.session.paint(graphics);
                }
                else if (MainCanvas2.screenId == 45) {
                    // Nothing is drawn for the camera until capture has started (state 1 or
                    // above).
                    if (this.cameraCapture.state >= 1) {
                        this.cameraCapture.paint(graphics);
                    }
                }
                else if (MainCanvas2.screenId == 47) {
                    this.photoPicker.paint(graphics);
                }
                else if (MainCanvas2.screenId == 7) {
                    this.wordLists.paint(graphics);
                }
                else {
                    // Forms are created lazily. When screenId names a form screen and currentForm
                    // is of another type, a new empty form of that type replaces it and earlier
                    // input is lost; a form that a handler already built with the right type, such
                    // as Contact Details, is kept.
                    if (this.currentForm == null || this.currentForm.type != MainCanvas2.screenId) {
                        switch (MainCanvas2.screenId) {
                            case 3: {
                                this.currentForm = new FormScreen2("Add Contact", MainCanvas2.screenId, null);
                                break;
                            }
                            case 4: {
                                this.currentForm = new FormScreen2("Add mig33 contact", MainCanvas2.screenId, null);
                                break;
                            }
                            case 9: {
                                this.currentForm = new FormScreen2("Contact Details", MainCanvas2.screenId, null);
                                break;
                            }
                            case 11: {
                                this.currentForm = new FormScreen2("Create Room", MainCanvas2.screenId, null);
                                break;
                            }
                            case 13: {
                                this.currentForm = new FormScreen2("Connection Type", MainCanvas2.screenId, null);
                                break;
                            }
                            case 14: {
                                this.currentForm = new FormScreen2("Forgot Details", MainCanvas2.screenId, null);
                                break;
                            }
                            case 15: {
                                this.currentForm = new FormScreen2("Login", MainCanvas2.screenId, null);
                                // The login form re-reads the stored credentials each time it is
                                // rebuilt and shows the password only when setting 1 is exactly 1.
                                GatewayClient.loadCredentials();
                                this.currentForm.setCredentials(GatewayClient.credentials[0], (readSetting(1) == 1) ? GatewayClient.credentials[1] : null);
                                break;
                            }
                            case 17: {
                                this.currentForm = new FormScreen2("Make Call", MainCanvas2.screenId, null);
                                break;
                            }
                            case 22: {
                                // The setup title follows imNetwork, and any code other than 85,
                                // 86 or 88 gets the fourth title.
                                this.currentForm = new FormScreen2((this.imNetwork == 85) ? "MSN Setup" : ((this.imNetwork == 86) ? "Yahoo! Setup" : ((this.imNetwork == 88) ? "AIM Setup" : "Gtalk Setup")), MainCanvas2.screenId, this.getNetworkName());
                                break;
                            }
                            case 23: {
                                this.currentForm = new FormScreen2("Invite Friend", MainCanvas2.screenId, null);
                                break;
                            }
                            case 30: {
                                // Without the registration resources the alert form is drawn in
                                // place of the registration form, and currentForm keeps its
                                // earlier value.
                                if (FormScreen2.resources == null) {
                                    this.alertForm.paint(graphics);
                                    break;
                                }
                                this.currentForm = new FormScreen2("Registration", MainCanvas2.screenId, null);
                                break;
                            }
                            case 34: {
                                this.currentForm = new FormScreen2("Search Room", MainCanvas2.screenId, null);
                                break;
                            }
                            case 40: {
                                this.currentForm = new FormScreen2("Resend Code", MainCanvas2.screenId, null);
                                break;
                            }
                            case 41: {
                                this.currentForm = new FormScreen2("Authenticate Account", MainCanvas2.screenId, null);
                                break;
                            }
                            case 42: {
                                // The title records whether the user came from the manual
                                // connection choice; the soft-key code below compares this title
                                // to choose between Exit and Back.
                                this.currentForm = new FormScreen2(MainCanvas2.connectionTypeChosen ? "Connection Type" : "mig33", MainCanvas2.screenId, null);
                                break;
                            }
                            case 43: {
                                this.currentForm = new FormScreen2("Wc to Alexmig33", MainCanvas2.screenId, null);
                                break;
                            }
                        }
                    }
                    // Alert screens 8, 1 and 49 get a new form only when alertForm is of another
                    // type, so a request form already built by the contact-request check above is
                    // kept.
                    if (this.alertForm == null || this.alertForm.type != MainCanvas2.screenId) {
                        if (MainCanvas2.screenId == 8) {
                            this.alertForm = new FormScreen2("Contact Request", MainCanvas2.screenId, " ");
                        }
                        else if (MainCanvas2.screenId == 1) {
                            this.alertForm = new FormScreen2("About mig33", MainCanvas2.screenId, null);
                        }
                        else if (MainCanvas2.screenId == 49) {
                            this.alertForm = new FormScreen2("mig33", MainCanvas2.screenId, null);
                        }
                    }
                    switch (MainCanvas2.screenId) {
                        case 1:
                        case 8:
                        case 12:
                        case 18:
                        case 35:
                        case 36:
                        case 49: {
                            this.alertForm.paint(graphics);
                            break;
                        }
                        default: {
                            this.currentForm.paint(graphics);
                            break;
                        }
                    }
                }
            }
            else {
                // Home and chat screens: the panel draws first, then a light-blue band fills the
                // content area, a white panel is inset by 2 px and clipped, and inside it draws
                // either the tree (no chat selected, index -1) or the selected chat.
                this.contactList.paint(graphics);
                graphics.setColor(142, 179, 231);
                graphics.fillRect(0, MainCanvas2.contentTop, MainCanvas2.screenWidth, MainCanvas2.screenHeight - MainCanvas2.contentTop);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(2, MainCanvas2.contentTop + 2, MainCanvas2.screenWidth - 4, MainCanvas2.contentHeight - 4);
                graphics.setClip(2, MainCanvas2.contentTop + 2, MainCanvas2.screenWidth - 4, MainCanvas2.contentHeight - 4);
                if (this.contactList.getSelectedIndex() == -1) {
                    this.contactTree.paint(graphics);
                }
                else {
                    this.contactList.getItem(this.contactList.getSelectedIndex()).draw(graphics);
                }
                // While any file notification remains, the File Received popup is rebuilt on every
                // frame from the newest one, with its text field 4 as the message.
                if (!this.notifications.isEmpty()) {
                    synchronized (this.notifications) {
                        final AttributeSet lastNotification = this.getLastNotification();
                        this.currentMenu = new Menu(this, 37, "File Received", 0);
                        this.currentMenu.setMessage(lastNotification.getString((short)4));
                        this.setMenuMode(37);
                    }
                }
                // Dark lines on the left and top and light lines on the right and bottom give the
                // white panel a sunken bevel.
                graphics.setColor(51, 85, 153);
                graphics.drawLine(2, MainCanvas2.contentTop + MainCanvas2.contentHeight - 2, 2, MainCanvas2.contentTop + 2);
                graphics.drawLine(2, MainCanvas2.contentTop + 2, MainCanvas2.screenWidth - 2, MainCanvas2.contentTop + 2);
                graphics.setColor(136, 170, 221);
                graphics.drawLine(MainCanvas2.screenWidth - 2, MainCanvas2.contentTop + 2, MainCanvas2.screenWidth - 2, MainCanvas2.contentTop + MainCanvas2.contentHeight - 2);
                graphics.drawLine(MainCanvas2.screenWidth - 2, MainCanvas2.contentTop + MainCanvas2.contentHeight - 2, 2, MainCanvas2.contentTop + MainCanvas2.contentHeight - 2);
            }
            // The open popup is centred in the content area over a grey shadow offset 3 px right
            // and down; e.g. screen width 240 and menu width 200 put the menu at x 20 and the
            // shadow at x 23. The clip then limits drawing to the menu rectangle.
            final Menu currentMenu = this.getCurrentMenu();
            if (currentMenu != null) {
                graphics.setColor(160, 160, 160);
                graphics.fillRect((MainCanvas2.screenWidth - currentMenu.width) / 2 + 3, (MainCanvas2.contentHeight - currentMenu.height) / 2 + MainCanvas2.contentTop + 3, currentMenu.width, currentMenu.height);
                graphics.setClip((MainCanvas2.screenWidth - currentMenu.width) / 2, (MainCanvas2.contentHeight - currentMenu.height) / 2 + MainCanvas2.contentTop, currentMenu.width, currentMenu.height);
                currentMenu.draw(graphics);
            }
            // Every canvas soft key is removed and the right set re-added on each frame. Commands
            // that live only on text boxes (Send, Insert Emoticon, Insert Username) are left
            // alone.
            this.removeCommand(this.selectCommand);
            this.removeCommand(this.menuCommand);
            this.removeCommand(this.writeCommand);
            this.removeCommand(this.closeCommand);
            this.removeCommand(this.finishCommand);
            this.removeCommand(this.cancelCommand);
            this.removeCommand(this.editCommand);
            this.removeCommand(this.continueCommand);
            this.removeCommand(this.exitCommand);
            this.removeCommand(this.backCommand);
            this.removeCommand(this.unblockCommand);
            this.removeCommand(this.emptyCommand);
            this.removeCommand(this.captureCommand);
            this.removeCommand(this.okCommand);
            this.removeCommand(this.noCommand);
            this.removeCommand(this.insertCommand);
            // With a popup open the keys come from menuMode. 20 offers only Continue, 21, 23 and
            // 40 a blank key plus Back, and 37 OK plus No; these cases return early and skip the
            // Back added at the end, while the other cases fall through to it.
            if (this.menuMode > 0) {
                switch (this.menuMode) {
                    case 8: {
                        this.addCommand(this.finishCommand);
                        this.primaryCommand = this.finishCommand;
                        break;
                    }
                    case 20: {
                        this.addCommand(this.continueCommand);
                        this.primaryCommand = this.continueCommand;
                        return;
                    }
                    case 21:
                    case 23:
                    case 40: {
                        this.addCommand(this.emptyCommand);
                        this.addCommand(this.backCommand);
                        this.primaryCommand = this.backCommand;
                        return;
                    }
                    case 22: {
                        this.addCommand(this.continueCommand);
                        this.primaryCommand = this.continueCommand;
                        break;
                    }
                    case 34: {
                        this.addCommand(this.unblockCommand);
                        this.primaryCommand = this.unblockCommand;
                        break;
                    }
                    // primaryCommand is not changed here, so FIRE keeps the main action set on an
                    // earlier frame.
                    case 37: {
                        this.addCommand(this.okCommand);
                        this.addCommand(this.noCommand);
                        return;
                    }
                    default: {
                        this.addCommand(this.selectCommand);
                        this.primaryCommand = this.selectCommand;
                        break;
                    }
                }
                this.addCommand(this.backCommand);
            }
            else {
                // No popup open: the keys follow the screen.
                switch (MainCanvas2.screenId) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36: {
                        this.addCommand(this.emptyCommand);
                        this.addCommand(this.closeCommand);
                        this.primaryCommand = this.closeCommand;
                        break;
                    }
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
                    case 43: {
                        // On form screens the key follows the selected item: type 5 items are
                        // actions and get Continue, and any other type gets Edit.
                        if (this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 5) {
                            this.addCommand(this.continueCommand);
                            this.primaryCommand = this.continueCommand;
                        }
                        else {
                            this.addCommand(this.editCommand);
                            this.primaryCommand = this.editCommand;
                        }
                        // The login (15), connection (42) and activation (41) screens get no Back.
                        // Login and the first connection screen get Exit instead, and the
                        // connection screen reached through Manual gets Back.
                        if (MainCanvas2.screenId != 41 && MainCanvas2.screenId != 15 && MainCanvas2.screenId != 42) {
                            this.addCommand(this.backCommand);
                        }
                        if (MainCanvas2.screenId == 15 || (MainCanvas2.screenId == 42 && this.currentForm.title.equals("mig33"))) {
                            this.addCommand(this.exitCommand);
                            break;
                        }
                        if (MainCanvas2.screenId == 42 && this.currentForm.title.equals("Connection Type")) {
                            this.addCommand(this.backCommand);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        this.addCommand(this.menuCommand);
                        this.addCommand(this.writeCommand);
                        this.primaryCommand = this.writeCommand;
                        break;
                    }
                    case 7: {
                        this.primaryCommand = this.insertCommand;
                        this.addCommand(this.insertCommand);
                        this.addCommand(this.closeCommand);
                        break;
                    }
                    case 8: {
                        if (this.alertForm.getItemType(this.alertForm.getSelectedIndex()) == 5) {
                            this.addCommand(this.continueCommand);
                            this.primaryCommand = this.continueCommand;
                            break;
                        }
                        this.addCommand(this.editCommand);
                        this.primaryCommand = this.editCommand;
                        break;
                    }
                    case 10: {
                        this.addCommand(this.menuCommand);
                        this.primaryCommand = this.menuCommand;
                        break;
                    }
                    case 44:
                    case 46:
                    case 48: {
                        // While a cancel choice is pending, Select and Back replace the page keys.
                        if (MainCanvas2.cancelRequested) {
                            this.addCommand(this.selectCommand);
                            this.primaryCommand = this.selectCommand;
                            this.addCommand(this.backCommand);
                            break;
                        }
                        this.addCommand(this.menuCommand);
                        this.primaryCommand = this.menuCommand;
                        // The history Back key appears only after layout, and only when there is
                        // an earlier page to return to.
                        if (MainCanvas2.loadState > 1 && ScrollableHtmlPage.history.size() > 1) {
                            this.addCommand(this.cancelCommand);
                        }
                        break;
                    }
                    case 45: {
                        // Continue appears only once the camera holds a picture (state 2).
                        if (this.cameraCapture.state == 2) {
                            this.addCommand(this.continueCommand);
                            this.primaryCommand = this.continueCommand;
                        }
                        this.addCommand(this.closeCommand);
                        break;
                    }
                    case 47: {
                        // Picker mode 0 is browsing; any other mode previews a file, and Continue
                        // is offered only once the file's bytes are loaded.
                        if (this.photoPicker.mode == 0) {
                            this.addCommand(this.continueCommand);
                            this.addCommand(this.closeCommand);
                            this.primaryCommand = this.continueCommand;
                            break;
                        }
                        if (this.photoPicker.imageData != null) {
                            this.addCommand(this.continueCommand);
                            this.primaryCommand = this.continueCommand;
                        }
                        else {
                            this.addCommand(this.emptyCommand);
                            this.primaryCommand = this.backCommand;
                        }
                        this.addCommand(this.backCommand);
                        break;
                    }
                    // Screen 49 is the first-run screen, reached when no credentials are stored.
                    case 49: {
                        this.primaryCommand = this.continueCommand;
                        this.addCommand(this.continueCommand);
                        this.addCommand(this.exitCommand);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Clears the last sent key so that sendPendingText sends the next request instead of ignoring
     * it.
     */
    public void clearPendingText() {
        this.wordLists.lastKey = null;
    }
    
    /**
     * Refills the primary and secondary word lists from space-separated text, locking each list
     * while it is cleared and filled. Text is trimmed and then cut at every single space, so 'a
     * b' gives 'a', '' and 'b'; a null argument leaves that list empty.
     */
    public void splitWordLists(final String s, final String s2) {
        synchronized (CachedImageGrid.primaryKeys) {
            CachedImageGrid.primaryKeys.removeAllElements();
            if (s != null) {
                final String trim = s.trim();
                int i = 0;
                while (i < trim.length()) {
                    int index = trim.indexOf(" ", i);
                    if (index == -1) {
                        index = trim.length();
                    }
                    CachedImageGrid.primaryKeys.addElement(trim.substring(i, index));
                    i = index + 1;
                }
            }
        }
        synchronized (CachedImageGrid.secondaryKeys) {
            CachedImageGrid.secondaryKeys.removeAllElements();
            if (s2 != null) {
                final String trim2 = s2.trim();
                int j = 0;
                while (j < trim2.length()) {
                    int index2 = trim2.indexOf(" ", j);
                    if (index2 == -1) {
                        index2 = trim2.length();
                    }
                    CachedImageGrid.secondaryKeys.addElement(trim2.substring(j, index2));
                    j = index2 + 1;
                }
            }
        }
    }
    
    // Reads a numeric setting, storing its default on first use; an unset "TCP" setting yields -1.
    public static int readSetting(final int n) {
        // Settings 1, 2 and 11, and any id without its own rule below, default to 1.
        int n2 = 1;
        MainCanvas2.recordStore = null;
        try {
            // Each setting id has its own record store holding one decimal text record. An id
            // outside 1 to 15 opens no store; the exception that follows is swallowed and 1 is
            // returned.
            switch (n) {
                case 1: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Save Password", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 2: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Sound", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 3: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Google Talk", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 4: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("MSN", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 5: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Yahoo!", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 6: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Show offline contacts", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 7: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("AIM", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 8: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Camera Settings", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 9: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Camera Calibration", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 10: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("TCP", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 11: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Emoticons", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 12: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Emoticon Size", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 13: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Sign in as Invisible", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 14: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Wallpaper", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 15: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Call-through", true, "com.quavovia.Roshan.l");
                    break;
                }
            }
            // First read of a setting: its default is chosen, written as record 1 and returned,
            // e.g. setting 12 stores '12'. Settings 3, 4, 5 and 7 default to whether that
            // network's credentials are stored, 15 defaults to 2, and 6, 8, 9, 13 and 14 default
            // to 0.
            if (MainCanvas2.recordStore.getNumRecords() == 0) {
                if (n == 3) {
                    n2 = (MainCanvas2.gtalkStored ? 1 : 0);
                }
                else if (n == 4) {
                    n2 = (MainCanvas2.msnStored ? 1 : 0);
                }
                else if (n == 5) {
                    n2 = (MainCanvas2.yahooStored ? 1 : 0);
                }
                else if (n == 6 || n == 8 || n == 9 || n == 13 || n == 14) {
                    n2 = 0;
                }
                else if (n == 7) {
                    n2 = (MainCanvas2.aimStored ? 1 : 0);
                }
                else if (n == 10) {
                    // Setting 10 returns -1 without writing a record, so 'never chosen' stays
                    // distinguishable; only saveSetting creates its record.
                    return -1;
                }
                else if (n == 12) {
                    n2 = 12;
                }
                else if (n == 15) {
                    n2 = 2;
                }
                final byte[] bytes = new StringBuffer().append(n2).toString().getBytes();
                MainCanvas2.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                // Record ids start at 1, so the value is always in the first record; text that is
                // not a number leaves the default of 1.
                n2 = Integer.parseInt(new String(MainCanvas2.recordStore.getRecord(1)));
            }
        }
        catch (Exception ex) {}
        finally {
            // Runs on every path, including the early return for setting 10.
            closeStore(MainCanvas2.recordStore);
        }
        return n2;
    }
    
    /**
     * Returns the stored wallpaper bytes, or null when the Background store is empty or cannot be
     * read.
     */
    public static byte[] readBackground() {
        MainCanvas2.recordStore = null;
        byte[] record = null;
        try {
            MainCanvas2.recordStore = CalraRel.openRecordStore("Background", true, "com.quavovia.Roshan.l");
            if (MainCanvas2.recordStore.getNumRecords() == 0) {
                record = null;
            }
            else {
                record = MainCanvas2.recordStore.getRecord(1);
            }
        }
        catch (Exception ex) {
            record = null;
        }
        finally {
            closeStore(MainCanvas2.recordStore);
        }
        return record;
    }
    
    /**
     * Writes the wallpaper bytes as the single record of the Background store, adding it the first
     * time and replacing it afterwards; errors are swallowed. loadBackgroundImage has to run again
     * before the new image appears.
     */
    public static void saveBackground(final byte[] array) {
        MainCanvas2.recordStore = null;
        try {
            MainCanvas2.recordStore = CalraRel.openRecordStore("Background", true, "com.quavovia.Roshan.l");
            if (MainCanvas2.recordStore.getNumRecords() == 0) {
                MainCanvas2.recordStore.addRecord(array, 0, array.length);
            }
            else {
                MainCanvas2.recordStore.setRecord(1, array, 0, array.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas2.recordStore);
        }
    }
    
    /**
     * Stores n2 as decimal text in setting n's store. Only setting 10 is added when its store is
     * empty; every other id overwrites record 1, which readSetting creates on the first read. A
     * setting therefore has to be read once before it can be saved, otherwise the write fails
     * silently.
     */
    public static void saveSetting(final int n, final int n2) {
        MainCanvas2.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Save Password", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 2: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Sound", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 3: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Google Talk", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 4: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("MSN", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 5: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Yahoo!", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 6: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Show offline contacts", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 7: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("AIM", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 8: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Camera Settings", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 9: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Camera Calibration", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 10: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("TCP", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 11: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Emoticons", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 12: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Emoticon Size", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 13: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Sign in as Invisible", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 14: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Wallpaper", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 15: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Call-through", true, "com.quavovia.Roshan.l");
                    break;
                }
            }
            // Example: saveSetting(15, 2) writes the one-character text '2'.
            final byte[] bytes = new StringBuffer().append(n2).toString().getBytes();
            if (n == 10 && MainCanvas2.recordStore.getNumRecords() == 0) {
                MainCanvas2.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                MainCanvas2.recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas2.recordStore);
        }
    }
    
    /**
     * Records whether resolution n (1 to 8, each in a store named by its width and height query
     * string) worked: 1 for a successful snapshot and 0 for a failed one. The record is added the
     * first time and overwritten afterwards.
     */
    public static void saveCameraSize(final int n, final int n2) {
        MainCanvas2.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=120&height=160", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 2: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=240&height=320", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 3: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=288&height=352", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 4: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=480&height=640", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 5: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=160&height=120", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 6: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=320&height=240", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 7: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=352&height=288", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 8: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=640&height=480", true, "com.quavovia.Roshan.l");
                    break;
                }
            }
            final byte[] bytes = new StringBuffer().append(n2).toString().getBytes();
            if (MainCanvas2.recordStore.getNumRecords() == 0) {
                MainCanvas2.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                MainCanvas2.recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas2.recordStore);
        }
    }
    
    /**
     * Returns 1 when resolution n passed calibration and 0 otherwise. An untested resolution gets
     * a 0 record on its first read, so buildCameraMenu shows it disabled until calibration has
     * succeeded at that size.
     */
    public static int readCameraSize(final int n) {
        int n2 = 0;
        MainCanvas2.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=120&height=160", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 2: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=240&height=320", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 3: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=288&height=352", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 4: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=480&height=640", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 5: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=160&height=120", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 6: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=320&height=240", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 7: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=352&height=288", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 8: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("&width=640&height=480", true, "com.quavovia.Roshan.l");
                    break;
                }
            }
            if (MainCanvas2.recordStore.getNumRecords() == 0) {
                final byte[] bytes = new StringBuffer().append(n2).toString().getBytes();
                MainCanvas2.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                n2 = Integer.parseInt(new String(MainCanvas2.recordStore.getRecord(1)));
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas2.recordStore);
        }
        return n2;
    }
    
    // Tries a snapshot at the given resolution and records whether the camera supports it.
    public boolean takeSnapshot(final int n) {
        // b stays true unless the camera could not be created, realised or started. A failure of
        // the snapshot itself is not reported through the result; it is stored as 0 for that
        // resolution.
        boolean b = true;
        Player player = null;
        VideoControl videoControl = null;
        String s = null;
        try {
            if (MainCanvas2.deviceModel.indexOf("Nokia5300") == -1 && MainCanvas2.deviceModel.indexOf("Nokia6233") == -1 && MainCanvas2.deviceModel.indexOf("Nokia6085") == -1) {
                player = Manager.createPlayer("capture://video");
            }
            else {
                player = Manager.createPlayer("capture://image");
            }
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");
            // Mode 0 is VideoControl.USE_GUI_PRIMITIVE. The returned display item is not placed on
            // any screen, because only a snapshot is needed.
            videoControl.initDisplayMode(0, null);
            // The explicit viewfinder size applies only when cameraDisplayMode is 1, with a
            // smaller size for one model.
            if (MainCanvas2.cameraDisplayMode == 1) {
                if (MainCanvas2.deviceModel.indexOf("EricssonW300c") >= 0) {
                    videoControl.setDisplaySize(116, 108);
                }
                else {
                    videoControl.setDisplaySize(120, 160);
                }
            }
            player.start();
            // Ids 1 to 8 map to the same query strings that saveCameraSize and readCameraSize use
            // as store names; any other id takes no snapshot and saves nothing.
            switch (n) {
                case 1: {
                    s = "&width=120&height=160";
                    break;
                }
                case 2: {
                    s = "&width=240&height=320";
                    break;
                }
                case 3: {
                    s = "&width=288&height=352";
                    break;
                }
                case 4: {
                    s = "&width=480&height=640";
                    break;
                }
                case 5: {
                    s = "&width=160&height=120";
                    break;
                }
                case 6: {
                    s = "&width=320&height=240";
                    break;
                }
                case 7: {
                    s = "&width=352&height=288";
                    break;
                }
                case 8: {
                    s = "&width=640&height=480";
                    break;
                }
            }
            try {
                if (s != null) {
                    // A snapshot at this size either succeeds, which records 1, or throws, which
                    // records 0.
                    videoControl.getSnapshot("encoding=jpeg" + s);
                    saveCameraSize(n, 1);
                }
            }
            catch (Exception ex) {
                saveCameraSize(n, 0);
            }
        }
        catch (Exception ex2) {
            b = false;
        }
        finally {
            // stop can throw when the player never started, so it is guarded on its own to let
            // close still run.
            if (player != null) {
                try {
                    player.stop();
                }
                catch (Exception ex3) {}
                player.close();
            }
        }
        return b;
    }
    
    /**
     * Returns the stored server (n = 1) or port (n = 2) text, or null when nothing is stored or n
     * is neither.
     */
    public static String readServerSetting(final int n) {
        MainCanvas2.recordStore = null;
        String s = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Server", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 2: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Port", true, "com.quavovia.Roshan.l");
                    break;
                }
            }
            if (MainCanvas2.recordStore.getNumRecords() == 0) {
                s = null;
            }
            else {
                s = new String(MainCanvas2.recordStore.getRecord(1));
            }
        }
        catch (Exception ex) {
            s = null;
        }
        finally {
            closeStore(MainCanvas2.recordStore);
        }
        return s;
    }
    
    /**
     * Stores the server (n = 1) or port (n = 2) text as the single record of its store; a null s
     * or any other n makes the write fail silently.
     */
    public static void saveServerSetting(final int n, final String s) {
        MainCanvas2.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Server", true, "com.quavovia.Roshan.l");
                    break;
                }
                case 2: {
                    MainCanvas2.recordStore = CalraRel.openRecordStore("Port", true, "com.quavovia.Roshan.l");
                    break;
                }
            }
            final byte[] bytes = s.getBytes();
            if (MainCanvas2.recordStore.getNumRecords() == 0) {
                MainCanvas2.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                MainCanvas2.recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas2.recordStore);
        }
    }
    
    /**
     * Closes the store when one was opened and ignores close errors, so the helpers' finally
     * blocks never throw.
     */
    public static void closeStore(final RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
    
    // Moves the entry to the front of the list and rewrites the whole record store.
    public static void saveStringList(final String s, final String s2, final Vector vector) {
        // Example: the list [A, B, C] with s2 = B becomes [B, A, C], and a value not yet present
        // is added at the front.
        MainCanvas2.recordStore = null;
        if (vector.size() > 0 && vector.contains(s2)) {
            vector.removeElementAt(vector.indexOf(s2));
        }
        if (vector.size() > 0) {
            vector.insertElementAt(s2, 0);
        }
        else {
            vector.addElement(s2);
        }
        try {
            // The store is deleted so the rewritten records follow the new list order; when the
            // store does not exist yet, the exception is ignored.
            CalraRel.deleteRecordStore(s, "com.quavovia.Roshan.l");
        }
        catch (Exception ex2) {}
        try {
            MainCanvas2.recordStore = CalraRel.openRecordStore(s, true, "com.quavovia.Roshan.l");
            for (int i = 0; i < vector.size(); ++i) {
                MainCanvas2.recordStore.addRecord(vector.elementAt(i).toString().getBytes(), 0, vector.elementAt(i).toString().length());
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas2.recordStore);
        }
    }
    
    /**
     * Fills the vector from the named store and returns that same vector. Opening with
     * createIfNecessary false throws for a store that was never written, and because the vector is
     * cleared only after a successful open, it then keeps its earlier contents.
     */
    public static Vector loadStringList(final String s, final Vector vector) {
        MainCanvas2.recordStore = null;
        MainCanvas2.recordEnum = null;
        try {
            MainCanvas2.recordStore = CalraRel.openRecordStore(s, false, "com.quavovia.Roshan.l");
            MainCanvas2.recordEnum = MainCanvas2.recordStore.enumerateRecords(null, null, false);
            vector.removeAllElements();
            while (MainCanvas2.recordEnum.hasNextElement()) {
                // Each record goes in front of the ones read before it, so the vector holds the
                // reverse of the enumeration order, which RMS leaves to the implementation when no
                // comparator is given.
                if (vector.size() == 0) {
                    vector.addElement(new String(MainCanvas2.recordEnum.nextRecord()));
                }
                else {
                    vector.insertElementAt(new String(MainCanvas2.recordEnum.nextRecord()), 0);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas2.recordStore);
            if (MainCanvas2.recordEnum != null) {
                // The enumeration is destroyed after the store is closed, releasing it even when
                // reading failed.
                MainCanvas2.recordEnum.destroy();
            }
        }
        return vector;
    }
    
    /**
     * Remembers a joined room name in the frms store and ignores names already present.
     */
    public void addRecentEntry(final String s) {
        MainCanvas2.recordStore = null;
        MainCanvas2.recordEnum = null;
        try {
            MainCanvas2.recordStore = CalraRel.openRecordStore("frms", true, "com.quavovia.Roshan.l");
            // The enumeration is not kept updated, so it keeps listing only the records that
            // existed before the add below.
            MainCanvas2.recordEnum = MainCanvas2.recordStore.enumerateRecords(null, null, false);
            for (int i = 1; i <= MainCanvas2.recordStore.getNumRecords(); ++i) {
                if (s.compareTo(new String(MainCanvas2.recordEnum.nextRecord())) == 0) {
                    // A duplicate leaves the store unchanged; the finally block still closes the
                    // store.
                    return;
                }
            }
            MainCanvas2.recordEnum.reset();
            MainCanvas2.recordStore.addRecord(s.getBytes(), 0, s.getBytes().length);
            // After the add, five or more records cause the last id the old enumeration yields to
            // be deleted, so the store holds at most four names; four stored names plus a new one
            // leave four.
            if (MainCanvas2.recordStore.getNumRecords() >= 5) {
                int nextRecordId = 0;
                while (MainCanvas2.recordEnum.hasNextElement()) {
                    nextRecordId = MainCanvas2.recordEnum.nextRecordId();
                }
                MainCanvas2.recordStore.deleteRecord(nextRecordId);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas2.recordStore);
            if (MainCanvas2.recordEnum != null) {
                MainCanvas2.recordEnum.destroy();
            }
        }
    }
    
    /**
     * Returns every stored recent room name, each preceded by ';', e.g. ';Lobby;Music'. When the
     * store does not exist, the result is an empty string.
     */
    private String readRecentEntries() {
        String string = "";
        MainCanvas2.recordStore = null;
        MainCanvas2.recordEnum = null;
        try {
            MainCanvas2.recordStore = CalraRel.openRecordStore("frms", false, "com.quavovia.Roshan.l");
            MainCanvas2.recordEnum = MainCanvas2.recordStore.enumerateRecords(null, null, false);
            while (MainCanvas2.recordEnum.hasNextElement()) {
                string += ";" + new String(MainCanvas2.recordEnum.nextRecord());
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas2.recordStore);
            if (MainCanvas2.recordEnum != null) {
                MainCanvas2.recordEnum.destroy();
            }
        }
        return string;
    }
    
    /**
     * Shows a message popup: mode 20 uses notificationPopup and any other mode errorPopup.
     * selectedId is stored in the popup as the menu mode to return to, action becomes formAction
     * for the Continue handler, and screenId is replaced by the given screen.
     */
    public void showPopup(final String message, final int action, final String title, final int selectedId, final int screenId, final int menuMode) {
        MainCanvas2.formAction = action;
        MainCanvas2.screenId = screenId;
        if (menuMode == 20) {
            (this.notificationPopup = new Menu(this, menuMode, title, selectedId)).setMessage(message);
        }
        else {
            (this.errorPopup = new Menu(this, menuMode, title, selectedId)).setMessage(message);
        }
        this.setMenuMode(menuMode);
    }
    
    /**
     * Shows a progress popup (mode 23) on the canvas, with n as the menu mode Back returns to;
     * Back also cancels the connection's pending call. Callers send their request right after
     * this.
     */
    public synchronized void showInfo(final String s, final int n, final String message) {
        this.setMenuMode(23);
        (this.infoPopup = new Menu(this, 23, s, n)).setMessage(message);
        this.display.setCurrent(this);
        this.infoPopup.activate();
    }
    
    /**
     * Builds the sign-in menu for imNetwork. n becomes 1 only when that network's credentials are
     * stored, which decides whether Remove IM is enabled, and the current menu mode is kept as the
     * return target.
     */
    public synchronized void buildSignInMenu() {
        int n = 0;
        if (this.imNetwork == 85) {
            if (MainCanvas2.msnStored) {
                n = 1;
            }
        }
        else if (this.imNetwork == 86) {
            if (MainCanvas2.yahooStored) {
                n = 1;
            }
        }
        else if (this.imNetwork == 87) {
            if (MainCanvas2.gtalkStored) {
                n = 1;
            }
        }
        else if (this.imNetwork == 88 && MainCanvas2.aimStored) {
            n = 1;
        }
        (this.currentMenu = new Menu(this, 24, this.getNetworkName(), this.getMenuMode())).addItem(-1, "Sign In", (byte)1, null, -1);
        this.currentMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
        this.currentMenu.addItem(-1, null, (byte)1, null, -1);
        this.currentMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
        this.currentMenu.addItem(-1, "Remove IM", (n != 0) ? (byte)1 : (byte)2, null, -1);
        this.setMenuMode(24);
    }
    
    /**
     * Lists the four networks with codes 85 to 88 as item ids; choosing one sets imNetwork to that
     * id and opens its sign-in menu.
     */
    public void buildImMenu() {
        (this.currentMenu = new Menu(this, 27, "IMs", 0)).addItem(-1, "MSN", (byte)1, null, 85);
        this.currentMenu.addItem(-1, "Yahoo!", (byte)1, null, 86);
        this.currentMenu.addItem(-1, "Google Talk", (byte)1, null, 87);
        this.currentMenu.addItem(-1, "AIM", (byte)1, null, 88);
        this.setMenuMode(27);
    }
    
    /**
     * Marks the saved choice (setting 8) with '*' and disables every resolution whose calibration
     * result is 0. Item ids 0 to 8 equal the item positions, which the Select handler saves as
     * setting 8, and the return id 3 sends Back to the settings menu.
     */
    public void buildCameraMenu() {
        final int setting = readSetting(8);
        (this.currentMenu = new Menu(this, 36, "Camera Settings", 3)).addItem(-1, "Camera Default", (byte)1, (setting == 0) ? "*" : null, 0);
        this.currentMenu.addItem(-1, "120x160", (readCameraSize(1) == 0) ? (byte)2 : (byte)1, (setting == 1) ? "*" : null, 1);
        this.currentMenu.addItem(-1, "240x320", (readCameraSize(2) == 0) ? (byte)2 : (byte)1, (setting == 2) ? "*" : null, 2);
        this.currentMenu.addItem(-1, "288x352", (readCameraSize(3) == 0) ? (byte)2 : (byte)1, (setting == 3) ? "*" : null, 3);
        this.currentMenu.addItem(-1, "480x640", (readCameraSize(4) == 0) ? (byte)2 : (byte)1, (setting == 4) ? "*" : null, 4);
        this.currentMenu.addItem(-1, "160x120", (readCameraSize(5) == 0) ? (byte)2 : (byte)1, (setting == 5) ? "*" : null, 5);
        this.currentMenu.addItem(-1, "320x240", (readCameraSize(6) == 0) ? (byte)2 : (byte)1, (setting == 6) ? "*" : null, 6);
        this.currentMenu.addItem(-1, "352x288", (readCameraSize(7) == 0) ? (byte)2 : (byte)1, (setting == 7) ? "*" : null, 7);
        this.currentMenu.addItem(-1, "640x480", (readCameraSize(8) == 0) ? (byte)2 : (byte)1, (setting == 8) ? "*" : null, 8);
        this.setMenuMode(36);
    }
    
    /**
     * Walks the steps that follow a login, starting at the given stage and stopping at the first
     * step that needs the user; the popup or screen it shows calls back later with a higher stage,
     * and a stage above 3 does nothing. Stage 0 first warns when TCP was chosen (setting 10) but
     * HTTP is in use, and that popup's action 20 continues at stage 1.
     */
    public synchronized void advanceLogin(final int loginStage) {
        if (loginStage == 0 && readSetting(10) == Midlet.STATE_CONNECTED && Midlet.state == Midlet.STATE_OFFLINE) {
            this.showPopup("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, MainCanvas2.screenId, 20);
        }
        else if (loginStage <= 1 && !MainCanvas2.accountActivated) {
            MainCanvas2.screenId = 41;
            MainCanvas2.addToContactList = false;
        }
        else if (loginStage <= 2 && (MainCanvas2.announcementText != null || MainCanvas2.announcementUrl != null)) {
            if (MainCanvas2.announcementKind == 1) {
                this.showPopup(MainCanvas2.announcementText, 14, "Announcement", 0, MainCanvas2.screenId, 20);
            }
            else {
                MainCanvas2.formAction = 14;
                this.openChat(MainCanvas2.announcementUrl, null, 48);
            }
        }
        else if (loginStage <= 3) {
            this.imNetwork = 85;
            this.loginStage = 0;
            this.setMenuMode(0);
            if (readSetting(4) == 1 && !MainCanvas2.msnStored) {
                MainCanvas2.screenId = 22;
                // Clearing currentForm makes paint build a fresh setup form for this network.
                this.currentForm = null;
                this.imNetwork = 85;
            }
            else if (readSetting(5) == 1 && !MainCanvas2.yahooStored) {
                MainCanvas2.screenId = 22;
                this.currentForm = null;
                this.imNetwork = 86;
            }
            else if (readSetting(3) == 1 && !MainCanvas2.gtalkStored) {
                MainCanvas2.screenId = 22;
                this.currentForm = null;
                this.imNetwork = 87;
            }
            else if (readSetting(7) == 1 && !MainCanvas2.aimStored) {
                MainCanvas2.screenId = 22;
                this.currentForm = null;
                this.imNetwork = 88;
            }
            else {
                this.loginStage = 1;
                MainCanvas2.screenId = 10;
                this.imNetwork = 85;
                this.connectNext();
            }
        }
    }
    
    /**
     * Signs in to the next enabled network at or after imNetwork; the <= tests let the cursor skip
     * networks whose setting is off, e.g. imNetwork 86 with setting 5 off and setting 3 on
     * connects network 87. It does not move imNetwork itself: the error handler for login stage 1
     * advances the cursor and calls this again.
     */
    public synchronized void connectNext() {
        if (readSetting(4) == 1 && this.imNetwork == 85) {
            this.showInfo("Connect", 0, "Connecting to MSN");
            // Request 206 carries a per-network type (2, 4, 6 or 3 here), the value 1 and the
            // offline-contacts flag.
            this.connection.sendCallStatus((short)206, 2, 1, MainCanvas2.showOfflineContacts);
        }
        else if (readSetting(5) == 1 && this.imNetwork <= 86) {
            this.showInfo("Connect", 0, "Connecting to Yahoo!");
            this.connection.sendCallStatus((short)206, 4, 1, MainCanvas2.showOfflineContacts);
        }
        else if (readSetting(3) == 1 && this.imNetwork <= 87) {
            this.showInfo("Connect", 0, "Connecting to Google Talk");
            this.connection.sendCallStatus((short)206, 6, 1, MainCanvas2.showOfflineContacts);
        }
        else if (readSetting(7) == 1 && this.imNetwork <= 88) {
            this.showInfo("Connect", 0, "Connecting to AIM");
            this.connection.sendCallStatus((short)206, 3, 1, MainCanvas2.showOfflineContacts);
        }
        else {
            // With nothing left to connect, setup is finished (stage 4) and the home tree is
            // shown.
            this.loginStage = 4;
            MainCanvas2.screenId = 10;
            this.setMenuMode(0);
        }
    }
    
    /**
     * Shortens s to fit n pixels in the current font and ends it with '...'.
     */
    public static final String truncateText(final String s, final int n, final Graphics graphics) {
        if (graphics.getFont().stringWidth(s) <= n) {
            return s;
        }
        int i;
        // The prefix grows while it is narrower than n minus the width of '...', so it stops at
        // the first prefix that reaches that limit; e.g. 6 px characters, n = 50 and a 9 px
        // ellipsis stop at 7 characters, giving 51 px.
        for (i = 1; i < s.length() && graphics.getFont().stringWidth(s.substring(0, i)) < n - graphics.getFont().stringWidth("..."); ++i) {}
        return s.substring(0, i).concat("...");
    }
    
    public void updateContactList(final int n, final int n2) {
        this.contactList.setPresence(n, n2);
    }
    
    /**
     * Only text boxes whose constraints are exactly 3 (TextField.PHONENUMBER) are touched: a
     * trailing '\0' is removed before the number is used.
     */
    private void stripTrailingNull() {
        if (this.inputBox.getConstraints() == 3 && this.inputBox.getString().length() > 0 && this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == '\0') {
            this.inputBox.setString(this.inputBox.getString().substring(0, this.inputBox.getString().length() - 1));
        }
    }
    
    /**
     * Builds the room list (mode 7) on the home screen: each room shows fields 4 and 3 of its
     * attribute set, followed by a separator, fixed items with ids 1 to 3, and any extra link
     * rooms. Room items carry id -1, which the Select handler reads as 'join the room named by
     * this label'.
     */
    public void showChatRooms() {
        MainCanvas2.roomPage = 1;
        this.currentMenu = new Menu(this, 7, "Chat Rooms", 0);
        for (int i = 0; i < this.chatRooms.size(); ++i) {
            final AttributeSet set = (AttributeSet)this.chatRooms.elementAt(i);
            // Example: a room whose fields 4 and 3 are 5 and 40 shows '(5/40)' beside its name.
            this.currentMenu.addItem(40, set.getString((short)1), (byte)1, "(" + set.getInt((short)4) + "/" + set.getInt((short)3) + ")", -1);
        }
        this.currentMenu.addItem(-1, null, (byte)1, null, -1);
        this.currentMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
        this.currentMenu.addItem(-1, "Search", (byte)1, null, 2);
        this.currentMenu.addItem(-1, "Create Room", (byte)1, null, 3);
        if (MainCanvas2.extraRooms.size() > 0) {
            for (int j = 0; j < MainCanvas2.extraRooms.size(); ++j) {
                final ChatRoom chatRoom = (ChatRoom)MainCanvas2.extraRooms.elementAt(j);
                this.currentMenu.addLinkItem(-1, chatRoom.name, chatRoom.topic, (byte)1, chatRoom.id);
            }
        }
        MainCanvas2.screenId = 10;
        this.setMenuMode(7);
    }
    
    /**
     * Builds the group picker (mode 8) from the tree's groups, each labelled by its groupName field
     * and identified by its groupId field, and returns how many groups there are. Callers show the
     * picker only for more than one group and otherwise use getItemId(0); n becomes the return
     * mode.
     */
    private int showGroupMenu(final String s, final int n) {
        this.groupPickerMenu = new Menu(this, 8, s, n);
        final Vector contacts = this.contactTree.getContacts();
        for (int i = 0; i < contacts.size(); ++i) {
            this.groupPickerMenu.addItem(-1, ((FormItem3)contacts.elementAt(i)).groupName, (byte)1, null, ((FormItem3)contacts.elementAt(i)).groupId);
        }
        return this.groupPickerMenu.size();
    }
    
    /**
     * Builds the per-chat menu (mode 29) for the selected chat. Room chats (type 3) get room
     * actions and the room links, group chats (type 2) get group actions, and other chats get
     * contact actions plus links chosen by IM type. Add to Contact List appears only without a
     * contact id, and Invite and Block only with a contact name.
     */
    private void showRoomUserMenu() {
        MainCanvas2.chatItemSelected = this.contactList.getItem(this.contactList.getSelectedIndex());
        Vector imageLink = null;
        this.setMenuMode(29);
        this.currentMenu = new Menu(this, 29, "Menu", 0);
        this.currentMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);
        if (MainCanvas2.chatItemSelected.getChatType() == 3) {
            this.currentMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
            this.currentMenu.addItem(-1, "Kick User", (byte)1, null, -1);
            this.currentMenu.addItem(-1, "Mute User", (byte)1, null, -1);
            this.currentMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
            imageLink = MainCanvas2.roomUsers;
        }
        else if (MainCanvas2.chatItemSelected.getChatType() == 2) {
            this.currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
            this.currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
            this.currentMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
            this.currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
        }
        else {
            if (MainCanvas2.chatItemSelected.getContactId() == -1) {
                this.currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
            }
            if (MainCanvas2.chatItemSelected.getContactName() != null) {
                this.currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
                this.currentMenu.addItem(-1, "Block User", (byte)1, null, -1);
            }
            this.currentMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
            this.currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
            switch (MainCanvas2.chatItemSelected.getImType()) {
                case 1: {
                    imageLink = MainCanvas2.contactMenuItems;
                    break;
                }
                case 4: {
                    imageLink = MainCanvas2.mailMenuItems;
                    break;
                }
                case 5: {
                    imageLink = MainCanvas2.photoMenuItems;
                    break;
                }
                case 6: {
                    imageLink = MainCanvas2.communityMenuItems;
                    break;
                }
                case 8: {
                    imageLink = MainCanvas2.roomMenuItems;
                    break;
                }
            }
        }
        // A link item, when chosen, opens its URL with the chat's room or contact appended.
        if (imageLink != null) {
            for (int i = 0; i < imageLink.size(); ++i) {
                final ChatRoom chatRoom = (ChatRoom)imageLink.elementAt(i);
                this.currentMenu.addLinkItem(-1, chatRoom.name, chatRoom.topic, (byte)1, chatRoom.id);
            }
        }
        MainCanvas2.chatItemSelected = null;
        // Brings the canvas back in case the text box was showing.
        this.display.setCurrent(this);
    }
    
    /**
     * Reopens the menu that belongs to the tree entry under the cursor: kind 0 (group) gives mode
     * 2, kind 1 (contact) mode 1, kind 3 mode 10 and kind 4 mode 39; any other kind leaves
     * menuMode unchanged.
     */
    private void showHomeMenu() {
        switch (this.contactTree.getEntry(this.contactTree.getCursor()).kind) {
            case 0: {
                this.setMenuMode(2);
                break;
            }
            case 1: {
                this.setMenuMode(1);
                break;
            }
            case 3: {
                this.setMenuMode(10);
                break;
            }
            case 4: {
                this.setMenuMode(39);
                break;
            }
        }
    }
    
    /**
     * Sends request 913 only when no earlier key is pending, so at most one such request is in
     * flight until clearPendingText resets lastKey; being synchronized, two threads cannot both
     * see null.
     */
    public synchronized void sendPendingText(final String s) {
        if (this.wordLists.lastKey == null) {
            this.wordLists.lastKey = s;
            this.connection.sendRequest((short)913, s);
        }
    }
    
    /**
     * False for null or empty text; spaces alone count as input.
     */
    public boolean hasInput() {
        return this.inputBox.getString() != null && this.inputBox.getString().length() > 0;
    }
    
    /**
     * Central handler for every command on the canvas, the camera form and the text boxes. It
     * tests which command object arrived, then usually menuMode, formAction or screenId, to decide
     * what the key means now. Requests go to the GatewayClient, most branches end with repaint so
     * paint shows the new state, and some branches call commandAction again with another command
     * to reuse its handling.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        // CalraRel may consume the command first, in which case nothing else runs.
        if (CalraRel.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command == this.emptyCommand) {
            return;
        }
        // Insert Emoticon leaves the text box for the word grid on screen 7; Close or Insert
        // returns to the same box.
        if (command == this.insertEmoticonCommand) {
            MainCanvas2.screenId = 7;
            this.display.setCurrent(this);
            this.repaint();
        }
        else if (command == this.insertUsernameCommand) {
            // Insert Username asks for the member list of the room or group; formAction 44 makes a
            // picked name get appended to the message instead of opening a profile. For private
            // chats nothing is requested and the text box stays.
            MainCanvas2.screenId = 6;
            MainCanvas2.chatItemSelected = this.contactList.getItem(this.contactList.getSelectedIndex());
            if (MainCanvas2.chatItemSelected.getChatType() == 3 || MainCanvas2.chatItemSelected.getChatType() == 2) {
                MainCanvas2.formAction = 44;
                this.showInfo("View User's Profile", 0, "List room users");
                if (MainCanvas2.chatItemSelected.getChatType() == 3) {
                    this.connection.sendRequest((short)707, MainCanvas2.chatItemSelected.getRoomName());
                }
                else {
                    this.connection.sendRequest((short)754, MainCanvas2.chatItemSelected.getRoomName());
                }
            }
            MainCanvas2.chatItemSelected = null;
        }
        else if (command == this.insertCommand) {
            // The chosen word and a trailing space are appended to the current text; an all-blank
            // selection is ignored and the grid stays on screen.
            MainCanvas2.chatInput = this.inputBox.getString();
            if (this.wordLists.currentKey().trim().length() == 0) {
                return;
            }
            if (this.hasInput()) {
                MainCanvas2.chatInput = MainCanvas2.chatInput.concat(this.wordLists.currentKey() + " ");
            }
            else {
                MainCanvas2.chatInput = this.wordLists.currentKey() + " ";
            }
            this.inputBox.setString(MainCanvas2.chatInput);
            this.display.setCurrent(this.inputBox);
        }
        else if (command == this.okCommand) {
            // OK on the File Received popup opens field 5 of the newest notification as a page and
            // then drops that notification.
            MainCanvas2.loadState = 0;
            this.session = new ScrollableHtmlPage(this, this.connection);
            MainCanvas2.screenId = 48;
            this.menuMode = 0;
            this.connection.sendRequest((short)998, this.getLastNotification().getString((short)5));
            this.clearPendingChat();
            this.session.startAnimation();
            this.repaint();
        }
        else if (command == this.noCommand) {
            // No drops the newest notification without opening it; paint shows the next one if
            // more are queued.
            this.setMenuMode(0);
            this.clearPendingChat();
            this.repaint();
        }
        else if (command == this.captureCommand) {
            // State 1 tells paint to draw the camera, and capture continues from the canvas.
            this.cameraCapture.state = 1;
            this.display.setCurrent(this);
            this.cameraCapture.start();
            this.repaint();
        }
        else if (command == this.closeCommand) {
            // Close returns from each read-only or child screen to the screen it was opened from.
            switch (MainCanvas2.screenId) {
                case 1: {
                    MainCanvas2.screenId = 10;
                    this.setMenuMode(3);
                    break;
                }
                case 7: {
                    MainCanvas2.screenId = 6;
                    this.display.setCurrent(this.inputBox);
                    break;
                }
                case 12: {
                    MainCanvas2.screenId = 11;
                    break;
                }
                case 18: {
                    // Screen 18 returns to whatever form screen is current.
                    MainCanvas2.screenId = this.currentForm.type;
                    break;
                }
                case 35: {
                    MainCanvas2.screenId = 34;
                    break;
                }
                case 36: {
                    MainCanvas2.screenId = 30;
                    break;
                }
                case 44:
                case 46:
                case 48: {
                    // Closing a page cancels its request and drops the page. An announcement page
                    // (formAction 14) resumes login at stage 3; otherwise the user returns home or
                    // to the selected chat.
                    this.connection.cancel();
                    this.session.stopAnimation();
                    if (MainCanvas2.formAction == 14) {
                        MainCanvas2.formAction = 0;
                        this.advanceLogin(3);
                    }
                    else if (this.contactList.getSelectedIndex() == -1) {
                        MainCanvas2.screenId = 10;
                    }
                    else {
                        MainCanvas2.screenId = 6;
                    }
                    this.session = null;
                    break;
                }
                case 45: {
                    // The camera and the picker return to the page when one is open, because photo
                    // uploads can start from a page.
                    if (this.session != null) {
                        MainCanvas2.screenId = 48;
                    }
                    else if (this.contactList.getSelectedIndex() == -1) {
                        MainCanvas2.screenId = 10;
                    }
                    else {
                        MainCanvas2.screenId = 6;
                    }
                    this.display.setCurrent(this);
                    this.cameraCapture.releaseCamera();
                    this.cameraCapture = null;
                    break;
                }
                case 47: {
                    if (this.session != null) {
                        MainCanvas2.screenId = 48;
                    }
                    else if (this.contactList.getSelectedIndex() == -1) {
                        MainCanvas2.screenId = 10;
                    }
                    else {
                        MainCanvas2.screenId = 6;
                    }
                    this.photoPicker = null;
                    break;
                }
            }
            this.repaint();
        }
        else if (command == this.menuCommand) {
            // Menu on a chat opens the per-chat menu; on the tree the menu depends on the entry
            // kind.
            if (MainCanvas2.screenId == 6) {
                this.showRoomUserMenu();
            }
            else if (MainCanvas2.screenId == 10) {
                final FormItem3 entry = this.contactTree.getEntry(this.contactTree.getCursor());
                if (entry.kind == 3) {
                    this.setMenuMode(10);
                    this.chatMenu.show();
                }
                else if (entry.kind == 4) {
                    this.setMenuMode(39);
                    this.mailMenu.show();
                }
                else if (entry.kind == 0) {
                    // For a group, item 0 becomes a disabled Expand when contactCount is 0, and
                    // otherwise Expand or Collapse according to its collapsed flag.
                    if (entry.contactCount == 0) {
                        this.groupMenu.setItem(0, -1, "Expand", (byte)2, null, -1, null);
                    }
                    else {
                        this.groupMenu.setItem(0, -1, entry.collapsed ? "Expand" : "Collapse", (byte)1, null, -1, null);
                    }
                    this.setMenuMode(2);
                    this.groupMenu.show();
                }
                else if (entry.kind == 1) {
                    // For a contact, item 0 is Chat unless presence is 99. With presence 99 it
                    // becomes Send Mail when both a mail URL and the contact's username exist, and
                    // otherwise a disabled Chat.
                    if (entry.presence != 99) {
                        this.contactMenu.setItem(0, -1, "Chat", (byte)1, null, -1, null);
                    }
                    else if (MainCanvas2.mailUrl != null && entry.username != null) {
                        this.contactMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1, null);
                    }
                    else {
                        this.contactMenu.setItem(0, -1, "Chat", (byte)2, null, -1, null);
                    }
                    this.setMenuMode(1);
                    this.contactMenu.show();
                }
            }
            else if (MainCanvas2.screenId == 48 || MainCanvas2.screenId == 44 || MainCanvas2.screenId == 46) {
                // On a page the menu offers Continue, only when the page has more to show, and
                // Close Window; its return id is the current mode.
                this.currentMenu = new Menu(this, 38, "Menu", this.getMenuMode());
                if (MainCanvas2.hasContinue) {
                    this.currentMenu.addItem(-1, "Continue", (byte)0, null, -1);
                }
                this.currentMenu.addItem(-1, "Close Window", (byte)0, null, -1);
                this.setMenuMode(38);
            }
            this.repaint();
        }
        else if (command == this.unblockCommand) {
            // Unblocks the user whose name is the selected label of the blocked-users menu.
            this.showInfo("Blocked Users", this.getMenuMode(), "Unblocking " + this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()));
            this.connection.sendBoolSetting(this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()), false);
        }
        else if (command == this.backCommand) {
            // Back with a popup open closes it or steps back one menu, depending on menuMode.
            if (this.menuMode > 0) {
                switch (this.menuMode) {
                    case 1:
                    case 2:
                    case 10:
                    case 29:
                    case 41: {
                        this.setMenuMode(0);
                        break;
                    }
                    case 3:
                    case 9:
                    case 25:
                    case 27: {
                        this.showHomeMenu();
                        break;
                    }
                    case 7: {
                        // In the room list, Back goes to the chat menu when the last item's id is
                        // at most 3 and not -1, which holds at least when no extra link rooms
                        // follow Create Room; otherwise the list is rebuilt.
                        if (this.currentMenu.getItemId(this.currentMenu.size() - 1) <= 3 && this.currentMenu.getItemId(this.currentMenu.size() - 1) != -1) {
                            this.setMenuMode(10);
                            break;
                        }
                        this.showChatRooms();
                        break;
                    }
                    case 8: {
                        // The group picker returns to the mode it stored, or closes when that mode
                        // is -1.
                        this.setMenuMode((this.groupPickerMenu.getSelectedId() == -1) ? 0 : this.groupPickerMenu.getSelectedId());
                        break;
                    }
                    case 21: {
                        // An error popup with return id -1 ends the session view: the login screen
                        // is shown and all chats are cleared.
                        if (this.errorPopup.getSelectedId() == -1) {
                            MainCanvas2.screenId = 15;
                            this.contactList.clear();
                            this.setMenuMode(0);
                            break;
                        }
                        this.setMenuMode(this.errorPopup.getSelectedId());
                        if (this.errorPopup.getSelectedId() == 7) {
                            this.showChatRooms();
                        }
                        else if (this.errorPopup.getSelectedId() == 29) {
                            this.showRoomUserMenu();
                        }
                        // During login stage 1 an error means the current network failed to
                        // connect, so its setting is turned off and the next network is tried: 85
                        // moves to 86, 86 to 87 and 87 to 88. From any other code, setting 7 is turned
                        // off and the home tree is shown.
                        if (this.loginStage == 1) {
                            if (this.imNetwork == 85) {
                                this.imNetwork = 86;
                                saveSetting(4, 0);
                                this.connectNext();
                                break;
                            }
                            if (this.imNetwork == 86) {
                                this.imNetwork = 87;
                                saveSetting(5, 0);
                                this.connectNext();
                                break;
                            }
                            if (this.imNetwork == 87) {
                                this.imNetwork = 88;
                                saveSetting(3, 0);
                                this.connectNext();
                                break;
                            }
                            saveSetting(7, 0);
                            MainCanvas2.screenId = 10;
                            this.setMenuMode(0);
                        }
                        break;
                    }
                    case 22: {
                        // Back on a confirmation returns to its stored mode and rebuilds the
                        // sign-in menu when that mode is 24.
                        if (this.confirmDialog.getSelectedId() == 24) {
                            this.buildSignInMenu();
                            break;
                        }
                        this.setMenuMode(this.confirmDialog.getSelectedId());
                        break;
                    }
                    case 23: {
                        // Back on a progress popup abandons the request: the connection's pending
                        // call is cancelled and the popup reset.
                        this.setMenuMode(this.infoPopup.getSelectedId());
                        this.connection.cancel();
                        this.infoPopup.reset();
                        break;
                    }
                    case 24: {
                        // From a sign-in menu Back goes up to the network list and marks that the
                        // user is editing IMs (stage 2).
                        this.loginStage = 2;
                        this.buildImMenu();
                        break;
                    }
                    case 28: {
                        if (this.session != null) {
                            MainCanvas2.screenId = 48;
                            this.setMenuMode(0);
                            break;
                        }
                        this.setMenuMode(29);
                        this.showRoomUserMenu();
                        break;
                    }
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                    case 42: {
                        // Member lists: with formAction 44 (inserting a name) Back returns to the
                        // text box as a chat message; otherwise it returns to the per-chat menu.
                        if (MainCanvas2.formAction != 44) {
                            this.showRoomUserMenu();
                            break;
                        }
                        this.menuMode = 0;
                        MainCanvas2.formAction = 7;
                        this.display.setCurrent(this.inputBox);
                        break;
                    }
                    case 34: {
                        this.setMenuMode(3);
                        break;
                    }
                    case 40: {
                        // Aborting calibration: step 9 and the cleared flag stop run from taking
                        // more snapshots, and the settings menu returns without marking the camera
                        // as calibrated.
                        MainCanvas2.cameraStep = 9;
                        MainCanvas2.cameraCalibrating = false;
                        this.setMenuMode(3);
                        break;
                    }
                    default: {
                        // Other popups return to the mode their Menu stored.
                        this.setMenuMode(this.getCurrentMenu().getSelectedId());
                        break;
                    }
                }
            }
            else if (this.display.getCurrent() == this.inputBox) {
                // Back in a text box steps back through multi-step input by formAction. 2 reopens
                // the SMS text with what was typed, 5 asks for the number again, and the other
                // cases return to the screen or menu that opened the box.
                switch (MainCanvas2.formAction) {
                    case 0:
                    case 1: {
                        this.showHomeMenu();
                        break;
                    }
                    case 2: {
                        this.showTextBox("SMS Message:", (MainCanvas2.inputBuffer != null) ? MainCanvas2.inputBuffer : "", 160, 0, 1);
                        return;
                    }
                    case 4: {
                        MainCanvas2.screenId = 3;
                        break;
                    }
                    case 5: {
                        this.showTextBox("Mobile Number", "", 320, 3, 4);
                        return;
                    }
                    case 6: {
                        MainCanvas2.screenId = 17;
                        break;
                    }
                    case 10: {
                        this.setMenuMode(2);
                        break;
                    }
                    case 13: {
                        MainCanvas2.screenId = 41;
                        break;
                    }
                    case 15: {
                        MainCanvas2.screenId = 40;
                        break;
                    }
                    case 38: {
                        this.showRoomUserMenu();
                        break;
                    }
                }
                this.display.setCurrent(this);
            }
            else if (this.menuMode == -1 || MainCanvas2.screenId == 14 || MainCanvas2.screenId == 42 || MainCanvas2.screenId == 30) {
                MainCanvas2.screenId = 15;
                this.setMenuMode(0);
            }
            else {
                switch (MainCanvas2.screenId) {
                    case 3:
                    case 17:
                    case 23: {
                        this.showHomeMenu();
                        MainCanvas2.screenId = 10;
                        break;
                    }
                    case 4: {
                        if (this.contactList.getSelectedIndex() == -1) {
                            MainCanvas2.screenId = 3;
                            break;
                        }
                        MainCanvas2.screenId = 6;
                        break;
                    }
                    case 9: {
                        if (this.contactList.getSelectedIndex() != -1) {
                            this.showRoomUserMenu();
                            break;
                        }
                        this.showHomeMenu();
                        MainCanvas2.screenId = 10;
                        break;
                    }
                    case 11:
                    case 34: {
                        this.showChatRooms();
                        break;
                    }
                    case 13: {
                        MainCanvas2.screenId = 42;
                        break;
                    }
                    case 22: {
                        // Back on IM setup during login turns that network's setting off and lets
                        // login continue with the next network. From the Other IM menu (stage 2)
                        // it finishes editing and shows the sign-in menu.
                        if (this.loginStage == 0) {
                            switch (this.imNetwork) {
                                case 85: {
                                    saveSetting(4, 0);
                                    break;
                                }
                                case 86: {
                                    saveSetting(5, 0);
                                    break;
                                }
                                case 87: {
                                    saveSetting(3, 0);
                                    break;
                                }
                                case 88: {
                                    saveSetting(7, 0);
                                    break;
                                }
                            }
                            this.advanceLogin(3);
                            break;
                        }
                        if (this.loginStage == 2) {
                            this.loginStage = 4;
                            MainCanvas2.screenId = 10;
                            this.buildSignInMenu();
                        }
                        break;
                    }
                    case 40: {
                        MainCanvas2.screenId = 41;
                        break;
                    }
                    case 44:
                    case 48: {
                        // On pages, Back only drops a pending cancel choice.
                        MainCanvas2.cancelRequested = false;
                        break;
                    }
                    case 47: {
                        // In the picker preview, Back returns to browsing and clears the loaded
                        // bytes.
                        this.photoPicker.mode = 0;
                        this.photoPicker.imageData = null;
                        this.photoPicker.statusText = "Processing...";
                        break;
                    }
                }
            }
            this.repaint();
        }
        else if (command == this.selectCommand) {
            // Select acts on the open popup; when there is none, or a cancel choice is pending on
            // a page, it follows the page's selected link instead. Disabled entries do nothing.
            final Menu menu = this.getCurrentMenu();
            if (menu != null && !MainCanvas2.cancelRequested) {
                if (!menu.isItemDisabled(menu.getSelectedIndex())) {
                    final String itemLabel = menu.getItemLabel(menu.getSelectedIndex());
                    switch (this.menuMode) {
                        case 1:
                        case 2:
                        case 3:
                        case 10:
                        case 39: {
                            // Link items of the tree menus open their URL with the entry's
                            // identity appended, e.g. a contact with id 12 and presence 1 adds
                            // 'cid=12&pres=1', so the stored URL must already end with its
                            // separator.
                            final String itemUrl = menu.getItemUrl(menu.getSelectedIndex());
                            if (itemUrl != null) {
                                if (this.menuMode == 1) {
                                    this.selectedContact = this.contactTree.getEntry(this.contactTree.getCursor());
                                    this.openChat(itemUrl + "cid=" + this.selectedContact.contactId + "&pres=" + this.selectedContact.presence, null, 48);
                                }
                                else if (this.menuMode == 2) {
                                    this.selectedGroup = this.contactTree.getEntry(this.contactTree.getCursor());
                                    this.openChat(itemUrl + "gid=" + this.selectedGroup.groupId, null, 48);
                                }
                                else {
                                    this.openChat(itemUrl, null, 48);
                                }
                                return;
                            }
                            break;
                        }
                        case 7: {
                            if (this.currentMenu.getItemUrl(this.currentMenu.getSelectedIndex()) != null) {
                                // Room-list link items pass the recent rooms along as numbered
                                // parameters.
                                final String recentEntries = this.readRecentEntries();
                                String s = "";
                                int n = 1;
                                int n2 = 1;
                                // Turns the ";"-separated recent rooms into f1=..&f2=.. parameters,
                                // past the list's leading ';': ';A;B' gives 'f1=A&f2=B'.
                                while (recentEntries != null && n < recentEntries.length()) {
                                    int index = recentEntries.indexOf(";", n);
                                    if (index == -1) {
                                        index = recentEntries.length();
                                    }
                                    if (s.length() == 0) {
                                        s = s + "f" + n2 + "=" + recentEntries.substring(n, index);
                                    }
                                    else {
                                        s = s + "&f" + n2 + "=" + recentEntries.substring(n, index);
                                    }
                                    n = index + 1;
                                    ++n2;
                                }
                                this.openChat(this.currentMenu.getItemUrl(this.currentMenu.getSelectedIndex()) + s, null, 48);
                                return;
                            }
                            // Fixed items: 1 is the first page of all rooms, 2 the search form, 3
                            // the create form, and 4 and 5 the next and previous page of the
                            // current search or list.
                            if (this.currentMenu.getItemId(this.currentMenu.getSelectedIndex()) != -1) {
                                if (this.currentMenu.getItemId(this.currentMenu.getSelectedIndex()) == 1) {
                                    this.roomSearchTerm = null;
                                    this.showInfo("Chat Rooms", 0, "Retrieving...");
                                    this.connection.sendChatRoomRequest(null, -1, null);
                                }
                                else if (this.currentMenu.getItemId(this.currentMenu.getSelectedIndex()) == 2) {
                                    MainCanvas2.screenId = 34;
                                    this.setMenuMode(0);
                                }
                                else if (this.currentMenu.getItemId(this.currentMenu.getSelectedIndex()) == 3) {
                                    this.roomSearchTerm = null;
                                    MainCanvas2.screenId = 11;
                                    this.setMenuMode(0);
                                }
                                else if (this.currentMenu.getItemId(this.currentMenu.getSelectedIndex()) == 4) {
                                    this.showInfo("Chat Rooms", 0, "Retrieving...");
                                    this.connection.sendChatRoomRequest((this.roomSearchTerm != null) ? this.roomSearchTerm : null, ++MainCanvas2.roomPage, null);
                                }
                                else if (this.currentMenu.getItemId(this.currentMenu.getSelectedIndex()) == 5) {
                                    this.showInfo("Chat Rooms", 0, "Retrieving...");
                                    this.connection.sendChatRoomRequest((this.roomSearchTerm != null) ? this.roomSearchTerm : null, --MainCanvas2.roomPage, null);
                                }
                                this.repaint();
                            }
                            else {
                                // Plain room items join the room named by the label with request
                                // 703 and record it as recent; the progress popup returns to the
                                // room list.
                                this.addRecentEntry(this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()));
                                this.showInfo("Chat Rooms", 7, "Joining chat room...");
                                this.connection.sendRequest((short)703, this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()));
                            }
                            return;
                        }
                        case 9: {
                            this.showInfo("Presence", 0, "Changing Presence");
                            // The item id (1, 4, 3 or 99) is sent as the new presence.
                            this.connection.sendPageRequest(this.currentMenu.getItemId(this.currentMenu.getSelectedIndex()));
                            return;
                        }
                        case 25: {
                            // Chat-type items carry the IM type as their id, and upsertContact
                            // opens or reuses the chat of that type.
                            this.contactList.upsertContact(this.selectedContact, this.currentMenu.getItemId(this.currentMenu.getSelectedIndex()), 1);
                            this.repaint();
                            return;
                        }
                        case 27: {
                            // Network items carry codes 85 to 88.
                            this.imNetwork = this.currentMenu.getItemId(this.currentMenu.getSelectedIndex());
                            this.buildSignInMenu();
                            this.repaint();
                            return;
                        }
                        case 28: {
                            // From Camera shows the camera form with a new capture. If the camera
                            // cannot be created, an error explains it and the screen returns to
                            // the page (upload flow, formAction 26) or to the chat.
                            if (this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()).equals("From Camera")) {
                                try {
                                    MainCanvas2.screenId = 45;
                                    this.menuMode = 0;
                                    this.cameraForm.deleteAll();
                                    this.cameraCapture = new PhotoCapture(this);
                                    this.display.setCurrent(this.cameraForm);
                                }
                                catch (Exception ex6) {
                                    this.display.setCurrent(this);
                                    if (MainCanvas2.formAction == 26) {
                                        MainCanvas2.screenId = 48;
                                    }
                                    else {
                                        MainCanvas2.screenId = 6;
                                    }
                                    this.showPopup("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. " + ex6.getMessage(), MainCanvas2.formAction, "Error", 0, 6, 21);
                                    this.repaint();
                                }
                            }
                            else if (this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()).equals("From Storage")) {
                                // From Storage opens the file picker in browsing mode.
                                MainCanvas2.screenId = 47;
                                this.menuMode = 0;
                                this.photoPicker = new FilePicker(this);
                                this.photoPicker.pendingAction = 0;
                                this.photoPicker.start();
                                this.repaint();
                            }
                            else if (this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()).equals("From My Photo")) {
                                // My Photo needs its URL from the server the first time and opens
                                // directly afterwards.
                                if (MainCanvas2.myPhotoUrl == null) {
                                    this.showInfo("Send Photo", this.getMenuMode(), "Retrieving Info...");
                                    this.connection.sendSetting((byte)6, null);
                                }
                                else {
                                    this.openChat(MainCanvas2.myPhotoUrl, null, 48);
                                    this.repaint();
                                }
                            }
                            return;
                        }
                        case 29: {
                            final String itemLabel2 = this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex());
                            // Per-chat link items append the room name, the group chat id, or the
                            // IM type and contact id to their URL.
                            if (this.currentMenu.getItemUrl(this.currentMenu.getSelectedIndex()) != null) {
                                MainCanvas2.chatItemSelected = this.contactList.getItem(this.contactList.getSelectedIndex());
                                String str5 = "";
                                if (MainCanvas2.chatItemSelected.getChatType() == 3) {
                                    str5 = "roomName=" + MainCanvas2.chatItemSelected.getRoomName();
                                }
                                else if (MainCanvas2.chatItemSelected.getChatType() == 2) {
                                    str5 = "gcid=" + MainCanvas2.chatItemSelected.getRoomName();
                                }
                                else {
                                    str5 = "imType=" + MainCanvas2.chatItemSelected.getImType() + "&cid=" + MainCanvas2.chatItemSelected.getContactId();
                                }
                                this.openChat(this.currentMenu.getItemUrl(this.currentMenu.getSelectedIndex()) + str5, null, 48);
                                return;
                            }
                            if (itemLabel2.equals("View User's Profile")) {
                                // For rooms and group chats the member list is fetched first, with
                                // formAction 40 marking what it is for; a private contact's
                                // profile is requested by name.
                                MainCanvas2.chatItemSelected = this.contactList.getItem(this.contactList.getSelectedIndex());
                                if (MainCanvas2.chatItemSelected.getChatType() == 3) {
                                    MainCanvas2.formAction = 40;
                                    this.showInfo("View User's Profile", this.getMenuMode(), "List room users");
                                    this.connection.sendRequest((short)707, MainCanvas2.chatItemSelected.getRoomName());
                                }
                                else if (MainCanvas2.chatItemSelected.getChatType() == 2) {
                                    MainCanvas2.formAction = 40;
                                    this.showInfo("Group Chat", 0, "Retrieving Info...");
                                    this.connection.sendRequest((short)754, MainCanvas2.chatItemSelected.getRoomName());
                                }
                                else if (MainCanvas2.chatItemSelected.getContactName() != null) {
                                    this.showInfo("View Profile", this.getMenuMode(), "Retrieving Info...");
                                    this.connection.sendSetting((byte)2, MainCanvas2.chatItemSelected.getContactName());
                                }
                                MainCanvas2.chatItemSelected = null;
                            }
                            else if (itemLabel2.equals("Invite User")) {
                                this.currentMenu = new Menu(this, 32, "Invite User", 0);
                                // Offers contacts that have a username, are not at presence 99 and
                                // are not the logged-in user, holding the tree lock while reading
                                // it.
                                synchronized (this.contactTree) {
                                    for (int size = this.contactTree.size(), i = 0; i < size; ++i) {
                                        if (this.contactTree.getEntry(i).kind == 1 && this.contactTree.getEntry(i).username != null && this.contactTree.getEntry(i).status != 99 && !this.contactTree.getEntry(i).username.equals(GatewayClient.credentials[0])) {
                                            this.currentMenu.addItem(-1, this.contactTree.getEntry(i).username, (byte)1, null, -1);
                                        }
                                    }
                                }
                                if (this.currentMenu.size() == 0) {
                                    this.showPopup("None of your contacts are online.", MainCanvas2.formAction, "Warning", 29, MainCanvas2.screenId, 21);
                                }
                                else {
                                    this.setMenuMode(32);
                                }
                            }
                            else if (itemLabel2.equals("Private Chat")) {
                                // Private chat, kick and mute all fetch the room's members first;
                                // formAction 41, 39 and 105 tell them apart when the list arrives.
                                MainCanvas2.formAction = 41;
                                this.showInfo("Private Chat", 29, "Retrieving...");
                                this.connection.sendRequest((short)707, this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                            }
                            else if (itemLabel2.equals("Kick User")) {
                                MainCanvas2.formAction = 39;
                                this.showInfo("Kick User", 29, "Retrieving...");
                                this.connection.sendRequest((short)707, this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                            }
                            else if (itemLabel2.equals("Mute User")) {
                                MainCanvas2.formAction = 105;
                                this.showInfo("Mute User", 29, "Retrieving...");
                                this.connection.sendRequest((short)707, this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                            }
                            else if (itemLabel2.equals("Leave Room")) {
                                this.showInfo("Leave Room", 0, "Processing...");
                                this.connection.sendRequest((short)704, this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                            }
                            else if (itemLabel2.equals("Add to Contact List")) {
                                // A known contact name opens the add form prefilled; for a group
                                // chat the members are fetched first (formAction 42) so one can be
                                // picked.
                                if (this.contactList.getItem(this.contactList.getSelectedIndex()).getContactName() != null) {
                                    this.currentForm = new FormScreen2("Add mig33 contact", 4, this.contactList.getItem(this.contactList.getSelectedIndex()).getContactName());
                                    MainCanvas2.screenId = 4;
                                    this.setMenuMode(0);
                                }
                                else {
                                    MainCanvas2.formAction = 42;
                                    this.showInfo("Group Chat", 0, "Retrieving Info...");
                                    this.connection.sendRequest((short)754, this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                                }
                            }
                            else if (itemLabel2.equals("Block User")) {
                                MainCanvas2.formAction = 35;
                                // Blocking asks for confirmation first, and formAction 35 makes
                                // Continue send it.
                                this.confirmDialog = new Menu(this, 22, "Block User", this.getMenuMode());
                                this.confirmDialog.setMessage("Are you sure you would like to block " + this.contactList.getItem(this.contactList.getSelectedIndex()).getContactName() + " ?");
                                this.setMenuMode(22);
                            }
                            else if (itemLabel2.equals("Close Chat")) {
                                // Closing a group chat sends request 753; any other chat is just
                                // removed locally.
                                if (this.contactList.getItem(this.contactList.getSelectedIndex()).getChatType() == 2) {
                                    this.showInfo("Leave Room", 0, "Leaving group chat...");
                                    this.connection.sendRequest((short)753, this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                                }
                                else {
                                    this.contactList.removeSelected();
                                    this.setMenuMode(0);
                                }
                            }
                            else if (itemLabel2.equals("Send Photo")) {
                                this.currentMenu = new Menu(this, 28, "Send Photo", this.getMenuMode());
                                // formAction -1 marks the photo as sent into the current chat
                                // rather than uploaded.
                                MainCanvas2.formAction = -1;
                                this.currentMenu.addItem(-1, "From Camera", StringUtil.supportsCapture() ? (byte)1 : (byte)2, null, -1);
                                this.currentMenu.addItem(-1, "From Storage", StringUtil.supportsFileBrowser() ? (byte)1 : (byte)2, null, -1);
                                this.currentMenu.addItem(-1, "From My Photo", (byte)1, null, -1);
                                this.setMenuMode(28);
                            }
                            this.repaint();
                            return;
                        }
                        case 30: {
                            this.showInfo("Kick User", 0, "Request Kick...");
                            // Request 706 kicks the selected user from the current chat's room.
                            this.connection.sendTargetedRequest((short)706, this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()), this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                            return;
                        }
                        case 31: {
                            // In the new-chat user list, item 0 asks for a username to type; any
                            // other item starts a chat with that user.
                            if (this.currentMenu.getSelectedIndex() == 0) {
                                this.showTextBox("Enter Username", "", 320, 0, 38);
                            }
                            else {
                                (MainCanvas2.newContact = new FormItem3(this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()), 1, 1, 0)).setProperty(57, this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()));
                                this.contactList.upsertContact(MainCanvas2.newContact, 1, 1);
                                this.setMenuMode(0);
                                this.repaint();
                            }
                            return;
                        }
                        case 32: {
                            this.showInfo("Invite User", this.getMenuMode(), "Inviting user...");
                            // In a room the invite names only the room; elsewhere it also names
                            // the current contact.
                            this.connection.sendContactRequest((this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName() != null) ? null : this.contactList.getItem(this.contactList.getSelectedIndex()).getContactName(), this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()), this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                            return;
                        }
                        case 33: {
                            // With formAction 44 the picked name is appended to the trimmed
                            // message and the text box returns; otherwise the user's profile is
                            // requested.
                            if (MainCanvas2.formAction == 44) {
                                MainCanvas2.inputBuffer = this.inputBox.getString().trim();
                                this.inputBox.setString(MainCanvas2.inputBuffer + " " + this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()));
                                this.menuMode = 0;
                                MainCanvas2.formAction = 7;
                                this.display.setCurrent(this.inputBox);
                            }
                            else {
                                this.showInfo("View Profile", this.getMenuMode(), "Retrieving Info...");
                                this.connection.sendSetting((byte)2, this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()));
                            }
                            return;
                        }
                        case 35: {
                            if (MainCanvas2.formAction == 42) {
                                this.currentForm = new FormScreen2("Add mig33 contact", 4, this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()));
                                MainCanvas2.screenId = 4;
                                this.setMenuMode(0);
                            }
                            this.repaint();
                            return;
                        }
                        case 36: {
                            // The saved position equals the item id, so setting 8 holds the chosen
                            // resolution id.
                            saveSetting(8, this.currentMenu.getSelectedIndex());
                            this.setMenuMode(this.currentMenu.getSelectedId());
                            this.repaint();
                            return;
                        }
                        case 38: {
                            // Page menu: Continue re-dispatches as the Continue command with the
                            // popup closed, and Close Window clears the page and returns home or
                            // to the chat.
                            if (!this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()).equals("Close Chat") && !this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()).equals("Close Window")) {
                                if (this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()).equals("Continue")) {
                                    this.setMenuMode(0);
                                    this.commandAction(this.continueCommand, this);
                                }
                            }
                            else {
                                if (this.contactList.getSelectedIndex() == -1) {
                                    MainCanvas2.screenId = 10;
                                }
                                else {
                                    MainCanvas2.screenId = 6;
                                }
                                ScrollableHtmlPage.clearHistory();
                                this.setMenuMode(0);
                                this.session = null;
                            }
                            this.repaint();
                            return;
                        }
                        case 41: {
                            // A recent number fills the selected Make Call field.
                            this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()));
                            this.setMenuMode(0);
                            this.repaint();
                            // This case breaks instead of returning, so the number label also runs
                            // through the label chain below, where it matches none of the labels.
                            break;
                        }
                        case 42: {
                            // An item with a value is already muted, so it is un-muted (710); any
                            // other item is muted (709).
                            if (this.getCurrentMenu().getItemValue(this.getCurrentMenu().getSelectedIndex()) != null) {
                                this.showInfo("Mute User", 0, "Request Un-Mute...");
                                this.connection.sendTargetedRequest((short)710, this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()), this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                            }
                            else {
                                this.showInfo("Mute User", 0, "Request Mute...");
                                this.connection.sendTargetedRequest((short)709, this.currentMenu.getItemLabel(this.currentMenu.getSelectedIndex()), this.contactList.getItem(this.contactList.getSelectedIndex()).getRoomName());
                            }
                            return;
                        }
                    }
                    // The remaining items of the tree and settings menus are dispatched by label.
                    if (itemLabel.compareTo("Chat") == 0) {
                        // setting ends as the IM type of the last option added. With a single
                        // option the chat opens directly with that type, and with no options it
                        // opens with type 1.
                        int setting = 1;
                        this.selectedContact = this.contactTree.getEntry(this.contactTree.getCursor());
                        this.currentMenu = new Menu(this, 25, "Chat", this.getMenuMode());
                        // Each option needs the network to be available, the contact's handle on
                        // it and a presence other than 99.
                        if (this.selectedContact.username != null && this.selectedContact.status != 99) {
                            this.currentMenu.addItem(-1, "mig33 chat", (byte)1, null, 1);
                        }
                        if (MainCanvas2.msnAvailable && this.selectedContact.msnUsername != null && this.selectedContact.msnStatus != 99) {
                            this.currentMenu.addItem(-1, "MSN chat", (byte)1, null, 4);
                            setting = 4;
                        }
                        if (MainCanvas2.yahooAvailable && this.selectedContact.yahooUsername != null && this.selectedContact.yahooStatus != 99) {
                            this.currentMenu.addItem(-1, "Yahoo! chat", (byte)1, null, 6);
                            setting = 6;
                        }
                        if (MainCanvas2.gtalkAvailable && this.selectedContact.gtalkUsername != null && this.selectedContact.gtalkStatus != 99) {
                            this.currentMenu.addItem(-1, "Gtalk chat", (byte)1, null, 8);
                            setting = 8;
                        }
                        if (MainCanvas2.aimAvailable && this.selectedContact.aimUsername != null && this.selectedContact.aimStatus != 99) {
                            this.currentMenu.addItem(-1, "AIM chat", (byte)1, null, 5);
                            setting = 5;
                        }
                        if (this.currentMenu.size() > 1) {
                            this.setMenuMode(25);
                        }
                        else {
                            this.contactList.upsertContact(this.selectedContact, setting, 1);
                        }
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Send Mail") == 0) {
                        this.selectedContact = this.contactTree.getEntry(this.contactTree.getCursor());
                        this.showTextBox("Write Message:", null, 320, 0, 8);
                        this.menuMode = 0;
                    }
                    else if (itemLabel.compareTo("View Profile") == 0) {
                        final String description = this.contactTree.getEntry(this.contactTree.getCursor()).username;
                        if (description == null) {
                            return;
                        }
                        this.showInfo("View Profile", this.getMenuMode(), "Retrieving Info...");
                        this.connection.sendSetting((byte)2, description);
                    }
                    else if (itemLabel.compareTo("View Details") == 0) {
                        this.selectedContact = this.contactTree.getEntry(this.contactTree.getCursor());
                        this.currentForm = new FormScreen2("Contact Details", 9, null);
                        // Fills the text items (type 0) of the details form by matching their
                        // labels to the contact's fields.
                        for (int n5 = 0; n5 < this.currentForm.itemCount(); ++n5) {
                            if (this.currentForm.getItemType(n5) == 0) {
                                if (this.currentForm.getItemLabel(n5).compareTo("Display Name") == 0) {
                                    this.currentForm.setItemText(n5, this.selectedContact.displayName);
                                }
                                else if (this.currentForm.getItemLabel(n5).compareTo("mig33 Username") == 0 && this.selectedContact.username != null) {
                                    this.currentForm.setItemText(n5, this.selectedContact.username);
                                }
                                else if (this.currentForm.getItemLabel(n5).compareTo("Mobile Number") == 0) {
                                    this.currentForm.setItemText(n5, this.selectedContact.mobileNumber);
                                }
                                else if (this.currentForm.getItemLabel(n5).compareTo("MSN Username") == 0) {
                                    this.currentForm.setItemText(n5, this.selectedContact.msnUsername);
                                }
                                else if (this.currentForm.getItemLabel(n5).compareTo("Yahoo! ID") == 0) {
                                    this.currentForm.setItemText(n5, this.selectedContact.yahooUsername);
                                }
                                else if (this.currentForm.getItemLabel(n5).compareTo("AIM Username") == 0) {
                                    this.currentForm.setItemText(n5, this.selectedContact.aimUsername);
                                }
                                else if (this.currentForm.getItemLabel(n5).compareTo("Gtalk Username") == 0) {
                                    this.currentForm.setItemText(n5, this.selectedContact.gtalkUsername);
                                }
                            }
                        }
                        MainCanvas2.screenId = 9;
                        this.setMenuMode(0);
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Sign In") == 0) {
                        this.showInfo("Connect", this.getMenuMode(), "Connecting to " + this.getNetworkName());
                        // Each network has its own type code in the request: 85 gives 2, 86 gives
                        // 4, 88 gives 3 and any other code 6.
                        this.connection.sendCallStatus((short)206, (this.imNetwork == 85) ? 2 : ((this.imNetwork == 86) ? 4 : ((this.imNetwork == 88) ? 3 : 6)), 1, MainCanvas2.showOfflineContacts);
                    }
                    else if (itemLabel.compareTo("Sign Out") == 0) {
                        this.showInfo("Disconnect", this.getMenuMode(), "Disconnecting from " + this.getNetworkName());
                        this.connection.sendCallStatus((short)302, (this.imNetwork == 85) ? 2 : ((this.imNetwork == 86) ? 4 : ((this.imNetwork == 88) ? 3 : 6)), -1, false);
                    }
                    else if (itemLabel.compareTo("Add/Edit IM") == 0) {
                        this.loginStage = 2;
                        // Add/Edit IM needs the stored IM details: the first time they are
                        // requested (905), and after that the setup form opens prefilled from
                        // imSettings.
                        if (this.imSettings == null) {
                            this.showInfo("IM Details", this.getMenuMode(), "Retrieving Info...");
                            this.connection.sendEmptyRequest((short)905);
                        }
                        else {
                            if (this.imNetwork == 85) {
                                (this.currentForm = new FormScreen2("MSN Setup", 22, "MSN")).setCredentials((this.imSettings.getString((short)15) != null) ? this.imSettings.getString((short)15) : "", (this.imSettings.getString((short)16) != null) ? this.imSettings.getString((short)16) : "");
                            }
                            else if (this.imNetwork == 86) {
                                (this.currentForm = new FormScreen2("Yahoo! Setup", 22, "Yahoo!")).setCredentials((this.imSettings.getString((short)18) != null) ? this.imSettings.getString((short)18) : "", (this.imSettings.getString((short)19) != null) ? this.imSettings.getString((short)19) : "");
                            }
                            else if (this.imNetwork == 87) {
                                (this.currentForm = new FormScreen2("Gtalk Setup", 22, "Google Talk")).setCredentials((this.imSettings.getString((short)24) != null) ? this.imSettings.getString((short)24) : "", (this.imSettings.getString((short)25) != null) ? this.imSettings.getString((short)25) : "");
                            }
                            else if (this.imNetwork == 88) {
                                (this.currentForm = new FormScreen2("AIM Setup", 22, "AIM")).setCredentials((this.imSettings.getString((short)21) != null) ? this.imSettings.getString((short)21) : "", (this.imSettings.getString((short)22) != null) ? this.imSettings.getString((short)22) : "");
                            }
                            MainCanvas2.screenId = 22;
                            this.setMenuMode(0);
                            this.repaint();
                        }
                    }
                    else if (itemLabel.compareTo("Open Chat Rooms") == 0) {
                        this.roomSearchTerm = null;
                        this.chatRooms.removeAllElements();
                        this.showInfo("Chat Rooms", 0, "Retrieving...");
                        // The room list request includes the recent rooms string.
                        this.connection.sendChatRoomRequest(null, -1, this.readRecentEntries());
                    }
                    else if (itemLabel.compareTo("Open Mail") == 0) {
                        this.openChat(MainCanvas2.mailUrl, null, 48);
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Expand") == 0) {
                        synchronized (this.contactTree) {
                            // Expand passes false and Collapse true for the entry under the
                            // cursor; Collapse also marks the tree dirty.
                            this.contactTree.updateSelection(false, this.contactTree.getCursor());
                        }
                        this.setMenuMode(0);
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Collapse") == 0) {
                        this.contactTree.updateSelection(true, this.contactTree.getCursor());
                        this.contactTree.setDirty(true);
                        this.setMenuMode(0);
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Delete Contact") == 0) {
                        MainCanvas2.formAction = 21;
                        // The warning about desktop IM is added when the contact has any network
                        // handle.
                        this.selectedContact = this.contactTree.getEntry(this.contactTree.getCursor());
                        (this.confirmDialog = new Menu(this, 22, "Delete Contact", this.getMenuMode())).setMessage("You are about to delete \"" + this.selectedContact.displayName + "\" from your contact list." + ((this.selectedContact.msnUsername == null && this.selectedContact.yahooUsername == null && this.selectedContact.aimUsername == null && this.selectedContact.gtalkUsername == null) ? "" : "This will also delete this contact from your desktop IM."));
                        this.setMenuMode(22);
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Delete Group") == 0) {
                        this.selectedGroup = this.contactTree.getEntry(this.contactTree.getCursor());
                        // A group can be deleted only when contactCount is 0 and it is not the
                        // last group.
                        if (this.selectedGroup.contactCount != 0) {
                            this.showPopup("Group must be empty and must not contain hidden contacts.", MainCanvas2.formAction, "Warning", 2, MainCanvas2.screenId, 21);
                        }
                        else if (this.contactTree.getContacts().size() > 1) {
                            MainCanvas2.formAction = 22;
                            (this.confirmDialog = new Menu(this, 22, "Delete Group", this.getMenuMode())).setMessage("You are about to delete the group \"" + this.selectedGroup.groupName + "\" from your contact list.");
                            this.setMenuMode(22);
                        }
                        else {
                            this.showPopup("You must have at least one group.", MainCanvas2.formAction, "Warning", 2, MainCanvas2.screenId, 21);
                        }
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Exit") == 0) {
                        this.showInfo("Logout", 0, "Logging Out...");
                        this.connection.sendEmptyRequest((short)300);
                    }
                    else if (itemLabel.compareTo("About mig33") == 0) {
                        MainCanvas2.screenId = 1;
                        this.setMenuMode(0);
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Make Call") == 0) {
                        // Make Call prefills the destination with a contact's number and the
                        // origin with mobileNumber. When the destination is filled, the selection
                        // moves to the first action item after Origin Number; otherwise it stays
                        // on the empty destination.
                        if (MainCanvas2.accountActivated) {
                            MainCanvas2.screenId = 17;
                            this.setMenuMode(0);
                            this.currentForm = new FormScreen2("Make Call", 17, null);
                            final FormItem3 entry = this.contactTree.getEntry(this.contactTree.getCursor());
                            boolean b = true;
                            for (int n6 = 0; n6 < this.currentForm.itemCount(); ++n6) {
                                if (this.currentForm.getItemType(n6) == 0 || this.currentForm.getItemType(n6) == 3) {
                                    if (this.currentForm.getItemLabel(n6) != null && this.currentForm.getItemLabel(n6).equals("Destination Number")) {
                                        if (entry.kind == 1 && entry.mobileNumber != null) {
                                            this.currentForm.setItemText(n6, entry.mobileNumber);
                                        }
                                        else {
                                            this.currentForm.setSelectedIndex(n6);
                                            b = false;
                                        }
                                    }
                                    else if (this.currentForm.getItemLabel(n6) != null && this.currentForm.getItemLabel(n6).equals("Origin Number")) {
                                        this.currentForm.setItemText(n6, MainCanvas2.mobileNumber);
                                        if (b) {
                                            for (; this.currentForm.getItemType(n6) != 5; ++n6) {}
                                            this.currentForm.setSelectedIndex(n6);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            // Not activated: the info dialog's Continue (formAction 23) opens
                            // activation, and addToContactList true makes that screen return home
                            // afterwards instead of continuing login.
                            MainCanvas2.addToContactList = true;
                            this.confirmDialog = new Menu(this, 22, "Info", this.getMenuMode());
                            this.confirmDialog.setMessage("You need to activate your account first.");
                            this.setMenuMode(22);
                            MainCanvas2.formAction = 23;
                        }
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Add Contact") == 0) {
                        MainCanvas2.screenId = 3;
                        this.setMenuMode(0);
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("Invite Friend") == 0) {
                        MainCanvas2.screenId = 23;
                        this.setMenuMode(0);
                        this.repaint();
                    }
                    else if (itemLabel.compareTo("My Scrapbook") == 0) {
                        if (MainCanvas2.scrapbookUrl == null) {
                            this.showInfo("My Scrapbook", this.getMenuMode(), "Retrieving Info...");
                            this.connection.sendSetting((byte)1, null);
                        }
                        else {
                            this.openChat(MainCanvas2.scrapbookUrl, null, 48);
                            this.repaint();
                        }
                    }
                    else if (itemLabel.compareTo("mig33 Community") == 0) {
                        if (MainCanvas2.communityUrl == null) {
                            this.showInfo("mig33 Community", this.getMenuMode(), "Retrieving Info...");
                            this.connection.sendSetting((byte)5, null);
                        }
                        else {
                            this.openChat(MainCanvas2.communityUrl, null, 48);
                            this.repaint();
                        }
                    }
                    else if (itemLabel.compareTo("Add Group") != 0 && itemLabel.compareTo("Rename Group") != 0) {
                        if (itemLabel.compareTo("Send SMS") == 0) {
                            if (MainCanvas2.accountActivated) {
                                MainCanvas2.formAction = 1;
                                this.selectedContact = null;
                                this.selectedGroup = null;
                                if (this.contactTree.getEntry(this.contactTree.getCursor()).kind == 1) {
                                    this.selectedContact = this.contactTree.getEntry(this.contactTree.getCursor());
                                }
                                this.setMenuMode(0);
                                // SMS uses two text boxes, the message (formAction 1) and then the
                                // number (2); a selected contact supplies the default number.
                                this.showTextBox("SMS Message:", "", 160, 0, 1);
                            }
                            else {
                                MainCanvas2.addToContactList = true;
                                MainCanvas2.formAction = 23;
                                this.confirmDialog = new Menu(this, 22, "Info", this.getMenuMode());
                                this.confirmDialog.setMessage("You need to activate your account first.");
                                this.setMenuMode(22);
                                this.repaint();
                            }
                        }
                        else if (itemLabel.compareTo("Settings") == 0) {
                            this.setMenuMode(3);
                            this.settingsMenu.show();
                            // Item 3 shows the connection type actually in use.
                            this.settingsMenu.setItem(3, -1, "Current Conn.", (byte)2, (Midlet.state == Midlet.STATE_OFFLINE) ? "HTTP" : "TCP", -1, null);
                            this.repaint();
                        }
                        else if (itemLabel.compareTo("Move to Group") == 0) {
                            this.selectedContact = this.contactTree.getEntry(this.contactTree.getCursor());
                            this.showGroupMenu("Add to Group", this.getMenuMode());
                            this.setMenuMode(8);
                            this.repaint();
                        }
                        else if (itemLabel.compareTo("Set Presence") == 0) {
                            (this.currentMenu = new Menu(this, 9, "Presence", 0)).addItem(8, "Online", (byte)1, null, 1);
                            this.currentMenu.addItem(9, "Away", (byte)1, null, 4);
                            this.currentMenu.addItem(10, "Busy", (byte)1, null, 3);
                            this.currentMenu.addItem(11, "Appear Offline", (byte)1, null, 99);
                            this.setMenuMode(9);
                            this.repaint();
                        }
                        else if (itemLabel.compareTo("Other IM") == 0) {
                            this.buildImMenu();
                            this.repaint();
                        }
                        else if (itemLabel.compareTo("Save Password") == 0) {
                            // Toggles by reading the stored value, saving its opposite, and
                            // reading again for the label.
                            saveSetting(1, (readSetting(1) == 1) ? 0 : 1);
                            this.settingsMenu.setItem(0, -1, "Save Password", (byte)1, (readSetting(1) == 1) ? "ON" : "OFF", -1, null);
                            this.setMenuMode(3);
                            this.repaint();
                        }
                        else if (itemLabel.compareTo("Sound") == 0) {
                            saveSetting(2, (readSetting(2) == 1) ? 0 : 1);
                            this.settingsMenu.setItem(1, -1, "Sound", (byte)1, (readSetting(2) == 1) ? "ON" : "OFF", -1, null);
                            this.setMenuMode(3);
                            this.repaint();
                        }
                        else if (itemLabel.compareTo("Emoticons") == 0) {
                            MainCanvas2.emoticonsOn = ((MainCanvas2.emoticonsOn == 1) ? 0 : 1);
                            saveSetting(11, MainCanvas2.emoticonsOn);
                            this.settingsMenu.setItem(4, -1, "Emoticons", (byte)1, (MainCanvas2.emoticonsOn == 1) ? "ON" : "OFF", -1, null);
                            this.setMenuMode(3);
                            this.repaint();
                        }
                        else if (itemLabel.compareTo("Clear Cache") == 0) {
                            this.showInfo("Clear Cache", this.getMenuMode(), "Processing...");
                            // run performs the clearing on its next pass and then closes the
                            // progress popup.
                            MainCanvas2.clearingCache = true;
                            this.repaint();
                        }
                        else if (itemLabel.compareTo("My Account") == 0) {
                            if (MainCanvas2.accountUrl == null) {
                                this.showInfo("My Account", this.getMenuMode(), "Retrieving Info...");
                                this.connection.sendSetting((byte)4, null);
                            }
                            else {
                                this.openChat(MainCanvas2.accountUrl, null, 48);
                                this.repaint();
                            }
                        }
                        else if (itemLabel.compareTo("My Profile") == 0) {
                            if (MainCanvas2.profileUrl == null) {
                                this.showInfo("My Profile", this.getMenuMode(), "Retrieving Info...");
                                this.connection.sendSetting((byte)3, null);
                            }
                            else {
                                this.openChat(MainCanvas2.profileUrl, null, 48);
                                this.repaint();
                            }
                        }
                        else if (itemLabel.compareTo("Remove IM") == 0) {
                            MainCanvas2.formAction = 30;
                            (this.confirmDialog = new Menu(this, 22, "Remove IM", 24)).setMessage("Removing " + this.getNetworkName() + " IM will remove all " + this.getNetworkName() + " contacts as well as your login details for that messenger.");
                            this.setMenuMode(22);
                            this.repaint();
                        }
                        else if (itemLabel.compareTo("Blocked Users") == 0) {
                            this.showInfo("Blocked Users", this.getMenuMode(), "Retrieving...");
                            this.connection.sendNamedRequest();
                        }
                        else if (itemLabel.compareTo("Camera Settings") == 0 || itemLabel.compareTo("Camera Retest") == 0) {
                            if (itemLabel.compareTo("Camera Retest") == 0) {
                                // Retest forgets the calibration result so the test runs again.
                                saveSetting(9, 0);
                            }
                            MainCanvas2.cameraStep = 1;
                            if (readSetting(9) == 0) {
                                MainCanvas2.cameraCalibrating = true;
                                (this.currentMenu = new Menu(this, 40, "Camera Settings", 3)).setMessage("Please wait.. " + MainCanvas2.cameraStep * 10 + "%");
                                this.setMenuMode(40);
                                // Wakes run so calibration starts at once instead of after its 30
                                // s wait.
                                synchronized (this) {
                                    try {
                                        this.notify();
                                    }
                                    catch (Exception ex8) {}
                                }
                            }
                            else {
                                this.buildCameraMenu();
                                this.repaint();
                            }
                        }
                    }
                    else {
                        // Add Group and Rename Group share one text box; formAction 0 or 10
                        // decides which request Continue sends.
                        if (itemLabel.compareTo("Add Group") == 0) {
                            MainCanvas2.formAction = 0;
                        }
                        else if (itemLabel.compareTo("Rename Group") == 0) {
                            MainCanvas2.formAction = 10;
                            this.selectedGroup = this.contactTree.getEntry(this.contactTree.getCursor());
                        }
                        this.setMenuMode(0);
                        this.showTextBox(itemLabel.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0, MainCanvas2.formAction);
                    }
                }
            }
            else {
                this.session.editSelected();
                MainCanvas2.cancelRequested = false;
                this.repaint();
            }
        }
        else if (command == this.writeCommand) {
            // Write opens a fresh message box for the current chat; Insert Username is offered
            // only in group (2) and room (3) chats.
            MainCanvas2.formAction = 7;
            this.setMenuMode(0);
            this.inputBox = new TextBox("", "", 320, 0);
            this.inputBox.addCommand(this.sendCommand);
            this.inputBox.addCommand(this.backCommand);
            this.inputBox.addCommand(this.insertEmoticonCommand);
            if (this.contactList.getItem(this.contactList.getSelectedIndex()).getChatType() == 2 || this.contactList.getItem(this.contactList.getSelectedIndex()).getChatType() == 3) {
                this.inputBox.addCommand(this.insertUsernameCommand);
            }
            this.inputBox.setCommandListener(this);
            this.inputBox.setTitle("Write Message:");
            this.display.setCurrent(this.inputBox);
            this.primaryCommand = this.sendCommand;
        }
        else if (command == this.cancelCommand) {
            // The history key first drops a pending cancel choice; otherwise it reopens the
            // previous page from history.
            if (MainCanvas2.cancelRequested) {
                MainCanvas2.cancelRequested = false;
            }
            else {
                final String previous = this.session.popHistory();
                if (previous != null) {
                    this.openChat(previous, null, 48);
                }
            }
        }
        else if (command != this.continueCommand && command != this.sendCommand) {
            if (command == this.finishCommand) {
                // Finish on the group picker completes the step that opened it, using the picked
                // group's id.
                if (MainCanvas2.screenId == 3) {
                    if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")) {
                        this.showInfo("Add Contact", 8, "Processing...");
                        // The display name is the text box content, and the number was kept in
                        // inputBuffer by the earlier step.
                        this.connection.addContact(this.inputBox.getString(), MainCanvas2.inputBuffer, null, null, null, null, null, this.groupPickerMenu.getItemId(this.groupPickerMenu.getSelectedIndex()), false);
                    }
                }
                else if (MainCanvas2.screenId == 10) {
                    this.showInfo("Move to Group", 8, "Processing...");
                    this.connection.moveToGroup(this.selectedContact.contactId, this.groupPickerMenu.getItemId(this.groupPickerMenu.getSelectedIndex()));
                }
                else if (MainCanvas2.screenId == 4) {
                    this.showInfo("Add Contact", 0, "Processing...");
                    this.connection.addContact(null, null, MainCanvas2.inputBuffer, null, null, null, null, this.groupPickerMenu.getItemId(this.groupPickerMenu.getSelectedIndex()), MainCanvas2.addToContactList);
                }
                else if (MainCanvas2.screenId == 8) {
                    final String[] request = (String[])this.contactRequests.firstElement();
                    this.showInfo("Accept Contact", 0, "Processing...");
                    this.connection.acceptContact(request[0], MainCanvas2.addToContactList, MainCanvas2.shareMobile, this.groupPickerMenu.getItemId(this.groupPickerMenu.getSelectedIndex()));
                }
            }
            else if (command == this.editCommand) {
                // Edit opens a text box for the selected field, or toggles a checkbox item (type
                // 6) in place.
                MainCanvas2.formAction = 50;
                switch (MainCanvas2.screenId) {
                    case 4:
                    case 9:
                    case 15:
                    case 22:
                    case 30: {
                        final int itemType = this.currentForm.getItemType(this.currentForm.getSelectedIndex());
                        // Types 0, 16 and 1 are text fields; the details, login and IM setup forms
                        // get their own formAction so Continue knows where the text goes.
                        if (itemType != 0 && itemType != 16 && itemType != 1) {
                            if (itemType == 6) {
                                this.currentForm.setChecked(this.currentForm.getSelectedIndex(), !this.currentForm.isChecked(this.currentForm.getSelectedIndex()));
                                this.repaint();
                            }
                            break;
                        }
                        if (MainCanvas2.screenId == 9) {
                            MainCanvas2.formAction = 11;
                        }
                        else if (MainCanvas2.screenId == 15) {
                            MainCanvas2.formAction = 9;
                        }
                        else if (MainCanvas2.screenId == 22) {
                            MainCanvas2.formAction = 25;
                        }
                        // Constraint 3 is TextField.PHONENUMBER and 65536 is TextField.PASSWORD;
                        // the registration form shows its password as plain text.
                        this.showTextBox(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()), (this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) != null) ? this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) : "", 320, this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number") ? 3 : ((this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Password") && MainCanvas2.screenId != 30) ? 65536 : 0), MainCanvas2.formAction);
                        break;
                    }
                    case 8: {
                        this.alertForm.setChecked(this.alertForm.getSelectedIndex(), !this.alertForm.isChecked(this.alertForm.getSelectedIndex()));
                        this.repaint();
                        break;
                    }
                    default: {
                        // Other forms default to formAction 27. Make Call, Resend Code and Forgot
                        // Details use phone-number input, and the Port field uses numeric input
                        // (2).
                        MainCanvas2.formAction = 27;
                        int constraints = 0;
                        if (MainCanvas2.screenId == 23) {
                            if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")) {
                                constraints = 3;
                            }
                        }
                        else if (MainCanvas2.screenId == 17) {
                            if (this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 6) {
                                this.currentForm.setChecked(this.currentForm.getSelectedIndex(), !this.currentForm.isChecked(this.currentForm.getSelectedIndex()));
                                this.repaint();
                                return;
                            }
                            MainCanvas2.formAction = 6;
                            constraints = 3;
                        }
                        else if (MainCanvas2.screenId == 40) {
                            MainCanvas2.formAction = 15;
                            constraints = 3;
                        }
                        else if (MainCanvas2.screenId == 14) {
                            MainCanvas2.formAction = 24;
                            constraints = 3;
                        }
                        else if (MainCanvas2.screenId == 13 && this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Port")) {
                            constraints = 2;
                        }
                        this.showTextBox(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()), (this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) != null) ? this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) : "", 320, constraints, MainCanvas2.formAction);
                        break;
                    }
                }
            }
            else if (command == this.exitCommand) {
                // Exit from the login, connection or first-run screens leaves the app; anywhere
                // else it first sends the logout request 300.
                if (MainCanvas2.screenId != 15 && MainCanvas2.screenId != 42 && MainCanvas2.screenId != 49) {
                    this.showInfo("Logout", 0, "Logging Out...");
                    this.connection.sendEmptyRequest((short)300);
                }
                else {
                    this.midlet.exitToBrowser();
                }
            }
        }
        else if (this.menuMode > 0) {
            // Continue with a popup open: formAction says what the popup was confirming.
            switch (MainCanvas2.formAction) {
                case 12:
                case 16: {
                    this.setMenuMode(0);
                    // 12 returns to the login screen, and 16 only closes the popup.
                    if (MainCanvas2.formAction == 12) {
                        MainCanvas2.screenId = 15;
                    }
                    break;
                }
                case 14: {
                    // The announcement text is cleared before login continues at stage 3, so it is
                    // not shown again.
                    MainCanvas2.announcementText = null;
                    this.setMenuMode(0);
                    MainCanvas2.formAction = 0;
                    this.advanceLogin(3);
                    break;
                }
                case 15: {
                    if (this.hasInput()) {
                        this.stripTrailingNull();
                        this.showInfo("Resend Code", 0, "Requesting Authentication Code...");
                        this.connection.sendRequest((short)205, this.inputBox.getString());
                    }
                    return;
                }
                case 18: {
                    // addToContactList true means activation was reached from a menu, so Continue
                    // returns home rather than continuing login.
                    if (!MainCanvas2.addToContactList) {
                        this.advanceLogin(1);
                        break;
                    }
                    MainCanvas2.addToContactList = false;
                    MainCanvas2.screenId = 10;
                    this.setMenuMode(0);
                    break;
                }
                case 19: {
                    this.setMenuMode(3);
                    break;
                }
                case 20: {
                    this.advanceLogin(1);
                    break;
                }
                case 21: {
                    this.showInfo("Delete Contact", 0, "Processing...");
                    // Deletes the contact chosen when the dialog opened.
                    this.connection.sendIdRequest((short)406, this.selectedContact.contactId);
                    return;
                }
                case 22: {
                    this.showInfo("Delete Group", 0, "Processing...");
                    this.connection.sendIdRequest((short)409, this.selectedGroup.groupId);
                    return;
                }
                case 23: {
                    MainCanvas2.screenId = 41;
                    this.setMenuMode(0);
                    break;
                }
                case 28: {
                    this.setMenuMode(0);
                    // Call-through: the number is handed to the phone.
                    this.callPhone(MainCanvas2.inputBuffer);
                    break;
                }
                case 29: {
                    this.showInfo("Make Call", 0, "Request Call Back...");
                    this.connection.makeCall(MainCanvas2.inputBuffer, MainCanvas2.secondaryInput, 0, 1);
                    break;
                }
                case 30: {
                    // Remove IM sends empty username and password values for the network and then
                    // saves the settings.
                    this.loginStage = 3;
                    if (this.imSettings == null) {
                        this.imSettings = new AttributeSet((short)906);
                    }
                    if (this.imNetwork == 85) {
                        this.showInfo("Remove IM", this.getMenuMode(), "Remove MSN...");
                        this.imSettings.addAttribute(new TaggedValue((short)15, ""));
                        this.imSettings.addAttribute(new TaggedValue((short)16, ""));
                    }
                    else if (this.imNetwork == 86) {
                        this.showInfo("Remove IM", this.getMenuMode(), "Remove YAHOO...");
                        this.imSettings.addAttribute(new TaggedValue((short)18, ""));
                        this.imSettings.addAttribute(new TaggedValue((short)19, ""));
                    }
                    else if (this.imNetwork == 88) {
                        this.showInfo("Remove IM", this.getMenuMode(), "Remove AIM...");
                        this.imSettings.addAttribute(new TaggedValue((short)21, ""));
                        this.imSettings.addAttribute(new TaggedValue((short)22, ""));
                    }
                    else if (this.imNetwork == 87) {
                        this.showInfo("Remove IM", this.getMenuMode(), "Remove GTalk...");
                        this.imSettings.addAttribute(new TaggedValue((short)24, ""));
                        this.imSettings.addAttribute(new TaggedValue((short)25, ""));
                    }
                    this.connection.saveImSettings();
                    break;
                }
                case 35: {
                    this.showInfo("Block User", 29, "Processing...");
                    this.connection.sendBoolSetting(this.contactList.getItem(this.contactList.getSelectedIndex()).getContactName(), true);
                    break;
                }
                case 38: {
                    // The typed username, lowercased, must match one of the listed names from
                    // index 2 on before a chat opens.
                    if (this.hasInput() && this.currentMenu != null) {
                        boolean found = false;
                        for (int i = 2; i < this.currentMenu.size(); ++i) {
                            if (this.inputBox.getString().toLowerCase().equals(this.currentMenu.getItemLabel(i))) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            (MainCanvas2.newContact = new FormItem3(this.inputBox.getString().toLowerCase(), 1, 1, 0)).setProperty(57, this.inputBox.getString().toLowerCase());
                            this.contactList.upsertContact(MainCanvas2.newContact, 1, 1);
                            this.display.setCurrent(this);
                        }
                    }
                    break;
                }
                case 43: {
                    // Returns to the menu mode stored in the notification popup.
                    this.setMenuMode(this.notificationPopup.getSelectedId());
                    break;
                }
                case 46: {
                    this.setMenuMode(0);
                    // Closes the popup, then runs Continue again for the screen below.
                    this.commandAction(this.continueCommand, this);
                    break;
                }
            }
            this.repaint();
        }
        else if (this.display.getCurrent() == this.inputBox) {
            // Continue or Send in a text box, by formAction.
            switch (MainCanvas2.formAction) {
                case 0:
                case 8:
                case 10: {
                    // Empty input keeps the box on screen, because these cases return before the
                    // display switches back.
                    if (this.hasInput()) {
                        if (MainCanvas2.formAction == 0) {
                            this.showInfo("Add Group", 0, "Processing...");
                            this.connection.addGroup(this.inputBox.getString());
                        }
                        else if (MainCanvas2.formAction == 10) {
                            this.showInfo("Update", 0, "Processing...");
                            this.connection.renameGroup(this.inputBox.getString(), this.selectedGroup.groupId);
                        }
                        else if (MainCanvas2.formAction == 8) {
                            this.showInfo("Send Mail", 0, "Processing...");
                            this.connection.sendMessage((short)9, this.selectedContact.username, this.selectedContact.contactId, this.inputBox.getString(), null, (short)1);
                        }
                    }
                    return;
                }
                case 1: {
                    // First SMS step: the text is kept and the number asked for, prefilled with
                    // the contact's mobile.
                    MainCanvas2.inputBuffer = this.inputBox.getString();
                    this.showTextBox("Mobile Number", (this.selectedContact != null && this.selectedContact.mobileNumber != null) ? this.selectedContact.mobileNumber : "", 320, 3, 2);
                    return;
                }
                case 2: {
                    if (this.hasInput()) {
                        this.stripTrailingNull();
                        this.showInfo("SMS", 0, "Sending SMS...");
                        // Second step: the box holds the number and inputBuffer holds the text.
                        this.connection.sendMessage((short)2, this.inputBox.getString(), -1, MainCanvas2.inputBuffer, null, (short)1);
                    }
                    return;
                }
                case 4: {
                    if (this.hasInput()) {
                        this.stripTrailingNull();
                        MainCanvas2.inputBuffer = this.inputBox.getString();
                        this.showTextBox("Display Name", "", 320, 0, 5);
                    }
                    return;
                }
                case 5: {
                    // A blank display name keeps the box; otherwise the picker appears when there
                    // is more than one group.
                    if (this.inputBox.getString() != null && !this.inputBox.getString().trim().equals("")) {
                        if (this.showGroupMenu("Add to Group", this.getMenuMode()) > 1) {
                            this.setMenuMode(8);
                            break;
                        }
                        this.showInfo("Add Contact", 0, "Processing...");
                        this.connection.addContact(this.inputBox.getString(), MainCanvas2.inputBuffer, null, null, null, null, null, this.groupPickerMenu.getItemId(0), false);
                        return;
                    }
                    return;
                }
                case 6:
                case 9:
                case 11:
                case 15:
                case 24:
                case 25:
                case 27: {
                    // A box titled Username is stored in lowercase; other fields are stored as
                    // typed, minus a trailing '\0' in phone inputs.
                    if (this.inputBox.getTitle().equals("Username")) {
                        this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.inputBox.getString().toLowerCase());
                        break;
                    }
                    this.stripTrailingNull();
                    this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.inputBox.getString());
                    break;
                }
                case 7: {
                    // Messages are trimmed, and ones starting with '/' are sent but not echoed
                    // into the chat. Rooms get a room message, contacts with an id a message by
                    // id, and the rest a message by name.
                    final String message = this.inputBox.getString().trim();
                    if (message.length() > 0) {
                        synchronized (this.contactList) {
                            MainCanvas2.chatItemSelected = this.contactList.getItem(this.contactList.getSelectedIndex());
                            if (!message.startsWith("/")) {
                                MainCanvas2.chatItemSelected.addMessage(0, GatewayClient.credentials[0], message, this.wordLists.matchKeywords(message), (short)1, -1, -1);
                            }
                            if (MainCanvas2.chatItemSelected.getRoomName() != null) {
                                this.connection.sendRoomMessage((short)MainCanvas2.chatItemSelected.getImType(), MainCanvas2.chatItemSelected.getRoomName(), message, MainCanvas2.chatItemSelected.getChatType(), null, (short)1);
                            }
                            else if (MainCanvas2.chatItemSelected.getContactId() != -1) {
                                this.connection.sendMessage((short)MainCanvas2.chatItemSelected.getImType(), MainCanvas2.chatItemSelected.getRecipient(), MainCanvas2.chatItemSelected.getContactId(), message, null, (short)1);
                            }
                            else if (MainCanvas2.chatItemSelected.getContactName() != null) {
                                this.connection.sendMessage((short)MainCanvas2.chatItemSelected.getImType(), MainCanvas2.chatItemSelected.getContactName(), -1, message, null, (short)1);
                            }
                        }
                        MainCanvas2.screenId = 6;
                        break;
                    }
                    return;
                }
                case 13: {
                    if (this.hasInput()) {
                        this.showInfo("Authenticate Account", 0, "Processing...");
                        this.connection.sendRequest((short)204, this.inputBox.getString());
                    }
                    break;
                }
                case 31: {
                    if (this.hasInput()) {
                        this.showInfo("Add Contact", 0, "Processing...");
                        // Adds an IM contact on the network named by the selected form item, with
                        // the handle in that network's argument position.
                        if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("MSN")) {
                            this.connection.addContact(null, null, null, null, this.inputBox.getString().trim(), null, null, -1, false);
                        }
                        else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Yahoo!")) {
                            this.connection.addContact(null, null, null, null, null, this.inputBox.getString().trim(), null, -1, false);
                        }
                        else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Google Talk")) {
                            this.connection.addContact(null, null, null, null, null, null, this.inputBox.getString().trim(), -1, false);
                        }
                        else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("AIM")) {
                            this.connection.addContact(null, null, null, this.inputBox.getString().trim(), null, null, null, -1, false);
                        }
                    }
                    return;
                }
                case 47: {
                    this.session.setSelectedText(this.inputBox.getString());
                    break;
                }
                case 50: {
                    // Form edits store username fields in lowercase.
                    if (!this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("mig33 Username") && !this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Recipient username")) {
                        this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.inputBox.getString());
                        break;
                    }
                    this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.inputBox.getString().toLowerCase());
                    break;
                }
            }
            // Every case that breaks rather than returns comes back to the canvas.
            this.display.setCurrent(this);
            this.repaint();
        }
        else {
            // Continue on the canvas, by screen.
            switch (MainCanvas2.screenId) {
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
                case 41: {
                    // The error popup is created first so that validation can fill in its message.
                    this.errorPopup = new Menu(this, 21, "Error", 0);
                    final String selectedLabel = this.currentForm.getItemLabel(this.currentForm.getSelectedIndex());
                    // Help items request a help topic per screen; Make Call has two topics
                    // depending on callThroughReady.
                    if (selectedLabel.compareTo("Help?") == 0) {
                        if (MainCanvas2.screenId == 17) {
                            this.showInfo("Make Call", 0, "Retrieving help...");
                            if (MainCanvas2.callThroughReady) {
                                this.connection.requestHelp(34);
                            }
                            else {
                                this.connection.requestHelp(4);
                            }
                        }
                        else if (MainCanvas2.screenId == 30) {
                            this.showInfo("Registration", 0, "Retrieving help...");
                            this.connection.requestHelp(5);
                        }
                        else if (MainCanvas2.screenId == 11) {
                            this.showInfo("Create Room", 0, "Retrieving help...");
                            this.connection.requestHelp(2);
                        }
                        else if (MainCanvas2.screenId == 34) {
                            this.showInfo("Search Room", 0, "Retrieving help...");
                            this.connection.requestHelp(1);
                        }
                    }
                    else if (selectedLabel.equals("mig33")) {
                        MainCanvas2.screenId = 4;
                    }
                    else {
                        // Action items open their text box or screen directly instead of
                        // validating the form.
                        if (selectedLabel.equals("Mobile Number") && this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 5) {
                            this.showTextBox("Mobile Number", "", 320, 3, 4);
                            return;
                        }
                        if (selectedLabel.equals("MSN")) {
                            this.showTextBox("MSN Username", "", 320, 0, 31);
                            return;
                        }
                        if (selectedLabel.equals("AIM")) {
                            this.showTextBox("AIM Username", "", 320, 0, 31);
                            return;
                        }
                        if (selectedLabel.equals("Google Talk")) {
                            this.showTextBox("Gtalk Username", "", 320, 0, 31);
                            return;
                        }
                        if (selectedLabel.equals("Yahoo!") && MainCanvas2.screenId == 3) {
                            this.showTextBox("Yahoo! ID", "", 320, 0, 31);
                            return;
                        }
                        if (selectedLabel.equals("Connection Type")) {
                            MainCanvas2.connectionTypeChosen = true;
                            MainCanvas2.screenId = 42;
                            this.repaint();
                            return;
                        }
                        if (selectedLabel.equals("Enter Code")) {
                            this.showTextBox("Enter Code", "", 320, 2, 13);
                            return;
                        }
                        if (selectedLabel.equals("Resend Code")) {
                            MainCanvas2.screenId = 40;
                        }
                        else if (selectedLabel.equals("Remind me later")) {
                            if (!MainCanvas2.addToContactList) {
                                this.advanceLogin(2);
                            }
                            else {
                                MainCanvas2.addToContactList = false;
                                MainCanvas2.screenId = 10;
                            }
                        }
                        else if (selectedLabel.equals("Forgot Details")) {
                            MainCanvas2.screenId = 14;
                        }
                        else if (!selectedLabel.equals("Register")) {
                            // Collect and validate the form fields before submitting.
                            MainCanvas2.loginValid = true;
                            MainCanvas2.shareMobileChecked = false;
                            MainCanvas2.usernameField = null;
                            MainCanvas2.passwordField = null;
                            MainCanvas2.mobileField = null;
                            MainCanvas2.destinationField = null;
                            MainCanvas2.originField = null;
                            MainCanvas2.roomNameField = null;
                            MainCanvas2.mig33UsernameField = null;
                            MainCanvas2.displayNameField = null;
                            MainCanvas2.msnUsernameField = null;
                            MainCanvas2.aimUsernameField = null;
                            MainCanvas2.yahooIdField = null;
                            MainCanvas2.gtalkUsernameField = null;
                            MainCanvas2.serverField = null;
                            MainCanvas2.portField = null;
                            MainCanvas2.currentFieldName = null;
                            MainCanvas2.currentFieldValue = null;
                            MainCanvas2.currentFieldFilled = false;
                            String securityCode = null;
                            // Each item is checked by type and label, and the first missing
                            // required value stops the loop with its message in the error popup.
                            // Checkbox items (type 6) are saved to settings during the loop, so
                            // they persist even when a later field fails.
                            for (int i = 0; i < this.currentForm.itemCount(); ++i) {
                                MainCanvas2.currentFieldName = this.currentForm.getItemLabel(i);
                                MainCanvas2.currentFieldValue = this.currentForm.getItemValue(i);
                                MainCanvas2.currentFieldFilled = (MainCanvas2.currentFieldValue != null && MainCanvas2.currentFieldValue.length() > 0);
                                // Types 0, 16 and 3 are read as text fields by label, type 1 is a
                                // password field and type 6 a checkbox identified by its value.
                                if (this.currentForm.getItemType(i) != 0 && this.currentForm.getItemType(i) != 16 && this.currentForm.getItemType(i) != 3) {
                                    if (this.currentForm.getItemType(i) == 1) {
                                        if (MainCanvas2.currentFieldName.equals("Password")) {
                                            if (!MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.loginValid = false;
                                                this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                break;
                                            }
                                            MainCanvas2.passwordField = MainCanvas2.currentFieldValue;
                                            if (MainCanvas2.screenId == 15) {
                                                MainCanvas2.passwordField = MainCanvas2.currentFieldValue.toString();
                                            }
                                        }
                                    }
                                    else if (this.currentForm.getItemType(i) == 6) {
                                        if (this.currentForm.getItemValue(i).equals("TC")) {
                                            if (!this.currentForm.isChecked(i)) {
                                                MainCanvas2.loginValid = false;
                                                this.errorPopup.updateMessage("You must agree to the terms and conditions.");
                                                break;
                                            }
                                        }
                                        else if (this.currentForm.getItemValue(i).equals("Share Mobile")) {
                                            MainCanvas2.shareMobileChecked = this.currentForm.isChecked(i);
                                        }
                                        else if (this.currentForm.getItemValue(i).equals("Save Password")) {
                                            saveSetting(1, this.currentForm.isChecked(i) ? 1 : 0);
                                            this.settingsMenu.setItem(0, -1, "Save Password", (byte)1, (readSetting(1) == 1) ? "ON" : "OFF", -1, null);
                                        }
                                        else if (this.currentForm.getItemValue(i).equals("Sign in as Invisible")) {
                                            saveSetting(13, this.currentForm.isChecked(i) ? 1 : 0);
                                        }
                                        else if (this.currentForm.getItemValue(i).equals("Call-through")) {
                                            // Call-through is stored as 2 when checked and 1 when
                                            // not, matching readSetting's default of 2.
                                            saveSetting(15, this.currentForm.isChecked(i) ? 2 : 1);
                                        }
                                        else {
                                            // Any other checkbox is a network or the offline
                                            // option, mapped to settings 4, 5, 7, 3 or 6.
                                            int settingId;
                                            if (this.currentForm.getItemLabel(i).equals("MSN")) {
                                                settingId = 4;
                                            }
                                            else if (this.currentForm.getItemLabel(i).equals("Yahoo!")) {
                                                settingId = 5;
                                            }
                                            else if (this.currentForm.getItemLabel(i).equals("AIM")) {
                                                settingId = 7;
                                            }
                                            else if (this.currentForm.getItemLabel(i).equals("Google Talk")) {
                                                settingId = 3;
                                            }
                                            else {
                                                settingId = 6;
                                            }
                                            saveSetting(settingId, this.currentForm.isChecked(i) ? 1 : 0);
                                            if (this.currentForm.getItemLabel(i).equals("Show offline contacts")) {
                                                MainCanvas2.showOfflineContacts = this.currentForm.isChecked(i);
                                            }
                                        }
                                    }
                                }
                                else if (!MainCanvas2.currentFieldName.equals("Username") && !MainCanvas2.currentFieldName.equals("Recipient username")) {
                                    if (!MainCanvas2.currentFieldName.equals("Display Name") && !MainCanvas2.currentFieldName.equals("Your name")) {
                                        if (MainCanvas2.currentFieldName.equals("mig33 Username")) {
                                            if (MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.mig33UsernameField = MainCanvas2.currentFieldValue;
                                            }
                                            else if (MainCanvas2.screenId != 9) {
                                                MainCanvas2.loginValid = false;
                                                this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                break;
                                            }
                                        }
                                        else if (MainCanvas2.currentFieldName.equals("MSN Username")) {
                                            if (MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.msnUsernameField = MainCanvas2.currentFieldValue;
                                            }
                                        }
                                        else if (MainCanvas2.currentFieldName.equals("AIM Username")) {
                                            if (MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.aimUsernameField = MainCanvas2.currentFieldValue;
                                            }
                                        }
                                        else if (MainCanvas2.currentFieldName.equals("Gtalk Username")) {
                                            if (MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.gtalkUsernameField = MainCanvas2.currentFieldValue;
                                            }
                                        }
                                        else if (MainCanvas2.currentFieldName.equals("Yahoo! ID")) {
                                            if (MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.yahooIdField = MainCanvas2.currentFieldValue;
                                            }
                                        }
                                        else if (MainCanvas2.currentFieldName.equals("Password")) {
                                            if (!MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.loginValid = false;
                                                this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                break;
                                            }
                                            MainCanvas2.passwordField = MainCanvas2.currentFieldValue;
                                        }
                                        else if (MainCanvas2.currentFieldName.equals("Enter Security Code")) {
                                            if (!MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.loginValid = false;
                                                this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                break;
                                            }
                                            securityCode = MainCanvas2.currentFieldValue;
                                        }
                                        else if (MainCanvas2.currentFieldName.equals("Mobile Number")) {
                                            if (MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.mobileField = MainCanvas2.currentFieldValue;
                                            }
                                            else if (MainCanvas2.screenId != 9) {
                                                MainCanvas2.loginValid = false;
                                                this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                break;
                                            }
                                        }
                                        else if (MainCanvas2.currentFieldName.equals("Destination Number")) {
                                            if (!MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.loginValid = false;
                                                this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                break;
                                            }
                                            MainCanvas2.destinationField = MainCanvas2.currentFieldValue;
                                        }
                                        else if (MainCanvas2.currentFieldName.equals("Origin Number")) {
                                            if (!MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.loginValid = false;
                                                this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                break;
                                            }
                                            MainCanvas2.originField = MainCanvas2.currentFieldValue;
                                        }
                                        else if (!MainCanvas2.currentFieldName.equals("Room Name") && !MainCanvas2.currentFieldName.equals("New room name")) {
                                            if (MainCanvas2.currentFieldName.equals("Server")) {
                                                if (!MainCanvas2.currentFieldFilled) {
                                                    MainCanvas2.loginValid = false;
                                                    this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                    break;
                                                }
                                                MainCanvas2.serverField = MainCanvas2.currentFieldValue;
                                            }
                                            else if (MainCanvas2.currentFieldName.equals("Port")) {
                                                if (!MainCanvas2.currentFieldFilled) {
                                                    MainCanvas2.loginValid = false;
                                                    this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                    break;
                                                }
                                                MainCanvas2.portField = MainCanvas2.currentFieldValue;
                                            }
                                        }
                                        else {
                                            if (!MainCanvas2.currentFieldFilled) {
                                                MainCanvas2.loginValid = false;
                                                this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                                break;
                                            }
                                            MainCanvas2.roomNameField = MainCanvas2.currentFieldValue;
                                        }
                                    }
                                    else {
                                        if (!MainCanvas2.currentFieldFilled) {
                                            MainCanvas2.loginValid = false;
                                            this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                            break;
                                        }
                                        MainCanvas2.displayNameField = MainCanvas2.currentFieldValue;
                                    }
                                }
                                else {
                                    if (!MainCanvas2.currentFieldFilled) {
                                        MainCanvas2.loginValid = false;
                                        this.errorPopup.updateMessage(MainCanvas2.currentFieldName + " is required.");
                                        break;
                                    }
                                    MainCanvas2.usernameField = this.currentForm.getItemValue(i);
                                    // On the login screen the username is also used as the account
                                    // name passed to login.
                                    if (MainCanvas2.screenId == 15) {
                                        MainCanvas2.mig33UsernameField = MainCanvas2.currentFieldValue;
                                    }
                                }
                            }
                            // All required fields present: the screen's request is sent; otherwise
                            // the error popup opens.
                            if (MainCanvas2.loginValid) {
                                switch (MainCanvas2.screenId) {
                                    case 4: {
                                        // Kept for the Finish handler in case the group picker
                                        // opens.
                                        MainCanvas2.inputBuffer = MainCanvas2.mig33UsernameField;
                                        MainCanvas2.addToContactList = MainCanvas2.shareMobileChecked;
                                        if (this.showGroupMenu("Add to Group", this.getMenuMode()) > 1) {
                                            this.setMenuMode(8);
                                            this.repaint();
                                            break;
                                        }
                                        this.showInfo("Add Contact", 0, "Processing...");
                                        this.connection.addContact(null, null, MainCanvas2.mig33UsernameField, null, null, null, null, this.groupPickerMenu.getItemId(0), MainCanvas2.shareMobileChecked);
                                        break;
                                    }
                                    case 9: {
                                        this.showInfo("Update Details", 0, "Processing...");
                                        this.connection.updateContact(MainCanvas2.displayNameField, MainCanvas2.mobileField, MainCanvas2.mig33UsernameField, MainCanvas2.msnUsernameField, MainCanvas2.yahooIdField, MainCanvas2.aimUsernameField, MainCanvas2.gtalkUsernameField, this.selectedContact.contactId, this.selectedContact.groupId);
                                        break;
                                    }
                                    case 11: {
                                        this.showInfo("Create Room", 0, "Processing...");
                                        this.connection.sendRequest((short)705, MainCanvas2.roomNameField);
                                        break;
                                    }
                                    case 13: {
                                        // Manual connection: TCP with the entered host and port,
                                        // tested with request 2.
                                        Midlet.state = Midlet.STATE_CONNECTED;
                                        SocketConnection.host = MainCanvas2.serverField;
                                        SocketConnection.port = MainCanvas2.portField;
                                        this.showInfo("Ping", 0, "Testing Connection...");
                                        this.connection.sendEmptyRequest((short)2);
                                        break;
                                    }
                                    case 14: {
                                        this.showInfo("Forgot Details", 0, "Requesting Info...");
                                        this.connection.requestForgotDetails(MainCanvas2.mobileField);
                                        break;
                                    }
                                    case 15: {
                                        this.showInfo("Login", 0, "Connecting...");
                                        this.connection.login(MainCanvas2.mig33UsernameField, MainCanvas2.passwordField);
                                        break;
                                    }
                                    case 17: {
                                        this.showInfo("Make Call", 0, "Retrieving Info...");
                                        if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Call now")) {
                                            // Call now saves both numbers as recent ones and sends
                                            // the call-through setting when call-through is ready,
                                            // 1 otherwise; Compare Rates sends type 0.
                                            saveStringList("Destination Number", MainCanvas2.destinationField, MainCanvas2.recentDestinations);
                                            saveStringList("Origin Number", MainCanvas2.originField, MainCanvas2.recentOriginNumbers);
                                            this.connection.makeCall(MainCanvas2.originField, MainCanvas2.destinationField, 1, MainCanvas2.callThroughReady ? readSetting(15) : 1);
                                            break;
                                        }
                                        if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Compare Rates")) {
                                            this.connection.makeCall(MainCanvas2.originField, MainCanvas2.destinationField, 1, 0);
                                        }
                                        break;
                                    }
                                    case 22: {
                                        // Each network adds its username, password and a zero flag
                                        // under its own three tag ids before the settings are
                                        // sent.
                                        if (this.imSettings == null) {
                                            this.imSettings = new AttributeSet((short)906);
                                        }
                                        if (this.imNetwork == 85) {
                                            this.showInfo("MSN Setup", this.getMenuMode(), "Processing...");
                                            this.imSettings.addAttribute(new TaggedValue((short)15, MainCanvas2.usernameField));
                                            this.imSettings.addAttribute(new TaggedValue((short)16, MainCanvas2.passwordField));
                                            this.imSettings.addAttribute(new TaggedValue((short)17, (byte)0));
                                        }
                                        else if (this.imNetwork == 86) {
                                            this.showInfo("Yahoo! Setup", this.getMenuMode(), "Processing...");
                                            this.imSettings.addAttribute(new TaggedValue((short)18, MainCanvas2.usernameField));
                                            this.imSettings.addAttribute(new TaggedValue((short)19, MainCanvas2.passwordField));
                                            this.imSettings.addAttribute(new TaggedValue((short)20, (byte)0));
                                        }
                                        else if (this.imNetwork == 87) {
                                            this.showInfo("Gtalk Setup", this.getMenuMode(), "Processing...");
                                            this.imSettings.addAttribute(new TaggedValue((short)24, MainCanvas2.usernameField));
                                            this.imSettings.addAttribute(new TaggedValue((short)25, MainCanvas2.passwordField));
                                            this.imSettings.addAttribute(new TaggedValue((short)26, (byte)0));
                                        }
                                        else if (this.imNetwork == 88) {
                                            this.showInfo("AIM Setup", this.getMenuMode(), "Processing...");
                                            this.imSettings.addAttribute(new TaggedValue((short)21, MainCanvas2.usernameField));
                                            this.imSettings.addAttribute(new TaggedValue((short)22, MainCanvas2.passwordField));
                                            this.imSettings.addAttribute(new TaggedValue((short)23, (byte)0));
                                        }
                                        this.connection.saveImSettings();
                                        break;
                                    }
                                    case 23: {
                                        this.showInfo("Invite Friend", 0, "Processing...");
                                        this.connection.inviteFriend(MainCanvas2.mobileField, MainCanvas2.displayNameField);
                                        break;
                                    }
                                    case 30: {
                                        this.showInfo("Registration", 0, "Registering User...");
                                        // Registration also sends field 2 of the registration
                                        // resources and the security code.
                                        this.connection.register(MainCanvas2.usernameField, MainCanvas2.passwordField, MainCanvas2.mobileField, FormScreen2.resources.getString((short)2), securityCode);
                                        break;
                                    }
                                    case 34: {
                                        this.currentMenu = null;
                                        // The search text is kept for paging.
                                        this.roomSearchTerm = MainCanvas2.roomNameField;
                                        this.showInfo("Search Room", 0, "Retrieving Info...");
                                        this.connection.sendChatRoomRequest(MainCanvas2.roomNameField, -1, null);
                                        break;
                                    }
                                    case 40: {
                                        this.showInfo("Resend Code", 0, "Processing...");
                                        this.connection.sendRequest((short)205, MainCanvas2.mobileField);
                                        break;
                                    }
                                }
                            }
                            else {
                                this.setMenuMode(21);
                            }
                        }
                        else {
                            this.showInfo("Registration", 0, "");
                            this.connection.requestRegistration();
                        }
                    }
                    this.repaint();
                    break;
                }
                case 8: {
                    // Allow reads the two checkboxes, both on unless unchecked, then shows the
                    // picker for several groups or accepts into the first group.
                    if (this.alertForm.getItemLabel(this.alertForm.getSelectedIndex()).equals("Allow")) {
                        MainCanvas2.addToContactList = true;
                        MainCanvas2.shareMobile = true;
                        for (int i = 0; i < this.alertForm.itemCount(); ++i) {
                            if (this.alertForm.getItemType(i) == 6) {
                                if (this.alertForm.getItemValue(i).equals("Add to Contact List")) {
                                    if (!this.alertForm.isChecked(i)) {
                                        MainCanvas2.addToContactList = false;
                                    }
                                }
                                else if (this.alertForm.getItemValue(i).equals("Share Mobile") && !this.alertForm.isChecked(i)) {
                                    MainCanvas2.shareMobile = false;
                                }
                            }
                        }
                        if (this.showGroupMenu("Add to Group", this.getMenuMode()) > 1) {
                            this.setMenuMode(8);
                            this.display.setCurrent(this);
                            this.repaint();
                            break;
                        }
                        this.showInfo("Accept Contact", 0, "Processing...");
                        synchronized (this.contactRequests) {
                            MainCanvas2.acceptedContact = (String[])this.contactRequests.firstElement();
                            this.connection.acceptContact(MainCanvas2.acceptedContact[0], MainCanvas2.addToContactList, MainCanvas2.shareMobile, this.groupPickerMenu.getItemId(0));
                        }
                        break;
                    }
                    if (this.alertForm.getItemLabel(this.alertForm.getSelectedIndex()).equals("Reject")) {
                        this.showInfo("Contact Request", 0, "Processing...");
                        synchronized (this.contactRequests) {
                            final String[] request = (String[])this.contactRequests.firstElement();
                            // Reject sends 414 for the first request and does not remove it from
                            // the queue here.
                            this.connection.sendRequest((short)414, request[0]);
                        }
                        break;
                    }
                    if (this.alertForm.getItemLabel(this.alertForm.getSelectedIndex()).equals("View User")) {
                        synchronized (this.contactRequests) {
                            this.openChat(((String[])this.contactRequests.firstElement())[1], null, 48);
                        }
                        this.repaint();
                        break;
                    }
                    if (this.alertForm.getItemLabel(this.alertForm.getSelectedIndex()).equals("Skip")) {
                        synchronized (this.contactRequests) {
                            // Skip drops only the first request; paint shows the next one on the
                            // home screen.
                            this.contactRequests.removeElementAt(0);
                        }
                        MainCanvas2.screenId = 10;
                        this.setMenuMode(0);
                        this.repaint();
                        break;
                    }
                    if (this.alertForm.getItemLabel(this.alertForm.getSelectedIndex()).equals("Skip All")) {
                        synchronized (this.contactRequests) {
                            this.contactRequests.removeAllElements();
                        }
                        MainCanvas2.screenId = 10;
                        this.setMenuMode(0);
                        this.repaint();
                    }
                    break;
                }
                case 42: {
                    // Manual opens the host and port form. HTTP is saved as the preferred type
                    // (setting 10), while TCP is used for this attempt without being saved.
                    if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Manual")) {
                        MainCanvas2.screenId = 13;
                        this.repaint();
                        return;
                    }
                    if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("HTTP")) {
                        Midlet.state = Midlet.STATE_OFFLINE;
                        saveSetting(10, Midlet.state);
                    }
                    else {
                        Midlet.state = Midlet.STATE_CONNECTED;
                    }
                    this.showInfo("Connection", 0, "Connecting...");
                    this.connection.sendEmptyRequest((short)2);
                    break;
                }
                case 43: {
                    if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Login")) {
                        MainCanvas2.screenId = 15;
                    }
                    else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Registration")) {
                        MainCanvas2.screenId = 30;
                        this.showInfo("Registration", 0, "");
                        this.connection.requestRegistration();
                    }
                    this.repaint();
                    break;
                }
                case 44:
                case 46:
                case 48: {
                    // A page action is a String array whose [0] is the action code. '2' sends the
                    // URL in [1] into the current chat as type 5, '0' and '1' open [1] with [2],
                    // '4' hands [1] to the platform browser, and any other code offers a photo
                    // upload.
                    MainCanvas2.photoResponse = this.session.activateSelected();
                    if (MainCanvas2.photoResponse != null) {
                        if (MainCanvas2.photoResponse[0].equals("2")) {
                            synchronized (this.contactList) {
                                MainCanvas2.chatItemSelected = this.contactList.getItem(this.contactList.getSelectedIndex());
                                MainCanvas2.chatItemSelected.addMessage(0, GatewayClient.credentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
                                if (MainCanvas2.chatItemSelected.getContactId() != -1) {
                                    this.connection.sendMessage((short)MainCanvas2.chatItemSelected.getImType(), MainCanvas2.chatItemSelected.getRecipient(), MainCanvas2.chatItemSelected.getContactId(), MainCanvas2.photoResponse[1], null, (short)5);
                                }
                                else if (MainCanvas2.chatItemSelected.getRoomName() != null) {
                                    this.connection.sendRoomMessage((short)MainCanvas2.chatItemSelected.getImType(), MainCanvas2.chatItemSelected.getRoomName(), MainCanvas2.photoResponse[1], MainCanvas2.chatItemSelected.getChatType(), null, (short)5);
                                }
                                else if (MainCanvas2.chatItemSelected.getContactId() == -1 && MainCanvas2.chatItemSelected.getRoomName() == null) {
                                    this.connection.sendMessage((short)MainCanvas2.chatItemSelected.getImType(), MainCanvas2.chatItemSelected.getRecipient(), MainCanvas2.chatItemSelected.getContactId(), MainCanvas2.photoResponse[1], null, (short)5);
                                }
                            }
                            MainCanvas2.screenId = 6;
                        }
                        else if (!MainCanvas2.photoResponse[0].equals("0") && !MainCanvas2.photoResponse[0].equals("1")) {
                            if (MainCanvas2.photoResponse[0].equals("4")) {
                                try {
                                    this.midlet.platformRequest(MainCanvas2.photoResponse[1]);
                                    this.midlet.exitToBrowser();
                                }
                                catch (Exception ex) {
                                    this.showPopup("Unable to invoke native browser: " + ex.getMessage(), MainCanvas2.formAction, "Error", 0, MainCanvas2.screenId, 21);
                                }
                            }
                            else {
                                this.currentMenu = new Menu(this, 28, "Upload Photos", this.getMenuMode());
                                MainCanvas2.formAction = 26;
                                this.currentMenu.addItem(-1, "From Camera", StringUtil.supportsCapture() ? (byte)1 : (byte)2, null, -1);
                                this.currentMenu.addItem(-1, "From Storage", StringUtil.supportsFileBrowser() ? (byte)1 : (byte)2, null, -1);
                                this.setMenuMode(28);
                            }
                        }
                        else {
                            this.openChat(MainCanvas2.photoResponse[1], MainCanvas2.photoResponse[2], 48);
                        }
                    }
                    this.repaint();
                    break;
                }
                case 45:
                case 47: {
                    // In the picker, Continue first opens the selected file; once an image is
                    // loaded it sends or uploads it.
                    if (MainCanvas2.screenId == 47 && this.photoPicker.mode == 0) {
                        this.photoPicker.select();
                        break;
                    }
                    // formAction -1 sends the image bytes into the current chat as type 2, routed
                    // like a text message.
                    if (MainCanvas2.formAction == -1) {
                        synchronized (this.contactList) {
                            MainCanvas2.chatItemSelected = this.contactList.getItem(this.contactList.getSelectedIndex());
                            MainCanvas2.chatItemSelected.addMessage(0, GatewayClient.credentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
                            if (MainCanvas2.chatItemSelected.getContactId() != -1) {
                                this.connection.sendMessage((short)MainCanvas2.chatItemSelected.getImType(), MainCanvas2.chatItemSelected.getRecipient(), MainCanvas2.chatItemSelected.getContactId(), "Sending Photo in progress...", (MainCanvas2.screenId == 45) ? this.cameraCapture.snapshot : this.photoPicker.imageData, (short)2);
                            }
                            else if (MainCanvas2.chatItemSelected.getRoomName() != null) {
                                this.connection.sendRoomMessage((short)MainCanvas2.chatItemSelected.getImType(), MainCanvas2.chatItemSelected.getRoomName(), null, MainCanvas2.chatItemSelected.getChatType(), (MainCanvas2.screenId == 45) ? this.cameraCapture.snapshot : this.photoPicker.imageData, (short)2);
                            }
                            else if (MainCanvas2.chatItemSelected.getContactId() == -1 && MainCanvas2.chatItemSelected.getRoomName() == null) {
                                this.connection.sendMessage((short)MainCanvas2.chatItemSelected.getImType(), MainCanvas2.chatItemSelected.getRecipient(), MainCanvas2.chatItemSelected.getContactId(), "Sending Photo in progress...", (MainCanvas2.screenId == 45) ? this.cameraCapture.snapshot : this.photoPicker.imageData, (short)2);
                            }
                        }
                        MainCanvas2.screenId = 6;
                    }
                    else if (MainCanvas2.formAction == 26) {
                        // An upload from a page takes its type from the page's selected action,
                        // with 3 sent as 1; without a selected action nothing is sent.
                        short uploadType = 1;
                        if (this.session != null) {
                            final String[] action = this.session.activateSelected();
                            if (action == null) {
                                return;
                            }
                            uploadType = Short.parseShort(action[0]);
                            if (uploadType == 3) {
                                uploadType = 1;
                            }
                        }
                        this.showInfo("Upload Photos", 0, "Processing...");
                        this.connection.uploadPhoto((short)1, (MainCanvas2.screenId == 45) ? this.cameraCapture.snapshot : this.photoPicker.imageData, uploadType);
                        MainCanvas2.screenId = 48;
                        MainCanvas2.formAction = -1;
                    }
                    this.repaint();
                    break;
                }
                case 49: {
                    // The first-run screen leads to the connection type choice.
                    this.currentForm = new FormScreen2("mig33", 42, null);
                    MainCanvas2.screenId = 42;
                    this.repaint();
                    break;
                }
            }
        }
    }
    
    /**
     * Opens a new text box with Continue and Back, with constraints taken as MIDP TextField
     * constraints. formAction is set so Continue and Back know which step the box belongs to, and
     * Continue becomes the primary command.
     */
    public void showTextBox(final String title, final String text, final int maxSize, final int constraints, final int action) {
        this.inputBox = new TextBox(title, text, maxSize, constraints);
        this.inputBox.setCommandListener(this);
        this.inputBox.removeCommand(this.editCommand);
        this.inputBox.removeCommand(this.finishCommand);
        this.inputBox.removeCommand(this.sendCommand);
        this.inputBox.removeCommand(this.insertEmoticonCommand);
        this.inputBox.removeCommand(this.insertUsernameCommand);
        this.inputBox.addCommand(this.continueCommand);
        this.inputBox.addCommand(this.backCommand);
        MainCanvas2.formAction = action;
        this.display.setCurrent(this.inputBox);
        this.primaryCommand = this.continueCommand;
    }
    
    /**
     * Key presses go to CalraRel first; this class's own key handling is __keyPressed.
     */
    public void keyPressed(final int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }
    
    /**
     * Maps menuMode to the Menu that is drawn and driven by keys. Modes without a fixed field,
     * such as 7, 9, 24 to 38 and 40 to 42, use currentMenu, which the code opening that mode must
     * have set.
     */
    private Menu getCurrentMenu() {
        switch (this.getMenuMode()) {
            case 0: {
                return null;
            }
            case 1: {
                return this.contactMenu;
            }
            case 2: {
                return this.groupMenu;
            }
            case 3: {
                return this.settingsMenu;
            }
            case 8: {
                return this.groupPickerMenu;
            }
            case 10: {
                return this.chatMenu;
            }
            case 20: {
                return this.notificationPopup;
            }
            case 21: {
                return this.errorPopup;
            }
            case 22: {
                return this.confirmDialog;
            }
            case 23: {
                return this.infoPopup;
            }
            case 39: {
                return this.mailMenu;
            }
            default: {
                return this.currentMenu;
            }
        }
    }
    
    /**
     * Draws a black 4-row arrow with a 2 px tip at (x, y); each lower row is one pixel wider on
     * each side, up to 8 px at y + 3. The caller's colour is restored afterwards.
     */
    public static void drawUpArrow(final Graphics graphics, int x, int y) {
        MainCanvas2.savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(x, y, x + 1 + 2 * i, y);
            --x;
            ++y;
        }
        graphics.setColor(MainCanvas2.savedColor);
    }
    
    /**
     * Same shape pointing down: the 2 px tip sits one row above y, and the rows widen upward to y
     * - 4.
     */
    public static void drawDownArrow(final Graphics graphics, int x, int y) {
        MainCanvas2.savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        --y;
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(x, y, x + 1 + 2 * i, y);
            --x;
            --y;
        }
        graphics.setColor(MainCanvas2.savedColor);
    }
    
    /**
     * Vertical rows from a 2 px tip at x, each one column to the right and one pixel longer at
     * both ends, up to an 8 px column at x + 3.
     */
    public static void drawLeftArrow(final Graphics graphics, int x, int y) {
        MainCanvas2.savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(x, y, x, y + 2 * i + 1);
            ++x;
            --y;
        }
        graphics.setColor(MainCanvas2.savedColor);
    }
    
    /**
     * Mirror of the left arrow: tip at x - 1, widening leftward to x - 4.
     */
    public static void drawRightArrow(final Graphics graphics, int x, int y) {
        MainCanvas2.savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        --x;
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(x, y, x, y + 2 * i + 1);
            --x;
            --y;
        }
        graphics.setColor(MainCanvas2.savedColor);
    }
    
    /**
     * Queues a received-file notice; paint shows it as a popup on the home or chat screen.
     */
    public void addNotification(final AttributeSet set) {
        synchronized (this) {
            this.notifications.addElement(set);
        }
    }
    
    /**
     * Removes the newest notification; one must exist, since an empty vector makes the index -1.
     */
    public void clearPendingChat() {
        synchronized (this) {
            this.notifications.removeElementAt(this.notifications.size() - 1);
        }
    }
    
    /**
     * Returns the newest notification, or null when there is none.
     */
    public AttributeSet getLastNotification() {
        synchronized (this.notifications) {
            if (this.notifications.size() > 0) {
                return (AttributeSet)this.notifications.elementAt(this.notifications.size() - 1);
            }
            return null;
        }
    }
    
    /**
     * Background loop that does one task per pass, in priority order: finish the splash and build
     * the UI, test one camera resolution, clear the cache, or toggle the header blink. With
     * nothing to do it waits until notified or for 30 s, so flags set by other code are seen on a
     * later pass.
     */
    public void run() {
        while (true) {
            // Only a canvas not yet set up leaves the splash: the ended session's canvas, whose
            // statics were reset for the next one, must not set itself up again.
            if (MainCanvas2.splashing && this.contactTree == null) {
                synchronized (this) {
                    try {
                        // Waits up to 10 s, or less when paint notifies during the splash.
                        this.wait(10000L);
                    }
                    catch (Exception ex) {}
                }
                this.initUi();
                MainCanvas2.splashing = false;
                this.repaint();
                continue;
            }
            if (MainCanvas2.cameraCalibrating) {
                if (MainCanvas2.cameraStep <= 8) {
                    // Testing one resolution per pass keeps the popup's percentage moving: after
                    // step 1 it shows 20% and after step 8 90%, and the next pass saves setting 9
                    // as calibrated and shows the camera menu.
                    this.takeSnapshot(MainCanvas2.cameraStep);
                    ++MainCanvas2.cameraStep;
                    this.currentMenu.updateMessage("Please wait.. " + MainCanvas2.cameraStep * 10 + "%");
                }
                else {
                    MainCanvas2.cameraCalibrating = false;
                    saveSetting(9, 1);
                    this.buildCameraMenu();
                }
                this.repaint();
                continue;
            }
            if (MainCanvas2.clearingCache) {
                CachedImageGrid.pruneRecordStores();
                MainCanvas2.clearingCache = false;
                this.infoPopup.reset();
                this.setMenuMode(3);
                this.repaint();
                continue;
            }
            if (MainCanvas2.blinking) {
                this.blinkOn = !this.blinkOn;
                // Only the header strip above contentTop is repainted for the blink.
                this.repaint(0, 0, MainCanvas2.screenWidth, MainCanvas2.contentTop);
                try {
                    Thread.sleep(750L);
                }
                catch (Exception ex) {}
                continue;
            }
            synchronized (this) {
                try {
                    this.wait(30000L);
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Resets every static field to the same values as the static initialiser, including
     * re-measuring the ellipsis, so the two must stay identical.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.quavovia.Roshan.l");
        emoticonsOn = 1;
        recentDestinations = new Vector();
        recentOriginNumbers = new Vector();
        imageTotal = 0;
        imageLoaded = 0;
        blinking = false;
        splashing = true;
        cameraCalibrating = false;
        clearingCache = false;
        startupStage = 1;
        cameraStep = 1;
        msnAvailable = false;
        yahooAvailable = false;
        aimAvailable = false;
        gtalkAvailable = false;
        msnStored = false;
        yahooStored = false;
        aimStored = false;
        gtalkStored = false;
        showOfflineContacts = false;
        roomPage = 1;
        deviceModel = null;
        cameraDisplayMode = 0;
        announcementText = null;
        announcementKind = 1;
        pendingInfo = null;
        pendingInfoKind = 1;
        unusedText = null;
        pendingTitle = null;
        suppressNotice = false;
        cancelRequested = false;
        hasContinue = false;
        loadState = 0;
        roomUsers = new Vector();
        extraRooms = new Vector();
        contactMenuItems = new Vector();
        mailMenuItems = new Vector();
        communityMenuItems = new Vector();
        photoMenuItems = new Vector();
        roomMenuItems = new Vector();
        unusedList = new Vector();
        imageCache = new Hashtable();
        formAction = 0;
        inputBuffer = "";
        secondaryInput = "";
        addToContactList = false;
        shareMobile = false;
        extraInfo = "";
        connectionTypeChosen = false;
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        myPhotoUrl = null;
        mailUrl = null;
        unusedCounter = 0;
        callThroughReady = false;
        spriteSheet = null;
        recordStore = null;
        chatInput = null;
        savedColor = 0;
        logoWidth = 0;
        logoHeight = 0;
        chatItemSelected = null;
        newContact = null;
        photoResponse = null;
        acceptedContact = null;
        recordEnum = null;
        loginValid = true;
        shareMobileChecked = false;
        usernameField = null;
        passwordField = null;
        mobileField = null;
        destinationField = null;
        originField = null;
        roomNameField = null;
        mig33UsernameField = null;
        displayNameField = null;
        msnUsernameField = null;
        aimUsernameField = null;
        yahooIdField = null;
        gtalkUsernameField = null;
        serverField = null;
        portField = null;
        currentFieldName = null;
        currentFieldValue = null;
        currentFieldFilled = false;
        amountLabel = "Amount (AUD$)";
        measureGraphics = Image.createImage(1, 1).getGraphics();
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        lineHeight = 0;
        emoticonSize = 12;
        ellipsis = "...";
        ellipsisWidth = mediumFont.stringWidth(ellipsis);
        ellipsisWidthBold = boldFont.stringWidth(ellipsis);
    }
    
    /**
     * Handles a key by its MIDP game action: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE, with number
     * keys in the default branch. An open popup takes UP and DOWN; otherwise the screen decides.
     */
    public void __keyPressed(final int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case 1: {
                if (this.menuMode > 0) {
                    this.getCurrentMenu().moveUp();
                    this.repaint();
                    break;
                }
                switch (MainCanvas2.screenId) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49: {
                        this.alertForm.scrollUp();
                        this.repaint();
                        break;
                    }
                    case 6: {
                        // A chat repaints only its content area, and only when it actually
                        // scrolled.
                        if (this.contactList.getItem(this.contactList.getSelectedIndex()).scrollUp()) {
                            this.repaint(0, MainCanvas2.contentTop, MainCanvas2.screenWidth, MainCanvas2.screenHeight - MainCanvas2.contentTop);
                        }
                        break;
                    }
                    case 7: {
                        if (this.wordLists.moveUp()) {
                            this.repaint();
                        }
                        break;
                    }
                    case 10: {
                        this.contactTree.selectPrevious();
                        this.repaint(0, MainCanvas2.contentTop, MainCanvas2.screenWidth, MainCanvas2.screenHeight - MainCanvas2.contentTop);
                        break;
                    }
                    case 44:
                    case 48: {
                        // Pages scroll only after layout (loadState above 1).
                        if (MainCanvas2.loadState > 1) {
                            this.session.scrollUp();
                            this.repaint();
                        }
                        break;
                    }
                    case 47: {
                        this.photoPicker.scrollUp();
                        break;
                    }
                    default: {
                        ((MainCanvas2.screenId == 8) ? this.alertForm : this.currentForm).focusPrevious();
                        this.repaint();
                        break;
                    }
                }
                break;
            }
            case 2: {
                // LEFT and RIGHT on the home or chat screens switch between open chats (directions
                // 1 and 2) when no popup is open.
                if (this.getMenuMode() == 0 && (MainCanvas2.screenId == 10 || MainCanvas2.screenId == 6)) {
                    this.contactList.scroll(1);
                    break;
                }
                // LEFT closes the recent-numbers popup.
                if (this.getMenuMode() == 41) {
                    this.setMenuMode(0);
                    this.repaint();
                    break;
                }
                if (MainCanvas2.screenId != 48 && MainCanvas2.screenId != 44) {
                    if (MainCanvas2.screenId == 47) {
                        if (this.photoPicker.scrollLeft()) {
                            this.repaint();
                        }
                        break;
                    }
                    if (MainCanvas2.screenId == 7 && this.wordLists.moveLeft()) {
                        this.repaint();
                    }
                    break;
                }
                if (MainCanvas2.loadState > 1 && this.session.scrollLeft()) {
                    this.repaint();
                }
                break;
            }
            case 5: {
                if (this.getMenuMode() == 0 && (MainCanvas2.screenId == 10 || MainCanvas2.screenId == 6)) {
                    this.contactList.scroll(2);
                    break;
                }
                if (MainCanvas2.screenId != 48 && MainCanvas2.screenId != 44) {
                    if (MainCanvas2.screenId == 47) {
                        if (this.photoPicker.scrollRight()) {
                            this.repaint();
                        }
                        break;
                    }
                    if (MainCanvas2.screenId == 7) {
                        if (this.wordLists.moveRight()) {
                            this.repaint();
                        }
                        break;
                    }
                    // RIGHT on a Make Call number field lists the recent numbers for that field,
                    // or says there are none.
                    if (MainCanvas2.screenId == 17 && this.getMenuMode() == 0 && this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 3) {
                        final Vector vector = loadStringList(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()), (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()) == "Destination Number") ? MainCanvas2.recentDestinations : MainCanvas2.recentOriginNumbers);
                        if (vector.size() > 0) {
                            this.currentMenu = new Menu(this, 41, "Recent Numbers", 0);
                            this.setMenuMode(41);
                            for (int i = 0; i < vector.size(); ++i) {
                                this.currentMenu.addItem(-1, vector.elementAt(i).toString(), (byte)1, null, -1);
                            }
                        }
                        else {
                            this.showPopup("You have no recently used numbers.", 43, "Recent Numbers", 0, MainCanvas2.screenId, 20);
                        }
                        this.repaint();
                    }
                    break;
                }
                if (MainCanvas2.loadState > 1 && this.session.scrollRight()) {
                    this.repaint();
                }
                break;
            }
            case 6: {
                if (this.getMenuMode() > 0) {
                    this.getCurrentMenu().moveDown();
                    break;
                }
                switch (MainCanvas2.screenId) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49: {
                        this.alertForm.scrollDown();
                        this.repaint();
                        break;
                    }
                    case 6: {
                        if (this.contactList.getItem(this.contactList.getSelectedIndex()).scrollDown()) {
                            this.repaint(0, MainCanvas2.contentTop, MainCanvas2.screenWidth, MainCanvas2.screenHeight - MainCanvas2.contentTop);
                        }
                        break;
                    }
                    case 7: {
                        if (this.wordLists.moveDown()) {
                            this.repaint();
                        }
                        break;
                    }
                    case 10: {
                        this.contactTree.selectNext();
                        this.repaint(0, MainCanvas2.contentTop, MainCanvas2.screenWidth, MainCanvas2.screenHeight - MainCanvas2.contentTop);
                        break;
                    }
                    case 44:
                    case 48: {
                        if (MainCanvas2.loadState > 1) {
                            this.session.scrollDown();
                        }
                        break;
                    }
                    case 47: {
                        this.photoPicker.scrollDown();
                        break;
                    }
                    default: {
                        ((MainCanvas2.screenId == 8) ? this.alertForm : this.currentForm).focusNext();
                        this.repaint();
                        break;
                    }
                }
                break;
            }
            case 8: {
                // FIRE on the tree opens the menu for the entry and then runs Menu and Select at
                // once, so whichever item that menu has selected is executed directly.
                if (MainCanvas2.screenId == 10 && this.getMenuMode() == 0) {
                    final FormItem3 entry = this.contactTree.getEntry(this.contactTree.getCursor());
                    if (entry.kind == 3) {
                        this.setMenuMode(10);
                        this.chatMenu.show();
                    }
                    else if (entry.kind == 4) {
                        this.setMenuMode(39);
                        this.mailMenu.show();
                    }
                    else if (entry.kind == 1) {
                        this.setMenuMode(1);
                        // A contact counts as chattable unless it is offline-only with presence 99.
                        final int canChat = (entry.hasText() && entry.presence == 99) ? 0 : 1;
                        if (MainCanvas2.mailUrl != null) {
                            if (canChat != 0) {
                                this.contactMenu.setItem(0, -1, "Chat", (byte)1, null, -1, null);
                            }
                            else if (entry.username != null) {
                                this.contactMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1, null);
                            }
                            else {
                                this.contactMenu.setItem(0, -1, "Chat", (byte)2, null, -1, null);
                            }
                        }
                        else {
                            this.contactMenu.setItem(0, -1, "Chat", (canChat != 0) ? (byte)1 : (byte)2, null, -1, null);
                        }
                        this.contactMenu.show();
                    }
                    else if (entry.kind == 0) {
                        this.setMenuMode(2);
                        this.groupMenu.show();
                    }
                    this.commandAction(this.menuCommand, this);
                    this.commandAction(this.selectCommand, this);
                    break;
                }
                // Away from pages, FIRE runs the primary command set by the last paint.
                if (MainCanvas2.screenId != 48 && MainCanvas2.screenId != 44 && MainCanvas2.screenId != 46) {
                    if (this.primaryCommand != null) {
                        this.commandAction(this.primaryCommand, this);
                    }
                    break;
                }
                // On pages FIRE selects a pending cancel choice, acts on an open popup, or
                // otherwise opens the page menu and selects its highlighted item.
                if (MainCanvas2.cancelRequested) {
                    this.commandAction(this.selectCommand, this);
                    break;
                }
                if (this.primaryCommand != null && this.getMenuMode() != 0) {
                    this.commandAction(this.primaryCommand, this);
                    break;
                }
                this.commandAction(this.menuCommand, this);
                this.commandAction(this.selectCommand, this);
                break;
            }
            default: {
                if (this.getMenuMode() == 0) {
                    // Number keys on the home tree: 3 pages up, 9 pages down, 1 jumps to the top
                    // and 7 to the bottom (key codes 51, 57, 49 and 55).
                    if (MainCanvas2.screenId == 10) {
                        if (keyCode == 51) {
                            this.contactTree.ensureSelectionVisible();
                            break;
                        }
                        if (keyCode == 57) {
                            this.contactTree.scrollDown();
                            break;
                        }
                        if (keyCode == 49) {
                            this.contactTree.scrollToTop();
                            break;
                        }
                        if (keyCode == 55) {
                            this.contactTree.scrollToBottom();
                        }
                        break;
                    }
                    if (MainCanvas2.screenId != 48 && MainCanvas2.screenId != 46 && MainCanvas2.screenId != 44) {
                        // On the word grid, 9 and 3 turn pages; on web pages they page down and
                        // up.
                        if (MainCanvas2.screenId == 7) {
                            if (keyCode == 57) {
                                if (this.wordLists.nextPage()) {
                                    this.repaint();
                                }
                                break;
                            }
                            if (keyCode == 51 && this.wordLists.previousPage()) {
                                this.repaint();
                            }
                        }
                        break;
                    }
                    if (keyCode == 57) {
                        this.session.pageDown();
                        break;
                    }
                    if (keyCode == 51) {
                        this.session.pageUp();
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Repeats and releases go to CalraRel; this class's own repeat and release handlers do nothing.
     */
    public void keyRepeated(final int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }
    
    public void __keyRepeated(final int keyCode) {}
    
    public void keyReleased(final int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }
    
    public void __keyReleased(final int keyCode) {}
    
    /**
     * Clears the statics to zero, false or null, releasing vectors, caches and strings, while the
     * font fields keep their values. After it, static vectors such as imageCache stay null until
     * staticClinitSuperClone refills them, so methods that use them would fail in between.
     */
    public static void staticSuperCleaningRoutine() {
        screenWidth = 0;
        screenHeight = 0;
        contentTop = 0;
        contentHeight = 0;
        emoticonsOn = 0;
        recentDestinations = null;
        recentOriginNumbers = null;
        imageTotal = 0;
        imageLoaded = 0;
        blinking = false;
        splashing = false;
        cameraCalibrating = false;
        clearingCache = false;
        startupStage = 0;
        cameraStep = 0;
        mobileNumber = null;
        accountActivated = false;
        msnAvailable = false;
        yahooAvailable = false;
        aimAvailable = false;
        gtalkAvailable = false;
        msnStored = false;
        yahooStored = false;
        aimStored = false;
        gtalkStored = false;
        showOfflineContacts = false;
        roomPage = 0;
        deviceModel = null;
        cameraDisplayMode = 0;
        announcementText = null;
        announcementKind = 0;
        pendingInfo = null;
        pendingInfoKind = 0;
        unusedText = null;
        pendingTitle = null;
        suppressNotice = false;
        cancelRequested = false;
        hasContinue = false;
        loadState = 0;
        roomUsers = null;
        extraRooms = null;
        contactMenuItems = null;
        mailMenuItems = null;
        communityMenuItems = null;
        photoMenuItems = null;
        roomMenuItems = null;
        unusedList = null;
        imageCache = null;
        formAction = 0;
        inputBuffer = null;
        secondaryInput = null;
        addToContactList = false;
        shareMobile = false;
        screenId = 0;
        extraInfo = null;
        connectionTypeChosen = false;
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        myPhotoUrl = null;
        mailUrl = null;
        unusedCounter = 0;
        callThroughReady = false;
        spriteSheet = null;
        spriteBuffer = null;
        recordStore = null;
        chatInput = null;
        savedColor = 0;
        logoWidth = 0;
        logoHeight = 0;
        chatItemSelected = null;
        newContact = null;
        photoResponse = null;
        acceptedContact = null;
        recordEnum = null;
        loginValid = false;
        shareMobileChecked = false;
        usernameField = null;
        passwordField = null;
        mobileField = null;
        destinationField = null;
        originField = null;
        roomNameField = null;
        mig33UsernameField = null;
        displayNameField = null;
        msnUsernameField = null;
        aimUsernameField = null;
        yahooIdField = null;
        gtalkUsernameField = null;
        serverField = null;
        portField = null;
        currentFieldName = null;
        currentFieldValue = null;
        currentFieldFilled = false;
        amountLabel = null;
        measureGraphics = null;
        lineHeight = 0;
        emoticonSize = 0;
        ellipsis = null;
        ellipsisWidth = 0;
        ellipsisWidthBold = 0;
    }
}
