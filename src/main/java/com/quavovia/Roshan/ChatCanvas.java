/*
 * Drives the whole phone interface of the chat client. One canvas paints every screen, turns soft
 * keys and key presses into screen changes and server requests, and keeps small settings in record
 * stores. The constructor starts a worker thread whose run loop waits for the first paint, builds
 * the commands, the menus and the ProtocolThread in initUi, and afterwards runs camera
 * calibration, cache clearing and header blinking. Two shared numbers steer everything: the static
 * screen chooses what paint draws and which soft keys it installs, and popupId (the command
 * context) chooses which overlay getCurrentMenu returns. pendingAction records what a text box,
 * dialog or form must do when Continue or Back is pressed, so every path that opens one sets it
 * first; most handlers then just change these values and call repaint.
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

import unnamed.CameraCapture;
import unnamed.ChatSession;
import unnamed.ContactEntry;
import unnamed.ContactGroupList;
import unnamed.ContactTree;
import unnamed.FileUploader;
import unnamed.FormView;
import unnamed.IconGrid;
import unnamed.OptionMenu;
import unnamed.ProfileItem;
import unnamed.ProfileRecord;
import unnamed.RoomEntry;
import unnamed.TypedValue;

public class ChatCanvas extends Canvas implements Runnable, CommandListener, PublicKeys {
    /**
     * Screen metrics are written once by the constructor from getWidth and getHeight. headerHeight
     * is the small-font ascent plus 4, panelHeight is what remains below it, and paint lays out
     * the tab header and the framed panel from these values.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int panelHeight;
    /**
     * Queue of pending contact requests, each a String array. Element 0 is the requester, sent
     * back on accept or reject; element 1 is a page URL that View User opens. paint turns the
     * first entry into screen 8 whenever the list or chat screen is showing, and Skip or Skip All
     * remove entries. Access is synchronized on the Vector itself.
     */
    public Vector contactRequests = new Vector();
    private Main midlet;
    /**
     * Tab strip. current() returns -1 while the contact-list tab is active; otherwise it is the
     * index of an open chat, and that index selects the ContactEntry the chat commands act on.
     */
    public ContactTree chatTabs = null;
    public ContactGroupList contactList = null;
    /**
     * Created when From Camera is chosen, then closed and cleared again by Close on screen 45, so
     * it is non-null only while the camera screen is in use.
     */
    private CameraCapture camera = null;
    private ProtocolThread protocol = null;
    /**
     * Page session for the browser screens 44, 46 and 48. openChat and Ok on a file offer replace
     * it, and Close and Close Window set it to null. Several Back and Close paths test it for null
     * to decide whether to return to a page rather than to the list or a chat.
     */
    private ChatSession browser = null;
    private FileUploader fileUploader = null;
    /**
     * Form shown while the camera frames the picture. It carries Capture and Close and reports
     * them to this listener.
     */
    public Form cameraForm = new Form("Camera");
    /**
     * 1 shows emoticons and 0 hides them. initUi loads it from setting 11, and the Emoticons
     * settings entry flips it and saves it back.
     */
    public static int emoticonsOn;
    /**
     * form backs the editable screens and infoForm the read-only ones (1, 8, 12, 18, 35, 36, 49).
     * paint builds a new one whenever its id differs from screen, so setting form to null or
     * changing screen is enough to get a fresh form with default fields.
     */
    public FormView form = null;
    public FormView infoForm = null;
    public IconGrid iconGrid = null;
    /**
     * Group or contact on which a menu choice was made. Later steps such as Rename Group, Delete
     * Contact, Send Mail, Move to Group and contact updates read it after the list selection may
     * have moved.
     */
    public ProfileItem selectedGroup;
    public ProfileItem selectedContact;
    /**
     * Room records listed by showChatRooms. Field 1 is the room name, and fields 4 and 3 are shown
     * as the bracketed pair beside it. Open Chat Rooms empties the list before asking the server
     * again.
     */
    public Vector chatRooms = new Vector();
    /**
     * Offered files waiting for a yes or no, used as a stack. addPendingFile appends, and
     * getPendingFile and popPendingFile work on the last element, so the newest offer is asked
     * about first.
     */
    private Vector pendingFiles = new Vector();
    /**
     * Recently used destination and origin numbers. loadList fills them from their record stores
     * and saveList keeps them most-recent-first.
     */
    private static Vector recentDestinations;
    private static Vector recentOrigins;
    /**
     * Number of outstanding resetAnimation calls. stopAnimation counts down, and blinking stops
     * once the count is zero or below.
     */
    public int animationRefs = 0;
    /**
     * imageTotal and imagesLoaded drive the image stage of the browser state machine in paint and
     * appear in the status text as "Loading Images n/total".
     */
    public static int imageTotal;
    public static int imagesLoaded;
    /**
     * Flags read by the worker loop in run, in this priority: loading, then calibrating, then
     * clearingCache, then animating. Because the checks form an else-if chain, only one is served
     * per pass.
     */
    public static boolean animating;
    public static boolean loading;
    public static boolean calibrating;
    public static boolean clearingCache;
    public static int viewMode;
    /**
     * Camera size being tested, 1 to 8 in the order of the size table. run advances it, and any
     * value above 8 ends calibration. Back on the calibration popup sets it to 9 and clears
     * calibrating.
     */
    public static int calibrationStep;
    /**
     * Selected instant-messaging network: 85 MSN, 86 Yahoo!, 87 Google Talk, 88 AIM, as getImName
     * maps them. connectNextIm also uses it as a cursor and only tries networks at or after the
     * current value.
     */
    public int imType = 1;
    public static String myNumber;
    public static boolean accountActivated;
    /**
     * The xEnabled flags decide whether a contact's network chat is offered in the Chat chooser.
     * The xConnected flags give the first-run default of the per-network enable settings and
     * decide whether Remove IM can be picked.
     */
    public static boolean msnEnabled;
    public static boolean yahooEnabled;
    public static boolean aimEnabled;
    public static boolean gtalkEnabled;
    public static boolean msnConnected;
    public static boolean yahooConnected;
    public static boolean aimConnected;
    public static boolean gtalkConnected;
    /**
     * Sent with every connect request from connectNextIm and Sign In. It is set from the
     * show-offline checkbox when a form is submitted.
     */
    public static boolean showOfflineContacts;
    /**
     * Current page of the room list. showChatRooms resets it to 1; the entries with values 4 and 5
     * pre-increment or pre-decrement it before requesting that page.
     */
    public static int roomPage;
    /**
     * Compared in captureSnapshot to choose the capture locator and the viewfinder size;
     * calibration calls indexOf on it directly, so it has to be set before then.
     */
    public static String platformName;
    /**
     * When 1, captureSnapshot sets an explicit viewfinder size before starting the player.
     */
    public static int cameraDisplayMode;
    /**
     * Announcement used in login step 2. Type 1 shows the announcement text in an info dialog; any
     * other type opens announcementUrl as a page.
     */
    public static String announcement;
    public static byte announcementType;
    /**
     * Message queued for the next paint. Type 1 is shown as an info dialog; any other type treats
     * the text as a URL and opens it on screen 48. paint clears it once handled and holds it back
     * while the text box is on display.
     */
    public static String pendingInfo;
    public static byte pendingInfoType;
    public static String noticeText;
    public static String noticeUrl;
    public static boolean noticeShown;
    /**
     * Search term of the last room search, reused when the next or previous page is requested. It
     * is cleared when the unfiltered list is opened or Create Room is chosen.
     */
    private String roomSearch;
    /**
     * IM setup progress as this class sets it. 0: login step 3 is walking through the setup forms.
     * 1: connectNextIm is connecting the enabled networks in turn. 2: the user is editing through
     * the IM menu. 3: an IM is being removed. 4: finished. Back on the setup form and on error
     * dialogs acts differently for 0, 1 and 2.
     */
    public int imConnectState = 0;
    /**
     * True while a link on the page is highlighted. Fire and Select then act on the link instead
     * of opening the browser menu, and the soft keys change to Select and Back.
     */
    public static boolean linkSelected;
    /**
     * Result of the last browser paint. When true, the browser menu offers Continue.
     */
    private static boolean canContinue;
    /**
     * Browser loading stage used by paint: 0 waiting for the page, 1 page received and ready for
     * layout, 2 waiting for images, 3 done. Browser navigation keys work only above stage 1, and
     * the Back command needs that too.
     */
    public static int browserState;
    /**
     * Extra link entries (RoomEntry with title, url and id) appended to the rooms list and to the
     * chat menu. Which vector is used depends on the tab's type or on its network value.
     */
    public static Vector roomMenuItems;
    public static Vector roomListMenuItems;
    public static Vector mig33MenuItems;
    public static Vector msnMenuItems;
    public static Vector yahooMenuItems;
    public static Vector aimMenuItems;
    public static Vector gtalkMenuItems;
    public static Vector otherMenuItems;
    /**
     * Pixel arrays keyed by Integer. Keys 0 to 41 are emoticon tiles that getEmoticon loads on
     * demand; key 42 is the splash background written by loadBackground.
     */
    public static Hashtable emoticonCache;
    /**
     * Flipped every 750 ms by the worker while animating is set; only the header strip is
     * repainted for it.
     */
    public boolean blinkOn = false;
    private Thread worker;
    /**
     * Command context. 0 means no overlay; any positive value names the overlay menu or dialog
     * that getCurrentMenu returns, and the soft-key, Back and Select code all switch on it.
     */
    private int popupId = 0;
    /**
     * What the next Continue or Back must do for the open text box or dialog. Examples: 7 sends a
     * chat message, 1 and then 2 are the two steps of an SMS, 21 deletes a contact. Every path
     * that opens an input or a confirmation sets it first; openTextBox takes it from its last
     * argument.
     */
    public static int pendingAction;
    /**
     * Current input box. It is replaced by each openTextBox and by Write, and the Continue branch
     * reads it back.
     */
    private TextBox textBox;
    public FakeDisplay display;
    /**
     * Carries the first answer of a two-step prompt into the second: the SMS text while the number
     * is asked for, or the mobile number while the display name is asked for. Finish on screen 4
     * also reads the username from it.
     */
    public static String inputText;
    public static String callbackNumber;
    /**
     * Set by the Allow path and by the add-contact forms, and read when a contact is added or
     * accepted. The activation prompt also sets addToContacts, so Remind me later returns to the
     * list instead of continuing the login steps.
     */
    private static boolean addToContacts;
    private static boolean shareMobile;
    /**
     * Number of the view being shown; paint, commandAction and __keyPressed all switch on it. 10
     * is the contact list, 6 a chat, 44/46/48 the browser, 45 the camera, 47 the file chooser and
     * 7 the emoticon grid; the rest are forms or info pages.
     */
    public static int screen;
    public static String statusText;
    /**
     * IM credential record (type 906) sent by sendImSettings. Fields 15-17 hold MSN, 18-20 Yahoo!,
     * 21-23 AIM and 24-26 Google Talk. It is created on first use and filled before each send.
     */
    public ProfileRecord imSettings = null;
    /**
     * True once the user picked Connection Type on a form. Screen 42 is then titled Connection
     * Type and gets a Back key.
     */
    public static boolean manualConnection;
    /**
     * Page addresses cached for menu entries. While one is null, its entry asks the server with
     * requestPage behind a wait dialog; once set, the entry opens the page directly.
     */
    public static String scrapbookUrl;
    public static String announcementUrl;
    public static String accountUrl;
    public static String communityUrl;
    public static String profileUrl;
    public static String photoUrl;
    public static String mailUrl;
    public static int pendingCount;
    /**
     * When true, Call now passes setting 15 as its call mode, and Help? on the call form asks for
     * topic 34 instead of 4.
     */
    public static boolean callThroughEnabled;
    /**
     * emoticonSheet holds the sheet only while one tile is copied out of it; emoticonPixels is the
     * array for that tile.
     */
    public static Image emoticonSheet;
    private static int[] emoticonPixels;
    /**
     * Record-store handle shared by every static settings helper. Each helper sets it to null
     * before opening a store and closes it in finally.
     */
    public static RecordStore store;
    /**
     * Text built by Insert from the text box content and the chosen emoticon code.
     */
    public static String composedText;
    /**
     * Colour saved by the arrow drawers and restored after they draw in black.
     */
    public static int savedColor;
    /**
     * Size of the splash background. It is needed because the pixels are cached as a flat array.
     */
    public static int backgroundWidth;
    public static int backgroundHeight;
    /**
     * Scratch values shared between steps. activeTab is the chat being acted on and is cleared
     * after most uses; linkInfo is the selected browser link; acceptedRequest is the contact
     * request being accepted.
     */
    private static ContactEntry activeTab;
    private static ProfileItem newContact;
    private static String[] linkInfo;
    private static String[] acceptedRequest;
    /**
     * Enumeration used by loadList and the recent-room helpers, destroyed in their finally blocks.
     */
    private static RecordEnumeration records;
    /**
     * Results of one form validation pass. The Continue branch resets every one of them before
     * walking the form, so values never carry over from an earlier form.
     */
    private static boolean formValid;
    private static boolean formShareMobile;
    private static String fieldUsername;
    private static String fieldPassword;
    private static String fieldMobile;
    private static String fieldDestination;
    private static String fieldOrigin;
    private static String fieldRoomName;
    private static String fieldMig33Username;
    private static String fieldDisplayName;
    private static String fieldMsn;
    private static String fieldAim;
    private static String fieldYahoo;
    private static String fieldGtalk;
    private static String fieldServer;
    private static String fieldPort;
    private static String fieldLabel;
    private static String fieldValue;
    private static boolean fieldFilled;
    /**
     * Soft-key commands built in initUi. paint removes them all and adds back those that fit the
     * current screen or overlay, and commandAction tells them apart by identity.
     */
    private Command cmdClose;
    private Command cmdMenu;
    private Command cmdWrite;
    private Command cmdBack;
    private Command cmdSelect;
    private Command cmdPrevious;
    private Command cmdContinue;
    private Command cmdSend;
    private Command cmdEdit;
    private Command cmdFinish;
    private Command cmdExit;
    /**
     * Command run when the Fire key is pressed on most screens. paint assigns it together with the
     * soft keys.
     */
    private Command defaultCommand;
    private Command cmdUnblock;
    private Command cmdCapture;
    private Command cmdBlank;
    private Command cmdOk;
    private Command cmdNo;
    private Command cmdInsert;
    private Command cmdInsertEmoticon;
    private Command cmdInsertUsername;
    /**
     * The context menus for the four kinds of contact-list row, and the settings menu, are built
     * once and reused. The other popups are rebuilt for each use and held in popupMenu.
     */
    public OptionMenu contactMenu;
    public OptionMenu groupMenu;
    public OptionMenu settingsMenu;
    public OptionMenu groupSelectMenu;
    public OptionMenu roomsMenu;
    public OptionMenu mailMenu;
    /**
     * confirmDialog asks a yes/no question whose action is in pendingAction. waitDialog shows
     * progress (context 23). errorDialog (21) and infoDialog (20) show text.
     */
    public OptionMenu confirmDialog;
    public OptionMenu popupMenu;
    public OptionMenu waitDialog = null;
    public OptionMenu errorDialog = null;
    public OptionMenu infoDialog = null;
    public static String amountLabel;
    /**
     * Graphics of a 1x1 image, used only to measure font metrics before any paint.
     */
    public static Graphics measureGraphics;
    /**
     * Font.getFont(64, style, size) uses the MIDP constants FACE_PROPORTIONAL = 64, STYLE_PLAIN =
     * 0 or STYLE_BOLD = 1, and SIZE_SMALL = 8, SIZE_MEDIUM = 0 or SIZE_LARGE = 16.
     */
    public static Font smallFont;
    public static Font boldFont;
    public static Font defaultFont;
    public static Font largeFont;
    /**
     * Small-font ascent measured in the constructor; headerHeight adds 4 pixels to it.
     */
    public int headerTextHeight = 0;
    /**
     * Text row height: the small font's height, or its baseline plus 3 when the reported height is
     * 5 or less.
     */
    public static int lineHeight;
    /**
     * Emoticon edge in pixels. It starts at the tile size 12 and is replaced from setting 12.
     */
    public static int emoticonSize;
    /**
     * Ellipsis text and its width in the small and bold fonts, measured once.
     */
    public static String ellipsis;
    public static int ellipsisWidth;
    public static int boldEllipsisWidth;

    static {
        // Runs once when the class loads. staticClinitSuperClone repeats the same assignments.
        CalraRel.classLoaded("com.quavovia.Roshan.c");
        emoticonsOn = 1;
        recentDestinations = new Vector();
        recentOrigins = new Vector();
        imageTotal = 0;
        imagesLoaded = 0;
        animating = false;
        loading = true;
        calibrating = false;
        clearingCache = false;
        viewMode = 1;
        calibrationStep = 1;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        gtalkEnabled = false;
        msnConnected = false;
        yahooConnected = false;
        aimConnected = false;
        gtalkConnected = false;
        showOfflineContacts = false;
        roomPage = 1;
        platformName = null;
        cameraDisplayMode = 0;
        announcement = null;
        announcementType = 1;
        pendingInfo = null;
        pendingInfoType = 1;
        noticeText = null;
        noticeUrl = null;
        noticeShown = false;
        linkSelected = false;
        canContinue = false;
        browserState = 0;
        roomMenuItems = new Vector();
        roomListMenuItems = new Vector();
        mig33MenuItems = new Vector();
        msnMenuItems = new Vector();
        yahooMenuItems = new Vector();
        aimMenuItems = new Vector();
        gtalkMenuItems = new Vector();
        otherMenuItems = new Vector();
        emoticonCache = new Hashtable();
        pendingAction = 0;
        inputText = "";
        callbackNumber = "";
        addToContacts = false;
        shareMobile = false;
        statusText = "";
        manualConnection = false;
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        photoUrl = null;
        mailUrl = null;
        pendingCount = 0;
        callThroughEnabled = false;
        emoticonSheet = null;
        store = null;
        composedText = null;
        savedColor = 0;
        backgroundWidth = 0;
        backgroundHeight = 0;
        activeTab = null;
        newContact = null;
        linkInfo = null;
        acceptedRequest = null;
        records = null;
        formValid = true;
        formShareMobile = false;
        fieldUsername = null;
        fieldPassword = null;
        fieldMobile = null;
        fieldDestination = null;
        fieldOrigin = null;
        fieldRoomName = null;
        fieldMig33Username = null;
        fieldDisplayName = null;
        fieldMsn = null;
        fieldAim = null;
        fieldYahoo = null;
        fieldGtalk = null;
        fieldServer = null;
        fieldPort = null;
        fieldLabel = null;
        fieldValue = null;
        fieldFilled = false;
        amountLabel = "Amount (AUD$)";
        // Only a mutable image yields a Graphics; 1x1 is enough because nothing is drawn on it.
        measureGraphics = Image.createImage(1, 1).getGraphics();
        smallFont = Font.getFont(64, 0, 8);
        boldFont = Font.getFont(64, 1, 8);
        defaultFont = Font.getFont(64, 0, 0);
        largeFont = Font.getFont(64, 0, 16);
        lineHeight = 0;
        emoticonSize = 12;
        ellipsis = "...";
        ellipsisWidth = smallFont.stringWidth(ellipsis);
        boldEllipsisWidth = boldFont.stringWidth(ellipsis);
    }

    /**
     * Links the canvas to the midlet and measures the screen. Menus and the protocol thread are
     * built later by initUi on the worker thread.
     */
    public ChatCanvas(Main midlet) {
        this.midlet = midlet;
        // The worker starts before the metrics below are set. run first waits up to 10 seconds, or
        // until paint notifies it, and only then calls initUi.
        worker = new Thread(this);
        worker.start();
        display = FakeDisplay.getDisplay(this.midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The same small plain font as smallFont, set on the measuring Graphics.
        measureGraphics.setFont(Font.getFont(64, 0, 8));
        headerTextHeight = fontAscent(measureGraphics);
        // Worked example: an ascent of 12 gives headerHeight 16, and on a screen 320 pixels high
        // panelHeight is 304.
        headerHeight = headerTextHeight + 4;
        panelHeight = screenHeight - headerHeight;
        // A reported height of 5 or less falls back to the baseline plus 3.
        if (measureGraphics.getFont().getHeight() > 5) {
            lineHeight = measureGraphics.getFont().getHeight();
        } else {
            lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
        }
        // Setting 12 defaults to 12 and creates its record on first read.
        emoticonSize = readIntSetting(12);
        // Loaded here so the first paint, still in the loading state, can draw the splash
        // background centred on the screen.
        loadBackground();
    }

    /**
     * Uses the baseline position as the ascent, but falls back to the full font height when the
     * baseline is 4 or less. A baseline of 11 returns 11; a baseline of 0 returns the height.
     */
    public static int fontAscent(Graphics graphics) {
        return graphics.getFont().getBaselinePosition() <= 4 ? graphics.getFont().getHeight()
                : graphics.getFont().getBaselinePosition();
    }

    // The background image pixels are kept in the emoticon cache under key 42.
    public static void loadBackground() {
        try {
            byte[] data;
            Image image;
            // A background saved by saveBackground wins over the bundled /k.png image.
            if ((data = readBackground()) != null) {
                image = Image.createImage(data, 0, data.length);
            } else {
                image = CalraRel.createImage("/k.png", "com.quavovia.Roshan.c");
            }
            backgroundWidth = image.getWidth();
            backgroundHeight = image.getHeight();
            // Flattened ARGB pixels, width times height. paint draws them with drawRGB using
            // backgroundWidth as the scan length.
            int[] pixels = new int[backgroundWidth * backgroundHeight];
            image.getRGB(pixels, 0, backgroundWidth, 0, 0, backgroundWidth, backgroundHeight);
            emoticonCache.remove(new Integer(42));
            // Any failure on the way is swallowed, so the cache keeps whatever entry 42 held
            // before.
            emoticonCache.put(new Integer(42), pixels);
        } catch (Exception e) {
        }
    }

    // Emoticons are 12x12 tiles cut from /j.png, four per column.
    public static int[] getEmoticon(int index) {
        // Only 0 to 42 are valid; anything else returns null. Entry 42 is never built here; it is
        // whatever loadBackground stored.
        if (index >= 0 && index <= 42) {
            // Tiles are cut lazily. The whole sheet is loaded for one missing tile and dropped
            // right after, so memory holds only the tiles used so far.
            if (index != 42 && emoticonCache.get(new Integer(index)) == null) {
                emoticonSheet = null;
                try {
                    emoticonSheet = CalraRel.createImage("/j.png", "com.quavovia.Roshan.c");
                } catch (Exception e) {
                }
                // A fresh 144-element array (12 by 12) for each tile, so each cache entry owns its
                // pixels.
                emoticonPixels = new int[144];
                // The column is index/4 and the row is index%4, 12 pixels each. Index 9 gives x =
                // 9/4*12 = 24 and y = 9%4*12 = 12, the second tile of the third column.
                emoticonSheet.getRGB(emoticonPixels, 0, 12, index / 4 * 12, index % 4 * 12, 12, 12);
                emoticonCache.put(new Integer(index), emoticonPixels);
                emoticonSheet = null;
            }
            // Returns the cached pixels, which the caller draws with a scan length of 12 for
            // tiles.
            return (int[]) emoticonCache.get(new Integer(index));
        }
        return null;
    }

    /**
     * Each caller adds one to the reference count. The first one also sets animating and wakes the
     * worker from its idle wait, so blinking starts at once rather than after up to 30 seconds.
     */
    public void resetAnimation() {
        synchronized (this) {
            animationRefs++;
            if (!animating) {
                animating = true;
                try {
                    notify();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Clears animating only when the last reference is released; a count at or below zero stops
     * the blink.
     */
    public void stopAnimation() {
        synchronized (this) {
            animationRefs--;
            if (animationRefs <= 0) {
                animating = false;
            }
        }
    }

    /**
     * Sets the count to zero and clears animating regardless of outstanding resetAnimation calls;
     * the worker stops blinking on its next pass.
     */
    public void startAnimation() {
        synchronized (this) {
            animationRefs = 0;
            animating = false;
        }
    }

    /**
     * Feeds received page bytes into the open session. Data that arrives after the session was
     * closed is dropped.
     */
    public void forwardData(byte[] data, int offset, int length) {
        if (browser != null) {
            browser.appendData(data, offset, length);
        }
    }

    /**
     * Places a call through the platform's tel: handler. MIDlet.platformRequest returns true when
     * the midlet must exit before the request can be carried out, so the app exits in that case; a
     * false return leaves it running.
     */
    public void dialNumber(String number) {
        try {
            if (midlet.platformRequest("tel:" + number)) {
                midlet.exitApp();
            }
        } catch (Exception e) {
            // Failures become an error dialog (context 21) that keeps the current screen and
            // pendingAction.
            showDialog("Unable to call-through: " + e.getMessage(), pendingAction, "Error", 0, screen, 21);
        }
    }

    /**
     * paint reads popupId for the soft keys, getCurrentMenu for the overlay, and commandAction for
     * Back and Select; 0 hides any overlay.
     */
    public void setCommandContext(int popupId) {
        this.popupId = popupId;
    }

    public int getCommandContext() {
        return popupId;
    }

    /**
     * Opens a page in a fresh session. It resets the loading stage to 0, stores the parsed URL in
     * ChatSession.urlInfo, switches to the given browser screen, closes any overlay, sends command
     * 998 with the URL and referer, and starts the session. paint then walks the loading stages as
     * data and images arrive.
     */
    public void openChat(String url, String referer, int screenId) {
        browserState = 0;
        browser = new ChatSession(this, protocol);
        ChatSession.urlInfo = DeviceCapabilities.parseUrl(url);
        screen = screenId;
        popupId = 0;
        protocol.sendCommandPair((short) 998, url, referer);
        browser.open(url);
        browser.begin();
        repaint();
    }

    /**
     * Display name for imType 85 to 88. Any other value, such as the default 1, gives null.
     */
    public String getImName() {
        if (imType == 85) {
            return "MSN";
        }
        if (imType == 86) {
            return "Yahoo!";
        }
        if (imType == 87) {
            return "Google Talk";
        }
        if (imType == 88) {
            return "AIM";
        }
        return null;
    }

    /**
     * Runs once on the worker thread after the splash. It builds the tab and contact views, every
     * command, the fixed menus and the camera form, then starts the protocol thread, which needs
     * the contact list and tabs to exist. Finally it chooses the first screen: login form 15 when
     * credentials load, otherwise welcome screen 49.
     */
    private void initUi() {
        contactList = new ContactGroupList(this);
        chatTabs = new ContactTree(this, contactList);
        // Command(label, type, priority) with the MIDP types SCREEN = 4 and BACK = 2.
        cmdSend = new Command("Send", 4, 1);
        cmdMenu = new Command("Menu", 4, 1);
        cmdSelect = new Command("Select", 4, 1);
        cmdEdit = new Command("Edit", 4, 1);
        cmdContinue = new Command("Continue", 4, 1);
        cmdPrevious = new Command("Back", 2, 1);
        cmdFinish = new Command("Finish", 4, 1);
        cmdUnblock = new Command("Unblock", 4, 1);
        // Blank label used to fill a soft-key position so the other command lands on the Back
        // side; choosing it does nothing.
        cmdBlank = new Command(" ", 4, 1);
        cmdCapture = new Command("Capture", 4, 1);
        cmdWrite = new Command("Write", 2, 1);
        cmdClose = new Command("Close", 2, 1);
        cmdBack = new Command("Back", 2, 1);
        cmdExit = new Command("Exit", 2, 1);
        cmdOk = new Command("Ok", 4, 1);
        cmdNo = new Command("No", 2, 1);
        cmdInsert = new Command("Insert", 4, 1);
        cmdInsertEmoticon = new Command("Insert Emoticon", 4, 1);
        cmdInsertUsername = new Command("Insert Username", 4, 1);
        setCommandListener(this);
        buildMenus();
        cameraForm.addCommand(cmdCapture);
        cameraForm.addCommand(cmdClose);
        cameraForm.setCommandListener(this);
        protocol = new ProtocolThread(this, midlet, contactList, chatTabs);
        protocol.start();
        emoticonsOn = readIntSetting(11);
        // When stored credentials exist, the username is prefilled, and the password too unless
        // setting 1 (Save Password) is 0.
        if (ProtocolThread.loadCredentials()) {
            form = new FormView("mig33", 15, null);
            form.setCredentials(ProtocolThread.credentials[0], readIntSetting(1) == 0 ? null : ProtocolThread.credentials[1]);
            screen = 15;
        } else {
            infoForm = new FormView("mig33", 49, null);
            screen = 49;
        }
        // Built last; setIconLists and loadIconSet use it.
        iconGrid = new IconGrid(this);
    }

    /**
     * commandAction matches these labels word for word, so renaming an entry means changing the
     * matching compareTo there as well. Entry 0 of the contact and group menus is rewritten before
     * each use (Chat, Send Mail, Expand or Collapse).
     */
    public void buildMenus() {
        contactMenu = new OptionMenu(this, 1, "Menu", 0);
        contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
        contactMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        contactMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        groupMenu = new OptionMenu(this, 2, "Menu", 0);
        groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        roomsMenu = new OptionMenu(this, 10, "Menu", 0);
        roomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        mailMenu = new OptionMenu(this, 39, "Menu", 0);
        mailMenu.addItem(-1, "Open Mail", (byte) 1, null, -1);
        mailMenu.addItem(-1, null, (byte) 1, null, -1);
        mailMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        mailMenu.addItem(-1, null, (byte) 1, null, -1);
        mailMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        mailMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        mailMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        mailMenu.addItem(-1, null, (byte) 1, null, -1);
        mailMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        // Positions matter: setItem later rewrites entry 0 (Save Password), 1 (Sound), 3 (Current
        // Conn.) and 4 (Emoticons) by index. Reading settings 2 and 11 here also creates their
        // records, with default 1, on first run.
        settingsMenu = new OptionMenu(this, 3, "Settings", 0);
        settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1, readIntSetting(2) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        // Given 2 rather than 1, the same value used elsewhere for entries that cannot be picked.
        // The Settings handler refreshes its text to HTTP or TCP.
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "Emoticons", (byte) 1, readIntSetting(11) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Clear Cache", (byte) 1, null, -1);
        // The camera entries get 2 when DeviceCapabilities reports no camera.
        settingsMenu.addItem(-1, "Camera Settings", DeviceCapabilities.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "Camera Retest", DeviceCapabilities.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
    }

    /**
     * Draws either the splash (while loading) or the current screen, then any overlay, and last
     * resets the soft keys for the state it has just drawn. Because commands are added back on
     * every paint, a state change shows its keys only after the next repaint.
     */
    public void paint(Graphics graphics) {
        // The worker is waiting for this notify before it calls initUi; without it the worker
        // gives up after 10 seconds.
        if (loading) {
            graphics.drawRGB(getEmoticon(42), 0, backgroundWidth, screenWidth / 2 - backgroundWidth / 2,
                    screenHeight / 2 - backgroundHeight / 2, backgroundWidth, backgroundHeight, true);
            graphics.drawString("Loading...", screenWidth / 2, screenHeight / 2, 17);
            synchronized (this) {
                try {
                    notify();
                } catch (Exception e) {
                }
            }
        } else {
            // Contact requests interrupt only the list and chat screens, so they never replace a
            // form being filled in; the first queued entry is shown.
            if (!contactRequests.isEmpty() && (screen == 10 || screen == 6)) {
                synchronized (contactRequests) {
                    String[] request = (String[]) contactRequests.firstElement();
                    infoForm = new FormView("Contact Request", 8, request[0]);
                    screen = 8;
                    setCommandContext(0);
                }
            } else if (pendingInfo != null && display.getCurrent() != textBox) {
                // A non-info type is a URL that is opened instead. paint returns at once, because
                // openChat has changed the screen and asked for another repaint.
                if (pendingInfoType != 1) {
                    openChat(pendingInfo, null, 48);
                    pendingInfo = null;
                    return;
                }
                showDialog(pendingInfo, 43, "Info", 0, screen, 20);
                pendingInfo = null;
            }
            // Screens 10 and 6 share the tab layout at the end, and 44, 48 and 46 draw the
            // browser. Everything else here is the camera (45), the file chooser (47), the
            // emoticon grid (7) or a form.
            if (screen != 10 && screen != 6) {
                if (screen != 44 && screen != 48 && screen != 46) {
                    if (screen == 45) {
                        // The camera view draws only once capture has started (state 1 or above);
                        // before that the camera form is the current displayable.
                        if (camera.state >= 1) {
                            camera.paint(graphics);
                        }
                    } else if (screen == 47) {
                        fileUploader.paint(graphics);
                    } else if (screen == 7) {
                        iconGrid.paint(graphics);
                    } else {
                        // A form whose id already equals screen is kept, so values the user typed
                        // survive repaints; any other screen number builds a new form with that
                        // title.
                        if (form == null || form.id != screen) {
                            switch (screen) {
                                case 3:
                                    form = new FormView("Add Contact", screen, null);
                                    break;
                                case 4:
                                    form = new FormView("Add mig33 contact", screen, null);
                                    break;
                                case 9:
                                    form = new FormView("Contact Details", screen, null);
                                    break;
                                case 11:
                                    form = new FormView("Create Room", screen, null);
                                    break;
                                case 13:
                                    form = new FormView("Connection Type", screen, null);
                                    break;
                                case 14:
                                    form = new FormView("Forgot Details", screen, null);
                                    break;
                                case 15:
                                    form = new FormView("Login", screen, null);
                                    // The login form is refilled from stored credentials each time
                                    // it is rebuilt, with the password only when Save Password is
                                    // 1.
                                    ProtocolThread.loadCredentials();
                                    form.setCredentials(ProtocolThread.credentials[0],
                                            readIntSetting(1) == 1 ? ProtocolThread.credentials[1] : null);
                                    break;
                                case 17:
                                    form = new FormView("Make Call", screen, null);
                                    break;
                                case 22:
                                    form = new FormView(imType == 85 ? "MSN Setup"
                                            : imType == 86 ? "Yahoo! Setup" : imType == 88 ? "AIM Setup" : "Gtalk Setup",
                                            screen, getImName());
                                    break;
                                case 23:
                                    form = new FormView("Invite Friend", screen, null);
                                    break;
                                case 30:
                                    // Registration needs FormView.resources. Until they arrive the
                                    // info form is drawn and no registration form is built, so the
                                    // next paint tries again.
                                    if (FormView.resources == null) {
                                        infoForm.paint(graphics);
                                        break;
                                    }
                                    form = new FormView("Registration", screen, null);
                                    break;
                                case 34:
                                    form = new FormView("Search Room", screen, null);
                                    break;
                                case 40:
                                    form = new FormView("Resend Code", screen, null);
                                    break;
                                case 41:
                                    form = new FormView("Authenticate Account", screen, null);
                                    break;
                                case 42:
                                    form = new FormView(manualConnection ? "Connection Type" : "mig33", screen, null);
                                    break;
                                case 43:
                                    form = new FormView("Wc to Kestrelmig33", screen, null);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The read-only pages 8, 1 and 49 are rebuilt the same way when infoForm
                        // belongs to another screen.
                        if (infoForm == null || infoForm.id != screen) {
                            if (screen == 8) {
                                infoForm = new FormView("Contact Request", screen, " ");
                            } else if (screen == 1) {
                                infoForm = new FormView("About mig33", screen, null);
                            } else if (screen == 49) {
                                infoForm = new FormView("mig33", screen, null);
                            }
                        }
                        // These screens draw infoForm; all others draw form.
                        switch (screen) {
                            case 1:
                            case 8:
                            case 12:
                            case 18:
                            case 35:
                            case 36:
                            case 49:
                                infoForm.paint(graphics);
                                break;
                            default:
                                form.paint(graphics);
                                break;
                        }
                    }
                } else {
                    // Worked path. openChat sets stage 0 ("Loading..."). In stage 1, with a page
                    // present, the page is laid out and moves to stage 2 if imageTotal is above 0,
                    // otherwise to stage 3. Stage 2 lasts until imagesLoaded exceeds imageTotal.
                    // Stage 3 stops loading on each paint. A layout exception jumps straight to 3
                    // with an error status.
                    if (browserState == 0) {
                        ChatSession.statusText = "Loading...";
                    } else if (browserState == 1 && ChatSession.page != null) {
                        try {
                            browser.layout(graphics);
                            if (imageTotal > 0) {
                                ChatSession.statusText = "Loading Images " + imagesLoaded + "/" + imageTotal;
                                browserState = 2;
                            } else {
                                browserState = 3;
                            }
                        } catch (Exception e) {
                            browserState = 3;
                            ChatSession.statusText = "Error loading";
                        }
                    } else if (browserState == 2) {
                        if (imagesLoaded > imageTotal) {
                            ChatSession.statusText = "Loading Complete";
                            browserState = 3;
                        } else {
                            ChatSession.statusText = "Loading Images " + imagesLoaded + "/" + imageTotal;
                        }
                    }
                    if (browserState == 3) {
                        browser.stopLoading();
                    }
                    // The return value decides whether the browser menu offers Continue.
                    canContinue = browser.paint(graphics);
                }
            } else {
                // Tab header on top, then a blue frame with a white panel 2 pixels inside it; the
                // clip keeps the list or chat inside the panel.
                chatTabs.paint(graphics);
                graphics.setColor(142, 179, 231);
                graphics.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(2, headerHeight + 2, screenWidth - 4, panelHeight - 4);
                graphics.setClip(2, headerHeight + 2, screenWidth - 4, panelHeight - 4);
                // -1 means the contact-list tab; other values index an open chat.
                if (chatTabs.current() == -1) {
                    contactList.paint(graphics);
                } else {
                    chatTabs.get(chatTabs.current()).paint(graphics);
                }
                // A waiting file offer opens popup 37 showing field 4 of the newest offer; Ok and
                // No then accept it or drop it.
                if (!pendingFiles.isEmpty()) {
                    synchronized (pendingFiles) {
                        ProfileRecord file = getPendingFile();
                        popupMenu = new OptionMenu(this, 37, "File Received", 0);
                        popupMenu.setText(file.getString((short) 4));
                        setCommandContext(37);
                    }
                }
                // Dark lines on the top and left and light lines on the right and bottom give the
                // panel a sunken edge.
                graphics.setColor(51, 85, 153);
                graphics.drawLine(2, headerHeight + panelHeight - 2, 2, headerHeight + 2);
                graphics.drawLine(2, headerHeight + 2, screenWidth - 2, headerHeight + 2);
                graphics.setColor(136, 170, 221);
                graphics.drawLine(screenWidth - 2, headerHeight + 2, screenWidth - 2, headerHeight + panelHeight - 2);
                graphics.drawLine(screenWidth - 2, headerHeight + panelHeight - 2, 2, headerHeight + panelHeight - 2);
            }
            // The overlay is centred in the panel with a grey shadow 3 pixels right and down.
            // Example: a 176-pixel-wide screen and a 120-pixel menu put the menu at x = 28 and the
            // shadow at x = 31.
            OptionMenu menu = getCurrentMenu();
            if (menu != null) {
                // Drop shadow behind the centred popup.
                graphics.setColor(160, 160, 160);
                graphics.fillRect((screenWidth - menu.width) / 2 + 3, (panelHeight - menu.height) / 2 + headerHeight + 3,
                        menu.width, menu.height);
                graphics.setClip((screenWidth - menu.width) / 2, (panelHeight - menu.height) / 2 + headerHeight,
                        menu.width, menu.height);
                menu.paint(graphics);
            }
            // Every soft key is removed, and the right set is added again for the state just
            // drawn.
            removeCommand(cmdSelect);
            removeCommand(cmdMenu);
            removeCommand(cmdWrite);
            removeCommand(cmdClose);
            removeCommand(cmdFinish);
            removeCommand(cmdPrevious);
            removeCommand(cmdEdit);
            removeCommand(cmdContinue);
            removeCommand(cmdExit);
            removeCommand(cmdBack);
            removeCommand(cmdUnblock);
            removeCommand(cmdBlank);
            removeCommand(cmdCapture);
            removeCommand(cmdOk);
            removeCommand(cmdNo);
            removeCommand(cmdInsert);
            // With an overlay, the keys follow its context. Contexts 20, 21/23/40 and 37 return
            // early, so they never get the Back added after the switch: 20 has Continue alone,
            // 21/23/40 a blank plus Back, and 37 Ok and No. All other contexts end with Back.
            if (popupId > 0) {
                switch (popupId) {
                    case 8:
                        addCommand(cmdFinish);
                        defaultCommand = cmdFinish;
                        break;
                    case 20:
                        addCommand(cmdContinue);
                        defaultCommand = cmdContinue;
                        return;
                    case 21:
                    case 23:
                    case 40:
                        addCommand(cmdBlank);
                        addCommand(cmdBack);
                        defaultCommand = cmdBack;
                        return;
                    case 22:
                        addCommand(cmdContinue);
                        defaultCommand = cmdContinue;
                        break;
                    case 34:
                        addCommand(cmdUnblock);
                        defaultCommand = cmdUnblock;
                        break;
                    case 37:
                        addCommand(cmdOk);
                        addCommand(cmdNo);
                        return;
                    default:
                        addCommand(cmdSelect);
                        defaultCommand = cmdSelect;
                        break;
                }
                addCommand(cmdBack);
            } else {
                // Without an overlay, the keys follow the screen.
                switch (screen) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                        addCommand(cmdBlank);
                        addCommand(cmdClose);
                        defaultCommand = cmdClose;
                        break;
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
                        // On form screens the left key depends on the selected item: type 5 items
                        // (buttons) get Continue, anything else gets Edit.
                        if (form.getType(form.getSelected()) == 5) {
                            addCommand(cmdContinue);
                            defaultCommand = cmdContinue;
                        } else {
                            addCommand(cmdEdit);
                            defaultCommand = cmdEdit;
                        }
                        // Login (15), account activation (41) and the start screen (42) have no
                        // Back. Login gets Exit, and so does 42 unless it is titled Connection
                        // Type, where Back is added instead.
                        if (screen != 41 && screen != 15 && screen != 42) {
                            addCommand(cmdBack);
                        }
                        if (screen != 15 && (screen != 42 || !form.title.equals("mig33"))) {
                            if (screen == 42 && form.title.equals("Connection Type")) {
                                addCommand(cmdBack);
                            }
                            break;
                        }
                        addCommand(cmdExit);
                        break;
                    case 6:
                        addCommand(cmdMenu);
                        addCommand(cmdWrite);
                        defaultCommand = cmdWrite;
                        break;
                    case 7:
                        defaultCommand = cmdInsert;
                        addCommand(cmdInsert);
                        addCommand(cmdClose);
                        break;
                    case 8:
                        if (infoForm.getType(infoForm.getSelected()) == 5) {
                            addCommand(cmdContinue);
                            defaultCommand = cmdContinue;
                            break;
                        }
                        addCommand(cmdEdit);
                        defaultCommand = cmdEdit;
                        break;
                    case 10:
                        addCommand(cmdMenu);
                        defaultCommand = cmdMenu;
                        break;
                    case 44:
                    case 46:
                    case 48:
                        // A highlighted link gets Select and Back. Otherwise Menu is the default,
                        // and the Back command is added only after loading has passed stage 1 and
                        // when the history holds more than one page.
                        if (linkSelected) {
                            addCommand(cmdSelect);
                            defaultCommand = cmdSelect;
                            addCommand(cmdBack);
                            break;
                        }
                        addCommand(cmdMenu);
                        defaultCommand = cmdMenu;
                        if (browserState > 1 && ChatSession.history.size() > 1) {
                            addCommand(cmdPrevious);
                        }
                        break;
                    case 45:
                        // Continue appears only in camera state 2; Close is always there.
                        if (camera.state == 2) {
                            addCommand(cmdContinue);
                            defaultCommand = cmdContinue;
                        }
                        addCommand(cmdClose);
                        break;
                    case 47:
                        // State 0 is the file-browsing step. After it, Continue appears only once
                        // image data exists; otherwise a blank key keeps Back on its side and Back
                        // becomes the Fire default.
                        if (fileUploader.state == 0) {
                            addCommand(cmdContinue);
                            addCommand(cmdClose);
                            defaultCommand = cmdContinue;
                            break;
                        }
                        if (fileUploader.imageData != null) {
                            addCommand(cmdContinue);
                            defaultCommand = cmdContinue;
                        } else {
                            addCommand(cmdBlank);
                            defaultCommand = cmdBack;
                        }
                        addCommand(cmdBack);
                        break;
                    case 49:
                        defaultCommand = cmdContinue;
                        addCommand(cmdContinue);
                        addCommand(cmdExit);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Clears the icon-set label so the next loadIconSet call asks the server again.
     */
    public void showHome() {
        iconGrid.label = null;
    }

    // Fills the icon grid lists from space separated words.
    public void setIconLists(String itemList, String shortcutList) {
        // Each list is replaced under its own lock, with space-separated words as entries in
        // order. Example: " a b " trims to "a b" and gives [a, b]; two spaces in a row give an
        // empty entry between them; null leaves the list empty.
        int start = 0;
        synchronized (IconGrid.items) {
            IconGrid.items.removeAllElements();
            if (itemList != null) {
                String text = itemList.trim();
                int end;
                for (; start < text.length(); start = end + 1) {
                    end = text.indexOf(" ", start);
                    if (end == -1) {
                        end = text.length();
                    }
                    IconGrid.items.addElement(text.substring(start, end));
                }
            }
        }
        int shortcutStart = 0;
        synchronized (IconGrid.shortcuts) {
            IconGrid.shortcuts.removeAllElements();
            if (shortcutList != null) {
                String text = shortcutList.trim();
                int end;
                for (; shortcutStart < text.length(); shortcutStart = end + 1) {
                    end = text.indexOf(" ", shortcutStart);
                    if (end == -1) {
                        end = text.length();
                    }
                    IconGrid.shortcuts.addElement(text.substring(shortcutStart, end));
                }
            }
        }
    }

    // Reads a numeric setting, creating its record with a default value when missing.
    public static int readIntSetting(int setting) {
        // 1 is the value for settings without a specific default, and also what a failing read
        // returns.
        int value = 1;
        // Cleared first, so finally never closes a store left by an earlier call.
        store = null;
        try {
            // Each setting number has its own store, holding a single record with the value as
            // decimal text. An unlisted number leaves store null, so the next call throws and the
            // method returns 1.
            switch (setting) {
                case 1:
                    store = CalraRel.openRecordStore("Save Password", true, "com.quavovia.Roshan.c");
                    break;
                case 2:
                    store = CalraRel.openRecordStore("Sound", true, "com.quavovia.Roshan.c");
                    break;
                case 3:
                    store = CalraRel.openRecordStore("Google Talk", true, "com.quavovia.Roshan.c");
                    break;
                case 4:
                    store = CalraRel.openRecordStore("MSN", true, "com.quavovia.Roshan.c");
                    break;
                case 5:
                    store = CalraRel.openRecordStore("Yahoo!", true, "com.quavovia.Roshan.c");
                    break;
                case 6:
                    store = CalraRel.openRecordStore("Show offline contacts", true, "com.quavovia.Roshan.c");
                    break;
                case 7:
                    store = CalraRel.openRecordStore("AIM", true, "com.quavovia.Roshan.c");
                    break;
                case 8:
                    store = CalraRel.openRecordStore("Camera Settings", true, "com.quavovia.Roshan.c");
                    break;
                case 9:
                    store = CalraRel.openRecordStore("Camera Calibration", true, "com.quavovia.Roshan.c");
                    break;
                case 10:
                    store = CalraRel.openRecordStore("TCP", true, "com.quavovia.Roshan.c");
                    break;
                case 11:
                    store = CalraRel.openRecordStore("Emoticons", true, "com.quavovia.Roshan.c");
                    break;
                case 12:
                    store = CalraRel.openRecordStore("Emoticon Size", true, "com.quavovia.Roshan.c");
                    break;
                case 13:
                    store = CalraRel.openRecordStore("Sign in as Invisible", true, "com.quavovia.Roshan.c");
                    break;
                case 14:
                    store = CalraRel.openRecordStore("Wallpaper", true, "com.quavovia.Roshan.c");
                    break;
                case 15:
                    store = CalraRel.openRecordStore("Call-through", true, "com.quavovia.Roshan.c");
                    break;
                default:
                    break;
            }
            // The first read writes the default. Settings 3, 4, 5 and 7 copy whether that network
            // is connected now; 6, 8, 9, 13 and 14 start at 0; 12 starts at 12; 15 at 2; 1, 2 and
            // 11 at 1. Setting 10 returns -1 without writing, so it stays unset until
            // saveIntSetting adds it.
            if (store.getNumRecords() == 0) {
                if (setting == 3) {
                    value = gtalkConnected ? 1 : 0;
                } else if (setting == 4) {
                    value = msnConnected ? 1 : 0;
                } else if (setting == 5) {
                    value = yahooConnected ? 1 : 0;
                } else if (setting != 6 && setting != 8 && setting != 9 && setting != 13 && setting != 14) {
                    if (setting == 7) {
                        value = aimConnected ? 1 : 0;
                    } else {
                        if (setting == 10) {
                            return -1;
                        }
                        if (setting == 12) {
                            value = 12;
                        } else if (setting == 15) {
                            value = 2;
                        }
                    }
                } else {
                    value = 0;
                }
                // Example: the default 12 is stored as the two bytes of "12" and later read back
                // with Integer.parseInt.
                byte[] bytes = String.valueOf(value).getBytes();
                store.addRecord(bytes, 0, bytes.length);
            } else {
                // Only record 1 is read; a non-numeric record throws, and the initial 1 is
                // returned.
                value = Integer.parseInt(new String(store.getRecord(1)));
            }
        } catch (Exception e) {
            return value;
        } finally {
            // Runs also on the early return of -1 and on errors.
            closeStore(store);
        }
        return value;
    }

    /**
     * Returns the bytes saved by saveBackground, or null when nothing was saved or the store
     * cannot be read.
     */
    public static byte[] readBackground() {
        store = null;
        try {
            store = CalraRel.openRecordStore("Background", true, "com.quavovia.Roshan.c");
            if (store.getNumRecords() == 0) {
                return null;
            }
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Stores the image bytes as record 1, adding the record the first time and overwriting it
     * afterwards; errors are ignored.
     */
    public static void saveBackground(byte[] data) {
        store = null;
        try {
            store = CalraRel.openRecordStore("Background", true, "com.quavovia.Roshan.c");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Writes value as decimal text to record 1. Only setting 10 adds a record when the store is
     * empty; every other setting overwrites record 1, which readIntSetting creates on its first
     * read. A setting must therefore have been read once before it is saved, otherwise the
     * exception is swallowed and nothing is stored.
     */
    public static void saveIntSetting(int setting, int value) {
        store = null;
        try {
            switch (setting) {
                case 1:
                    store = CalraRel.openRecordStore("Save Password", true, "com.quavovia.Roshan.c");
                    break;
                case 2:
                    store = CalraRel.openRecordStore("Sound", true, "com.quavovia.Roshan.c");
                    break;
                case 3:
                    store = CalraRel.openRecordStore("Google Talk", true, "com.quavovia.Roshan.c");
                    break;
                case 4:
                    store = CalraRel.openRecordStore("MSN", true, "com.quavovia.Roshan.c");
                    break;
                case 5:
                    store = CalraRel.openRecordStore("Yahoo!", true, "com.quavovia.Roshan.c");
                    break;
                case 6:
                    store = CalraRel.openRecordStore("Show offline contacts", true, "com.quavovia.Roshan.c");
                    break;
                case 7:
                    store = CalraRel.openRecordStore("AIM", true, "com.quavovia.Roshan.c");
                    break;
                case 8:
                    store = CalraRel.openRecordStore("Camera Settings", true, "com.quavovia.Roshan.c");
                    break;
                case 9:
                    store = CalraRel.openRecordStore("Camera Calibration", true, "com.quavovia.Roshan.c");
                    break;
                case 10:
                    store = CalraRel.openRecordStore("TCP", true, "com.quavovia.Roshan.c");
                    break;
                case 11:
                    store = CalraRel.openRecordStore("Emoticons", true, "com.quavovia.Roshan.c");
                    break;
                case 12:
                    store = CalraRel.openRecordStore("Emoticon Size", true, "com.quavovia.Roshan.c");
                    break;
                case 13:
                    store = CalraRel.openRecordStore("Sign in as Invisible", true, "com.quavovia.Roshan.c");
                    break;
                case 14:
                    store = CalraRel.openRecordStore("Wallpaper", true, "com.quavovia.Roshan.c");
                    break;
                case 15:
                    store = CalraRel.openRecordStore("Call-through", true, "com.quavovia.Roshan.c");
                    break;
                default:
                    break;
            }
            byte[] bytes = String.valueOf(value).getBytes();
            if (setting == 10 && store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Records whether a snapshot size works. There is one store per size, named by its query
     * string, holding "1" for supported or "0" for not. Sizes outside 1 to 8 leave store null, and
     * nothing is written.
     */
    public static void saveCameraSize(int size, int supported) {
        store = null;
        try {
            switch (size) {
                case 1:
                    store = CalraRel.openRecordStore("&width=120&height=160", true, "com.quavovia.Roshan.c");
                    break;
                case 2:
                    store = CalraRel.openRecordStore("&width=240&height=320", true, "com.quavovia.Roshan.c");
                    break;
                case 3:
                    store = CalraRel.openRecordStore("&width=288&height=352", true, "com.quavovia.Roshan.c");
                    break;
                case 4:
                    store = CalraRel.openRecordStore("&width=480&height=640", true, "com.quavovia.Roshan.c");
                    break;
                case 5:
                    store = CalraRel.openRecordStore("&width=160&height=120", true, "com.quavovia.Roshan.c");
                    break;
                case 6:
                    store = CalraRel.openRecordStore("&width=320&height=240", true, "com.quavovia.Roshan.c");
                    break;
                case 7:
                    store = CalraRel.openRecordStore("&width=352&height=288", true, "com.quavovia.Roshan.c");
                    break;
                case 8:
                    store = CalraRel.openRecordStore("&width=640&height=480", true, "com.quavovia.Roshan.c");
                    break;
                default:
                    break;
            }
            byte[] bytes = String.valueOf(supported).getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Returns the 1 or 0 recorded by saveCameraSize. A size never tested gets "0" written and
     * returned, so buildCameraMenu shows it as not selectable until calibration records otherwise.
     */
    public static int readCameraSize(int size) {
        int value = 0;
        store = null;
        try {
            switch (size) {
                case 1:
                    store = CalraRel.openRecordStore("&width=120&height=160", true, "com.quavovia.Roshan.c");
                    break;
                case 2:
                    store = CalraRel.openRecordStore("&width=240&height=320", true, "com.quavovia.Roshan.c");
                    break;
                case 3:
                    store = CalraRel.openRecordStore("&width=288&height=352", true, "com.quavovia.Roshan.c");
                    break;
                case 4:
                    store = CalraRel.openRecordStore("&width=480&height=640", true, "com.quavovia.Roshan.c");
                    break;
                case 5:
                    store = CalraRel.openRecordStore("&width=160&height=120", true, "com.quavovia.Roshan.c");
                    break;
                case 6:
                    store = CalraRel.openRecordStore("&width=320&height=240", true, "com.quavovia.Roshan.c");
                    break;
                case 7:
                    store = CalraRel.openRecordStore("&width=352&height=288", true, "com.quavovia.Roshan.c");
                    break;
                case 8:
                    store = CalraRel.openRecordStore("&width=640&height=480", true, "com.quavovia.Roshan.c");
                    break;
                default:
                    break;
            }
            if (store.getNumRecords() == 0) {
                byte[] bytes = String.valueOf(value).getBytes();
                store.addRecord(bytes, 0, bytes.length);
            } else {
                value = Integer.parseInt(new String(store.getRecord(1)));
            }
        } catch (Exception e) {
            return value;
        } finally {
            closeStore(store);
        }
        return value;
    }

    // Takes a test snapshot at the given size and records whether the camera supports it.
    public boolean captureSnapshot(int size) {
        Player player = null;
        String params = null;
        try {
            if (platformName.indexOf("Nokia5300") == -1 && platformName.indexOf("Nokia6233") == -1
                    && platformName.indexOf("Nokia6085") == -1) {
                player = Manager.createPlayer("capture://video");
            } else {
                player = Manager.createPlayer("capture://image");
            }
            player.realize();
            VideoControl control = (VideoControl) player.getControl("VideoControl");
            // initDisplayMode(0, null) is USE_GUI_PRIMITIVE. The item it returns is not placed
            // anywhere, since only getSnapshot is needed.
            control.initDisplayMode(0, null);
            // With display mode 1 the viewfinder is sized explicitly: 116x108 on the one listed
            // model and 120x160 otherwise.
            if (cameraDisplayMode == 1) {
                if (platformName.indexOf("EricssonW300c") >= 0) {
                    control.setDisplaySize(116, 108);
                } else {
                    control.setDisplaySize(120, 160);
                }
            }
            player.start();
            // Same size table, in the same order, as saveCameraSize and readCameraSize: 1-4
            // portrait, 5-8 landscape.
            switch (size) {
                case 1:
                    params = "&width=120&height=160";
                    break;
                case 2:
                    params = "&width=240&height=320";
                    break;
                case 3:
                    params = "&width=288&height=352";
                    break;
                case 4:
                    params = "&width=480&height=640";
                    break;
                case 5:
                    params = "&width=160&height=120";
                    break;
                case 6:
                    params = "&width=320&height=240";
                    break;
                case 7:
                    params = "&width=352&height=288";
                    break;
                case 8:
                    params = "&width=640&height=480";
                    break;
                default:
                    break;
            }
            // If a snapshot at this size succeeds, 1 is recorded; if it throws, 0 is recorded. A
            // size outside 1-8 takes no snapshot and records nothing, yet the method still returns
            // true.
            try {
                if (params != null) {
                    control.getSnapshot("encoding=jpeg" + params);
                    saveCameraSize(size, 1);
                }
            } catch (Exception e) {
                saveCameraSize(size, 0);
            }
        } catch (Exception e) {
            // false only when the player itself could not be created, realised or started; nothing
            // is saved in that case.
            return false;
        } finally {
            // The player is stopped and closed whatever happened, so the next calibration step can
            // open the camera again.
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
                player.close();
            }
        }
        return true;
    }

    /**
     * Setting 1 is the server and setting 2 the port, each one text record. Returns null when
     * unset, unknown or unreadable.
     */
    public static String readStringSetting(int setting) {
        store = null;
        try {
            switch (setting) {
                case 1:
                    store = CalraRel.openRecordStore("Server", true, "com.quavovia.Roshan.c");
                    break;
                case 2:
                    store = CalraRel.openRecordStore("Port", true, "com.quavovia.Roshan.c");
                    break;
                default:
                    break;
            }
            if (store.getNumRecords() == 0) {
                return null;
            }
            return new String(store.getRecord(1));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Stores value as record 1, adding the record the first time. A null value throws inside the
     * try and nothing is saved.
     */
    public static void saveStringSetting(int setting, String value) {
        store = null;
        try {
            switch (setting) {
                case 1:
                    store = CalraRel.openRecordStore("Server", true, "com.quavovia.Roshan.c");
                    break;
                case 2:
                    store = CalraRel.openRecordStore("Port", true, "com.quavovia.Roshan.c");
                    break;
                default:
                    break;
            }
            byte[] bytes = value.getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Closes the store if one was opened. Close errors are ignored, so callers can use it from
     * finally.
     */
    public static void closeStore(RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Moves the item to the front of the list and rewrites the whole record store.
    public static void saveList(String name, String item, Vector list) {
        store = null;
        // Worked example: list [a, b, c] with item b gives [b, a, c]; a new item d gives [d, a, b,
        // c]; an empty list just becomes [d].
        if (list.size() > 0 && list.contains(item)) {
            list.removeElementAt(list.indexOf(item));
        }
        if (list.size() > 0) {
            list.insertElementAt(item, 0);
        } else {
            list.addElement(item);
        }
        try {
            // The store is deleted and rebuilt from the list, so record order matches list order;
            // a missing store is not an error.
            CalraRel.deleteRecordStore(name, "com.quavovia.Roshan.c");
        } catch (Exception e) {
        }
        try {
            store = CalraRel.openRecordStore(name, true, "com.quavovia.Roshan.c");
            for (int i = 0; i < list.size(); i++) {
                store.addRecord(list.elementAt(i).toString().getBytes(), 0, list.elementAt(i).toString().length());
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Fills list from the named store without creating the store. Each record is inserted at the
     * front, so the list comes out in reverse enumeration order. If the store does not exist, the
     * exception comes before removeAllElements, so list keeps its previous contents.
     */
    public static Vector loadList(String name, Vector list) {
        store = null;
        records = null;
        try {
            store = CalraRel.openRecordStore(name, false, "com.quavovia.Roshan.c");
            records = store.enumerateRecords(null, null, false);
            list.removeAllElements();
            while (records.hasNextElement()) {
                if (list.size() == 0) {
                    list.addElement(new String(records.nextRecord()));
                    continue;
                }
                // Example: records enumerated as x, y, z end up as [z, y, x].
                list.insertElementAt(new String(records.nextRecord()), 0);
            }
        } catch (Exception e) {
            return list;
        } finally {
            closeStore(store);
            if (records != null) {
                records.destroy();
            }
        }
        return list;
    }

    // Remembers a joined room; keeps the store below five entries.
    public void rememberRecentItem(String item) {
        store = null;
        records = null;
        try {
            store = CalraRel.openRecordStore("frms", true, "com.quavovia.Roshan.c");
            records = store.enumerateRecords(null, null, false);
            // An item that is already stored ends the method without writing.
            for (int i = 1; i <= store.getNumRecords(); i++) {
                if (item.compareTo(new String(records.nextRecord())) == 0) {
                    return;
                }
            }
            // After the new record is added, a store with five or more records loses the record id
            // that the enumeration returns last; the enumeration is reset first so it walks all
            // ids.
            records.reset();
            store.addRecord(item.getBytes(), 0, item.getBytes().length);
            if (store.getNumRecords() >= 5) {
                int recordId = 0;
                while (records.hasNextElement()) {
                    recordId = records.nextRecordId();
                }
                store.deleteRecord(recordId);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
            if (records != null) {
                records.destroy();
            }
        }
    }

    /**
     * Joins all stored recent rooms into one string, each preceded by ";", for example
     * ";lobby;music". Returns an empty string when there are none or the store does not exist. The
     * room-list URL builder skips the leading separator.
     */
    private String readRecentItems() {
        String items = "";
        store = null;
        records = null;
        try {
            store = CalraRel.openRecordStore("frms", false, "com.quavovia.Roshan.c");
            records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                items = items + ";" + new String(records.nextRecord());
            }
        } catch (Exception e) {
            return items;
        } finally {
            closeStore(store);
            if (records != null) {
                records.destroy();
            }
        }
        return items;
    }

    /**
     * Shows a one-text dialog over the given screen. dialogId 20 becomes infoDialog and anything
     * else errorDialog. parent is the context Back returns to, and action becomes pendingAction
     * for the Continue handler.
     */
    public void showDialog(String text, int action, String title, int parent, int screenId, int dialogId) {
        pendingAction = action;
        screen = screenId;
        if (dialogId == 20) {
            infoDialog = new OptionMenu(this, dialogId, title, parent);
            infoDialog.setText(text);
        } else {
            errorDialog = new OptionMenu(this, dialogId, title, parent);
            errorDialog.setText(text);
        }
        setCommandContext(dialogId);
    }

    /**
     * Brings this canvas back to the display and shows an animated wait box in context 23. Back on
     * it cancels the protocol request and returns to parent.
     */
    public synchronized void showWaitDialog(String title, int parent, String text) {
        setCommandContext(23);
        waitDialog = new OptionMenu(this, 23, title, parent);
        waitDialog.setText(text);
        display.setCurrent(this);
        waitDialog.startProgress();
    }

    /**
     * Builds the per-network menu (context 24) for the selected imType. Remove IM can be picked
     * only while that network is connected; the menu's parent is the context open before it.
     */
    public synchronized void buildImMenu() {
        boolean connected = false;
        if (imType == 85) {
            if (msnConnected) {
                connected = true;
            }
        } else if (imType == 86) {
            if (yahooConnected) {
                connected = true;
            }
        } else if (imType == 87) {
            if (gtalkConnected) {
                connected = true;
            }
        } else if (imType == 88 && aimConnected) {
            connected = true;
        }
        popupMenu = new OptionMenu(this, 24, getImName(), getCommandContext());
        popupMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        popupMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        popupMenu.addItem(-1, null, (byte) 1, null, -1);
        popupMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        popupMenu.addItem(-1, "Remove IM", connected ? (byte) 1 : (byte) 2, null, -1);
        setCommandContext(24);
    }

    /**
     * Lists the four networks, with their imType codes as item values. Choosing one stores the
     * value in imType and opens buildImMenu.
     */
    public void buildImList() {
        popupMenu = new OptionMenu(this, 27, "IMs", 0);
        popupMenu.addItem(-1, "MSN", (byte) 1, null, 85);
        popupMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
        popupMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
        popupMenu.addItem(-1, "AIM", (byte) 1, null, 88);
        setCommandContext(27);
    }

    /**
     * Lists the eight snapshot sizes. The saved choice (setting 8) is marked with "*", and sizes
     * recorded as unsupported get state 2. Item values and positions both equal the size number,
     * with 0 for the camera default, and Select saves the position as setting 8.
     */
    public void buildCameraMenu() {
        int selected = readIntSetting(8);
        popupMenu = new OptionMenu(this, 36, "Camera Settings", 3);
        popupMenu.addItem(-1, "Camera Default", (byte) 1, selected == 0 ? "*" : null, 0);
        popupMenu.addItem(-1, "120x160", readCameraSize(1) == 0 ? (byte) 2 : (byte) 1, selected == 1 ? "*" : null, 1);
        popupMenu.addItem(-1, "240x320", readCameraSize(2) == 0 ? (byte) 2 : (byte) 1, selected == 2 ? "*" : null, 2);
        popupMenu.addItem(-1, "288x352", readCameraSize(3) == 0 ? (byte) 2 : (byte) 1, selected == 3 ? "*" : null, 3);
        popupMenu.addItem(-1, "480x640", readCameraSize(4) == 0 ? (byte) 2 : (byte) 1, selected == 4 ? "*" : null, 4);
        popupMenu.addItem(-1, "160x120", readCameraSize(5) == 0 ? (byte) 2 : (byte) 1, selected == 5 ? "*" : null, 5);
        popupMenu.addItem(-1, "320x240", readCameraSize(6) == 0 ? (byte) 2 : (byte) 1, selected == 6 ? "*" : null, 6);
        popupMenu.addItem(-1, "352x288", readCameraSize(7) == 0 ? (byte) 2 : (byte) 1, selected == 7 ? "*" : null, 7);
        popupMenu.addItem(-1, "640x480", readCameraSize(8) == 0 ? (byte) 2 : (byte) 1, selected == 8 ? "*" : null, 8);
        setCommandContext(36);
    }

    // Runs the post-login steps starting at the given step.
    public synchronized void advanceLoginStep(int step) {
        // Each call takes one branch of this chain and then waits for the user; the dialog or
        // screen it opens resumes the chain at a later step. Step 0: the stored preferred
        // connection (setting 10) is TCP but the live one is HTTP, so an info dialog with action
        // 20 resumes at step 1.
        if (step == 0 && readIntSetting(10) == Main.tcpConnection && Main.connection == Main.httpConnection) {
            showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screen, 20);
        } else if (step <= 1 && !accountActivated) {
            // Step 1: an account not yet activated goes to activation screen 41.
            screen = 41;
            addToContacts = false;
        } else if (step <= 2 && (announcement != null || announcementUrl != null)) {
            // Step 2: a text announcement is shown with action 14, and a URL announcement is
            // opened with pendingAction 14. Either way the login resumes at step 3 when it is
            // dismissed or closed.
            if (announcementType == 1) {
                showDialog(announcement, 14, "Announcement", 0, screen, 20);
            } else {
                pendingAction = 14;
                openChat(announcementUrl, null, 48);
            }
        } else if (step <= 3) {
            // Step 3: the first network that is enabled in settings but not connected, in the
            // order MSN, Yahoo!, Google Talk, AIM, gets its setup form (screen 22), and form is
            // nulled so paint builds it for that network. When none is pending, connecting starts
            // from MSN in state 1.
            imType = 85;
            imConnectState = 0;
            setCommandContext(0);
            if (readIntSetting(4) == 1 && !msnConnected) {
                screen = 22;
                form = null;
                imType = 85;
            } else if (readIntSetting(5) == 1 && !yahooConnected) {
                screen = 22;
                form = null;
                imType = 86;
            } else if (readIntSetting(3) == 1 && !gtalkConnected) {
                screen = 22;
                form = null;
                imType = 87;
            } else if (readIntSetting(7) == 1 && !aimConnected) {
                screen = 22;
                form = null;
                imType = 88;
            } else {
                imConnectState = 1;
                screen = 10;
                imType = 85;
                connectNextIm();
            }
        }
    }

    /**
     * Connects the next enabled network at or after imType. It shows a wait dialog and sends
     * command 206 with the network code: MSN 2, Yahoo! 4, Google Talk 6, AIM 3. Example: imType
     * 86, with Yahoo! disabled and Google Talk enabled, connects Google Talk. When nothing is left
     * it sets state 4 and shows the contact list.
     */
    public synchronized void connectNextIm() {
        if (readIntSetting(4) == 1 && imType == 85) {
            showWaitDialog("Connect", 0, "Connecting to MSN");
            protocol.sendIntPacket((short) 206, 2, 1, showOfflineContacts);
        } else if (readIntSetting(5) == 1 && imType <= 86) {
            showWaitDialog("Connect", 0, "Connecting to Yahoo!");
            protocol.sendIntPacket((short) 206, 4, 1, showOfflineContacts);
        } else if (readIntSetting(3) == 1 && imType <= 87) {
            showWaitDialog("Connect", 0, "Connecting to Google Talk");
            protocol.sendIntPacket((short) 206, 6, 1, showOfflineContacts);
        } else if (readIntSetting(7) == 1 && imType <= 88) {
            showWaitDialog("Connect", 0, "Connecting to AIM");
            protocol.sendIntPacket((short) 206, 3, 1, showOfflineContacts);
        } else {
            imConnectState = 4;
            screen = 10;
            setCommandContext(0);
        }
    }

    /**
     * Returns text unchanged when it fits maxWidth in the current font. Otherwise it grows a
     * prefix from one character until the prefix is no longer narrower than maxWidth minus the
     * width of "...", then appends "...". Example: maxWidth 50 and an ellipsis 9 wide give a
     * budget of 41, and the loop stops at the first prefix at least 41 wide.
     */
    public static final String truncateText(String text, int maxWidth, Graphics graphics) {
        if (graphics.getFont().stringWidth(text) <= maxWidth) {
            return text;
        }
        int length;
        for (length = 1; length < text.length()
                && graphics.getFont().stringWidth(text.substring(0, length)) < maxWidth - graphics.getFont().stringWidth("..."); length++) {
        }
        return text.substring(0, length).concat("...");
    }

    public void scrollContacts(int x, int y) {
        chatTabs.scroll(x, y);
    }

    // Phone number boxes may leave a trailing NUL character.
    private void trimTrailingNull() {
        // Constraint 3 is TextField.PHONENUMBER. Only such boxes are trimmed, and only one
        // trailing NUL.
        if (textBox.getConstraints() == 3 && textBox.getString().length() > 0
                && textBox.getString().charAt(textBox.getString().length() - 1) == '\0') {
            textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
        }
    }

    /**
     * Builds the room list popup (context 7). It holds one entry per room with value -1, then More
     * Rooms (1), Search (2) and Create Room (3), then any server-supplied link entries. A room
     * entry is joined by its label when selected.
     */
    public void showChatRooms() {
        roomPage = 1;
        popupMenu = new OptionMenu(this, 7, "Chat Rooms", 0);
        for (int i = 0; i < chatRooms.size(); i++) {
            ProfileRecord room = (ProfileRecord) chatRooms.elementAt(i);
            popupMenu.addItem(40, room.getString((short) 1), (byte) 1,
                    "(" + room.getValue((short) 4) + "/" + room.getValue((short) 3) + ")", -1);
        }
        popupMenu.addItem(-1, null, (byte) 1, null, -1);
        popupMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        popupMenu.addItem(-1, "Search", (byte) 1, null, 2);
        popupMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        if (roomListMenuItems.size() > 0) {
            for (int i = 0; i < roomListMenuItems.size(); i++) {
                RoomEntry entry = (RoomEntry) roomListMenuItems.elementAt(i);
                popupMenu.addLinkItem(-1, entry.title, entry.url, (byte) 1, entry.id);
            }
        }
        screen = 10;
        setCommandContext(7);
    }

    /**
     * Builds the group chooser (context 8) with each group's id as the item value and returns the
     * number of groups. Callers skip the chooser when it returns 1 or less and use the first value
     * directly.
     */
    private int buildGroupMenu(String title, int parent) {
        groupSelectMenu = new OptionMenu(this, 8, title, parent);
        Vector groups = contactList.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            groupSelectMenu.addItem(-1, ((ProfileItem) groups.elementAt(i)).name, (byte) 1, null,
                    ((ProfileItem) groups.elementAt(i)).groupId);
        }
        return groupSelectMenu.size();
    }

    /**
     * Builds the chat menu (context 29) for the current tab. Type 3 tabs get room actions and the
     * room link entries, type 2 tabs get group-chat actions, and other tabs get private-chat
     * actions plus links picked by the tab's network value (1, 4, 5, 6 or 8). The context 29
     * Select handler matches these labels.
     */
    private void showChatMenu() {
        activeTab = chatTabs.get(chatTabs.current());
        Vector extras = null;
        setCommandContext(29);
        popupMenu = new OptionMenu(this, 29, "Menu", 0);
        popupMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);
        if (activeTab.getType() == 3) {
            popupMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            popupMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            popupMenu.addItem(-1, "Mute User", (byte) 1, null, -1);
            popupMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
            extras = roomMenuItems;
        } else if (activeTab.getType() == 2) {
            popupMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            popupMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            popupMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            popupMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            // A contact id of -1 means the partner is not in the contact list, so Add to Contact
            // List is offered.
            if (activeTab.getContactId() == -1) {
                popupMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }
            if (activeTab.getUsername() != null) {
                popupMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                popupMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }
            popupMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            popupMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
            switch (activeTab.getImType()) {
                case 1:
                    extras = mig33MenuItems;
                    break;
                case 4:
                    extras = msnMenuItems;
                    break;
                case 5:
                    extras = aimMenuItems;
                    break;
                case 6:
                    extras = yahooMenuItems;
                    break;
                case 8:
                    extras = gtalkMenuItems;
                    break;
                default:
                    break;
            }
        }
        if (extras != null) {
            for (int i = 0; i < extras.size(); i++) {
                RoomEntry entry = (RoomEntry) extras.elementAt(i);
                popupMenu.addLinkItem(-1, entry.title, entry.url, (byte) 1, entry.id);
            }
        }
        activeTab = null;
        display.setCurrent(this);
    }

    /**
     * Reopens the context menu for the selected contact-list row: group rows (type 0) use context
     * 2, contacts (1) use 1, the rooms row (3) uses 10 and the mail row (4) uses 39. Any other
     * type leaves the context as it was.
     */
    private void showMainMenu() {
        switch (contactList.get(contactList.getSelectedIndex()).type) {
            case 0:
                setCommandContext(2);
                break;
            case 1:
                setCommandContext(1);
                break;
            case 3:
                setCommandContext(10);
                break;
            case 4:
                setCommandContext(39);
                break;
            default:
                break;
        }
    }

    /**
     * Requests the icon set for label with command 913 only when none is loaded; later calls are
     * ignored until showHome clears the label.
     */
    public synchronized void loadIconSet(String label) {
        if (iconGrid.label == null) {
            iconGrid.label = label;
            protocol.sendStringCommand((short) 913, label);
        }
    }

    /**
     * True only when the current text box holds at least one character.
     */
    public boolean hasText() {
        if (textBox.getString() != null && textBox.getString().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles every soft key from the canvas, the text boxes and the camera form. Commands with
     * their own action are handled first. Continue and Send share one path that checks, in order,
     * an open overlay (by pendingAction), an open text box (by pendingAction) and otherwise the
     * current screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        // When CalraRel.previewCommandAction returns true, the command is not handled here.
        if (!CalraRel.previewCommandAction(this, command, displayable)) {
            // The blank key only fills a soft-key position and does nothing.
            if (command == cmdBlank) {
                return;
            }
            // The emoticon grid is drawn on the canvas as screen 7. The text box stays in textBox,
            // and Insert or Close returns to it.
            if (command == cmdInsertEmoticon) {
                screen = 7;
                display.setCurrent(this);
                repaint();
            } else if (command == cmdInsertUsername) {
                // Fetches the users of the current room (707) or group chat (754) with
                // pendingAction 44, so choosing a name in the list appends it to the message
                // instead of opening a profile. Private chats just return to the chat screen.
                screen = 6;
                activeTab = chatTabs.get(chatTabs.current());
                if (activeTab.getType() == 3 || activeTab.getType() == 2) {
                    pendingAction = 44;
                    showWaitDialog("View User's Profile", 0, "List room users");
                    if (activeTab.getType() == 3) {
                        protocol.sendStringCommand((short) 707, activeTab.getRoomId());
                    } else {
                        protocol.sendStringCommand((short) 754, activeTab.getRoomId());
                    }
                }
                activeTab = null;
            } else if (command == cmdInsert) {
                // Appends the chosen emoticon code and a space to the message, or starts the
                // message with it when the message is empty. A blank selection leaves the picker
                // open.
                composedText = textBox.getString();
                if (iconGrid.getSelected().trim().length() == 0) {
                    return;
                }
                if (hasText()) {
                    composedText = composedText.concat(iconGrid.getSelected() + " ");
                } else {
                    composedText = iconGrid.getSelected() + " ";
                }
                textBox.setString(composedText);
                display.setCurrent(textBox);
            } else if (command == cmdOk) {
                // Ok on a file offer opens field 5 of the newest offer as a page (command 998) on
                // screen 48 and removes the offer.
                browserState = 0;
                browser = new ChatSession(this, protocol);
                screen = 48;
                popupId = 0;
                protocol.sendStringCommand((short) 998, getPendingFile().getString((short) 5));
                popPendingFile();
                browser.begin();
                repaint();
            } else if (command == cmdNo) {
                // No drops the newest offer; the next one, if any, is offered on the following
                // paint.
                setCommandContext(0);
                popPendingFile();
                repaint();
            } else if (command == cmdCapture) {
                // State 1 tells the camera view to draw; the canvas replaces the camera form
                // before capture starts.
                camera.state = 1;
                display.setCurrent(this);
                camera.start();
                repaint();
            } else if (command == cmdClose) {
                // Close returns each page to where it came from: About to the settings menu, the
                // emoticon grid to the text box, 12 to 11, 18 to its form's screen, 35 to 34 and
                // 36 to 30.
                switch (screen) {
                    case 1:
                        screen = 10;
                        setCommandContext(3);
                        break;
                    case 7:
                        screen = 6;
                        display.setCurrent(textBox);
                        break;
                    case 12:
                        screen = 11;
                        break;
                    case 18:
                        screen = form.id;
                        break;
                    case 35:
                        screen = 34;
                        break;
                    case 36:
                        screen = 30;
                        break;
                    case 44:
                    case 46:
                    case 48:
                        // Closing a page cancels the outstanding request. A page opened as the
                        // login announcement (pendingAction 14) resumes the login at step 3;
                        // otherwise the list or the open chat is shown.
                        protocol.cancelRequest();
                        browser.stopLoading();
                        if (pendingAction == 14) {
                            pendingAction = 0;
                            advanceLoginStep(3);
                        } else if (chatTabs.current() == -1) {
                            screen = 10;
                        } else {
                            screen = 6;
                        }
                        browser = null;
                        break;
                    case 45:
                        // The camera and the file chooser return to a page when one is open,
                        // otherwise to the list or chat; the camera is released here.
                        if (browser != null) {
                            screen = 48;
                        } else if (chatTabs.current() == -1) {
                            screen = 10;
                        } else {
                            screen = 6;
                        }
                        display.setCurrent(this);
                        camera.close();
                        camera = null;
                        break;
                    case 47:
                        if (browser != null) {
                            screen = 48;
                        } else if (chatTabs.current() == -1) {
                            screen = 10;
                        } else {
                            screen = 6;
                        }
                        fileUploader = null;
                        break;
                    default:
                        break;
                }
                repaint();
            } else if (command == cmdMenu) {
                // Menu opens the chat menu on a chat, a menu for the selected row on the list, and
                // the browser menu (38) on a page.
                if (screen == 6) {
                    showChatMenu();
                } else if (screen == 10) {
                    ProfileItem item = contactList.get(contactList.getSelectedIndex());
                    if (item.type == 3) {
                        setCommandContext(10);
                        roomsMenu.resetSelection();
                    } else if (item.type == 4) {
                        setCommandContext(39);
                        mailMenu.resetSelection();
                    } else if (item.type == 0) {
                        // An empty group gets an Expand entry that cannot be picked; otherwise the
                        // label follows the group's collapsed state.
                        if (item.memberCount == 0) {
                            groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1, null);
                        } else {
                            groupMenu.setItem(0, -1, item.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1, null);
                        }
                        setCommandContext(2);
                        groupMenu.resetSelection();
                    } else if (item.type == 1) {
                        // 99 is the value the Set Presence menu uses for Appear Offline. An
                        // offline contact gets Send Mail when a mail page is known and the contact
                        // has a username; otherwise it gets a Chat entry that cannot be picked.
                        if (item.presence != 99) {
                            contactMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
                        } else if (mailUrl != null && item.username != null) {
                            contactMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
                        } else {
                            contactMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
                        }
                        setCommandContext(1);
                        contactMenu.resetSelection();
                    }
                } else if (screen == 48 || screen == 44 || screen == 46) {
                    popupMenu = new OptionMenu(this, 38, "Menu", getCommandContext());
                    if (canContinue) {
                        popupMenu.addItem(-1, "Continue", (byte) 0, null, -1);
                    }
                    popupMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
                    setCommandContext(38);
                }
                repaint();
            } else if (command == cmdUnblock) {
                // Unblocks the name selected in the blocked-users popup.
                showWaitDialog("Blocked Users", getCommandContext(),
                        "Unblocking " + popupMenu.getLabel(popupMenu.getSelectedIndex()));
                protocol.setBlocked(popupMenu.getLabel(popupMenu.getSelectedIndex()), false);
            } else if (command == cmdBack) {
                // Back closes the overlay first. With no overlay, it steps back through the
                // text-box flow by pendingAction; failing that, it returns by screen. From screens
                // 14, 42 and 30, or with popupId -1, it goes to the login screen.
                if (popupId > 0) {
                    switch (popupId) {
                        case 1:
                        case 2:
                        case 10:
                        case 29:
                        case 41:
                            setCommandContext(0);
                            break;
                        case 3:
                        case 9:
                        case 25:
                        case 27:
                            showMainMenu();
                            break;
                        case 7:
                            // When the last entry's value is at most 3 and not -1, as in a list
                            // ending with Create Room, Back returns to the rooms menu; otherwise
                            // the list is rebuilt from its first page.
                            if (popupMenu.getValue(popupMenu.size() - 1) <= 3 && popupMenu.getValue(popupMenu.size() - 1) != -1) {
                                setCommandContext(10);
                                break;
                            }
                            showChatRooms();
                            break;
                        case 8:
                            // A parent of -1 means none, and the overlay simply closes.
                            setCommandContext(groupSelectMenu.getParent() == -1 ? 0 : groupSelectMenu.getParent());
                            break;
                        case 21:
                            // An error without a parent sends the user to login and closes all
                            // tabs.
                            if (errorDialog.getParent() == -1) {
                                screen = 15;
                                chatTabs.closeAll();
                                setCommandContext(0);
                                break;
                            }
                            setCommandContext(errorDialog.getParent());
                            // Parents 7 and 29 are rebuilt before returning to them.
                            if (errorDialog.getParent() == 7) {
                                showChatRooms();
                            } else if (errorDialog.getParent() == 29) {
                                showChatMenu();
                            }
                            // During the automatic connect (state 1), a failed network is switched
                            // off in settings and the next one is tried. Example: MSN fails, so
                            // setting 4 becomes 0, imType moves to 86 and connectNextIm tries
                            // Yahoo!. A failure on AIM ends at the contact list.
                            if (imConnectState == 1) {
                                if (imType == 85) {
                                    imType = 86;
                                    saveIntSetting(4, 0);
                                    connectNextIm();
                                    break;
                                }
                                if (imType == 86) {
                                    imType = 87;
                                    saveIntSetting(5, 0);
                                    connectNextIm();
                                    break;
                                }
                                if (imType == 87) {
                                    imType = 88;
                                    saveIntSetting(3, 0);
                                    connectNextIm();
                                    break;
                                }
                                saveIntSetting(7, 0);
                                screen = 10;
                                setCommandContext(0);
                            }
                            break;
                        case 22:
                            // A confirmation opened from the IM menu rebuilds that menu, so Remove
                            // IM reflects the current connection.
                            if (confirmDialog.getParent() == 24) {
                                buildImMenu();
                                break;
                            }
                            setCommandContext(confirmDialog.getParent());
                            break;
                        case 23:
                            // Leaving a wait dialog cancels the request and stops its progress
                            // animation.
                            setCommandContext(waitDialog.getParent());
                            protocol.cancelRequest();
                            waitDialog.stopProgress();
                            break;
                        case 24:
                            // Back from a network's menu returns to the network list.
                            imConnectState = 2;
                            buildImList();
                            break;
                        case 28:
                            // The photo-source menu returns to the page when one is open,
                            // otherwise to the chat menu.
                            if (browser != null) {
                                screen = 48;
                                setCommandContext(0);
                                break;
                            }
                            setCommandContext(29);
                            showChatMenu();
                            break;
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 35:
                        case 42:
                            // User lists opened to insert a name (pendingAction 44) return to the
                            // message box with pendingAction 7, so Continue still sends; other
                            // lists return to the chat menu.
                            if (pendingAction != 44) {
                                showChatMenu();
                                break;
                            }
                            popupId = 0;
                            pendingAction = 7;
                            display.setCurrent(textBox);
                            break;
                        case 34:
                            setCommandContext(3);
                            break;
                        case 40:
                            calibrationStep = 9;
                            calibrating = false;
                            setCommandContext(3);
                            break;
                        default:
                            // Any other overlay returns to its parent context.
                            setCommandContext(getCurrentMenu().getParent());
                            break;
                    }
                } else if (display.getCurrent() == textBox) {
                    // Back in a text box retraces the prompt sequence. 2 (the SMS number) reopens
                    // the message with the saved text, 5 (the display name) reopens the number
                    // prompt, and other actions return to their form or menu.
                    switch (pendingAction) {
                        case 0:
                        case 1:
                            showMainMenu();
                            break;
                        case 2:
                            openTextBox("SMS Message:", inputText != null ? inputText : "", 160, 0, 1);
                            return;
                        case 4:
                            screen = 3;
                            break;
                        case 5:
                            openTextBox("Mobile Number", "", 320, 3, 4);
                            return;
                        case 6:
                            screen = 17;
                            break;
                        case 10:
                            setCommandContext(2);
                            break;
                        case 13:
                            screen = 41;
                            break;
                        case 15:
                            screen = 40;
                            break;
                        case 38:
                            showChatMenu();
                            break;
                        default:
                            break;
                    }
                    display.setCurrent(this);
                } else if (popupId != -1 && screen != 14 && screen != 42 && screen != 30) {
                    // Back on a screen: forms return to the list or to the screen they were opened
                    // from.
                    switch (screen) {
                        case 3:
                        case 17:
                        case 23:
                            showMainMenu();
                            screen = 10;
                            break;
                        case 4:
                            if (chatTabs.current() == -1) {
                                screen = 3;
                                break;
                            }
                            screen = 6;
                            break;
                        case 9:
                            if (chatTabs.current() != -1) {
                                showChatMenu();
                                break;
                            }
                            showMainMenu();
                            screen = 10;
                            break;
                        case 11:
                        case 34:
                            showChatRooms();
                            break;
                        case 13:
                            screen = 42;
                            break;
                        case 22:
                            // Skipping a network's setup during login (state 0) switches that
                            // network off and repeats step 3, which moves on to the next enabled
                            // network. When the form was reached from the IM menu (state 2), Back
                            // reopens that menu.
                            if (imConnectState == 0) {
                                switch (imType) {
                                    case 85:
                                        saveIntSetting(4, 0);
                                        break;
                                    case 86:
                                        saveIntSetting(5, 0);
                                        break;
                                    case 87:
                                        saveIntSetting(3, 0);
                                        break;
                                    case 88:
                                        saveIntSetting(7, 0);
                                        break;
                                    default:
                                        break;
                                }
                                advanceLoginStep(3);
                                break;
                            }
                            if (imConnectState == 2) {
                                imConnectState = 4;
                                screen = 10;
                                buildImMenu();
                            }
                            break;
                        case 40:
                            screen = 41;
                            break;
                        case 44:
                        case 48:
                            linkSelected = false;
                            break;
                        case 47:
                            // Back after picking a file resets the chooser to browsing.
                            fileUploader.state = 0;
                            fileUploader.imageData = null;
                            fileUploader.status = "Processing...";
                            break;
                        default:
                            break;
                    }
                } else {
                    // Login-related screens return to the login form.
                    screen = 15;
                    setCommandContext(0);
                }
                repaint();
            } else if (command == cmdSelect) {
                // Select acts on the open overlay unless a link is highlighted, and entries that
                // cannot be picked are ignored. Specialised contexts are handled in the switch and
                // return; the main menus fall through to the label matching below.
                OptionMenu menu = getCurrentMenu();
                if (menu != null && !linkSelected) {
                    if (!menu.isDisabled(menu.getSelectedIndex())) {
                        String label = menu.getLabel(menu.getSelectedIndex());
                        switch (popupId) {
                            case 1:
                            case 2:
                            case 3:
                            case 10:
                            case 39:
                                {
                                    // Link entries on the main menus open a page with the row
                                    // appended, for example url + "cid=17&pres=1" for contact 17
                                    // with presence 1, or url + "gid=3" for group 3.
                                    String url = menu.getUrl(menu.getSelectedIndex());
                                    if (url != null) {
                                        if (popupId == 1) {
                                            selectedContact = contactList.get(contactList.getSelectedIndex());
                                            openChat(url + "cid=" + selectedContact.contactId + "&pres=" + selectedContact.presence,
                                                    null, 48);
                                        } else if (popupId == 2) {
                                            selectedGroup = contactList.get(contactList.getSelectedIndex());
                                            openChat(url + "gid=" + selectedGroup.groupId, null, 48);
                                        } else {
                                            openChat(url, null, 48);
                                        }
                                        return;
                                    }
                                    break;
                                }
                            case 7:
                                if (popupMenu.getUrl(popupMenu.getSelectedIndex()) != null) {
                                    // Recently joined rooms are passed as f1=..&f2=.. parameters.
                                    String recent = readRecentItems();
                                    // Worked example: ";lobby;music" is scanned from index 1 and
                                    // builds "f1=lobby&f2=music"; an empty string adds nothing.
                                    String query = "";
                                    int start = 1;
                                    int index = 1;
                                    while (recent != null && start < recent.length()) {
                                        int end = recent.indexOf(";", start);
                                        if (end == -1) {
                                            end = recent.length();
                                        }
                                        if (query.length() == 0) {
                                            query = query + "f" + index + "=" + recent.substring(start, end);
                                        } else {
                                            query = query + "&f" + index + "=" + recent.substring(start, end);
                                        }
                                        start = end + 1;
                                        index++;
                                    }
                                    openChat(popupMenu.getUrl(popupMenu.getSelectedIndex()) + query, null, 48);
                                    return;
                                }
                                // Entry values: 1 refreshes the first page, 2 opens room search, 3
                                // opens room creation, 4 requests the next page and 5 the previous
                                // page, with roomPage changed before the request. Value -1 is a
                                // room: it is remembered as recent and joined with command 703.
                                if (popupMenu.getValue(popupMenu.getSelectedIndex()) != -1) {
                                    if (popupMenu.getValue(popupMenu.getSelectedIndex()) == 1) {
                                        roomSearch = null;
                                        showWaitDialog("Chat Rooms", 0, "Retrieving...");
                                        protocol.requestRooms(null, -1, null);
                                    } else if (popupMenu.getValue(popupMenu.getSelectedIndex()) == 2) {
                                        screen = 34;
                                        setCommandContext(0);
                                    } else if (popupMenu.getValue(popupMenu.getSelectedIndex()) == 3) {
                                        roomSearch = null;
                                        screen = 11;
                                        setCommandContext(0);
                                    } else if (popupMenu.getValue(popupMenu.getSelectedIndex()) == 4) {
                                        showWaitDialog("Chat Rooms", 0, "Retrieving...");
                                        protocol.requestRooms(roomSearch != null ? roomSearch : null, ++roomPage, null);
                                    } else if (popupMenu.getValue(popupMenu.getSelectedIndex()) == 5) {
                                        showWaitDialog("Chat Rooms", 0, "Retrieving...");
                                        protocol.requestRooms(roomSearch != null ? roomSearch : null, --roomPage, null);
                                    }
                                    repaint();
                                } else {
                                    rememberRecentItem(popupMenu.getLabel(popupMenu.getSelectedIndex()));
                                    showWaitDialog("Chat Rooms", 7, "Joining chat room...");
                                    protocol.sendStringCommand((short) 703, popupMenu.getLabel(popupMenu.getSelectedIndex()));
                                }
                                return;
                            case 9:
                                // The item value is the presence code: 1 Online, 4 Away, 3 Busy,
                                // 99 Appear Offline.
                                showWaitDialog("Presence", 0, "Changing Presence");
                                protocol.setPresence(popupMenu.getValue(popupMenu.getSelectedIndex()));
                                return;
                            case 25:
                                // Values in the chat chooser are chat types (1, 4, 6, 8 or 5).
                                chatTabs.openChat(selectedContact, popupMenu.getValue(popupMenu.getSelectedIndex()), 1);
                                repaint();
                                return;
                            case 27:
                                // The item value is the network's imType code.
                                imType = popupMenu.getValue(popupMenu.getSelectedIndex());
                                buildImMenu();
                                repaint();
                                return;
                            case 28:
                                // From Camera shows the camera form. If the capture object cannot
                                // be built, an error dialog appears and the screen returns to the
                                // page when the photo was for an upload (pendingAction 26), or to
                                // the chat otherwise.
                                if (popupMenu.getLabel(popupMenu.getSelectedIndex()).equals("From Camera")) {
                                    try {
                                        screen = 45;
                                        popupId = 0;
                                        cameraForm.deleteAll();
                                        camera = new CameraCapture(this);
                                        display.setCurrent(cameraForm);
                                    } catch (Exception e) {
                                        display.setCurrent(this);
                                        if (pendingAction == 26) {
                                            screen = 48;
                                        } else {
                                            screen = 6;
                                        }
                                        showDialog("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. "
                                                + e.getMessage(), pendingAction, "Error", 0, 6, 21);
                                        repaint();
                                    }
                                } else if (popupMenu.getLabel(popupMenu.getSelectedIndex()).equals("From Storage")) {
                                    // From Storage opens the file chooser in mode 0 on screen 47.
                                    screen = 47;
                                    popupId = 0;
                                    fileUploader = new FileUploader(this);
                                    fileUploader.mode = 0;
                                    fileUploader.start();
                                    repaint();
                                } else if (popupMenu.getLabel(popupMenu.getSelectedIndex()).equals("From My Photo")) {
                                    // From My Photo opens the cached photo page, or asks for it
                                    // with page type 6.
                                    if (photoUrl == null) {
                                        showWaitDialog("Send Photo", getCommandContext(), "Retrieving Info...");
                                        protocol.requestPage((byte) 6, null);
                                    } else {
                                        openChat(photoUrl, null, 48);
                                        repaint();
                                    }
                                }
                                return;
                            case 29:
                                {
                                    String choice = popupMenu.getLabel(popupMenu.getSelectedIndex());
                                    // Link entries get parameters for the tab: roomName for rooms,
                                    // gcid for group chats, and imType plus cid otherwise, for
                                    // example "imType=4&cid=12".
                                    if (popupMenu.getUrl(popupMenu.getSelectedIndex()) != null) {
                                        activeTab = chatTabs.get(chatTabs.current());
                                        String params;
                                        if (activeTab.getType() == 3) {
                                            params = "roomName=" + activeTab.getRoomId();
                                        } else if (activeTab.getType() == 2) {
                                            params = "gcid=" + activeTab.getRoomId();
                                        } else {
                                            params = "imType=" + activeTab.getImType() + "&cid=" + activeTab.getContactId();
                                        }
                                        openChat(popupMenu.getUrl(popupMenu.getSelectedIndex()) + params, null, 48);
                                        return;
                                    }
                                    // The user-list or profile request depends on the tab type;
                                    // pendingAction 40 marks the room and group-chat lists.
                                    if (choice.equals("View User's Profile")) {
                                        activeTab = chatTabs.get(chatTabs.current());
                                        if (activeTab.getType() == 3) {
                                            pendingAction = 40;
                                            showWaitDialog("View User's Profile", getCommandContext(), "List room users");
                                            protocol.sendStringCommand((short) 707, activeTab.getRoomId());
                                        } else if (activeTab.getType() == 2) {
                                            pendingAction = 40;
                                            showWaitDialog("Group Chat", 0, "Retrieving Info...");
                                            protocol.sendStringCommand((short) 754, activeTab.getRoomId());
                                        } else if (activeTab.getUsername() != null) {
                                            showWaitDialog("View Profile", getCommandContext(), "Retrieving Info...");
                                            protocol.requestPage((byte) 2, activeTab.getUsername());
                                        }
                                        activeTab = null;
                                    } else if (choice.equals("Invite User")) {
                                        popupMenu = new OptionMenu(this, 32, "Invite User", 0);
                                        // Invitable users are contact rows (type 1) with a
                                        // username, not offline (99) and not the signed-in user;
                                        // the list is read under the contact-list lock.
                                        synchronized (contactList) {
                                            int count = contactList.size();
                                            for (int i = 0; i < count; i++) {
                                                if (contactList.get(i).type == 1 && contactList.get(i).username != null
                                                        && contactList.get(i).mig33Presence != 99
                                                        && !contactList.get(i).username.equals(ProtocolThread.credentials[0])) {
                                                    popupMenu.addItem(-1, contactList.get(i).username, (byte) 1, null, -1);
                                                }
                                            }
                                        }
                                        // With no one to invite, a warning returns to the chat
                                        // menu (parent 29).
                                        if (popupMenu.size() == 0) {
                                            showDialog("None of your contacts are online.", pendingAction, "Warning", 29, screen, 21);
                                        } else {
                                            setCommandContext(32);
                                        }
                                    } else if (choice.equals("Private Chat")) {
                                        // Private Chat, Kick User and Mute User all request the
                                        // room's users with 707; pendingAction 41, 39 or 105 tells
                                        // them apart.
                                        pendingAction = 41;
                                        showWaitDialog("Private Chat", 29, "Retrieving...");
                                        protocol.sendStringCommand((short) 707, chatTabs.get(chatTabs.current()).getRoomId());
                                    } else if (choice.equals("Kick User")) {
                                        pendingAction = 39;
                                        showWaitDialog("Kick User", 29, "Retrieving...");
                                        protocol.sendStringCommand((short) 707, chatTabs.get(chatTabs.current()).getRoomId());
                                    } else if (choice.equals("Mute User")) {
                                        pendingAction = 105;
                                        showWaitDialog("Mute User", 29, "Retrieving...");
                                        protocol.sendStringCommand((short) 707, chatTabs.get(chatTabs.current()).getRoomId());
                                    } else if (choice.equals("Leave Room")) {
                                        showWaitDialog("Leave Room", 0, "Processing...");
                                        protocol.sendStringCommand((short) 704, chatTabs.get(chatTabs.current()).getRoomId());
                                    } else if (choice.equals("Add to Contact List")) {
                                        // A named partner fills the add-contact form directly; a
                                        // group chat first fetches its members (754) with
                                        // pendingAction 42.
                                        if (chatTabs.get(chatTabs.current()).getUsername() != null) {
                                            form = new FormView("Add mig33 contact", 4, chatTabs.get(chatTabs.current()).getUsername());
                                            screen = 4;
                                            setCommandContext(0);
                                        } else {
                                            pendingAction = 42;
                                            showWaitDialog("Group Chat", 0, "Retrieving Info...");
                                            protocol.sendStringCommand((short) 754, chatTabs.get(chatTabs.current()).getRoomId());
                                        }
                                    } else if (choice.equals("Block User")) {
                                        // Blocking needs confirmation; Continue on the dialog runs
                                        // action 35.
                                        pendingAction = 35;
                                        confirmDialog = new OptionMenu(this, 22, "Block User", getCommandContext());
                                        confirmDialog.setText("Are you sure you would like to block "
                                                + chatTabs.get(chatTabs.current()).getUsername() + " ?");
                                        setCommandContext(22);
                                    } else if (choice.equals("Close Chat")) {
                                        // Group chats are left through the server (753); other
                                        // tabs close locally.
                                        if (chatTabs.get(chatTabs.current()).getType() == 2) {
                                            showWaitDialog("Leave Room", 0, "Leaving group chat...");
                                            protocol.sendStringCommand((short) 753, chatTabs.get(chatTabs.current()).getRoomId());
                                        } else {
                                            chatTabs.closeCurrent();
                                            setCommandContext(0);
                                        }
                                    } else if (choice.equals("Send Photo")) {
                                        // pendingAction -1 marks a photo for the current chat, as
                                        // opposed to 26 for a page upload.
                                        popupMenu = new OptionMenu(this, 28, "Send Photo", getCommandContext());
                                        pendingAction = -1;
                                        popupMenu.addItem(-1, "From Camera", DeviceCapabilities.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
                                        popupMenu.addItem(-1, "From Storage", DeviceCapabilities.hasFileAccess() ? (byte) 1 : (byte) 2, null, -1);
                                        popupMenu.addItem(-1, "From My Photo", (byte) 1, null, -1);
                                        setCommandContext(28);
                                    }
                                    repaint();
                                    return;
                                }
                            case 30:
                                // Kicks the chosen user from the current room with command 706.
                                showWaitDialog("Kick User", 0, "Request Kick...");
                                protocol.sendUserCommand((short) 706, popupMenu.getLabel(popupMenu.getSelectedIndex()),
                                        chatTabs.get(chatTabs.current()).getRoomId());
                                return;
                            case 31:
                                // Entry 0 asks for a username to chat with (pendingAction 38); any
                                // other entry opens a private chat with that user at once.
                                if (popupMenu.getSelectedIndex() == 0) {
                                    openTextBox("Enter Username", "", 320, 0, 38);
                                } else {
                                    newContact = new ProfileItem(popupMenu.getLabel(popupMenu.getSelectedIndex()), 1, 1, 0);
                                    newContact.setField(57, popupMenu.getLabel(popupMenu.getSelectedIndex()));
                                    chatTabs.openChat(newContact, 1, 1);
                                    setCommandContext(0);
                                    repaint();
                                }
                                return;
                            case 32:
                                showWaitDialog("Invite User", getCommandContext(), "Inviting user...");
                                // Room and group tabs send a null username; other tabs pass the
                                // chat partner.
                                protocol.inviteUser(chatTabs.get(chatTabs.current()).getRoomId() != null ? null
                                        : chatTabs.get(chatTabs.current()).getUsername(),
                                        popupMenu.getLabel(popupMenu.getSelectedIndex()), chatTabs.get(chatTabs.current()).getRoomId());
                                return;
                            case 33:
                                // With pendingAction 44, the name is appended to the message after
                                // a space and the text box comes back; otherwise the user's
                                // profile is requested.
                                if (pendingAction == 44) {
                                    inputText = textBox.getString().trim();
                                    textBox.setString(inputText + " " + popupMenu.getLabel(popupMenu.getSelectedIndex()));
                                    popupId = 0;
                                    pendingAction = 7;
                                    display.setCurrent(textBox);
                                } else {
                                    showWaitDialog("View Profile", getCommandContext(), "Retrieving Info...");
                                    protocol.requestPage((byte) 2, popupMenu.getLabel(popupMenu.getSelectedIndex()));
                                }
                                return;
                            case 35:
                                if (pendingAction == 42) {
                                    form = new FormView("Add mig33 contact", 4, popupMenu.getLabel(popupMenu.getSelectedIndex()));
                                    screen = 4;
                                    setCommandContext(0);
                                }
                                repaint();
                                return;
                            case 36:
                                // The position equals the size number, with 0 for the camera
                                // default, and is saved as setting 8.
                                saveIntSetting(8, popupMenu.getSelectedIndex());
                                setCommandContext(popupMenu.getParent());
                                repaint();
                                return;
                            case 38:
                                // Close Window, or Close Chat, leaves the page for the list or
                                // chat and resets the session state. Continue re-enters this
                                // handler as Continue with no overlay.
                                if (!popupMenu.getLabel(popupMenu.getSelectedIndex()).equals("Close Chat")
                                        && !popupMenu.getLabel(popupMenu.getSelectedIndex()).equals("Close Window")) {
                                    if (popupMenu.getLabel(popupMenu.getSelectedIndex()).equals("Continue")) {
                                        setCommandContext(0);
                                        commandAction(cmdContinue, this);
                                    }
                                } else {
                                    if (chatTabs.current() == -1) {
                                        screen = 10;
                                    } else {
                                        screen = 6;
                                    }
                                    ChatSession.reset();
                                    setCommandContext(0);
                                    browser = null;
                                }
                                repaint();
                                return;
                            case 41:
                                // A recent number fills the selected field; the label checks below
                                // then find no match.
                                form.setValue(form.getSelected(), popupMenu.getLabel(popupMenu.getSelectedIndex()));
                                setCommandContext(0);
                                repaint();
                                break;
                            case 42:
                                // Entries with a note are unmuted (710); the others are muted
                                // (709).
                                if (getCurrentMenu().getNote(getCurrentMenu().getSelectedIndex()) != null) {
                                    showWaitDialog("Mute User", 0, "Request Un-Mute...");
                                    protocol.sendUserCommand((short) 710, popupMenu.getLabel(popupMenu.getSelectedIndex()),
                                            chatTabs.get(chatTabs.current()).getRoomId());
                                } else {
                                    showWaitDialog("Mute User", 0, "Request Mute...");
                                    protocol.sendUserCommand((short) 709, popupMenu.getLabel(popupMenu.getSelectedIndex()),
                                            chatTabs.get(chatTabs.current()).getRoomId());
                                }
                                return;
                            default:
                                break;
                        }
                        // Chat opens a chooser of the networks where the contact can be reached,
                        // each value a chat type. chatType ends up as the last type added, so with
                        // a single option the chat opens directly with it; with none it opens type
                        // 1.
                        if (label.compareTo("Chat") == 0) {
                            int chatType = 1;
                            selectedContact = contactList.get(contactList.getSelectedIndex());
                            popupMenu = new OptionMenu(this, 25, "Chat", getCommandContext());
                            if (selectedContact.username != null && selectedContact.mig33Presence != 99) {
                                popupMenu.addItem(-1, "mig33 chat", (byte) 1, null, 1);
                            }
                            if (msnEnabled && selectedContact.msnUsername != null && selectedContact.msnPresence != 99) {
                                popupMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
                                chatType = 4;
                            }
                            if (yahooEnabled && selectedContact.yahooId != null && selectedContact.yahooPresence != 99) {
                                popupMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
                                chatType = 6;
                            }
                            if (gtalkEnabled && selectedContact.gtalkUsername != null && selectedContact.gtalkPresence != 99) {
                                popupMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
                                chatType = 8;
                            }
                            if (aimEnabled && selectedContact.aimUsername != null && selectedContact.aimPresence != 99) {
                                popupMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
                                chatType = 5;
                            }
                            if (popupMenu.size() > 1) {
                                setCommandContext(25);
                            } else {
                                chatTabs.openChat(selectedContact, chatType, 1);
                            }
                            repaint();
                        } else if (label.compareTo("Send Mail") == 0) {
                            selectedContact = contactList.get(contactList.getSelectedIndex());
                            openTextBox("Write Message:", null, 320, 0, 8);
                            popupId = 0;
                        } else if (label.compareTo("View Profile") == 0) {
                            String username = contactList.get(contactList.getSelectedIndex()).username;
                            if (username == null) {
                                return;
                            }
                            showWaitDialog("View Profile", getCommandContext(), "Retrieving Info...");
                            protocol.requestPage((byte) 2, username);
                        } else {
                            if (label.compareTo("View Details") == 0) {
                                // View Details copies the contact's fields into the details form
                                // by label; the username field is filled only when the contact has
                                // one.
                                selectedContact = contactList.get(contactList.getSelectedIndex());
                                form = new FormView("Contact Details", 9, null);
                                for (int i = 0; i < form.size(); i++) {
                                    if (form.getType(i) == 0) {
                                        if (form.getLabel(i).compareTo("Display Name") == 0) {
                                            form.setValue(i, selectedContact.displayName);
                                        } else if (form.getLabel(i).compareTo("mig33 Username") == 0 && selectedContact.username != null) {
                                            form.setValue(i, selectedContact.username);
                                        } else if (form.getLabel(i).compareTo("Mobile Number") == 0) {
                                            form.setValue(i, selectedContact.mobileNumber);
                                        } else if (form.getLabel(i).compareTo("MSN Username") == 0) {
                                            form.setValue(i, selectedContact.msnUsername);
                                        } else if (form.getLabel(i).compareTo("Yahoo! ID") == 0) {
                                            form.setValue(i, selectedContact.yahooId);
                                        } else if (form.getLabel(i).compareTo("AIM Username") == 0) {
                                            form.setValue(i, selectedContact.aimUsername);
                                        } else if (form.getLabel(i).compareTo("Gtalk Username") == 0) {
                                            form.setValue(i, selectedContact.gtalkUsername);
                                        }
                                    }
                                }
                                screen = 9;
                                setCommandContext(0);
                                repaint();
                                return;
                            }
                            // Sign In sends 206 and Sign Out sends 302 with the network code:
                            // imType 85 maps to 2, 86 to 4, 88 to 3 and anything else to 6.
                            if (label.compareTo("Sign In") == 0) {
                                showWaitDialog("Connect", getCommandContext(), "Connecting to " + getImName());
                                protocol.sendIntPacket((short) 206, imType == 85 ? 2 : imType == 86 ? 4 : imType == 88 ? 3 : 6, 1,
                                        showOfflineContacts);
                            } else if (label.compareTo("Sign Out") == 0) {
                                showWaitDialog("Disconnect", getCommandContext(), "Disconnecting from " + getImName());
                                protocol.sendIntPacket((short) 302, imType == 85 ? 2 : imType == 86 ? 4 : imType == 88 ? 3 : 6, -1,
                                        false);
                            } else if (label.compareTo("Add/Edit IM") == 0) {
                                // Editing needs the settings record; without it, 905 is requested
                                // first. Otherwise the form is prefilled from that network's field
                                // pair, with missing values turned into empty strings.
                                imConnectState = 2;
                                if (imSettings == null) {
                                    showWaitDialog("IM Details", getCommandContext(), "Retrieving Info...");
                                    protocol.sendCommand((short) 905);
                                } else {
                                    if (imType == 85) {
                                        form = new FormView("MSN Setup", 22, "MSN");
                                        form.setCredentials(imSettings.getString((short) 15) != null ? imSettings.getString((short) 15) : "",
                                                imSettings.getString((short) 16) != null ? imSettings.getString((short) 16) : "");
                                    } else if (imType == 86) {
                                        form = new FormView("Yahoo! Setup", 22, "Yahoo!");
                                        form.setCredentials(imSettings.getString((short) 18) != null ? imSettings.getString((short) 18) : "",
                                                imSettings.getString((short) 19) != null ? imSettings.getString((short) 19) : "");
                                    } else if (imType == 87) {
                                        form = new FormView("Gtalk Setup", 22, "Google Talk");
                                        form.setCredentials(imSettings.getString((short) 24) != null ? imSettings.getString((short) 24) : "",
                                                imSettings.getString((short) 25) != null ? imSettings.getString((short) 25) : "");
                                    } else if (imType == 88) {
                                        form = new FormView("AIM Setup", 22, "AIM");
                                        form.setCredentials(imSettings.getString((short) 21) != null ? imSettings.getString((short) 21) : "",
                                                imSettings.getString((short) 22) != null ? imSettings.getString((short) 22) : "");
                                    }
                                    screen = 22;
                                    setCommandContext(0);
                                    repaint();
                                }
                            } else if (label.compareTo("Open Chat Rooms") == 0) {
                                // The room list is cleared and requested again together with the
                                // recent-rooms string.
                                roomSearch = null;
                                this.chatRooms.removeAllElements();
                                showWaitDialog("Chat Rooms", 0, "Retrieving...");
                                protocol.requestRooms(null, -1, readRecentItems());
                            } else if (label.compareTo("Open Mail") == 0) {
                                openChat(mailUrl, null, 48);
                                repaint();
                            } else if (label.compareTo("Expand") == 0) {
                                synchronized (contactList) {
                                    // Expanding runs under the contact-list lock; collapsing also
                                    // refreshes the list.
                                    contactList.setCollapsed(false, contactList.getSelectedIndex());
                                }
                                setCommandContext(0);
                                repaint();
                            } else if (label.compareTo("Collapse") == 0) {
                                contactList.setCollapsed(true, contactList.getSelectedIndex());
                                contactList.refresh(true);
                                setCommandContext(0);
                                repaint();
                            } else if (label.compareTo("Delete Contact") == 0) {
                                // Deleting needs confirmation (action 21). A contact with any IM
                                // name gets an extra warning line.
                                pendingAction = 21;
                                selectedContact = contactList.get(contactList.getSelectedIndex());
                                confirmDialog = new OptionMenu(this, 22, "Delete Contact", getCommandContext());
                                confirmDialog.setText("You are about to delete \"" + selectedContact.displayName
                                        + "\" from your contact list."
                                        + (selectedContact.msnUsername == null && selectedContact.yahooId == null
                                        && selectedContact.aimUsername == null && selectedContact.gtalkUsername == null ? ""
                                        : "This will also delete this contact from your desktop IM."));
                                setCommandContext(22);
                                repaint();
                            } else if (label.compareTo("Delete Group") == 0) {
                                selectedGroup = contactList.get(contactList.getSelectedIndex());
                                // Only an empty group can be deleted, and never the last group.
                                if (selectedGroup.memberCount == 0) {
                                    if (contactList.getGroups().size() > 1) {
                                        pendingAction = 22;
                                        confirmDialog = new OptionMenu(this, 22, "Delete Group", getCommandContext());
                                        confirmDialog.setText("You are about to delete the group \"" + selectedGroup.name
                                                + "\" from your contact list.");
                                        setCommandContext(22);
                                    } else {
                                        showDialog("You must have at least one group.", pendingAction, "Warning", 2, screen, 21);
                                    }
                                } else {
                                    showDialog("Group must be empty and must not contain hidden contacts.", pendingAction, "Warning", 2,
                                            screen, 21);
                                }
                                repaint();
                            } else if (label.compareTo("Exit") == 0) {
                                showWaitDialog("Logout", 0, "Logging Out...");
                                protocol.sendCommand((short) 300);
                            } else if (label.compareTo("About mig33") == 0) {
                                screen = 1;
                                setCommandContext(0);
                                repaint();
                            } else if (label.compareTo("Make Call") == 0) {
                                // Calls need an activated account. The destination gets the
                                // contact's mobile number when the row is a contact that has one;
                                // otherwise the destination field is selected for typing. The
                                // origin gets myNumber.
                                if (accountActivated) {
                                    screen = 17;
                                    setCommandContext(0);
                                    form = new FormView("Make Call", 17, null);
                                    ProfileItem contact = contactList.get(contactList.getSelectedIndex());
                                    boolean destinationFilled = true;
                                    for (int i = 0; i < form.size(); i++) {
                                        if (form.getType(i) == 0 || form.getType(i) == 3) {
                                            if (form.getLabel(i) != null && form.getLabel(i).equals("Destination Number")) {
                                                if (contact.type == 1 && contact.mobileNumber != null) {
                                                    form.setValue(i, contact.mobileNumber);
                                                } else {
                                                    form.select(i);
                                                    destinationFilled = false;
                                                }
                                            } else if (form.getLabel(i) != null && form.getLabel(i).equals("Origin Number")) {
                                                form.setValue(i, myNumber);
                                                if (destinationFilled) {
                                                    // Move the selection to the next button.
                                                    for (; form.getType(i) != 5; i++) {
                                                    }
                                                    form.select(i);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Without activation, confirming (action 23) leads to the
                                    // activation screen; addToContacts marks that the prompt came
                                    // from a menu.
                                    addToContacts = true;
                                    confirmDialog = new OptionMenu(this, 22, "Info", getCommandContext());
                                    confirmDialog.setText("You need to activate your account first.");
                                    setCommandContext(22);
                                    pendingAction = 23;
                                }
                                repaint();
                            } else if (label.compareTo("Add Contact") == 0) {
                                screen = 3;
                                setCommandContext(0);
                                repaint();
                            } else if (label.compareTo("Invite Friend") == 0) {
                                screen = 23;
                                setCommandContext(0);
                                repaint();
                            } else if (label.compareTo("My Scrapbook") == 0) {
                                if (scrapbookUrl == null) {
                                    showWaitDialog("My Scrapbook", getCommandContext(), "Retrieving Info...");
                                    protocol.requestPage((byte) 1, null);
                                } else {
                                    openChat(scrapbookUrl, null, 48);
                                    repaint();
                                }
                            } else if (label.compareTo("mig33 Community") == 0) {
                                if (communityUrl == null) {
                                    showWaitDialog("mig33 Community", getCommandContext(), "Retrieving Info...");
                                    protocol.requestPage((byte) 5, null);
                                } else {
                                    openChat(communityUrl, null, 48);
                                    repaint();
                                }
                            } else if (label.compareTo("Add Group") != 0 && label.compareTo("Rename Group") != 0) {
                                if (label.compareTo("Send SMS") == 0) {
                                    // An SMS is a two-step prompt: the message (action 1), then
                                    // the number (action 2). selectedContact is set only when a
                                    // contact row is selected, so that its number can prefill the
                                    // second step.
                                    if (accountActivated) {
                                        pendingAction = 1;
                                        selectedContact = null;
                                        selectedGroup = null;
                                        if (contactList.get(contactList.getSelectedIndex()).type == 1) {
                                            selectedContact = contactList.get(contactList.getSelectedIndex());
                                        }
                                        setCommandContext(0);
                                        openTextBox("SMS Message:", "", 160, 0, 1);
                                    } else {
                                        addToContacts = true;
                                        pendingAction = 23;
                                        confirmDialog = new OptionMenu(this, 22, "Info", getCommandContext());
                                        confirmDialog.setText("You need to activate your account first.");
                                        setCommandContext(22);
                                        repaint();
                                    }
                                } else if (label.compareTo("Settings") == 0) {
                                    // Entry 3 is refreshed with the live connection type before
                                    // the settings menu shows.
                                    setCommandContext(3);
                                    settingsMenu.resetSelection();
                                    settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2,
                                            Main.connection == Main.httpConnection ? "HTTP" : "TCP", -1, null);
                                    repaint();
                                } else if (label.compareTo("Move to Group") == 0) {
                                    selectedContact = contactList.get(contactList.getSelectedIndex());
                                    buildGroupMenu("Add to Group", getCommandContext());
                                    setCommandContext(8);
                                    repaint();
                                } else if (label.compareTo("Set Presence") == 0) {
                                    popupMenu = new OptionMenu(this, 9, "Presence", 0);
                                    popupMenu.addItem(8, "Online", (byte) 1, null, 1);
                                    popupMenu.addItem(9, "Away", (byte) 1, null, 4);
                                    popupMenu.addItem(10, "Busy", (byte) 1, null, 3);
                                    popupMenu.addItem(11, "Appear Offline", (byte) 1, null, 99);
                                    setCommandContext(9);
                                    repaint();
                                } else if (label.compareTo("Other IM") == 0) {
                                    buildImList();
                                    repaint();
                                } else if (label.compareTo("Save Password") == 0) {
                                    // Toggles between 0 and 1 and reads the stored value back for
                                    // the label.
                                    saveIntSetting(1, readIntSetting(1) == 1 ? 0 : 1);
                                    settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readIntSetting(1) == 1 ? "ON" : "OFF", -1, null);
                                    setCommandContext(3);
                                    repaint();
                                } else if (label.compareTo("Sound") == 0) {
                                    saveIntSetting(2, readIntSetting(2) == 1 ? 0 : 1);
                                    settingsMenu.setItem(1, -1, "Sound", (byte) 1, readIntSetting(2) == 1 ? "ON" : "OFF", -1, null);
                                    setCommandContext(3);
                                    repaint();
                                } else if (label.compareTo("Emoticons") == 0) {
                                    // The in-memory flag is flipped first and then saved.
                                    emoticonsOn = emoticonsOn == 1 ? 0 : 1;
                                    saveIntSetting(11, emoticonsOn);
                                    settingsMenu.setItem(4, -1, "Emoticons", (byte) 1, emoticonsOn == 1 ? "ON" : "OFF", -1, null);
                                    setCommandContext(3);
                                    repaint();
                                } else if (label.compareTo("Clear Cache") == 0) {
                                    // The worker clears the cache on its next pass and then
                                    // returns to the settings menu. No notify is sent here, so the
                                    // worker picks the flag up after its current wait ends.
                                    showWaitDialog("Clear Cache", getCommandContext(), "Processing...");
                                    clearingCache = true;
                                    repaint();
                                } else if (label.compareTo("My Account") == 0) {
                                    if (accountUrl == null) {
                                        showWaitDialog("My Account", getCommandContext(), "Retrieving Info...");
                                        protocol.requestPage((byte) 4, null);
                                    } else {
                                        openChat(accountUrl, null, 48);
                                        repaint();
                                    }
                                } else if (label.compareTo("My Profile") == 0) {
                                    if (profileUrl == null) {
                                        showWaitDialog("My Profile", getCommandContext(), "Retrieving Info...");
                                        protocol.requestPage((byte) 3, null);
                                    } else {
                                        openChat(profileUrl, null, 48);
                                        repaint();
                                    }
                                } else if (label.compareTo("Remove IM") == 0) {
                                    pendingAction = 30;
                                    confirmDialog = new OptionMenu(this, 22, "Remove IM", 24);
                                    confirmDialog.setText("Removing " + getImName() + " IM will remove all " + getImName()
                                            + " contacts as well as your login details for that messenger.");
                                    setCommandContext(22);
                                    repaint();
                                } else if (label.compareTo("Blocked Users") == 0) {
                                    showWaitDialog("Blocked Users", getCommandContext(), "Retrieving...");
                                    protocol.requestBlockedUsers();
                                } else if (label.compareTo("Camera Settings") == 0 || label.compareTo("Camera Retest") == 0) {
                                    // Retest forgets the calibration (setting 9 = 0). An
                                    // uncalibrated camera starts the worker on sizes 1 to 8 behind
                                    // a progress popup, which reads "Please wait.. 10%" at step 1;
                                    // a calibrated camera shows the size menu at once.
                                    if (label.compareTo("Camera Retest") == 0) {
                                        saveIntSetting(9, 0);
                                    }
                                    calibrationStep = 1;
                                    if (readIntSetting(9) == 0) {
                                        // The worker thread runs the calibration.
                                        calibrating = true;
                                        popupMenu = new OptionMenu(this, 40, "Camera Settings", 3);
                                        popupMenu.setText("Please wait.. " + calibrationStep * 10 + "%");
                                        setCommandContext(40);
                                        synchronized (this) {
                                            try {
                                                notify();
                                            } catch (Exception e) {
                                            }
                                        }
                                    } else {
                                        buildCameraMenu();
                                        repaint();
                                    }
                                }
                            } else {
                                // Add Group (action 0) and Rename Group (action 10) both open a
                                // name prompt, passing the action through openTextBox.
                                if (label.compareTo("Add Group") == 0) {
                                    pendingAction = 0;
                                } else if (label.compareTo("Rename Group") == 0) {
                                    pendingAction = 10;
                                    selectedGroup = contactList.get(contactList.getSelectedIndex());
                                }
                                setCommandContext(0);
                                openTextBox(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0, pendingAction);
                            }
                        }
                    }
                } else {
                    // With a link highlighted, Select follows it.
                    browser.select();
                    linkSelected = false;
                    repaint();
                }
            } else if (command == cmdWrite) {
                // Write opens a message box for the current tab with Send, Back and Insert
                // Emoticon, plus Insert Username for group and room tabs; action 7 sends the
                // message.
                pendingAction = 7;
                setCommandContext(0);
                textBox = new TextBox("", "", 320, 0);
                textBox.addCommand(cmdSend);
                textBox.addCommand(cmdBack);
                textBox.addCommand(cmdInsertEmoticon);
                if (chatTabs.get(chatTabs.current()).getType() == 2 || chatTabs.get(chatTabs.current()).getType() == 3) {
                    textBox.addCommand(cmdInsertUsername);
                }
                textBox.setCommandListener(this);
                textBox.setTitle("Write Message:");
                display.setCurrent(textBox);
                defaultCommand = cmdSend;
            } else if (command == cmdPrevious) {
                // The Back command on a page first removes a link highlight; otherwise it opens
                // the previous URL from the history.
                if (linkSelected) {
                    linkSelected = false;
                } else {
                    String url = browser.previousUrl();
                    if (url != null) {
                        openChat(url, null, 48);
                    }
                }
            } else if (command != cmdContinue && command != cmdSend) {
                // Finish confirms the group chooser, and the screen decides what it completes. On
                // 3 it adds a contact with the display name from the text box and the number in
                // inputText. On 10 it moves selectedContact. On 4 it adds a user by inputText. On
                // 8 it accepts the first request.
                if (command == cmdFinish) {
                    if (screen == 3) {
                        if (form.getLabel(form.getSelected()).equals("Mobile Number")) {
                            showWaitDialog("Add Contact", 8, "Processing...");
                            protocol.addContact(textBox.getString(), inputText, null, null, null, null, null,
                                    groupSelectMenu.getValue(groupSelectMenu.getSelectedIndex()), false);
                        }
                    } else if (screen == 10) {
                        showWaitDialog("Move to Group", 8, "Processing...");
                        protocol.moveContact(selectedContact.contactId, groupSelectMenu.getValue(groupSelectMenu.getSelectedIndex()));
                    } else if (screen == 4) {
                        showWaitDialog("Add Contact", 0, "Processing...");
                        protocol.addContact(null, null, inputText, null, null, null, null,
                                groupSelectMenu.getValue(groupSelectMenu.getSelectedIndex()), addToContacts);
                    } else if (screen == 8) {
                        String[] request = (String[]) contactRequests.firstElement();
                        showWaitDialog("Accept Contact", 0, "Processing...");
                        protocol.acceptContact(request[0], addToContacts, shareMobile,
                                groupSelectMenu.getValue(groupSelectMenu.getSelectedIndex()));
                    }
                } else if (command == cmdEdit) {
                    // Edit opens a prompt for the selected field. On screens 4, 9, 15, 22 and 30
                    // only types 0, 16 and 1 take typed text; type 6 toggles a checkbox and other
                    // types are ignored.
                    pendingAction = 50;
                    switch (screen) {
                        case 4:
                        case 9:
                        case 15:
                        case 22:
                        case 30:
                            if (form.getType(form.getSelected()) != 0 && form.getType(form.getSelected()) != 16
                                    && form.getType(form.getSelected()) != 1) {
                                if (form.getType(form.getSelected()) == 6) {
                                    form.setChecked(form.getSelected(), !form.isChecked(form.getSelected()));
                                    repaint();
                                }
                                break;
                            }
                            // The action records which form gets the text: 11 the details form, 9
                            // login, 25 IM setup, and 50 otherwise.
                            if (screen == 9) {
                                pendingAction = 11;
                            } else if (screen == 15) {
                                pendingAction = 9;
                            } else if (screen == 22) {
                                pendingAction = 25;
                            }
                            // Constraints: TextField.PHONENUMBER (3) for Mobile Number, PASSWORD
                            // (65536) for Password except on registration, and ANY (0) otherwise.
                            openTextBox(form.getLabel(form.getSelected()),
                                    form.getValue(form.getSelected()) != null ? form.getValue(form.getSelected()) : "", 320,
                                    form.getLabel(form.getSelected()).equals("Mobile Number") ? 3
                                    : form.getLabel(form.getSelected()).equals("Password") && screen != 30 ? 65536 : 0,
                                    pendingAction);
                            break;
                        case 8:
                            infoForm.setChecked(infoForm.getSelected(), !infoForm.isChecked(infoForm.getSelected()));
                            repaint();
                            break;
                        default:
                            {
                                // The remaining form screens default to action 27. The call form
                                // (17), resend code (40) and forgot details (14) use phone-number
                                // entry with their own actions, and the Port field on screen 13
                                // uses NUMERIC (2).
                                pendingAction = 27;
                                int constraints = 0;
                                if (screen == 23) {
                                    if (form.getLabel(form.getSelected()).equals("Mobile Number")) {
                                        constraints = 3;
                                    }
                                } else if (screen == 17) {
                                    if (form.getType(form.getSelected()) == 6) {
                                        form.setChecked(form.getSelected(), !form.isChecked(form.getSelected()));
                                        repaint();
                                        return;
                                    }
                                    pendingAction = 6;
                                    constraints = 3;
                                } else if (screen == 40) {
                                    pendingAction = 15;
                                    constraints = 3;
                                } else if (screen == 14) {
                                    pendingAction = 24;
                                    constraints = 3;
                                } else if (screen == 13 && form.getLabel(form.getSelected()).equals("Port")) {
                                    constraints = 2;
                                }
                                openTextBox(form.getLabel(form.getSelected()),
                                        form.getValue(form.getSelected()) != null ? form.getValue(form.getSelected()) : "", 320,
                                        constraints, pendingAction);
                                break;
                            }
                    }
                } else if (command == cmdExit) {
                    // Exit before login quits the app; after login it first logs out with command
                    // 300.
                    if (screen != 15 && screen != 42 && screen != 49) {
                        showWaitDialog("Logout", 0, "Logging Out...");
                        protocol.sendCommand((short) 300);
                    } else {
                        midlet.exitApp();
                    }
                }
            } else if (popupId > 0) {
                // Continue with an overlay runs the action saved in pendingAction.
                switch (pendingAction) {
                    // 12 returns to the login form; 16 just closes the overlay.
                    case 12:
                    case 16:
                        setCommandContext(0);
                        if (pendingAction == 12) {
                            screen = 15;
                        }
                        break;
                    case 14:
                        // The announcement is done, so the login resumes at step 3.
                        announcement = null;
                        setCommandContext(0);
                        pendingAction = 0;
                        advanceLoginStep(3);
                        break;
                    case 15:
                        // Resend code with the number typed into the text box (command 205).
                        if (hasText()) {
                            trimTrailingNull();
                            showWaitDialog("Resend Code", 0, "Requesting Authentication Code...");
                            protocol.sendStringCommand((short) 205, textBox.getString());
                        }
                        return;
                    case 18:
                        // 18 resumes the login at step 1 unless the prompt came from a menu, in
                        // which case it returns to the list.
                        if (!addToContacts) {
                            advanceLoginStep(1);
                            break;
                        }
                        addToContacts = false;
                        screen = 10;
                        setCommandContext(0);
                        break;
                    case 19:
                        setCommandContext(3);
                        break;
                    case 20:
                        advanceLoginStep(1);
                        break;
                    case 21:
                        // Confirmed deletions send 406 with the contact id, or 409 with the group
                        // id.
                        showWaitDialog("Delete Contact", 0, "Processing...");
                        protocol.sendIntCommand((short) 406, selectedContact.contactId);
                        return;
                    case 22:
                        showWaitDialog("Delete Group", 0, "Processing...");
                        protocol.sendIntCommand((short) 409, selectedGroup.groupId);
                        return;
                    case 23:
                        screen = 41;
                        setCommandContext(0);
                        break;
                    case 28:
                        // 28 dials the number kept in inputText; 29 asks for a call back between
                        // inputText and callbackNumber.
                        setCommandContext(0);
                        dialNumber(inputText);
                        break;
                    case 29:
                        showWaitDialog("Make Call", 0, "Request Call Back...");
                        protocol.requestCall(inputText, callbackNumber, 0, 1);
                        break;
                    case 30:
                        // Removing an IM sends empty credentials for that network's field pair;
                        // state 3 marks the removal.
                        imConnectState = 3;
                        if (imSettings == null) {
                            imSettings = new ProfileRecord((short) 906);
                        }
                        if (imType == 85) {
                            showWaitDialog("Remove IM", getCommandContext(), "Remove MSN...");
                            imSettings.add(new TypedValue((short) 15, ""));
                            imSettings.add(new TypedValue((short) 16, ""));
                        } else if (imType == 86) {
                            showWaitDialog("Remove IM", getCommandContext(), "Remove YAHOO...");
                            imSettings.add(new TypedValue((short) 18, ""));
                            imSettings.add(new TypedValue((short) 19, ""));
                        } else if (imType == 88) {
                            showWaitDialog("Remove IM", getCommandContext(), "Remove AIM...");
                            imSettings.add(new TypedValue((short) 21, ""));
                            imSettings.add(new TypedValue((short) 22, ""));
                        } else if (imType == 87) {
                            showWaitDialog("Remove IM", getCommandContext(), "Remove GTalk...");
                            imSettings.add(new TypedValue((short) 24, ""));
                            imSettings.add(new TypedValue((short) 25, ""));
                        }
                        protocol.sendImSettings();
                        break;
                    case 35:
                        showWaitDialog("Block User", 29, "Processing...");
                        protocol.setBlocked(chatTabs.get(chatTabs.current()).getUsername(), true);
                        break;
                    case 38:
                        // The typed name, lower-cased, opens a private chat only when it equals a
                        // user-list entry from index 2 onwards.
                        if (hasText() && popupMenu != null) {
                            boolean found = false;
                            for (int i = 2; i < popupMenu.size(); i++) {
                                if (textBox.getString().toLowerCase().equals(popupMenu.getLabel(i))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                newContact = new ProfileItem(textBox.getString().toLowerCase(), 1, 1, 0);
                                newContact.setField(57, textBox.getString().toLowerCase());
                                chatTabs.openChat(newContact, 1, 1);
                                display.setCurrent(this);
                            }
                        }
                        break;
                    case 43:
                        // 43 closes an info dialog back to its parent.
                        setCommandContext(infoDialog.getParent());
                        break;
                    case 46:
                        setCommandContext(0);
                        // 46 re-enters this handler as Continue with no overlay.
                        commandAction(cmdContinue, this);
                        break;
                    default:
                        break;
                }
                repaint();
            } else if (display.getCurrent() == textBox) {
                // Continue in a text box runs the action saved in pendingAction.
                switch (pendingAction) {
                    case 0:
                    case 8:
                    case 10:
                        // 0 adds a group, 10 renames selectedGroup, and 8 sends the text as mail
                        // (message type 9). Empty text does nothing, and the box stays open.
                        if (hasText()) {
                            if (pendingAction == 0) {
                                showWaitDialog("Add Group", 0, "Processing...");
                                protocol.addGroup(textBox.getString());
                            } else if (pendingAction == 10) {
                                showWaitDialog("Update", 0, "Processing...");
                                protocol.renameGroup(textBox.getString(), selectedGroup.groupId);
                            } else if (pendingAction == 8) {
                                showWaitDialog("Send Mail", 0, "Processing...");
                                protocol.sendMessage((short) 9, selectedContact.username, selectedContact.contactId,
                                        textBox.getString(), null, (short) 1);
                            }
                        }
                        return;
                    case 1:
                        // First SMS step: the message is kept in inputText and the number prompt
                        // (action 2) opens, prefilled with the contact's mobile number when known.
                        inputText = textBox.getString();
                        openTextBox("Mobile Number",
                                selectedContact != null && selectedContact.mobileNumber != null ? selectedContact.mobileNumber : "",
                                320, 3, 2);
                        return;
                    case 2:
                        // Second SMS step: sends message type 2 to the typed number with the saved
                        // text.
                        if (hasText()) {
                            trimTrailingNull();
                            showWaitDialog("SMS", 0, "Sending SMS...");
                            protocol.sendMessage((short) 2, textBox.getString(), -1, inputText, null, (short) 1);
                        }
                        return;
                    case 4:
                        // Mobile number for a new contact, followed by the display-name prompt
                        // (action 5).
                        if (hasText()) {
                            trimTrailingNull();
                            inputText = textBox.getString();
                            openTextBox("Display Name", "", 320, 0, 5);
                        }
                        return;
                    case 5:
                        if (textBox.getString() != null && !textBox.getString().trim().equals("")) {
                            // With more than one group the chooser opens and Finish completes the
                            // add; otherwise the contact goes into the only group.
                            if (buildGroupMenu("Add to Group", getCommandContext()) > 1) {
                                setCommandContext(8);
                                break;
                            }
                            showWaitDialog("Add Contact", 0, "Processing...");
                            protocol.addContact(textBox.getString(), inputText, null, null, null, null, null,
                                    groupSelectMenu.getValue(0), false);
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
                        // Form fields get the typed text, lower-cased when the prompt is titled
                        // Username.
                        if (textBox.getTitle().equals("Username")) {
                            form.setValue(form.getSelected(), textBox.getString().toLowerCase());
                            break;
                        }
                        trimTrailingNull();
                        form.setValue(form.getSelected(), textBox.getString());
                        break;
                    case 7:
                        {
                            // Sends the trimmed message to the current tab. Text starting with "/"
                            // goes to the server without a local echo. Rooms and group chats are
                            // addressed by room id, listed contacts by contact id, and others by
                            // username.
                            String message = textBox.getString().trim();
                            if (message.length() > 0) {
                                synchronized (chatTabs) {
                                    activeTab = chatTabs.get(chatTabs.current());
                                    // Commands starting with "/" are not echoed locally.
                                    if (!message.startsWith("/")) {
                                        activeTab.addMessage(0, ProtocolThread.credentials[0], message, iconGrid.parse(message),
                                                (short) 1, -1, -1);
                                    }
                                    if (activeTab.getRoomId() != null) {
                                        protocol.sendRoomMessage((short) activeTab.getImType(), activeTab.getRoomId(), message,
                                                activeTab.getType(), null, (short) 1);
                                    } else if (activeTab.getContactId() != -1) {
                                        protocol.sendMessage((short) activeTab.getImType(), activeTab.getRecipient(),
                                                activeTab.getContactId(), message, null, (short) 1);
                                    } else if (activeTab.getUsername() != null) {
                                        protocol.sendMessage((short) activeTab.getImType(), activeTab.getUsername(), -1, message,
                                                null, (short) 1);
                                    }
                                }
                                screen = 6;
                                break;
                            }
                            return;
                        }
                    case 13:
                        // Activation code, sent with command 204.
                        if (hasText()) {
                            showWaitDialog("Authenticate Account", 0, "Processing...");
                            protocol.sendStringCommand((short) 204, textBox.getString());
                        }
                        break;
                    case 31:
                        if (hasText()) {
                            showWaitDialog("Add Contact", 0, "Processing...");
                            // Adds a contact by IM name; the selected form label decides which
                            // address slot carries the name.
                            if (form.getLabel(form.getSelected()).equals("MSN")) {
                                protocol.addContact(null, null, null, null, textBox.getString().trim(), null, null, -1, false);
                            } else if (form.getLabel(form.getSelected()).equals("Yahoo!")) {
                                protocol.addContact(null, null, null, null, null, textBox.getString().trim(), null, -1, false);
                            } else if (form.getLabel(form.getSelected()).equals("Google Talk")) {
                                protocol.addContact(null, null, null, null, null, null, textBox.getString().trim(), -1, false);
                            } else if (form.getLabel(form.getSelected()).equals("AIM")) {
                                protocol.addContact(null, null, null, textBox.getString().trim(), null, null, null, -1, false);
                            }
                        }
                        return;
                    case 47:
                        browser.submitText(textBox.getString());
                        break;
                    case 50:
                        // Generic edits: both username fields are lower-cased.
                        if (!form.getLabel(form.getSelected()).equals("mig33 Username")
                                && !form.getLabel(form.getSelected()).equals("Recipient username")) {
                            form.setValue(form.getSelected(), textBox.getString());
                            break;
                        }
                        form.setValue(form.getSelected(), textBox.getString().toLowerCase());
                        break;
                    default:
                        break;
                }
                display.setCurrent(this);
                repaint();
            } else {
                // Continue on a screen, with no overlay and no text box.
                switch (screen) {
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
                        // The error dialog is created first so validation can put its message in;
                        // it is shown only if validation fails.
                        errorDialog = new OptionMenu(this, 21, "Error", 0);
                        // Help? asks the server for the help topic of the form: 34 or 4 on the
                        // call form depending on call-through, 5 for registration, 2 for room
                        // creation and 1 for room search.
                        if (form.getLabel(form.getSelected()).compareTo("Help?") == 0) {
                            if (screen == 17) {
                                showWaitDialog("Make Call", 0, "Retrieving help...");
                                if (callThroughEnabled) {
                                    protocol.requestHelp(34);
                                } else {
                                    protocol.requestHelp(4);
                                }
                            } else if (screen == 30) {
                                showWaitDialog("Registration", 0, "Retrieving help...");
                                protocol.requestHelp(5);
                            } else if (screen == 11) {
                                showWaitDialog("Create Room", 0, "Retrieving help...");
                                protocol.requestHelp(2);
                            } else if (screen == 34) {
                                showWaitDialog("Search Room", 0, "Retrieving help...");
                                protocol.requestHelp(1);
                            }
                        } else if (form.getLabel(form.getSelected()).equals("mig33")) {
                            screen = 4;
                        } else {
                            // Buttons that start a sub-prompt: Mobile Number asks for a number
                            // (action 4), network names ask for an IM name (action 31), and Enter
                            // Code asks for a numeric code (action 13).
                            if (form.getLabel(form.getSelected()).equals("Mobile Number") && form.getType(form.getSelected()) == 5) {
                                openTextBox("Mobile Number", "", 320, 3, 4);
                                return;
                            }
                            if (form.getLabel(form.getSelected()).equals("MSN")) {
                                openTextBox("MSN Username", "", 320, 0, 31);
                                return;
                            }
                            if (form.getLabel(form.getSelected()).equals("AIM")) {
                                openTextBox("AIM Username", "", 320, 0, 31);
                                return;
                            }
                            if (form.getLabel(form.getSelected()).equals("Google Talk")) {
                                openTextBox("Gtalk Username", "", 320, 0, 31);
                                return;
                            }
                            if (form.getLabel(form.getSelected()).equals("Yahoo!") && screen == 3) {
                                openTextBox("Yahoo! ID", "", 320, 0, 31);
                                return;
                            }
                            if (form.getLabel(form.getSelected()).equals("Connection Type")) {
                                manualConnection = true;
                                screen = 42;
                                repaint();
                                return;
                            }
                            if (form.getLabel(form.getSelected()).equals("Enter Code")) {
                                openTextBox("Enter Code", "", 320, 2, 13);
                                return;
                            }
                            // Resend Code, Remind me later and Forgot Details move between the
                            // activation screens. Remind me later continues the login at step 2
                            // unless the prompt came from a menu.
                            if (form.getLabel(form.getSelected()).equals("Resend Code")) {
                                screen = 40;
                            } else if (form.getLabel(form.getSelected()).equals("Remind me later")) {
                                if (!addToContacts) {
                                    advanceLoginStep(2);
                                } else {
                                    addToContacts = false;
                                    screen = 10;
                                }
                            } else if (form.getLabel(form.getSelected()).equals("Forgot Details")) {
                                screen = 14;
                            } else if (!form.getLabel(form.getSelected()).equals("Register")) {
                                // Collect and validate the form fields.
                                formValid = true;
                                formShareMobile = false;
                                fieldUsername = null;
                                fieldPassword = null;
                                fieldMobile = null;
                                fieldDestination = null;
                                fieldOrigin = null;
                                fieldRoomName = null;
                                fieldMig33Username = null;
                                fieldDisplayName = null;
                                fieldMsn = null;
                                fieldAim = null;
                                fieldYahoo = null;
                                fieldGtalk = null;
                                fieldServer = null;
                                fieldPort = null;
                                fieldLabel = null;
                                fieldValue = null;
                                fieldFilled = false;
                                // securityCode is local because only the registration form uses
                                // it.
                                String securityCode = null;
                                // One pass over all items. The first missing required value sets
                                // formValid false, writes "<label> is required." into the error
                                // dialog and stops the loop.
                                for (int i = 0; i < form.size(); i++) {
                                    fieldLabel = form.getLabel(i);
                                    fieldValue = form.getValue(i);
                                    fieldFilled = fieldValue != null && fieldValue.length() > 0;
                                    // Types 0, 16 and 3 are text fields handled by label below;
                                    // type 1 is a password field, and type 6 is a checkbox
                                    // identified by its value string.
                                    if (form.getType(i) != 0 && form.getType(i) != 16 && form.getType(i) != 3) {
                                        if (form.getType(i) == 1) {
                                            if (fieldLabel.equals("Password")) {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errorDialog.updateText(fieldLabel + " is required.");
                                                    break;
                                                }
                                                fieldPassword = fieldValue;
                                                if (screen == 15) {
                                                    fieldPassword = fieldValue.toString();
                                                }
                                            }
                                        } else if (form.getType(i) == 6) {
                                            // Checkboxes apply at once. TC must be ticked, Share
                                            // Mobile is collected, and the save-password,
                                            // invisible and call-through choices are saved
                                            // immediately; call-through stores 2 when ticked and 1
                                            // otherwise.
                                            if (form.getValue(i).equals("TC")) {
                                                if (!form.isChecked(i)) {
                                                    formValid = false;
                                                    errorDialog.updateText("You must agree to the terms and conditions.");
                                                    break;
                                                }
                                            } else if (form.getValue(i).equals("Share Mobile")) {
                                                formShareMobile = form.isChecked(i);
                                            } else if (form.getValue(i).equals("Save Password")) {
                                                saveIntSetting(1, form.isChecked(i) ? 1 : 0);
                                                settingsMenu.setItem(0, -1, "Save Password", (byte) 1,
                                                        readIntSetting(1) == 1 ? "ON" : "OFF", -1, null);
                                            } else if (form.getValue(i).equals("Sign in as Invisible")) {
                                                saveIntSetting(13, form.isChecked(i) ? 1 : 0);
                                            } else if (form.getValue(i).equals("Call-through")) {
                                                saveIntSetting(15, form.isChecked(i) ? 2 : 1);
                                            } else {
                                                // Other checkboxes enable a network (MSN setting 4,
                                                // Yahoo! 5, AIM 7, Google Talk 3); any other label
                                                // sets show-offline (setting 6).
                                                int setting;
                                                if (form.getLabel(i).equals("MSN")) {
                                                    setting = 4;
                                                } else if (form.getLabel(i).equals("Yahoo!")) {
                                                    setting = 5;
                                                } else if (form.getLabel(i).equals("AIM")) {
                                                    setting = 7;
                                                } else if (form.getLabel(i).equals("Google Talk")) {
                                                    setting = 3;
                                                } else {
                                                    setting = 6;
                                                }
                                                saveIntSetting(setting, form.isChecked(i) ? 1 : 0);
                                                if (form.getLabel(i).equals("Show offline contacts")) {
                                                    showOfflineContacts = form.isChecked(i);
                                                }
                                            }
                                        }
                                    } else if (!fieldLabel.equals("Username") && !fieldLabel.equals("Recipient username")) {
                                        // Text fields are checked by label. Display names,
                                        // passwords, the security code, both call numbers, room
                                        // names, server and port are required, as are Username and
                                        // Recipient username handled further down. The username
                                        // field and Mobile Number may stay blank only on the
                                        // details screen (9).
                                        if (!fieldLabel.equals("Display Name") && !fieldLabel.equals("Your name")) {
                                            if (fieldLabel.equals("mig33 Username")) {
                                                if (fieldFilled) {
                                                    fieldMig33Username = fieldValue;
                                                } else if (screen != 9) {
                                                    formValid = false;
                                                    errorDialog.updateText(fieldLabel + " is required.");
                                                    break;
                                                }
                                            } else if (fieldLabel.equals("MSN Username")) {
                                                if (fieldFilled) {
                                                    fieldMsn = fieldValue;
                                                }
                                            } else if (fieldLabel.equals("AIM Username")) {
                                                if (fieldFilled) {
                                                    fieldAim = fieldValue;
                                                }
                                            } else if (fieldLabel.equals("Gtalk Username")) {
                                                if (fieldFilled) {
                                                    fieldGtalk = fieldValue;
                                                }
                                            } else if (fieldLabel.equals("Yahoo! ID")) {
                                                if (fieldFilled) {
                                                    fieldYahoo = fieldValue;
                                                }
                                            } else if (fieldLabel.equals("Password")) {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errorDialog.updateText(fieldLabel + " is required.");
                                                    break;
                                                }
                                                fieldPassword = fieldValue;
                                            } else if (fieldLabel.equals("Enter Security Code")) {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errorDialog.updateText(fieldLabel + " is required.");
                                                    break;
                                                }
                                                securityCode = fieldValue;
                                            } else if (fieldLabel.equals("Mobile Number")) {
                                                if (fieldFilled) {
                                                    fieldMobile = fieldValue;
                                                } else if (screen != 9) {
                                                    formValid = false;
                                                    errorDialog.updateText(fieldLabel + " is required.");
                                                    break;
                                                }
                                            } else if (fieldLabel.equals("Destination Number")) {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errorDialog.updateText(fieldLabel + " is required.");
                                                    break;
                                                }
                                                fieldDestination = fieldValue;
                                            } else if (fieldLabel.equals("Origin Number")) {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errorDialog.updateText(fieldLabel + " is required.");
                                                    break;
                                                }
                                                fieldOrigin = fieldValue;
                                            } else if (!fieldLabel.equals("Room Name") && !fieldLabel.equals("New room name")) {
                                                if (fieldLabel.equals("Server")) {
                                                    if (!fieldFilled) {
                                                        formValid = false;
                                                        errorDialog.updateText(fieldLabel + " is required.");
                                                        break;
                                                    }
                                                    fieldServer = fieldValue;
                                                } else if (fieldLabel.equals("Port")) {
                                                    if (!fieldFilled) {
                                                        formValid = false;
                                                        errorDialog.updateText(fieldLabel + " is required.");
                                                        break;
                                                    }
                                                    fieldPort = fieldValue;
                                                }
                                            } else {
                                                if (!fieldFilled) {
                                                    formValid = false;
                                                    errorDialog.updateText(fieldLabel + " is required.");
                                                    break;
                                                }
                                                fieldRoomName = fieldValue;
                                            }
                                        } else {
                                            if (!fieldFilled) {
                                                formValid = false;
                                                errorDialog.updateText(fieldLabel + " is required.");
                                                break;
                                            }
                                            fieldDisplayName = fieldValue;
                                        }
                                    } else {
                                        if (!fieldFilled) {
                                            formValid = false;
                                            errorDialog.updateText(fieldLabel + " is required.");
                                            break;
                                        }
                                        fieldUsername = form.getValue(i);
                                        // The login screen also puts its username in
                                        // fieldMig33Username, which the login call below reads.
                                        if (screen == 15) {
                                            fieldMig33Username = fieldValue;
                                        }
                                    }
                                }
                                // A valid form is submitted according to its screen.
                                if (formValid) {
                                    switch (screen) {
                                        case 4:
                                            // Adding a user keeps the name in inputText for
                                            // Finish. With a single group, the contact goes
                                            // straight into it.
                                            inputText = fieldMig33Username;
                                            addToContacts = formShareMobile;
                                            if (buildGroupMenu("Add to Group", getCommandContext()) > 1) {
                                                setCommandContext(8);
                                                repaint();
                                                break;
                                            }
                                            showWaitDialog("Add Contact", 0, "Processing...");
                                            protocol.addContact(null, null, fieldMig33Username, null, null, null, null,
                                                    groupSelectMenu.getValue(0), formShareMobile);
                                            break;
                                        case 9:
                                            showWaitDialog("Update Details", 0, "Processing...");
                                            protocol.updateContact(fieldDisplayName, fieldMobile, fieldMig33Username, fieldMsn,
                                                    fieldYahoo, fieldAim, fieldGtalk, selectedContact.contactId, selectedContact.groupId);
                                            break;
                                        case 11:
                                            showWaitDialog("Create Room", 0, "Processing...");
                                            protocol.sendStringCommand((short) 705, fieldRoomName);
                                            break;
                                        case 13:
                                            // Manual server and port settings switch to TCP and
                                            // test the connection with command 2.
                                            Main.connection = Main.tcpConnection;
                                            ServerSettings.server = fieldServer;
                                            ServerSettings.port = fieldPort;
                                            showWaitDialog("Ping", 0, "Testing Connection...");
                                            protocol.sendCommand((short) 2);
                                            break;
                                        case 14:
                                            showWaitDialog("Forgot Details", 0, "Requesting Info...");
                                            protocol.requestForgotDetails(fieldMobile);
                                            break;
                                        case 15:
                                            showWaitDialog("Login", 0, "Connecting...");
                                            protocol.login(fieldMig33Username, fieldPassword);
                                            break;
                                        case 17:
                                            showWaitDialog("Make Call", 0, "Retrieving Info...");
                                            // Call now saves both numbers as most recent, then
                                            // requests the call with setting 15 as the mode when
                                            // call-through is enabled, else mode 1. Compare Rates
                                            // requests with mode 0.
                                            if (form.getLabel(form.getSelected()).equals("Call now")) {
                                                saveList("Destination Number", fieldDestination, recentDestinations);
                                                saveList("Origin Number", fieldOrigin, recentOrigins);
                                                protocol.requestCall(fieldOrigin, fieldDestination, 1,
                                                        callThroughEnabled ? readIntSetting(15) : 1);
                                                break;
                                            }
                                            if (form.getLabel(form.getSelected()).equals("Compare Rates")) {
                                                protocol.requestCall(fieldOrigin, fieldDestination, 1, 0);
                                            }
                                            break;
                                        case 22:
                                            // Credentials for the selected network go into its
                                            // field triple, with the third field set to 0.
                                            if (imSettings == null) {
                                                imSettings = new ProfileRecord((short) 906);
                                            }
                                            if (imType == 85) {
                                                showWaitDialog("MSN Setup", getCommandContext(), "Processing...");
                                                imSettings.add(new TypedValue((short) 15, fieldUsername));
                                                imSettings.add(new TypedValue((short) 16, fieldPassword));
                                                imSettings.add(new TypedValue((short) 17, (byte) 0));
                                            } else if (imType == 86) {
                                                showWaitDialog("Yahoo! Setup", getCommandContext(), "Processing...");
                                                imSettings.add(new TypedValue((short) 18, fieldUsername));
                                                imSettings.add(new TypedValue((short) 19, fieldPassword));
                                                imSettings.add(new TypedValue((short) 20, (byte) 0));
                                            } else if (imType == 87) {
                                                showWaitDialog("Gtalk Setup", getCommandContext(), "Processing...");
                                                imSettings.add(new TypedValue((short) 24, fieldUsername));
                                                imSettings.add(new TypedValue((short) 25, fieldPassword));
                                                imSettings.add(new TypedValue((short) 26, (byte) 0));
                                            } else if (imType == 88) {
                                                showWaitDialog("AIM Setup", getCommandContext(), "Processing...");
                                                imSettings.add(new TypedValue((short) 21, fieldUsername));
                                                imSettings.add(new TypedValue((short) 22, fieldPassword));
                                                imSettings.add(new TypedValue((short) 23, (byte) 0));
                                            }
                                            protocol.sendImSettings();
                                            break;
                                        case 23:
                                            showWaitDialog("Invite Friend", 0, "Processing...");
                                            protocol.inviteFriend(fieldMobile, fieldDisplayName);
                                            break;
                                        case 30:
                                            showWaitDialog("Registration", 0, "Registering User...");
                                            // Registration also sends field 2 of
                                            // FormView.resources.
                                            protocol.register(fieldUsername, fieldPassword, fieldMobile,
                                                    FormView.resources.getString((short) 2), securityCode);
                                            break;
                                        case 34:
                                            popupMenu = null;
                                            roomSearch = fieldRoomName;
                                            showWaitDialog("Search Room", 0, "Retrieving Info...");
                                            protocol.requestRooms(fieldRoomName, -1, null);
                                            break;
                                        case 40:
                                            showWaitDialog("Resend Code", 0, "Processing...");
                                            protocol.sendStringCommand((short) 205, fieldMobile);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Invalid input shows the error dialog filled during the pass.
                                    setCommandContext(21);
                                }
                            } else {
                                // Register fetches the registration data first.
                                showWaitDialog("Registration", 0, "");
                                protocol.requestRegistration();
                            }
                        }
                        repaint();
                        break;
                    case 8:
                        // Allow reads the two checkboxes, both defaulting to yes, then chooses a
                        // group the same way as adding a contact.
                        if (infoForm.getLabel(infoForm.getSelected()).equals("Allow")) {
                            addToContacts = true;
                            shareMobile = true;
                            for (int i = 0; i < infoForm.size(); i++) {
                                if (infoForm.getType(i) == 6) {
                                    if (infoForm.getValue(i).equals("Add to Contact List")) {
                                        if (!infoForm.isChecked(i)) {
                                            addToContacts = false;
                                        }
                                    } else if (infoForm.getValue(i).equals("Share Mobile") && !infoForm.isChecked(i)) {
                                        shareMobile = false;
                                    }
                                }
                            }
                            if (buildGroupMenu("Add to Group", getCommandContext()) > 1) {
                                setCommandContext(8);
                                display.setCurrent(this);
                                repaint();
                                break;
                            }
                            showWaitDialog("Accept Contact", 0, "Processing...");
                            synchronized (contactRequests) {
                                acceptedRequest = (String[]) contactRequests.firstElement();
                                protocol.acceptContact(acceptedRequest[0], addToContacts, shareMobile, groupSelectMenu.getValue(0));
                            }
                            break;
                        }
                        if (infoForm.getLabel(infoForm.getSelected()).equals("Reject")) {
                            showWaitDialog("Contact Request", 0, "Processing...");
                            synchronized (contactRequests) {
                                String[] request = (String[]) contactRequests.firstElement();
                                // Reject sends command 414 with the requester.
                                protocol.sendStringCommand((short) 414, request[0]);
                            }
                            break;
                        }
                        if (infoForm.getLabel(infoForm.getSelected()).equals("View User")) {
                            synchronized (contactRequests) {
                                openChat(((String[]) contactRequests.firstElement())[1], null, 48);
                            }
                            repaint();
                            break;
                        }
                        if (infoForm.getLabel(infoForm.getSelected()).equals("Skip")) {
                            // Skip drops only the first request; paint shows the next one when the
                            // list returns.
                            synchronized (contactRequests) {
                                contactRequests.removeElementAt(0);
                            }
                            screen = 10;
                            setCommandContext(0);
                            repaint();
                            break;
                        }
                        if (infoForm.getLabel(infoForm.getSelected()).equals("Skip All")) {
                            synchronized (contactRequests) {
                                contactRequests.removeAllElements();
                            }
                            screen = 10;
                            setCommandContext(0);
                            repaint();
                        }
                        break;
                    case 42:
                        // Manual opens the server form. HTTP is saved as setting 10; any other
                        // choice uses TCP without saving. The connection is then tested with
                        // command 2.
                        if (form.getLabel(form.getSelected()).equals("Manual")) {
                            screen = 13;
                            repaint();
                            return;
                        }
                        if (form.getLabel(form.getSelected()).equals("HTTP")) {
                            Main.connection = Main.httpConnection;
                            saveIntSetting(10, Main.connection);
                        } else {
                            Main.connection = Main.tcpConnection;
                        }
                        showWaitDialog("Connection", 0, "Connecting...");
                        protocol.sendCommand((short) 2);
                        break;
                    case 43:
                        // Welcome page: Login goes to the login form; Registration fetches the
                        // registration data.
                        if (form.getLabel(form.getSelected()).equals("Login")) {
                            screen = 15;
                        } else if (form.getLabel(form.getSelected()).equals("Registration")) {
                            screen = 30;
                            showWaitDialog("Registration", 0, "");
                            protocol.requestRegistration();
                        }
                        repaint();
                        break;
                    case 44:
                    case 46:
                    case 48:
                        // Continue on a page acts on the selected link by its kind in linkInfo[0].
                        // "2" sends linkInfo[1] to the current chat as message type 5. "0" and "1"
                        // open linkInfo[1] with linkInfo[2] as referer. "4" hands linkInfo[1] to
                        // the platform and exits. Any other kind offers photo sources for an
                        // upload (action 26).
                        linkInfo = browser.getSelectedLink();
                        if (linkInfo != null) {
                            if (linkInfo[0].equals("2")) {
                                synchronized (chatTabs) {
                                    activeTab = chatTabs.get(chatTabs.current());
                                    activeTab.addMessage(0, ProtocolThread.credentials[0], "Sending Photo in progress...", null,
                                            (short) 1, -1, -1);
                                    if (activeTab.getContactId() != -1) {
                                        protocol.sendMessage((short) activeTab.getImType(), activeTab.getRecipient(),
                                                activeTab.getContactId(), linkInfo[1], null, (short) 5);
                                    } else if (activeTab.getRoomId() != null) {
                                        protocol.sendRoomMessage((short) activeTab.getImType(), activeTab.getRoomId(), linkInfo[1],
                                                activeTab.getType(), null, (short) 5);
                                    } else if (activeTab.getContactId() == -1 && activeTab.getRoomId() == null) {
                                        protocol.sendMessage((short) activeTab.getImType(), activeTab.getRecipient(),
                                                activeTab.getContactId(), linkInfo[1], null, (short) 5);
                                    }
                                }
                                screen = 6;
                            } else if (!linkInfo[0].equals("0") && !linkInfo[0].equals("1")) {
                                if (linkInfo[0].equals("4")) {
                                    try {
                                        midlet.platformRequest(linkInfo[1]);
                                        midlet.exitApp();
                                    } catch (Exception e) {
                                        showDialog("Unable to invoke native browser: " + e.getMessage(), pendingAction, "Error", 0,
                                                screen, 21);
                                    }
                                } else {
                                    popupMenu = new OptionMenu(this, 28, "Upload Photos", getCommandContext());
                                    pendingAction = 26;
                                    popupMenu.addItem(-1, "From Camera", DeviceCapabilities.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
                                    popupMenu.addItem(-1, "From Storage", DeviceCapabilities.hasFileAccess() ? (byte) 1 : (byte) 2, null, -1);
                                    setCommandContext(28);
                                }
                            } else {
                                openChat(linkInfo[1], linkInfo[2], 48);
                            }
                        }
                        repaint();
                        break;
                    case 45:
                    case 47:
                        // In the file chooser's browsing state, Continue opens the selected entry.
                        if (screen == 47 && fileUploader.state == 0) {
                            fileUploader.openSelected();
                            break;
                        }
                        // For a chat (action -1), the camera or file image is sent to the current
                        // tab as message type 2.
                        if (pendingAction == -1) {
                            synchronized (chatTabs) {
                                activeTab = chatTabs.get(chatTabs.current());
                                activeTab.addMessage(0, ProtocolThread.credentials[0], "Sending Photo in progress...", null,
                                        (short) 1, -1, -1);
                                if (activeTab.getContactId() != -1) {
                                    protocol.sendMessage((short) activeTab.getImType(), activeTab.getRecipient(),
                                            activeTab.getContactId(), "Sending Photo in progress...",
                                            screen == 45 ? camera.imageData : fileUploader.imageData, (short) 2);
                                } else if (activeTab.getRoomId() != null) {
                                    protocol.sendRoomMessage((short) activeTab.getImType(), activeTab.getRoomId(), null,
                                            activeTab.getType(), screen == 45 ? camera.imageData : fileUploader.imageData, (short) 2);
                                } else if (activeTab.getContactId() == -1 && activeTab.getRoomId() == null) {
                                    protocol.sendMessage((short) activeTab.getImType(), activeTab.getRecipient(),
                                            activeTab.getContactId(), "Sending Photo in progress...",
                                            screen == 45 ? camera.imageData : fileUploader.imageData, (short) 2);
                                }
                            }
                            screen = 6;
                        } else if (pendingAction == 26) {
                            // For a page upload (action 26), the upload type comes from the
                            // selected link's kind, with 3 sent as 1; with no link selected
                            // nothing happens. The page screen returns afterwards.
                            short uploadType = 1;
                            if (browser != null) {
                                String[] link = browser.getSelectedLink();
                                if (link == null) {
                                    return;
                                }
                                uploadType = Short.parseShort(link[0]);
                                if (uploadType == 3) {
                                    uploadType = 1;
                                }
                            }
                            showWaitDialog("Upload Photos", 0, "Processing...");
                            protocol.uploadPhoto((short) 1, screen == 45 ? camera.imageData : fileUploader.imageData, uploadType);
                            screen = 48;
                            pendingAction = -1;
                        }
                        repaint();
                        break;
                    case 49:
                        // Welcome info page: Continue moves to the start form on screen 42.
                        form = new FormView("mig33", 42, null);
                        screen = 42;
                        repaint();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Opens an input box with Continue and Back and records action as pendingAction, which the
     * Continue and Back handlers switch on.
     */
    public void openTextBox(String title, String text, int maxSize, int constraints, int action) {
        textBox = new TextBox(title, text, maxSize, constraints);
        textBox.setCommandListener(this);
        textBox.removeCommand(cmdEdit);
        textBox.removeCommand(cmdFinish);
        textBox.removeCommand(cmdSend);
        textBox.removeCommand(cmdInsertEmoticon);
        textBox.removeCommand(cmdInsertUsername);
        textBox.addCommand(cmdContinue);
        textBox.addCommand(cmdBack);
        pendingAction = action;
        display.setCurrent(textBox);
        defaultCommand = cmdContinue;
    }

    /**
     * Key presses go to CalraRel.globalKeyPressed together with this canvas.
     */
    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    /**
     * Maps the command context to its overlay. The fixed menus and dialogs have their own fields,
     * and every other context shares popupMenu, so only one such popup exists at a time.
     */
    private OptionMenu getCurrentMenu() {
        switch (getCommandContext()) {
            case 0:
                return null;
            case 1:
                return contactMenu;
            case 2:
                return groupMenu;
            case 3:
                return settingsMenu;
            case 8:
                return groupSelectMenu;
            case 10:
                return roomsMenu;
            case 20:
                return infoDialog;
            case 21:
                return errorDialog;
            case 22:
                return confirmDialog;
            case 23:
                return waitDialog;
            case 39:
                return mailMenu;
            default:
                return popupMenu;
        }
    }

    /**
     * Draws four black rows downwards from (x, y), each 2 pixels wider than the last and shifted
     * one pixel left: a small triangle with its point on the top row. The caller's colour is
     * restored.
     */
    public static void drawArrowLeft(Graphics graphics, int x, int y) {
        savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x, y, x + 1 + 2 * i, y);
            x--;
            y++;
        }
        graphics.setColor(savedColor);
    }

    /**
     * Starts one row above y and draws four widening rows upwards, giving a triangle whose point
     * is at y - 1 and whose base is on top.
     */
    public static void drawArrowDown(Graphics graphics, int x, int y) {
        savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        y--;
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x, y, x + 1 + 2 * i, y);
            x--;
            y--;
        }
        graphics.setColor(savedColor);
    }

    /**
     * Draws four vertical strokes from left to right, each 2 pixels taller and starting one pixel
     * higher, so the point is on the left and the base on the right.
     */
    public static void drawArrowRight(Graphics graphics, int x, int y) {
        savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x, y, x, y + 2 * i + 1);
            x++;
            y--;
        }
        graphics.setColor(savedColor);
    }

    /**
     * Starts one pixel left of x and draws four widening strokes going left, so the point is on
     * the right and the base on the left.
     */
    public static void drawArrowUp(Graphics graphics, int x, int y) {
        savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        x--;
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x, y, x, y + 2 * i + 1);
            x--;
            y--;
        }
        graphics.setColor(savedColor);
    }

    /**
     * Offers are appended; getPendingFile and popPendingFile both work on the last one.
     */
    public void addPendingFile(ProfileRecord file) {
        synchronized (this) {
            pendingFiles.addElement(file);
        }
    }

    public void popPendingFile() {
        synchronized (this) {
            pendingFiles.removeElementAt(pendingFiles.size() - 1);
        }
    }

    /**
     * Returns the newest offer, or null when there is none.
     */
    public ProfileRecord getPendingFile() {
        synchronized (pendingFiles) {
            if (pendingFiles.size() > 0) {
                return (ProfileRecord) pendingFiles.elementAt(pendingFiles.size() - 1);
            }
            return null;
        }
    }

    /**
     * Worker loop that serves one task per pass in a fixed order: start-up, camera calibration,
     * cache clearing, header blinking, and otherwise an idle wait.
     */
    public void run() {
        while (true) {
            // Start-up. The wait ends on the first paint's notify() or after 10 seconds, whichever
            // comes first. initUi() therefore runs on this thread, after the constructor has set
            // the screen metrics and the splash has been drawn. loading is cleared after
            // initUi(), so a repaint during initialisation still draws the splash.
            if (loading) {
                synchronized (this) {
                    try {
                        wait(10000L);
                    } catch (Exception e) {
                    }
                }
                initUi();
                loading = false;
                repaint();
            } else if (calibrating) {
                // Each pass tests one size and moves to the next. The progress text shows ten
                // times the next step, so after step 8 it reads 90%. The pass after step 8 marks
                // the camera as calibrated (setting 9 = 1) and replaces the popup with the size
                // menu.
                if (calibrationStep <= 8) {
                    captureSnapshot(calibrationStep);
                    calibrationStep++;
                    popupMenu.updateText("Please wait.. " + calibrationStep * 10 + "%");
                } else {
                    calibrating = false;
                    saveIntSetting(9, 1);
                    buildCameraMenu();
                }
                repaint();
            } else if (clearingCache) {
                // Clears the icon cache off the UI thread, then closes the wait dialog back to the
                // settings menu.
                IconGrid.clearCache();
                clearingCache = false;
                waitDialog.stopProgress();
                setCommandContext(3);
                repaint();
            } else if (animating) {
                // Only the header strip is repainted, every 750 ms.
                blinkOn = !blinkOn;
                repaint(0, 0, screenWidth, headerHeight);
                try {
                    Thread.sleep(750L);
                } catch (Exception e) {
                }
            } else {
                // Idle: wakes on a notify from paint, resetAnimation or the camera-settings path,
                // or after 30 seconds.
                synchronized (this) {
                    try {
                        wait(30000L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Gives every static field the same starting value the static initialiser gives it, including
     * loading = true and fresh, empty vectors and cache.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.quavovia.Roshan.c");
        emoticonsOn = 1;
        recentDestinations = new Vector();
        recentOrigins = new Vector();
        imageTotal = 0;
        imagesLoaded = 0;
        animating = false;
        loading = true;
        calibrating = false;
        clearingCache = false;
        viewMode = 1;
        calibrationStep = 1;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        gtalkEnabled = false;
        msnConnected = false;
        yahooConnected = false;
        aimConnected = false;
        gtalkConnected = false;
        showOfflineContacts = false;
        roomPage = 1;
        platformName = null;
        cameraDisplayMode = 0;
        announcement = null;
        announcementType = 1;
        pendingInfo = null;
        pendingInfoType = 1;
        noticeText = null;
        noticeUrl = null;
        noticeShown = false;
        linkSelected = false;
        canContinue = false;
        browserState = 0;
        roomMenuItems = new Vector();
        roomListMenuItems = new Vector();
        mig33MenuItems = new Vector();
        msnMenuItems = new Vector();
        yahooMenuItems = new Vector();
        aimMenuItems = new Vector();
        gtalkMenuItems = new Vector();
        otherMenuItems = new Vector();
        emoticonCache = new Hashtable();
        pendingAction = 0;
        inputText = "";
        callbackNumber = "";
        addToContacts = false;
        shareMobile = false;
        statusText = "";
        manualConnection = false;
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        photoUrl = null;
        mailUrl = null;
        pendingCount = 0;
        callThroughEnabled = false;
        emoticonSheet = null;
        store = null;
        composedText = null;
        savedColor = 0;
        backgroundWidth = 0;
        backgroundHeight = 0;
        activeTab = null;
        newContact = null;
        linkInfo = null;
        acceptedRequest = null;
        records = null;
        formValid = true;
        formShareMobile = false;
        fieldUsername = null;
        fieldPassword = null;
        fieldMobile = null;
        fieldDestination = null;
        fieldOrigin = null;
        fieldRoomName = null;
        fieldMig33Username = null;
        fieldDisplayName = null;
        fieldMsn = null;
        fieldAim = null;
        fieldYahoo = null;
        fieldGtalk = null;
        fieldServer = null;
        fieldPort = null;
        fieldLabel = null;
        fieldValue = null;
        fieldFilled = false;
        amountLabel = "Amount (AUD$)";
        measureGraphics = Image.createImage(1, 1).getGraphics();
        smallFont = Font.getFont(64, 0, 8);
        boldFont = Font.getFont(64, 1, 8);
        defaultFont = Font.getFont(64, 0, 0);
        largeFont = Font.getFont(64, 0, 16);
        lineHeight = 0;
        emoticonSize = 12;
        ellipsis = "...";
        ellipsisWidth = smallFont.stringWidth(ellipsis);
        boldEllipsisWidth = boldFont.stringWidth(ellipsis);
    }

    /**
     * Handles one key by its MIDP game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), and by raw
     * key code for the digits.
     */
    public void __keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case 1:
                // Up moves the overlay selection first; without an overlay it scrolls the page,
                // chat, list, grid or form of the current screen.
                if (popupId > 0) {
                    getCurrentMenu().moveUp();
                    repaint();
                    break;
                }
                switch (screen) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                        infoForm.scrollUp();
                        repaint();
                        break;
                    case 6:
                        if (chatTabs.get(chatTabs.current()).scrollUp()) {
                            repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                        }
                        break;
                    case 7:
                        if (iconGrid.moveUp()) {
                            repaint();
                        }
                        break;
                    case 10:
                        contactList.moveUp();
                        repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                        break;
                    case 44:
                    case 48:
                        if (browserState > 1) {
                            browser.moveUp();
                            repaint();
                        }
                        break;
                    case 47:
                        fileUploader.moveUp();
                        break;
                    // Any other screen moves within its form; screen 8 uses infoForm.
                    default:
                        (screen == 8 ? infoForm : form).moveUp();
                        repaint();
                        break;
                }
                break;
            case 2:
                // Left and right switch tabs on the list and chat screens when no overlay is open;
                // left also closes the recent-numbers popup (41).
                if (getCommandContext() == 0 && (screen == 10 || screen == 6)) {
                    chatTabs.switchTab(1);
                    break;
                }
                if (getCommandContext() == 41) {
                    setCommandContext(0);
                    repaint();
                    break;
                }
                if (screen != 48 && screen != 44) {
                    if (screen == 47) {
                        if (fileUploader.moveLeft()) {
                            repaint();
                        }
                        break;
                    }
                    if (screen == 7 && iconGrid.moveLeft()) {
                        repaint();
                    }
                    break;
                }
                if (browserState > 1 && browser.moveLeft()) {
                    repaint();
                }
                break;
            case 5:
                if (getCommandContext() == 0 && (screen == 10 || screen == 6)) {
                    chatTabs.switchTab(2);
                    break;
                }
                if (screen != 48 && screen != 44) {
                    if (screen == 47) {
                        if (fileUploader.moveRight()) {
                            repaint();
                        }
                        break;
                    }
                    if (screen == 7) {
                        if (iconGrid.moveRight()) {
                            repaint();
                        }
                        break;
                    }
                    // Right on a number field of the call form lists recent numbers from the store
                    // named after the field's label; an empty store shows an info dialog instead.
                    if (screen == 17 && getCommandContext() == 0 && form.getType(form.getSelected()) == 3) {
                        Vector numbers = loadList(form.getLabel(form.getSelected()),
                                form.getLabel(form.getSelected()) == "Destination Number" ? recentDestinations : recentOrigins);
                        if (numbers.size() > 0) {
                            popupMenu = new OptionMenu(this, 41, "Recent Numbers", 0);
                            setCommandContext(41);
                            for (int i = 0; i < numbers.size(); i++) {
                                popupMenu.addItem(-1, numbers.elementAt(i).toString(), (byte) 1, null, -1);
                            }
                        } else {
                            showDialog("You have no recently used numbers.", 43, "Recent Numbers", 0, screen, 20);
                        }
                        repaint();
                    }
                    break;
                }
                if (browserState > 1 && browser.moveRight()) {
                    repaint();
                }
                break;
            case 6:
                // Down moves the overlay selection when an overlay is open.
                if (getCommandContext() > 0) {
                    getCurrentMenu().moveDown();
                    break;
                }
                switch (screen) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                        infoForm.scrollDown();
                        repaint();
                        break;
                    case 6:
                        if (chatTabs.get(chatTabs.current()).scrollDown()) {
                            repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                        }
                        break;
                    case 7:
                        if (iconGrid.moveDown()) {
                            repaint();
                        }
                        break;
                    case 10:
                        contactList.moveDown();
                        repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                        break;
                    case 44:
                    case 48:
                        if (browserState > 1) {
                            browser.moveDown();
                        }
                        break;
                    case 47:
                        fileUploader.moveDown();
                        break;
                    default:
                        (screen == 8 ? infoForm : form).moveDown();
                        repaint();
                        break;
                }
                break;
            case 8:
                // Fire on a list row opens the row's menu and selects its first entry: Chat or
                // Send Mail for a contact, Expand or Collapse for a group, and the open entries
                // for the rooms and mail rows. cmdMenu sets the same context again and resets the
                // selection, so Select always takes entry 0.
                if (screen == 10 && getCommandContext() == 0) {
                    ProfileItem item = contactList.get(contactList.getSelectedIndex());
                    if (item.type == 3) {
                        setCommandContext(10);
                        roomsMenu.resetSelection();
                    } else if (item.type == 4) {
                        setCommandContext(39);
                        mailMenu.resetSelection();
                    } else if (item.type == 1) {
                        setCommandContext(1);
                        boolean canChat = !(item.isMobileOnly() && item.presence == 99);
                        if (mailUrl != null) {
                            if (canChat) {
                                contactMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
                            } else if (item.username != null) {
                                contactMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
                            } else {
                                contactMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
                            }
                        } else {
                            contactMenu.setItem(0, -1, "Chat", canChat ? (byte) 1 : (byte) 2, null, -1, null);
                        }
                        contactMenu.resetSelection();
                    } else if (item.type == 0) {
                        setCommandContext(2);
                        groupMenu.resetSelection();
                    }
                    commandAction(cmdMenu, this);
                    commandAction(cmdSelect, this);
                    break;
                }
                // On all other non-page screens, Fire runs the default command.
                if (screen != 48 && screen != 44 && screen != 46) {
                    if (defaultCommand != null) {
                        commandAction(defaultCommand, this);
                    }
                    break;
                }
                // On a page, Fire follows a highlighted link, runs the overlay's default command,
                // or else opens the page menu and picks its first entry: Continue when offered,
                // otherwise Close Window.
                if (linkSelected) {
                    commandAction(cmdSelect, this);
                    break;
                }
                if (defaultCommand != null && getCommandContext() != 0) {
                    commandAction(defaultCommand, this);
                    break;
                }
                commandAction(cmdMenu, this);
                commandAction(cmdSelect, this);
                break;
            default:
                // Digit keys with no overlay. On the list, 3 pages up, 9 pages down, 1 jumps to
                // the top and 7 to the bottom (codes 51, 57, 49 and 55 are the MIDP KEY_NUM
                // values). The emoticon grid and pages page with 9 and 3.
                if (getCommandContext() == 0) {
                    if (screen == 10) {
                        if (keyCode == 51) {
                            contactList.pageUp();
                            break;
                        }
                        if (keyCode == 57) {
                            contactList.pageDown();
                            break;
                        }
                        if (keyCode == 49) {
                            contactList.jumpToTop();
                            break;
                        }
                        if (keyCode == 55) {
                            contactList.jumpToBottom();
                        }
                        break;
                    }
                    if (screen != 48 && screen != 46 && screen != 44) {
                        if (screen == 7) {
                            if (keyCode == 57) {
                                if (iconGrid.pageDown()) {
                                    repaint();
                                }
                                break;
                            }
                            if (keyCode == 51 && iconGrid.pageUp()) {
                                repaint();
                            }
                        }
                        break;
                    }
                    if (keyCode == 57) {
                        browser.pageDown();
                        break;
                    }
                    if (keyCode == 51) {
                        browser.pageUp();
                    }
                }
                break;
        }
    }

    /**
     * Repeats and releases are passed to CalraRel with this canvas; the local handlers for them do
     * nothing.
     */
    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {
    }

    /**
     * Sets every static field to zero, false or null, releasing the vectors, the cache, the
     * measuring graphics and the strings. staticClinitSuperClone restores most starting values,
     * but not screen size, screen, myNumber or accountActivated.
     */
    public static void staticSuperCleaningRoutine() {
        screenWidth = 0;
        screenHeight = 0;
        headerHeight = 0;
        panelHeight = 0;
        emoticonsOn = 0;
        recentDestinations = null;
        recentOrigins = null;
        imageTotal = 0;
        imagesLoaded = 0;
        animating = false;
        loading = false;
        calibrating = false;
        clearingCache = false;
        viewMode = 0;
        calibrationStep = 0;
        myNumber = null;
        accountActivated = false;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        gtalkEnabled = false;
        msnConnected = false;
        yahooConnected = false;
        aimConnected = false;
        gtalkConnected = false;
        showOfflineContacts = false;
        roomPage = 0;
        platformName = null;
        cameraDisplayMode = 0;
        announcement = null;
        announcementType = 0;
        pendingInfo = null;
        pendingInfoType = 0;
        noticeText = null;
        noticeUrl = null;
        noticeShown = false;
        linkSelected = false;
        canContinue = false;
        browserState = 0;
        roomMenuItems = null;
        roomListMenuItems = null;
        mig33MenuItems = null;
        msnMenuItems = null;
        yahooMenuItems = null;
        aimMenuItems = null;
        gtalkMenuItems = null;
        otherMenuItems = null;
        emoticonCache = null;
        pendingAction = 0;
        inputText = null;
        callbackNumber = null;
        addToContacts = false;
        shareMobile = false;
        screen = 0;
        statusText = null;
        manualConnection = false;
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        photoUrl = null;
        mailUrl = null;
        pendingCount = 0;
        callThroughEnabled = false;
        emoticonSheet = null;
        emoticonPixels = null;
        store = null;
        composedText = null;
        savedColor = 0;
        backgroundWidth = 0;
        backgroundHeight = 0;
        activeTab = null;
        newContact = null;
        linkInfo = null;
        acceptedRequest = null;
        records = null;
        formValid = false;
        formShareMobile = false;
        fieldUsername = null;
        fieldPassword = null;
        fieldMobile = null;
        fieldDestination = null;
        fieldOrigin = null;
        fieldRoomName = null;
        fieldMig33Username = null;
        fieldDisplayName = null;
        fieldMsn = null;
        fieldAim = null;
        fieldYahoo = null;
        fieldGtalk = null;
        fieldServer = null;
        fieldPort = null;
        fieldLabel = null;
        fieldValue = null;
        fieldFilled = false;
        amountLabel = null;
        measureGraphics = null;
        lineHeight = 0;
        emoticonSize = 0;
        ellipsis = null;
        ellipsisWidth = 0;
        boldEllipsisWidth = 0;
    }
}
