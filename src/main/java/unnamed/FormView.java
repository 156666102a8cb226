/*
 * Builds, scrolls and draws a form made of a flat list of rows on a fixed-size canvas. The
 * constructor picks a row layout from a numeric mode, filling `items` with labels, spacers,
 * fields, buttons and checkboxes. It then measures rows from the top to find the visible window
 * and places the initial focus. `focusNext`, `focusPrevious`, `scrollUp` and `scrollDown` move the
 * selection and the `topIndex`..`bottomIndex` window using `measureItem`, whose per-row heights
 * must equal what the draw methods return. `paint` anchors drawing at the top or the bottom
 * according to `scrollDirection`. All row heights and widths are static, so they are shared by
 * every instance and reset by each constructor call.
 */
package unnamed;

import com.quavovia.Roshan.ChatCanvas;
import com.quavovia.Roshan.DeviceCapabilities;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.ProtocolThread;
import com.quavovia.Roshan.ServerSettings;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Public accessors, navigation and painting synchronize on the instance, so a paint cannot run
 * while the selection or window indices are half updated by another synchronized method.
 */
public class FormView {

    /**
     * Height of the title band; rows start below it and every fit calculation subtracts it from
     * the screen height first.
     */
    public static int titleHeight;

    /**
     * Set in the constructor to font height plus 4; drawing and measuring add 2 more pixels of gap
     * below each button.
     */
    public static int buttonHeight;

    /**
     * Vertical gap of a spacer row (type 4); it is drawn as empty space only.
     */
    public static int spacerHeight;

    public static int labelHeight;

    public static int fieldHeight;

    public static int checkboxHeight;

    /**
     * Left inset for labels and fields, and the gap between a checkbox sprite and its text.
     */
    public static int margin;

    /**
     * Wrap width for `addWrappedText`, fixed at class load from the screen width; checkbox text is
     * wrapped to this width minus 19 minus `margin`.
     */
    private static int contentWidth;

    /**
     * Width of a field frame: `contentWidth` minus 20. For example, screen width 176 gives 170 and
     * then 150.
     */
    private static int fieldWidth;

    /**
     * Rows in display order; every index used by selection, window and accessors refers to this
     * `Vector`.
     */
    private Vector items = new Vector();

    public String title;

    /**
     * Chooses the layout in the constructor; `paint` also checks it to draw a centred sprite in
     * mode 42.
     */
    public int mode;

    /**
     * Index of the focused row; only `selectItem` assigns it.
     */
    private int selectedIndex = 0;

    /**
     * First row drawn when painting from the top; `paintFromTop` starts here.
     */
    private int topIndex = 0;

    /**
     * Last row drawn when painting from the bottom; `paintFromBottom` walks upward from here.
     */
    private int bottomIndex = 0;

    /**
     * Selects which edge anchors painting: `DIRECTION_UP` draws down from `topIndex`,
     * `DIRECTION_DOWN` draws up from `bottomIndex`.
     */
    private int scrollDirection = DIRECTION_UP;

    /**
     * Height of the security-code image, shared by all instances; set while building mode 30 and
     * refreshed on every `drawCaptcha`, so `measureItem` can size type 16 rows.
     */
    private static int imageHeight;

    private static final int DIRECTION_UP = 0;

    private static final int DIRECTION_DOWN = 1;

    /**
     * Source of the security image and of a prefilled number; it must be set before a mode 30 form
     * is built or a type 16 row is painted, since both dereference it.
     */
    public static ProfileRecord resources;

    static {
        CalraRel.classLoaded("t");
        // The widths are read from `ChatCanvas.screenWidth` once at this point, so the screen size
        // must already be known when this runs.
        spacerHeight = 3;
        margin = 4;
        contentWidth = ChatCanvas.screenWidth - 6;
        fieldWidth = contentWidth - 20;
        resources = null;
    }

    /**
     * `initialText` means something different per mode: a prefilled value, a user name inserted
     * into sentences, or multi-paragraph text. Modes 12, 18, 35, 36 and 22 call methods on it, so
     * it must be non-null for them.
     */
    public FormView(String title, int mode, String initialText) {
        this.title = title;
        this.mode = mode;

        // Row heights are recomputed from the measuring font on every construction; because they
        // are static, they also change forms already built. For example, a font height of 14 gives
        // 16 for fields, labels and checkboxes and 18 for buttons.
        checkboxHeight = (ChatCanvas.measureGraphics.getFont().getHeight() + 2);
        fieldHeight = checkboxHeight;
        labelHeight = checkboxHeight;
        titleHeight = checkboxHeight;
        buttonHeight = (ChatCanvas.measureGraphics.getFont().getHeight() + 4);

        switch (this.mode) {
        case 1:
            addWrappedText("Ver: " + Main.version);
            addWrappedText("Web: www.mig33.com");
            addWrappedText("Wap: wap.mig33.com");
            // A spacer row between sections; the focus search skips it.
            items.addElement(new ListItem(false, null, 4, null));
            addWrappedText("Copyright 2006 Corvin Example Labs Inc.");
            break;
        case 3:
            addWrappedText("Type of Contact:");
            // Each contact type is a button separated by spacers, so focus steps only across the
            // buttons.
            items.addElement(new ListItem(false, null, 5, "mig33"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Mobile Number"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "MSN"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Yahoo!"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Google Talk"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "AIM"));
            break;
        case 4:
            addField("mig33 Username", initialText);
            addWrappedLink("Share my mobile number", false, "Share Mobile");
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Continue"));
            break;
        case 8:
            addWrappedText(initialText + " has added you to his/her contact list.");
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Allow"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Reject"));
            items.addElement(new ListItem(false, null, 4, null));
            // This button carries `initialText` as its value, so whoever handles the press can
            // read the user name with `getValue`.
            items.addElement(new ListItem(false, initialText, 5, "View User"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Skip"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Skip All"));
            items.addElement(new ListItem(false, null, 4, null));
            // The first link is pre-checked and the second starts unchecked; each becomes a
            // checkbox row plus any overflow label.
            addWrappedLink("Add " + initialText + " to my contact list", true, "Add to Contact List");
            addWrappedLink("Share my mobile number with " + initialText, false, "Share Mobile");
            break;
        case 9:
            // Each `addField` appends three rows, so seven fields give 21 rows before the button.
            addField("Display Name", null);
            addField("mig33 Username", null);
            addField("Mobile Number", null);
            addField("MSN Username", null);
            addField("Yahoo! ID", null);
            addField("Gtalk Username", null);
            addField("AIM Username", null);
            items.addElement(new ListItem(false, null, 5, "Update"));
            break;
        case 11:
            addField("New room name", null);
            items.addElement(new ListItem(false, null, 5, "Create"));
            items.addElement(new ListItem(false, null, 5, "Help?"));
            break;
        case 12:
        case 18:
        case 35:
        case 36: {
            // add each paragraph separately
            int offset = 0;
            while (offset < initialText.length()) {
                int newlinePos = initialText.indexOf("\n", offset);
                if (newlinePos == -1) {
                    this.addWrappedText(initialText.substring(offset,
                                                              initialText.length()));
                    break;
                }
                else {
                    if (initialText.substring(offset, newlinePos) != null &&
                        initialText.substring(offset, newlinePos).length() !=
                        0) {
                        this.addWrappedText(initialText.substring(offset,
                                newlinePos));
                    }
                    else {
                        // An empty line between two newlines becomes a spacer row instead of an
                        // empty label.
                        items.addElement(new ListItem(false, null,
                                                      4,
                                                      null));
                    }
                    offset = newlinePos + 1;
                }
            }
            break;
        }
        case 13:
            addField("Server", ServerSettings.host);
            addField("Port", ServerSettings.port);
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Connect"));
            break;
        case 14:
            addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
            items.addElement(new ListItem(false, null, 4, null));
            // Prefilled with the number held by `ChatCanvas.callerNumber`.
            addField("Mobile Number", ChatCanvas.callerNumber);
            items.addElement(new ListItem(false, null, 5, "Continue"));
            break;
        case 15:
            addField("Username", null);
            // The password is built as a label plus a type 1 row instead of through `addField`, so
            // no spacer follows it and the field value is drawn masked.
            items.addElement(new ListItem(false, null, 2, "Password"));
            items.addElement(new ListItem(false, null, 1, "Password"));

            // Each checkbox starts checked when its stored integer setting equals 1.
            addWrappedLink("Save Password", (ChatCanvas.readIntSetting(1) == 1), "Save Password");
            addWrappedLink("Sign in as Invisible", (ChatCanvas.readIntSetting(13) == 1), "Sign in as Invisible");

            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Login"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Register"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Forgot Details"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Connection Type"));
            items.addElement(new ListItem(false, null, 4, null));
            addWrappedText("Connect to:");
            addWrappedLink("MSN", (ChatCanvas.readIntSetting(4) == 1), "MSN");
            addWrappedLink("Yahoo!", (ChatCanvas.readIntSetting(5) == 1), "Yahoo!");
            addWrappedLink("Google Talk", (ChatCanvas.readIntSetting(3) == 1), "Google Talk");
            addWrappedLink("AIM", (ChatCanvas.readIntSetting(7) == 1), "AIM");
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 4, null));
            addWrappedLink("Show offline contacts", (ChatCanvas.readIntSetting(6) == 1), "Show offline contacts");
            break;
        case 17:
            // Type 3 rows are selector fields, drawn with an arrow box at the right edge.
            items.addElement(new ListItem(false, null, 2, "Destination Number"));
            items.addElement(new ListItem(false, null, 3, "Destination Number"));
            items.addElement(new ListItem(false, null, 4, null));

            items.addElement(new ListItem(false, null, 2, "Origin Number"));
            items.addElement(new ListItem(false, null, 3, "Origin Number"));
            items.addElement(new ListItem(false, null, 4, null));

            // The call-through checkbox and the "Compare Rates" button appear only when
            // `callThroughAvailable` is set. The box starts checked when setting 15 equals 2.
            if (ChatCanvas.callThroughAvailable) {
                addWrappedLink("Call-through", (ChatCanvas.readIntSetting(15) == 2), "Call-through");
                items.addElement(new ListItem(false, null, 4,
                                              null));
            }

            items.addElement(new ListItem(false, null, 5, "Call now"));
            items.addElement(new ListItem(false, null, 4, null));

            if (ChatCanvas.callThroughAvailable) {
                items.addElement(new ListItem(false, null, 5, "Compare Rates"));
                items.addElement(new ListItem(false, null, 4,
                                              null));
            }

            items.addElement(new ListItem(false, null, 5, "Help?"));
            break;
        case 22:
            items.addElement(new ListItem(false, null, 2, "Username"));
            // The example hint is inserted only when `initialText` equals the one connection name
            // tested here.
            if (initialText.equals("MSN")) {
                addWrappedText("(e.g. user@mail.com)");
            }
            items.addElement(new ListItem(false, null, 0, "Username"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 2, "Password"));
            items.addElement(new ListItem(false, null, 1, "Password"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Save"));
            break;
        case 23:
            addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
            items.addElement(new ListItem(false, null, 4, null));
            addField("Mobile Number", null);
            // The name field is prefilled from the first stored credential.
            addField("Your name", ProtocolThread.credentials[0]);
            items.addElement(new ListItem(false, null, 5, "Invite Friend"));
            break;
        case 30: {
            addField("Username", null);
            addField("Password", null);
            items.addElement(new ListItem(false, null, 2, "Mobile Number"));
            items.addElement(new ListItem(false, null, 2, "(Inc. Country Code)"));
            // The number field is prefilled from string 1 of `resources`.
            items.addElement(new ListItem(false, resources.getString((short) 1), 0, "Mobile Number"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 2, "Enter Security Code"));
            items.addElement(new ListItem(false, null, 16, "Enter Security Code"));
            // The image is decoded here only to learn its height, so `measureItem` can size the
            // type 16 row before the first paint. The reference is dropped straight after.
            Image image = Image.createImage(resources.getBytes((short) 3), 0,
                                            resources.getBytes((short) 3).length);
            imageHeight = image.getHeight();
            image = null;
            items.addElement(new ListItem(false, null, 4, null));
            addWrappedLink("I agree to the terms and conditions (see www.mig33.com)", true, "TC");
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Submit"));
            items.addElement(new ListItem(false, null, 5, "Help?"));
            break;
        }
        case 34:
            addField("Room Name", initialText);
            items.addElement(new ListItem(false, null, 5, "Search"));
            items.addElement(new ListItem(false, null, 5, "Help?"));
            break;
        case 40:
            addWrappedText("This is your mobile number. Please change it if it is incorrect.");
            items.addElement(new ListItem(false, null, 4, null));
            addField("Mobile Number", ChatCanvas.callerNumber);
            items.addElement(new ListItem(false, null, 5, "Continue"));
            break;
        case 41:
            addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Enter Code"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Resend Code"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Remind me later"));
            break;
        case 42:
            addWrappedText("Please select your connection type below. For Help Contact Corvin to setup");
            items.addElement(new ListItem(false, null, 5, "TCP"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "HTTP"));
            items.addElement(new ListItem(false, null, 4, null));
            items.addElement(new ListItem(false, null, 5, "Manual"));
            break;
        // The message names the transport by comparing `Main.connectionType` with the TCP
        // constant; any other value is reported as HTTP.
        case 43:
            addWrappedText("Connection test using " +
                           (Main.connectionType == Main.tcpConnectionType ?
                            "TCP" : "HTTP") + " is successful. Please select:");
            items.addElement(new ListItem(false, null, 5, "Login"));
            addWrappedText("Or");
            items.addElement(new ListItem(false, null, 5, "Registration"));
            items.addElement(new ListItem(false, null, 4, null));
            break;
        case 49:
            addWrappedText("Welcome to Corvinchat.");
            break;
        default:
            break;
        }

        // The initial window is found by subtracting each row's height from the space below the
        // title. `bottomIndex` becomes the row that first overflowed, which is then partly
        // visible. If every row fits, the loop ends with i equal to the row count, so
        // `bottomIndex` is the last row.
        this.topIndex = 0;
        int remainingHeight = ChatCanvas.screenHeight - titleHeight;
        int i;
        for (i = 0; i < items.size(); i++) {
            remainingHeight = measureItem(i, remainingHeight);
            if (remainingHeight < 0) {
                break;
            }
        }
        this.bottomIndex = remainingHeight < 0 ? i : i - 1;
        i = 0;
        // Initial focus: text-only modes focus row 0, modes 15 and 40 focus their first button,
        // and all other modes focus the first field or button. Checkboxes are not considered.
        switch (this.mode) {
        // Text-only forms start at the top
        case 1:
        case 12:
        case 18:
        case 35:
        case 36:
        case 49:
            i = topIndex;
            break;
        // Start on the first button
        case 15:
        case 40:
            // The loop has no bound. It relies on modes 15 and 40 each containing a button row.
            while (getType(i) != 5)
                i++;
            break;
        // Start on the first field or button
        default:
            while (getType(i) != 5 &&
                   getType(i) != 0 &&
                   getType(i) != 1 &&
                   getType(i) != 16 &&
                   getType(i) != 3 &&
                   i < items.size())
                i++;
            break;
        }
        // `selectItem` also widens the window if the chosen row lies below `bottomIndex`.
        selectItem(i);
    }

    /**
     * Replaces every text field (type 0) and security-code field (type 16) whose label equals
     * `selectedLabel` with a new row holding `newValue`. Duplicate labels are all updated. Label
     * rows share the text but have type 2, so they are untouched. A null argument does nothing.
     */
    public void setFieldValue(String selectedLabel, String newValue) {
        if (selectedLabel == null || newValue == null)
            return;
        for (int i = 0; i < getItemCount(); i++) {
            if (getType(i) == 0 &&
                getLabel(i).equals(selectedLabel) ||
                getType(i) == 16 &&
                getLabel(i).equals(selectedLabel)) {
                items.setElementAt(new ListItem(false, newValue, getType(i),
                        selectedLabel), i);
            }
        }
    }

    /**
     * Appends a label row, the input row and a spacer. Both the label and input rows carry
     * `labelText`, which is how `setFieldValue` and `setCredentials` find the input by label.
     */
    private void addField(String labelText, String fieldContent) {
        items.addElement(new ListItem(false, null, 2, labelText));
        items.addElement(new ListItem(false, fieldContent != null ? fieldContent :
                                      null, 0, labelText));
        items.addElement(new ListItem(false, null, 4, null));
    }

    /**
     * Shifts the window down by one row. It acts only when the item count times (`labelHeight` +
     * 1) exceeds the space below the title; e.g. 20 rows of 15 pixels is 300, more than 192
     * available. At the last row it only switches to bottom anchoring.
     */
    public void scrollDown() {
        synchronized (this) {
            if (bottomIndex <= getItemCount() - 1 &&
                ChatCanvas.screenHeight - titleHeight -
                getItemCount() * (labelHeight + 1) < 0) {
                if (bottomIndex != getItemCount() - 1) {
                    bottomIndex++;
                    topIndex++;
                }
                scrollDirection = DIRECTION_DOWN;
            }
        }
    }

    /**
     * Moves focus to the next focusable row: a field of type 0, 1, 3 or 16, a button, or an active
     * checkbox. If none remains, i is clamped to the last row, and `selectItem` then leaves focus
     * unchanged when that row is a label or spacer.
     */
    public void focusNext() {
        synchronized (this) {
            if (getSelectedIndex() < getItemCount() - 1) {
                int i = getSelectedIndex() + 1;
                while (i <= getItemCount() - 1 &&
                       getType(i) != 0 &&
                       getType(i) != 1 &&
                       getType(i) != 3 &&
                       getType(i) != 16 &&
                       getType(i) != 5 &&
                       (getType(i) != 6 ||
                        (getType(i) == 6 &&
                         !isActive(i))))
                    i++;
                if (i > getItemCount() - 1) {
                    i = getItemCount() - 1;
                }
                if (i > getItemCount() - 1) {
                    return;
                }
                // When the target is at or past the window's bottom edge, the window is rebuilt
                // with the target as the bottom row. Otherwise only the selection moves.
                if (i >= bottomIndex) {
                    selectItem(i);
                    // Inactive checkbox rows directly after the target are pulled into the window
                    // with it.
                    if (getType(i) == 6) {
                        while (i + 1 <= getItemCount() - 1 &&
                               getType(i + 1) == 6 &&
                               !isActive(i + 1)) {
                            i++;
                        }
                    }
                    bottomIndex = i;
                    // Work back from the new bottom item to find the top item that still fits
                    int remainingHeight = ChatCanvas.screenHeight -
                                          titleHeight;
                    int topIndex_2;

                    // Walking upward from the new bottom row, heights are subtracted until one row
                    // no longer fits. If the walk runs past row 0 with space left, `topIndex` is 0
                    // and painting anchors at the top. Otherwise the overflowing row becomes
                    // `topIndex` and painting anchors at the bottom, so that row is clipped under
                    // the title.
                    for (topIndex_2 = bottomIndex; topIndex_2 >= 0;
                         topIndex_2--) {
                        remainingHeight = measureItem(topIndex_2,
                                                      remainingHeight);
                        if (remainingHeight < 0)
                            break;
                    }
                    if (remainingHeight >= 0) {
                        topIndex = topIndex_2 + 1;
                        scrollDirection = DIRECTION_UP;
                    }
                    else {
                        topIndex = topIndex_2;
                        scrollDirection = DIRECTION_DOWN;
                    }
                }
                else {
                    selectItem(i);
                }
            }
        }
    }

    /**
     * Shifts the window up by one row, but only when the full list does not fit below the title;
     * the fit is measured from row 0. At `topIndex` 0 it only switches to top anchoring.
     */
    public void scrollUp() {
        synchronized (this) {
            if (topIndex >= 0) {
                int i;
                // Check whether all items fit on the screen
                int remainingHeight = ChatCanvas.screenHeight - titleHeight;
                for (i = 0; i < getItemCount(); i++) {
                    remainingHeight = measureItem(i, remainingHeight);
                    if (remainingHeight < 0)
                        break;
                }

                if (remainingHeight < 0) {
                    if (topIndex > 0) {
                        bottomIndex--;
                        topIndex--;
                    }

                    scrollDirection = DIRECTION_UP;
                }
            }
        }
    }

    /**
     * Moves focus backward, skipping spacers, labels and inactive checkboxes. The search stops at
     * index 0, and the i > 0 test means this method never moves focus onto row 0.
     */
    public void focusPrevious() {
        synchronized (this) {
            if (getSelectedIndex() > 0) {
                int i = getSelectedIndex() - 1;
                while (i > 0 && (getType(i) == 4 ||
                                 getType(i) == 2 ||
                                 (getType(i) == 6 &&
                                  !isActive(i)))) {
                    i--;
                }
                if (i > 0) {
                    selectItem(i);
                    // Backs up over labels and spacers directly above the focused row, so a
                    // field's label scrolls into view together with the field.
                    while (i - 1 >= 0 && (getType(i - 1) == 4 ||
                                          getType(i - 1) == 2))
                        i--;
                    // If that row is at or above the current top, it becomes the new top.
                    // `bottomIndex` is then recomputed as the first row from there that overflows,
                    // and painting anchors at the top.
                    if (i <= topIndex) {
                        topIndex = i;
                        int remainingHeight = ChatCanvas.screenHeight -
                                              titleHeight;
                        for (i = topIndex; i < getItemCount(); i++) {
                            remainingHeight = measureItem(i, remainingHeight);
                            if (remainingHeight < 0)
                                break;
                        }
                        bottomIndex = i;
                        scrollDirection = DIRECTION_UP;
                    }
                }
            }
        }
    }

    // Item types: 0 text field, 1 password field, 2 label, 3 selector field,
    // 4 spacer, 5 button, 6 checkbox, 16 security code field with image.
    // Returns the new distance, negative value means it did not fit completely
    private int measureItem(int i, int distanceCovered) {
        switch (getType(i)) {
        case 0:
        case 1:
        case 3:
            return distanceCovered - (fieldHeight + 2);
        case 2:
            return distanceCovered - (labelHeight + 1);
        case 4:
            return distanceCovered - spacerHeight;
        case 5:
            return distanceCovered - (buttonHeight + 2);
        case 6:
            return distanceCovered - (checkboxHeight + 2);
        case 16:
            return distanceCovered - (fieldHeight + 3 + imageHeight);
        default:
            return 0;
        }
    }

    /**
     * Fills the input rows labelled "Username" and "Password", rewriting them as type 0 and type 1
     * rows. An empty username always records its index, while an empty password is recorded only
     * if nothing was recorded before it. Each button reached after that focuses the recorded row,
     * so the first empty field gets focus.
     */
    public synchronized void setCredentials(String usernameText,
                                            String passwordText) {
        int firstEmptyField = -1;
        for (int i = 0; i < getItemCount(); i++) {
            if (getType(i) == 0 ||
                getType(i) == 1) {
                if (getLabel(i).equals("Username")) {
                    items.setElementAt(new ListItem(false, usernameText,
                                                    0,
                                                    "Username"), i);
                    if (usernameText == null || usernameText.length() == 0) {
                        firstEmptyField = i;
                    }
                }
                else if (getLabel(i).equals("Password")) {
                    items.setElementAt(new ListItem(false, passwordText,
                                                    1,
                                                    "Password"), i);
                    if ( (passwordText == null || passwordText.length() == 0) &&
                        firstEmptyField == -1)
                        firstEmptyField = i;
                }
            }
            else if (getType(i) == 5) {
                // Focus the first empty field
                if (firstEmptyField != -1)
                    selectItem(firstEmptyField);
            }
        }
    }

    public synchronized int getItemCount() {
        return items.size();
    }

    public synchronized int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * All per-index accessors read the `Vector` directly, so an index outside
     * 0..`getItemCount()`-1 throws `ArrayIndexOutOfBoundsException` from `elementAt`.
     */
    public synchronized int getType(int index) {
        return ( (ListItem) items.elementAt(index)).type;
    }

    public synchronized boolean isActive(int index) {
        return ( (ListItem) items.elementAt(index)).active;
    }

    public synchronized boolean isChecked(int index) {
        return ( (ListItem) items.elementAt(index)).checked;
    }

    /**
     * Changes the row in place, unlike `setFieldValue`, which replaces the whole row.
     */
    public synchronized void setChecked(int index, boolean newState) {
        ( (ListItem) items.elementAt(index)).checked = newState;
    }

    /**
     * Unlike `setFieldValue`, this writes any row type by index and keeps the row's label and
     * flags.
     */
    public synchronized void setValue(int index, String newValue) {
        ( (ListItem) items.elementAt(index)).value = newValue;
    }

    public synchronized String getValue(int index) {
        return ( (ListItem) items.elementAt(index)).value;
    }

    public synchronized String getLabel(int index) {
        return ( (ListItem) items.elementAt(index)).label;
    }

    /**
     * Clears the screen to white and draws the rows with the small proportional font. In mode 42
     * it first draws sprite 42, centred in the area below the title, horizontally within
     * `screenWidth` - 6.
     */
    public synchronized void paint(Graphics graphics) {

        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                      Font.SIZE_SMALL));
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
        if (mode == 42) {
            graphics.drawRGB(ChatCanvas.getSprite(42),
                             0,
                             ChatCanvas.spriteWidth,
                             ((ChatCanvas.screenWidth - 6) / 2 -
                              ChatCanvas.spriteWidth / 2),
                             titleHeight +
                             (ChatCanvas.screenHeight - titleHeight) / 2 -
                             ChatCanvas.spriteHeight / 2,
                             ChatCanvas.spriteWidth,
                             ChatCanvas.spriteHeight,
                             true);
        }
        // The anchor set by the last navigation call decides whether drawing starts at `topIndex`
        // or at `bottomIndex`.
        if (scrollDirection == DIRECTION_UP) {
            paintFromTop(graphics);
        }
        else {
            paintFromBottom(graphics);
        }
    }

    /**
     * Draws rows downward from `topIndex`, adding each row's returned height to `topY`, while rows
     * still start on screen; a spacer only advances `topY`. The title is drawn last over the band
     * above `titleHeight`. The left arrow marks hidden rows above, and the down arrow appears when
     * the last drawn row ended below the screen.
     */
    private void paintFromTop(Graphics graphics) {
        int topY = titleHeight;
        int i = this.topIndex;
        while (topY <= ChatCanvas.screenHeight && i <= getItemCount() - 1) {
            graphics.setStrokeStyle(Graphics.SOLID);
            switch (( (ListItem) items.elementAt(i)).type) {
            case 6:
                topY += drawCheckbox(graphics,
                                     ( (ListItem) items.elementAt(i)).label,
                                     margin + 2,
                                     topY,
                                     i == getSelectedIndex(),
                                     ( (ListItem) items.elementAt(i)).active,
                                     ( (ListItem) items.elementAt(i)).checked);
                break;
            case 4:
                topY += spacerHeight;
                break;
            case 2:
                topY += drawLabel(graphics,
                                  ( (ListItem) items.elementAt(i)).label,
                                  topY);
                break;
            case 0:
            case 1:
            case 3:
                topY += drawTextField(graphics,
                                      ( (ListItem) items.elementAt(i)).type,
                                      ( (ListItem) items.elementAt(i)).value,
                                      topY,
                                      i == getSelectedIndex());
                break;
            case 16:
                topY += drawCaptcha(graphics,
                                    ( (ListItem) items.elementAt(i)).value,
                                    topY,
                                    i == getSelectedIndex());
                break;
            case 5:
                topY += drawButton(graphics,
                                   ( (ListItem) items.elementAt(i)).label,
                                   margin + 2,
                                   topY,
                                   i == getSelectedIndex());
                break;
            }
            i++;
        }
        DeviceCapabilities.drawTitle(graphics, title, titleHeight, false);
        if (topIndex > 0) {
            ChatCanvas.drawArrowLeft(graphics, ChatCanvas.screenWidth - 8,
                                     titleHeight + 4);
        }
        // Because the loop stops only after `topY` passes the screen height, this holds exactly
        // when the last drawn row was cut off, or a later row existed but did not start on screen.
        if (topY > ChatCanvas.screenHeight) {
            ChatCanvas.drawArrowDown(graphics,
                                     ChatCanvas.screenWidth - 8,
                                     ChatCanvas.screenHeight - 7);
        }
    }

    /**
     * bottomY moves up by each row's height before the row is drawn downward from it, so the
     * bottom row ends at the screen bottom. Rows climbing into the title band are covered when the
     * title is drawn last.
     */
    private void paintFromBottom(Graphics graphics) {
        int bottomY = ChatCanvas.screenHeight;
        int i = this.bottomIndex;
        while (bottomY >= 0 && i >= 0) {
            // `measureItem` returns the new top edge of this row, and the row is drawn downward
            // from there to the previous bottom edge.
            bottomY = measureItem(i, bottomY);
            switch (( (ListItem) items.elementAt(i)).type) {
            case 6:
                drawCheckbox(graphics,
                             ( (ListItem) items.elementAt(i)).label,
                             margin + 2,
                             bottomY,
                             i == getSelectedIndex(),
                             ( (ListItem) items.elementAt(i)).active,
                             ( (ListItem) items.elementAt(i)).
                             checked);
                break;
            case 4:
                // A spacer draws nothing; its height was already subtracted by `measureItem`.
                break;
            case 2:
                drawLabel(graphics,
                          ( (ListItem) items.elementAt(i)).label,
                          bottomY);
                break;
            case 0:
            case 1:
            case 3:
                drawTextField(graphics,
                              ( (ListItem) items.elementAt(i)).type,
                              ( (ListItem) items.elementAt(i)).value,
                              bottomY,
                              i == getSelectedIndex());
                break;
            case 16:
                drawCaptcha(graphics,
                            ( (ListItem) items.elementAt(i)).value,
                            bottomY,
                            i == getSelectedIndex());
                break;
            case 5:
                drawButton(graphics,
                           ( (ListItem) items.elementAt(i)).label,
                           margin + 2,
                           bottomY,
                           i == getSelectedIndex());
                break;
            }
            i--;
        }
        DeviceCapabilities.drawTitle(graphics, title, titleHeight, false);
        // The scroll arrows appear only when rows climbed past the top of the screen. The down
        // arrow appears only if rows exist after `bottomIndex`.
        if (bottomY < 0) {
            if (topIndex >= 0) {
                ChatCanvas.drawArrowLeft(graphics, ChatCanvas.screenWidth - 8,
                                         titleHeight + 4);
            }
            if (bottomIndex != getItemCount() - 1)
                ChatCanvas.drawArrowDown(graphics, ChatCanvas.screenWidth - 8,
                                         ChatCanvas.screenHeight - 7);
        }
    }

    /**
     * Active rows draw a 12x12 sprite chosen by focus and state: 0 unchecked, 1 checked, 2 focused
     * and unchecked, 3 focused and checked. Inactive rows draw only the text, indented as if a box
     * were there. Returns `checkboxHeight` + 2, the same value `measureItem` uses.
     */
    private int drawCheckbox(Graphics graphics, String s, int x, int y,
                             boolean hasFocus, boolean active, boolean checked) {
        graphics.setColor(0x000000);
        if (active) {
            if (hasFocus) {
                graphics.drawRGB(ChatCanvas.getSprite(checked ? 3 : 2),
                                 0, 12, x, y + 2, 12, 12, true);
            }
            else {
                graphics.drawRGB(ChatCanvas.getSprite(checked ? 1 : 0),
                                 0, 12, x, y + 2, 12, 12, true);
            }
        }
        // The text starts `margin` pixels right of the 12-pixel sprite and is centred vertically
        // in the row.
        graphics.drawString(s,
                            x + margin + 12,
                            y + checkboxHeight / 2 -
                            ChatCanvas.getTextHeight(graphics) / 2,
                            Graphics.LEFT | Graphics.TOP);
        return checkboxHeight + 2;
    }

    /**
     * Draws left-aligned text centred vertically in `labelHeight` and returns `labelHeight` + 1,
     * the same value `measureItem` subtracts.
     */
    private int drawLabel(Graphics graphics, String s, int y) {
        graphics.setColor(0x000000);
        graphics.drawString(s,
                            margin,
                            y + labelHeight / 2 -
                            ChatCanvas.getTextHeight(graphics) / 2,
                            Graphics.LEFT | Graphics.TOP);
        return labelHeight + 1;
    }

    /**
     * Draws a frame from `margin` to `margin` + `fieldWidth`, masks password text with one '*' per
     * character, and truncates the text to fit. A selector (type 3) also gets a gradient square
     * with a right-pointing triangle at its right end, and its text is cut to leave room for that
     * square. Returns `fieldHeight` + 2.
     */
    private int drawTextField(Graphics graphics, int type, String content,
                              int y, boolean hasFocus) {
        int startY = y;
        // Various boxes and separators
        DeviceCapabilities.drawFrame(graphics,
                                     margin,
                                     margin + fieldWidth,
                                     y,
                                     y + fieldHeight);
        if (type == 3) {
            DeviceCapabilities.fillGradient(graphics,
                                            margin + fieldWidth - fieldHeight +
                                            3,
                                            margin + fieldWidth - 3,
                                            y + 3,
                                            y + fieldHeight - 3,
                                            255, 255, 255,
                                            188, 212, 246);
            graphics.setColor(0x000000);
            // The tip sits (`fieldHeight` - 6)/2 pixels inside the right edge, at mid-height, with
            // the base 5 pixels left of it and 6 pixels tall. With `fieldHeight` 16 the tip is 5
            // pixels in.
            graphics.fillTriangle(margin + fieldWidth -
                                  (fieldHeight - 6) / 2,
                                  y + fieldHeight / 2,
                                  margin + fieldWidth -
                                  (fieldHeight - 6) / 2 - 5,
                                  y + fieldHeight / 2 - 3,
                                  margin + fieldWidth -
                                  (fieldHeight - 6) / 2 - 5,
                                  y + fieldHeight / 2 + 3);
        }
        if (hasFocus) {
            DeviceCapabilities.drawFocusFrame(graphics,
                                              margin,
                                              margin + fieldWidth,
                                              y,
                                              y + fieldHeight);
        }
        // Content of text field
        if (content != null && content.length() > 0) {
            if (type == 1) {
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < content.length(); i++) {
                    b.append('*');
                }
                content = b.toString();
            }
            graphics.setColor(0x000000);
            if (type == 3) {
                graphics.drawString(ChatCanvas.truncateText(content,
                        fieldWidth - fieldHeight - 4, graphics),
                                    margin + 4,
                                    y + fieldHeight / 2 -
                                    ChatCanvas.getTextHeight(graphics) / 2,
                                    Graphics.LEFT | Graphics.TOP);
            }
            else {
                graphics.drawString(ChatCanvas.truncateText(content,
                        fieldWidth - 6, graphics),
                                    margin + 4,
                                    y + fieldHeight / 2 -
                                    ChatCanvas.getTextHeight(graphics) / 2,
                                    Graphics.LEFT | Graphics.TOP);
            }
        }
        // Advance cursor
        y += fieldHeight;

        // `y` - `startY` equals `fieldHeight`, so the result is `fieldHeight` + 2, matching
        // `measureItem`.
        return y - startY + 2;
    }

    /**
     * Decodes image 3 from `resources` on every paint and stores its height in the static
     * `imageHeight`, keeping `measureItem` in step. The input box spans `margin` to (`margin` +
     * `fieldWidth`)/2; with 4 and 150 that is x 4 to 77. The image sits 3 pixels below the box.
     * Returns `fieldHeight` + 3 + `imageHeight`.
     */
    private int drawCaptcha(Graphics graphics, String content, int y,
                            boolean hasFocus) {
        int startY = y;
        // Input box
        Image image =
                Image.createImage(resources.getBytes((short) 3),
                                  0,
                                  resources.getBytes((short) 3).length);
        imageHeight = image.getHeight();
        DeviceCapabilities.drawFrame(graphics,
                                     margin,
                                     (margin + fieldWidth) / 2,
                                     y + 1,
                                     y + 1 + fieldHeight);
        if (hasFocus) {
            DeviceCapabilities.drawFocusFrame(graphics,
                                              margin,
                                              (margin + fieldWidth) / 2,
                                              y + 1,
                                              y + fieldHeight + 1);
        }
        // Content of text field
        if (content != null && content.length() > 0) {
            graphics.setColor(0x000000);
            // The text is truncated to the inside of the half-width box, (`margin` +
            // `fieldWidth`)/2 - `margin` - 4 pixels; with 4 and 150 that is 69.
            graphics.drawString(ChatCanvas.truncateText(content, (margin + fieldWidth) / 2 - margin - 4, graphics),
                                margin + 3, y + 2,
                                Graphics.LEFT | Graphics.TOP);
        }
        // Advance cursor
        y += fieldHeight;
        // Advance cursor
        y += 3;

        // Security code image
        graphics.drawImage(image, margin, y, Graphics.LEFT | Graphics.TOP);

        // Advance cursor
        y += imageHeight;
        return y - startY;
    }

    /**
     * The button's width is its label's pixel width plus 10, so a 30-pixel label gives a 40-pixel
     * button starting at `x`. The label starts 6 pixels in and is centred vertically.
     */
    private int drawButton(Graphics graphics, String s, int x, int y,
                           boolean hasFocus) {
        int width = graphics.getFont().stringWidth(s) + 10;
        int height = buttonHeight;
        int startY = y;
        // Various boxes and separators
        DeviceCapabilities.drawFrame(graphics, x, x + width, y, y + height);
        DeviceCapabilities.fillGradient(graphics, x, x + width, y, y + height,
                                        255, 255, 255, 188, 212, 246);
        if (hasFocus) {
            DeviceCapabilities.drawFocusFrame(graphics, x, x + width,
                                              y, y + height);
        }
        // Content of button
        graphics.setColor(0x000000);
        graphics.drawString(s, x + 6,
                            y +
                            (height -
                             ChatCanvas.getTextHeight(graphics)) / 2,
                            Graphics.LEFT | Graphics.TOP);

        // Advance cursor
        y += 2;
        // `y` - `startY` is the 2-pixel gap, so the result is `buttonHeight` + 2, matching
        // `measureItem`.
        return height + y - startY;
    }

    /**
     * Moves the window by one step only. A target below `bottomIndex` becomes the new bottom while
     * `topIndex` advances by just one. A target above `topIndex` becomes the new top while
     * `bottomIndex` drops by one. The selection then changes unless the target is the last row and
     * is a label or spacer, although the window may still have moved.
     */
    public synchronized void selectItem(int i) {
        if (i > this.bottomIndex) {
            this.topIndex++;
            this.bottomIndex = i;
        }
        else if (i < topIndex) {
            this.topIndex = i;
            this.bottomIndex--;
        }
        if ( ( (getType(i) != 2 &&
                getType(i) != 4) ||
              i != getItemCount() - 1))
            this.selectedIndex = i;
    }

    /**
     * Greedy word wrap into label rows no wider than `contentWidth`. Each space ends a word, so
     * consecutive spaces yield empty words. A single word wider than the limit still gets a row of
     * its own, unbroken. An empty string adds nothing.
     */
    public synchronized void addWrappedText(String text) {
        int index1 = 0, wcount = 0, wend = 0;
        String word = "", line = "";
        // count the words in text
        if (text.length() > 0) {
            // Counts spaces plus one: `indexOf` returns -1 after the last space, and the
            // pre-increment turns it into 0, which ends the loop. "Ver: 1.0" has one space and
            // counts 2 words.
            do {
                wcount++;
                index1 = text.indexOf(' ', index1);
            }
            while (++index1 > 0);
        }
        for (int n = 0; n < wcount; n++) {
            if (n < wcount - 1) {
                // word up to the next space
                word = text.substring(wend, text.indexOf(' ', wend));
                wend = text.indexOf(' ', wend) + 1;
            }
            else {
                // last word runs to the end
                word = text.substring(wend, text.length());
            }

            // A word joins the current line only if the joined text still fits. Otherwise the line
            // is emitted and the word starts a new one.
            if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().
                stringWidth(line + " " + word) <= contentWidth) {
                line = line.concat(" " + word);
            }
            else if (line.length() == 0 &&
                     ChatCanvas.measureGraphics.getFont().stringWidth(word) <=
                     contentWidth) {
                line = line.concat(word);
            }
            else {
                if (line != null && line.length() > 0)
                    items.addElement(new ListItem(false, null,
                                                  2, line));
                line = word;
            }

            // After the last word, the line being built is always emitted, even when it was just
            // started by that word.
            if (n + 1 == wcount) {
                items.addElement(new ListItem(false, null, 2,
                                              line));
            }
        }
    }

    /**
     * Wraps text for a checkbox row at `contentWidth` - 19 - `margin` pixels, leaving room for the
     * 12-pixel sprite and its gap. The first line becomes the checkbox row holding `checked` and
     * `value`. Any remaining text goes into a single unwrapped label row.
     */
    public synchronized void addWrappedLink(String text, boolean checked,
                                            String value) {
        int index1 = 0, wcount = 0, wend = 0;
        String word = "", line = "";
        boolean firstLine = true;
        // count the words in text
        if (text.length() > 0) {
            do {
                wcount++;
                index1 = text.indexOf(' ', index1);
            }
            while (++index1 > 0);
        }
        for (int n = 0; n < wcount; n++) {
            if (n < wcount - 1) {
                // word up to the next space
                word = text.substring(wend, text.indexOf(' ', wend));
                wend = text.indexOf(' ', wend) + 1;
            }
            else {
                // last word runs to the end
                word = text.substring(wend, text.length());
            }

            // The same greedy fit test as `addWrappedText`, but against the narrower checkbox
            // width.
            if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().
                stringWidth(line + " " + word) <= contentWidth - 19 - margin) {
                line = line.concat(" " + word);
            }
            else if (line.length() == 0 &&
                     ChatCanvas.measureGraphics.getFont().stringWidth(word) <=
                     contentWidth - 19 - margin) {
                line = line.concat(word);
            }
            else {
                if (!firstLine) {
                    items.addElement(new ListItem(false, null,
                                                  2, line));
                    firstLine = false;
                    line = word;
                }
                else {
                    // Overflow on the first line emits the checkbox row, then the rest of the text
                    // from the line's length onward. For "Show offline contacts", if only "Show
                    // offline" fits, the label is " contacts" with its leading space.
                    items.addElement(new ListItem(firstLine, checked, value,
                                                  6, line));
                    if (!line.trim().equals(text.trim())) {
                        items.addElement(new ListItem(false, null,
                                                      2,
                                                      text.substring(line.length())));
                    }
                    return;
                }
            }

            // When every word fits on the first line, the checkbox row holds the whole text, the
            // trimmed comparison matches and no label row follows.
            if (n + 1 == wcount) {
                if (firstLine) {
                    items.addElement(new ListItem(firstLine, checked, value,
                                                  6, line));
                    if (!line.trim().equals(text.trim())) {
                        items.addElement(new ListItem(false, null,
                                                      2,
                                                      text.substring(line.length())));
                    }
                    return;
                }
                else {
                    items.addElement(new ListItem(false, null,
                                                  2, line));
                    firstLine = false;
                }
            }
        }
    }

    /**
     * Repeats the class initializer's assignments so the static layout values can be restored
     * after `staticSuperCleaningRoutine`. `contentWidth` and `fieldWidth` are recomputed from the
     * current screen width, and `resources` is cleared again.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("t");
        spacerHeight = 3;
        margin = 4;
        contentWidth = ChatCanvas.screenWidth - 6;
        fieldWidth = contentWidth - 20;
        resources = null;
    }

    /**
     * Zeroes every static layout value and clears `resources`. A later constructor restores the
     * row heights from the font, but `margin`, `spacerHeight` and the widths stay 0 until
     * `staticClinitSuperClone` runs.
     */
    public static void staticSuperCleaningRoutine() {
        titleHeight = 0;

        buttonHeight = 0;

        spacerHeight = 0;

        labelHeight = 0;

        fieldHeight = 0;

        checkboxHeight = 0;

        margin = 0;

        contentWidth = 0;

        fieldWidth = 0;

        imageHeight = 0;

        resources = null;
    }
}
