/*
 * Builds and draws a scrollable form made of rows that the numeric form type chooses: wrapped
 * caption lines, input fields, check toggles, buttons, separators and an image field. The
 * constructor fills the row list, measures which rows fit below the header and picks the first row
 * to focus. The focus and scroll methods then keep scrollOffset, bottomIndex and drawFromBottom in
 * step, so paint can draw either top-down from scrollOffset or bottom-up ending at bottomIndex.
 * Most row heights are static and are set from the measuring font in every constructor.
 * remainingAfterItem must subtract the same height each draw method returns, or the scroll
 * bookkeeping and the painted layout drift apart.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.StringUtil;
import com.quavovia.Roshan.MainCanvas2;
import com.quavovia.Roshan.Midlet;
import com.quavovia.Roshan.SocketConnection;
import com.quavovia.Roshan.GatewayClient;

import calrarel.CalraRel;

/**
 * Holds one form's rows and view state. The static sizes are shared by every form, and each new
 * instance overwrites them.
 */
public class FormScreen2 {
	public static int headerHeight;
	public static int buttonHeight;
	/**
	 * Set to 3 by static initialisation; a separator row adds only this much vertical space when
	 * laid out or painted.
	 */
	public static int separatorHeight;
	public static int textRowHeight;
	public static int inputRowHeight;
	public static int toggleRowHeight;
	/**
	 * Left inset of captions and fields; buttons and toggles start at marginLeft+2, and toggle
	 * labels use it again as the gap after the box.
	 */
	public static int marginLeft;
	/**
	 * Width available for wrapped text: screen width minus 6, fixed when the class initialises or
	 * when staticClinitSuperClone runs.
	 */
	private static int contentWidth;
	/**
	 * Outer width of input boxes, 20 pixels narrower than contentWidth; image fields use about
	 * half of it.
	 */
	private static int fieldWidth;
	/**
	 * Height of the resource image shown under an image field. It is set while a type 30 form is
	 * built and again on every image draw, and remainingAfterItem reads it.
	 */
	private static int imageHeight;
	/**
	 * Source of a prefilled string and of the image bytes. It is null after class initialisation,
	 * so it must be assigned before a type 30 form is built or an image field is drawn.
	 */
	public static AttributeSet resources;
	/**
	 * Rows in display order; every index used by navigation and painting points into this vector.
	 */
	private Vector items;
	public String title;
	/**
	 * Chooses the row layout and the first-focus rule in the constructor, and whether paint draws
	 * the logo.
	 */
	public int type;
	private int selectedIndex;
	/**
	 * Index of the first row drawn when painting top-down.
	 */
	private int scrollOffset;
	/**
	 * Index of the last row reached by the layout; painting bottom-up starts here and ends at the
	 * screen bottom.
	 */
	private int bottomIndex;
	/**
	 * 0 paints top-down from scrollOffset; any other value paints bottom-up from bottomIndex.
	 */
	private int drawFromBottom;
	
	static
	{
		CalraRel.classLoaded("db");
		separatorHeight = 3;
		marginLeft = 4;
		contentWidth = MainCanvas2.screenWidth - 6;
		resources = null;
		fieldWidth = contentWidth - 20;
	}
	
	public FormScreen2(String title_, int type_, String value) {
		this.items = new Vector();
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.bottomIndex = 0;
		this.drawFromBottom = 0;
		this.title = title_;
		this.type = type_;
		// Text, input and toggle rows all get the measuring font height plus 2, and the header
		// matches a text row, while buttons get plus 4. Because these fields are static, building
		// any form resets them for all forms.
		textRowHeight = (inputRowHeight = (toggleRowHeight = MainCanvas2.measureGraphics.getFont().getHeight() + 2));
		headerHeight = textRowHeight;
		buttonHeight = MainCanvas2.measureGraphics.getFont().getHeight() + 4;
		// Each case appends rows in display order; addField contributes a caption, an input and a
		// separator.
		switch (this.type) {
		case 1: {
			this.addWrappedText(new StringBuffer("Ver: ").append(Midlet.clientVersion).toString());
			this.addWrappedText("Web: www.messenger.example");
			this.addWrappedText("Wap: wap.messenger.example");
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.addWrappedText("Copyright 2006 Sample Software Inc.");
			break;
		}
		case 3: {
			this.addWrappedText("Type of Contact:");
			// A caption, then one button per contact type with spacer rows between them; the
			// default focus rule lands on the first button.
			this.items.addElement(new FormItem2(false, null, 5, "mig33"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Mobile Number"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "MSN"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Yahoo!"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Google Talk"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "AIM"));
			break;
		}
		case 4: {
			// value prefills the username input.
			this.addField("mig33 Username", value);
			this.addWrappedToggle("Share my mobile number", false, "Share Mobile");
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Continue"));
			break;
		}
		case 8: {
			this.addWrappedText(new StringBuffer(String.valueOf(value)).append(" has added you to his/her contact list.").toString());
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Allow"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Reject"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, value, 5, "View User"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Skip"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Skip All"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			// The first toggle starts checked and the second unchecked.
			this.addWrappedToggle(new StringBuffer("Add ").append(value).append(" to my contact list").toString(), true, "Add to Contact List");
			this.addWrappedToggle(new StringBuffer("Share my mobile number with ").append(value).toString(), false, "Share Mobile");
			break;
		}
		case 9: {
			this.addField("Display Name", null);
			this.addField("mig33 Username", null);
			this.addField("Mobile Number", null);
			this.addField("MSN Username", null);
			this.addField("Yahoo! ID", null);
			this.addField("Gtalk Username", null);
			this.addField("AIM Username", null);
			this.items.addElement(new FormItem2(false, null, 5, "Update"));
			break;
		}
		case 11: {
			this.addField("New room name", null);
			this.items.addElement(new FormItem2(false, null, 5, "Create"));
			this.items.addElement(new FormItem2(false, null, 5, "Help?"));
			break;
		}
		case 12:
		case 18:
		case 35:
		case 36: {
			// One wrapped text block per line; empty lines become separators
			for (int index = 0, newlineAt = 0; index < value.length(); index = newlineAt + 1) {
				// newlineAt is the next line break or, when none remains, the string length, which
				// marks the last piece.
				newlineAt = ((value.indexOf("\n", index) == -1) ? value.length() : value.indexOf("\n", index));
				// The last piece is wrapped and the loop ends; a trailing newline leaves an empty
				// last piece, for which addWrappedText adds no rows. Example: "A\n\nB" gives
				// caption A, a separator for the empty middle line, then caption B.
				if (newlineAt == value.length()) {
					this.addWrappedText(value.substring(index, value.length()));
					break;
				}
				if (value.substring(index, newlineAt) == null || value.substring(index, newlineAt).length() == 0) {
					this.items.addElement(new FormItem2(false, null, 4, null));
				}
				else {
					this.addWrappedText(value.substring(index, newlineAt));
				}
			}
			break;
		}
		case 13: {
			// Both inputs are prefilled from the current connection settings.
			this.addField("Server", SocketConnection.host);
			this.addField("Port", SocketConnection.port);
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Connect"));
			break;
		}
		case 14: {
			this.addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.addField("Mobile Number", MainCanvas2.mobileNumber);
			this.items.addElement(new FormItem2(false, null, 5, "Continue"));
			break;
		}
		case 15: {
			this.addField("Username", null);
			// The caption and masked input are added directly instead of through addField, so no
			// separator follows the password.
			this.items.addElement(new FormItem2(false, null, 2, "Password"));
			this.items.addElement(new FormItem2(false, null, 1, "Password"));
			// Each toggle starts checked when its stored setting equals 1.
			this.addWrappedToggle("Save Password", MainCanvas2.readSetting(1) == 1, "Save Password");
			this.addWrappedToggle("Sign in as Invisible", MainCanvas2.readSetting(13) == 1, "Sign in as Invisible");
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Login"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Register"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Forgot Details"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Connection Type"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.addWrappedText("Connect to:");
			this.addWrappedToggle("MSN", MainCanvas2.readSetting(4) == 1, "MSN");
			this.addWrappedToggle("Yahoo!", MainCanvas2.readSetting(5) == 1, "Yahoo!");
			this.addWrappedToggle("Google Talk", MainCanvas2.readSetting(3) == 1, "Google Talk");
			this.addWrappedToggle("AIM", MainCanvas2.readSetting(7) == 1, "AIM");
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.addWrappedToggle("Show offline contacts", MainCanvas2.readSetting(6) == 1, "Show offline contacts");
			break;
		}
		case 17: {
			this.items.addElement(new FormItem2(false, null, 2, "Destination Number"));
			this.items.addElement(new FormItem2(false, null, 3, "Destination Number"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 2, "Origin Number"));
			this.items.addElement(new FormItem2(false, null, 3, "Origin Number"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			// The toggle and the compare button are added only when callThroughReady is set; this
			// toggle starts checked when setting 15 equals 2.
			if (MainCanvas2.callThroughReady) {
				this.addWrappedToggle("Call-through", MainCanvas2.readSetting(15) == 2, "Call-through");
				this.items.addElement(new FormItem2(false, null, 4, null));
			}
			this.items.addElement(new FormItem2(false, null, 5, "Call now"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			if (MainCanvas2.callThroughReady) {
				this.items.addElement(new FormItem2(false, null, 5, "Compare Rates"));
				this.items.addElement(new FormItem2(false, null, 4, null));
			}
			this.items.addElement(new FormItem2(false, null, 5, "Help?"));
			break;
		}
		case 22: {
			this.items.addElement(new FormItem2(false, null, 2, "Username"));
			// A format hint row is added only for one particular service value.
			if (value.equals("MSN")) {
				this.addWrappedText("(e.g. user@mail.com)");
			}
			this.items.addElement(new FormItem2(false, null, 0, "Username"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 2, "Password"));
			this.items.addElement(new FormItem2(false, null, 1, "Password"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Save"));
			break;
		}
		case 23: {
			this.addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.addField("Mobile Number", null);
			this.addField("Your name", GatewayClient.credentials[0]);
			this.items.addElement(new FormItem2(false, null, 5, "Invite Friend"));
			break;
		}
		case 30: {
			this.addField("Username", null);
			this.addField("Password", null);
			this.items.addElement(new FormItem2(false, null, 2, "Mobile Number"));
			this.items.addElement(new FormItem2(false, null, 2, "(Inc. Country Code)"));
			// The mobile input is prefilled with string 1 from resources.
			this.items.addElement(new FormItem2(false, resources.getString((short) 1), 0, "Mobile Number"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 2, "Enter Security Code"));
			this.items.addElement(new FormItem2(false, null, 16, "Enter Security Code"));
			// The image is decoded here only to learn its height, because the layout pass below
			// already subtracts imageHeight for the image field.
			Image img = Image.createImage(resources.getBytes((short) 3), 0, (resources.getBytes((short) 3)).length);
			imageHeight = img.getHeight();
			img = null;
			this.items.addElement(new FormItem2(false, null, 4, null));
			// This toggle's label is TC, and it starts checked.
			this.addWrappedToggle("I agree to the terms and conditions (see www.messenger.example)", true, "TC");
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Submit"));
			this.items.addElement(new FormItem2(false, null, 5, "Help?"));
			break;
		}
		case 34: {
			this.addField("Room Name", value);
			this.items.addElement(new FormItem2(false, null, 5, "Search"));
			this.items.addElement(new FormItem2(false, null, 5, "Help?"));
			break;
		}
		case 40: {
			this.addWrappedText("This is your mobile number. Please change it if it is incorrect.");
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.addField("Mobile Number", MainCanvas2.mobileNumber);
			this.items.addElement(new FormItem2(false, null, 5, "Continue"));
			break;
		}
		case 41: {
			this.addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Enter Code"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Resend Code"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Remind me later"));
			break;
		}
		case 42: {
			this.addWrappedText("Please select your connection type below. For Help Contact Alex to setup");
			this.items.addElement(new FormItem2(false, null, 5, "TCP"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "HTTP"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			this.items.addElement(new FormItem2(false, null, 5, "Manual"));
			break;
		}
		case 43: {
			// The text names TCP when Midlet.state is STATE_CONNECTED, and HTTP otherwise.
			this.addWrappedText(new StringBuffer("Connection test using ").append((Midlet.state == Midlet.STATE_CONNECTED) ? "TCP" : "HTTP").append(" is successful. Please select:").toString());
			this.items.addElement(new FormItem2(false, null, 5, "Login"));
			this.addWrappedText("Or");
			this.items.addElement(new FormItem2(false, null, 5, "Registration"));
			this.items.addElement(new FormItem2(false, null, 4, null));
			break;
		}
		case 49: {
			this.addWrappedText("Welcome to ChatHub.");
			break;
		}
		}
		// scrollOffset starts at 0 because setSelectedIndex below may move it.
		this.scrollOffset = 0;
		int remainingHeight;
		int index;
		// Walks rows from the top, subtracting each height from the space below the header until a
		// row no longer fits.
		for (remainingHeight = MainCanvas2.screenHeight - headerHeight, index = 0; index < this.items.size(); ++index) {
			remainingHeight = this.remainingAfterItem(index, remainingHeight);
			if (remainingHeight < 0) {
				break;
			}
		}
		// Example with a 100 pixel screen, 14 pixel header and text, input and toggle rows, 16
		// pixel buttons and a type 13 form: 86 pixels remain, and the rows take 15, 16, 3, 15, 16,
		// 3, 3, leaving 15. The button then needs 18, so the remaining height goes to -3 at index
		// 7, and bottomIndex is 7, the row that is only partly visible.
		this.bottomIndex = ((remainingHeight >= 0) ? (index - 1) : index);
		int startIndex = 0;
		// Picks the row focused first. Case 1 falls through into the text-only types, which keep
		// focus on row 0.
		switch (this.type) {
		case 1: {}
		case 12:
		case 18:
		case 35:
		case 36:
		case 49: {
			startIndex = this.scrollOffset;
			break;
		}
		case 15:
		case 40: {
			// Focuses the first button, skipping the inputs above it.
			while (this.getItemType(startIndex) != 5) {
				++startIndex;
			}
			break;
		}
		default: {
			// Otherwise focuses the first button, plain, masked or arrow input, or image field.
			while (this.getItemType(startIndex) != 5 && this.getItemType(startIndex) != 0 && this.getItemType(startIndex) != 1 && this.getItemType(startIndex) != 16 && this.getItemType(startIndex) != 3 && startIndex < this.items.size()) {
				++startIndex;
			}
			break;
		}
		}
		// setSelectedIndex may also shift scrollOffset and bottomIndex if the start row lies past
		// bottomIndex.
		this.setSelectedIndex(startIndex);
	}
	
	/**
	 * Replaces every plain input or image field whose label equals contact1 with a new item built
	 * from s and the same type and label. Null arguments change nothing, and duplicate labels all
	 * receive s.
	 */
	public void setValueByLabel(String contact1, final String s) {
		if (contact1 == null || s == null) {
			return;
		}
		for (int i = 0; i < this.itemCount(); ++i) {
			if ((this.getItemType(i) == 0 || this.getItemType(i) == 16) && this.getItemLabel(i).equals(contact1)) {
				this.items.setElementAt(new FormItem2(false, s, this.getItemType(i), contact1), i);
			}
		}
	}
	
	/**
	 * Appends a caption row, an input row and a separator. The caption and the input share the
	 * label; lookups filter by type, so setValueByLabel and setCredentials find only the input.
	 */
	private void addField(String label, String value) {
		this.items.addElement(new FormItem2(false, null, 2, label));
		this.items.addElement(new FormItem2(false, (value != null) ? value : null, 0, label));
		this.items.addElement(new FormItem2(false, null, 4, null));
	}
	
	/**
	 * Scrolls one row toward the end and switches to bottom-up painting. The check estimates the
	 * whole form as itemCount rows of textRowHeight+1. With a 160 pixel screen, a 14 pixel header
	 * and 14 pixel rows, 10 rows need 150 of 146 pixels, so scrolling proceeds, while 9 rows (135)
	 * change nothing. At the last row only the paint mode changes.
	 */
	public void scrollDown() {
		synchronized (this) {
			if (this.bottomIndex <= this.itemCount() - 1 && MainCanvas2.screenHeight - headerHeight - this.itemCount() * (textRowHeight + 1) < 0) {
				if (this.bottomIndex != this.itemCount() - 1) {
					++this.bottomIndex;
					++this.scrollOffset;
				}
				this.drawFromBottom = 1;
			}
		}
	}
	
	/**
	 * Moves focus to the next button, input, image field or enabled toggle, skipping captions,
	 * separators and disabled toggles.
	 */
	public void focusNext() {
		synchronized (this) {
			if (this.getSelectedIndex() < this.itemCount() - 1) {
				int nextIndex;
				for (nextIndex = this.getSelectedIndex() + 1; nextIndex <= this.itemCount() - 1 && this.getItemType(nextIndex) != 0 && this.getItemType(nextIndex) != 1 && this.getItemType(nextIndex) != 3 && this.getItemType(nextIndex) != 16 && this.getItemType(nextIndex) != 5 && (this.getItemType(nextIndex) != 6 || (this.getItemType(nextIndex) == 6 && !this.isItemEnabled(nextIndex))); ++nextIndex) {}
				// When nothing focusable follows, the scan runs past the list and is clamped to
				// the last row; setSelectedIndex then refuses that row only if it is a caption or
				// separator.
				if (nextIndex > this.itemCount() - 1) {
					nextIndex = this.itemCount() - 1;
				}
				if (nextIndex > this.itemCount() - 1) {
					return;
				}
				// Rows before bottomIndex are already on screen, so only the selection changes;
				// otherwise the view is rebuilt with the new row at the bottom.
				if (nextIndex >= this.bottomIndex) {
					this.setSelectedIndex(nextIndex);
					// Disabled toggle rows right after a focused toggle are brought into view with
					// it.
					if (this.getItemType(nextIndex) == 6) {
						while (nextIndex + 1 <= this.itemCount() - 1 && this.getItemType(nextIndex + 1) == 6 && !this.isItemEnabled(nextIndex + 1)) {
							++nextIndex;
						}
					}
					this.bottomIndex = nextIndex;
					// Walks upward from the new bottom row to find how many rows fit above it.
					int remainingHeight = MainCanvas2.screenHeight - headerHeight;
					int index;
					for (index = this.bottomIndex; index >= 0; --index) {
						remainingHeight = this.remainingAfterItem(index, remainingHeight);
						if (remainingHeight < 0) {
							break;
						}
					}
					// If every row down to the bottom fits, the loop ends at -1, giving
					// scrollOffset 0 and top-down painting. Otherwise scrollOffset is the first
					// row that no longer fits whole, and painting anchors at the bottom so the
					// focused row ends at the screen edge.
					if (remainingHeight >= 0) {
						this.scrollOffset = index + 1;
						this.drawFromBottom = 0;
					}
					else {
						this.scrollOffset = index;
						this.drawFromBottom = 1;
					}
				}
				else {
					this.setSelectedIndex(nextIndex);
				}
			}
		}
	}
	
	/**
	 * Scrolls one row back toward the top and returns to top-down painting, but only when the form
	 * as a whole is taller than the space below the header; a form that fits is left as it is.
	 */
	public void scrollUp() {
		synchronized (this) {
			if (this.scrollOffset >= 0) {
				int remainingHeight = MainCanvas2.screenHeight - headerHeight;
				int index = 0;
				while (index < this.itemCount()) {
					remainingHeight = this.remainingAfterItem(index, remainingHeight);
					if (remainingHeight < 0) {
						break;
					}
					++index;
				}
				if (remainingHeight < 0) {
					if (this.scrollOffset > 0) {
						--this.bottomIndex;
						--this.scrollOffset;
					}
					this.drawFromBottom = 0;
				}
			}
		}
	}
	
	/**
	 * Moves focus back to the previous row that is not a caption, separator or disabled toggle.
	 * The scan stops at row 0 without testing it, and reaching 0 changes nothing, so this method
	 * never moves focus onto row 0.
	 */
	public void focusPrevious() {
		synchronized (this) {
			if (this.getSelectedIndex() > 0) {
				int nextIndex = this.getSelectedIndex() - 1;
				while (nextIndex > 0 && (this.getItemType(nextIndex) == 4 || this.getItemType(nextIndex) == 2 || (this.getItemType(nextIndex) == 6 && !this.isItemEnabled(nextIndex)))) {
					--nextIndex;
				}
				if (nextIndex > 0) {
					this.setSelectedIndex(nextIndex);
					// Steps further up over captions and separators directly above, so a field's
					// caption scrolls into view with it.
					while (nextIndex - 1 >= 0 && (this.getItemType(nextIndex - 1) == 4 || this.getItemType(nextIndex - 1) == 2)) {
						--nextIndex;
					}
					// If that row is at or above the top of the view, the view restarts there.
					// bottomIndex then becomes the first row that overflows, or itemCount when
					// everything fits.
					if (nextIndex <= this.scrollOffset) {
						this.scrollOffset = nextIndex;
						int remainingHeight = MainCanvas2.screenHeight - headerHeight;
						int index;
						for (index = this.scrollOffset; index < this.itemCount(); ++index) {
							remainingHeight = this.remainingAfterItem(index, remainingHeight);
							if (remainingHeight < 0) {
								break;
							}
						}
						this.bottomIndex = index;
						this.drawFromBottom = 0;
					}
				}
			}
		}
	}
	
	// Subtracts the height taken by the item at the given index
	private int remainingAfterItem(final int index, final int remainingHeight) {
		// For text lines, fields, toggles, buttons and image fields, these amounts equal what the
		// matching draw method advances y by.
		switch (this.getItemType(index)) {
		case 2: {
			return remainingHeight - (textRowHeight + 1);
		}
		case 0:
		case 1:
		case 3: {
			return remainingHeight - (inputRowHeight + 2);
		}
		case 4: {
			return remainingHeight - separatorHeight;
		}
		case 6: {
			return remainingHeight - (toggleRowHeight + 2);
		}
		case 5: {
			return remainingHeight - (buttonHeight + 2);
		}
		// An image field needs its input row, 3 pixels of spacing and the image below it.
		case 16: {
			return remainingHeight - (inputRowHeight + 3 + imageHeight);
		}
		// For any other type the result is 0, whatever height was passed in.
		default: {
			return 0;
		}
		}
	}
	
	/**
	 * Writes the username and password into the inputs labelled Username and Password and
	 * remembers the first empty one, the username taking precedence. When a button follows that
	 * field, focus moves to it, so a saved username with no password focuses the password input.
	 */
	public synchronized void setCredentials(String un, String pw) {
		int nextType = -1;
		for (int i = 0; i < this.itemCount(); ++i) {
			if (this.getItemType(i) == 0 || this.getItemType(i) == 1) {
				if (this.getItemLabel(i).equals("Username")) {
					// The username input is rebuilt as a plain input and the password as a masked
					// one, whatever types they had.
					this.items.setElementAt(new FormItem2(false, un, 0, "Username"), i);
					if (un == null || un.length() == 0) {
						nextType = i;
					}
				}
				else if (this.getItemLabel(i).equals("Password")) {
					this.items.setElementAt(new FormItem2(false, pw, 1, "Password"), i);
					if ((pw == null || pw.length() == 0) && nextType == -1) {
						nextType = i;
					}
				}
			}
			else if (this.getItemType(i) == 5 && nextType != -1) {
				this.setSelectedIndex(nextType);
			}
		}
	}
	
	/**
	 * These accessors take the same instance lock as painting and navigation. An index outside the
	 * list throws from Vector.elementAt.
	 */
	public synchronized int itemCount() {
		return this.items.size();
	}
	
	public synchronized int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	public synchronized int getItemType(final int index) {
		return ((FormItem2) this.items.elementAt(index)).type;
	}
	
	public synchronized boolean isItemEnabled(final int index) {
		return ((FormItem2) this.items.elementAt(index)).enabled;
	}
	
	public synchronized boolean isChecked(final int index) {
		return ((FormItem2) this.items.elementAt(index)).checked;
	}
	
	/**
	 * Changes the item in place; the next paint shows the new state.
	 */
	public synchronized void setChecked(final int index, boolean isChecked) {
		((FormItem2) this.items.elementAt(index)).checked = isChecked;
	}
	
	public synchronized void setItemText(final int index, final String text) {
		((FormItem2) this.items.elementAt(index)).text = text;
	}
	
	public synchronized String getItemValue(final int index) {
		return ((FormItem2) this.items.elementAt(index)).text;
	}
	
	public synchronized String getItemLabel(final int index) {
		return ((FormItem2) this.items.elementAt(index)).label;
	}
	
	/**
	 * Clears the screen to white in the small proportional font, then draws rows in the direction
	 * drawFromBottom selects. The title bar is drawn after the rows, so it covers any row reaching
	 * under it.
	 */
	public synchronized void paint(final Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, MainCanvas2.screenWidth, MainCanvas2.screenHeight);
		if (this.type == 42) {
			// For type 42 the logo sprite is centred horizontally within the screen width minus 6,
			// and vertically in the area below the header.
			g.drawRGB(MainCanvas2.getSprite(42), 0, MainCanvas2.logoWidth, (MainCanvas2.screenWidth - 6) / 2 - MainCanvas2.logoWidth / 2, headerHeight + (MainCanvas2.screenHeight - headerHeight) / 2 - MainCanvas2.logoHeight / 2, MainCanvas2.logoWidth, MainCanvas2.logoHeight, true);
		}
		if (this.drawFromBottom == 0) {
			this.drawItemsDown(g);
		}
		else {
			this.drawItemsUp(g);
		}
	}
	
	/**
	 * Draws rows from scrollOffset, advancing y by the height each draw method returns, until y
	 * passes the screen bottom or the list ends; the last row drawn may be cut off.
	 */
	private void drawItemsDown(final Graphics g) {
		int y = headerHeight;
		int index = this.scrollOffset;
		while (y <= MainCanvas2.screenHeight && index <= this.itemCount() - 1) {
			g.setStrokeStyle(0);
			switch (((FormItem2) this.items.elementAt(index)).type) {
			case 2: {
				y += this.drawLabelItem(g, ((FormItem2) this.items.elementAt(index)).label, y);
				break;
			}
			case 0:
			case 1:
			case 3: {
				y += this.drawFieldItem(g, ((FormItem2) this.items.elementAt(index)).type, ((FormItem2) this.items.elementAt(index)).text, y, index == this.getSelectedIndex());
				break;
			}
			case 5: {
				y += this.drawButtonItem(g, ((FormItem2) this.items.elementAt(index)).label, marginLeft + 2, y, index == this.getSelectedIndex());
				break;
			}
			case 16: {
				y += this.drawImageItem(g, ((FormItem2) this.items.elementAt(index)).text, y, index == this.getSelectedIndex());
				break;
			}
			case 4: {
				// Separators only add space.
				y += separatorHeight;
				break;
			}
			case 6: {
				y += this.drawCheckItem(g, ((FormItem2) this.items.elementAt(index)).label, marginLeft + 2, y, index == this.getSelectedIndex(), ((FormItem2) this.items.elementAt(index)).enabled, ((FormItem2) this.items.elementAt(index)).checked);
				break;
			}
			}
			++index;
		}
		StringUtil.drawTitleBar(g, this.title, headerHeight, false);
		// The up arrow marks rows hidden above, and the down arrow appears when the last drawn row
		// reached past the screen bottom.
		if (this.scrollOffset > 0) {
			MainCanvas2.drawUpArrow(g, MainCanvas2.screenWidth - 8, headerHeight + 4);
		}
		if (y > MainCanvas2.screenHeight) {
			MainCanvas2.drawDownArrow(g, MainCanvas2.screenWidth - 8, MainCanvas2.screenHeight - 7);
		}
	}
	
	private void drawItemsUp(final Graphics g) {
		// y moves up by each row's height before the row is drawn downward from it, so the bottom
		// row ends at the screen bottom.
		int y = MainCanvas2.screenHeight;
		int index = this.bottomIndex;
		// Rows that end above the header are still drawn and are then covered by the title bar.
		while (y >= 0 && index >= 0) {
			y = this.remainingAfterItem(index, y);
			switch (((FormItem2) this.items.elementAt(index)).type) {
			case 2: {
				this.drawLabelItem(g, ((FormItem2) this.items.elementAt(index)).label, y);
				break;
			}
			case 0:
			case 1:
			case 3: {
				this.drawFieldItem(g, ((FormItem2) this.items.elementAt(index)).type, ((FormItem2) this.items.elementAt(index)).text, y, index == this.getSelectedIndex());
				break;
			}
			case 5: {
				this.drawButtonItem(g, ((FormItem2) this.items.elementAt(index)).label, marginLeft + 2, y, index == this.getSelectedIndex());
				break;
			}
			case 16: {
				this.drawImageItem(g, ((FormItem2) this.items.elementAt(index)).text, y, index == this.getSelectedIndex());
				break;
			}
			case 4: {
				break;
			}
			case 6: {
				this.drawCheckItem(g, ((FormItem2) this.items.elementAt(index)).label, marginLeft + 2, y, index == this.getSelectedIndex(), ((FormItem2) this.items.elementAt(index)).enabled, ((FormItem2) this.items.elementAt(index)).checked);
				break;
			}
			}
			--index;
		}
		StringUtil.drawTitleBar(g, this.title, headerHeight, false);
		// Arrows appear only when rows ran past the top: the up arrow whenever scrollOffset is not
		// negative, and the down arrow unless bottomIndex is the last row.
		if (y < 0) {
			if (this.scrollOffset >= 0) {
				MainCanvas2.drawUpArrow(g, MainCanvas2.screenWidth - 8, headerHeight + 4);
			}
			if (this.bottomIndex != this.itemCount() - 1) {
				MainCanvas2.drawDownArrow(g, MainCanvas2.screenWidth - 8, MainCanvas2.screenHeight - 7);
			}
		}
	}
	
	/**
	 * Picks one of four 12 by 12 sprites: 0 or 1 when not selected and 2 or 3 when selected, the
	 * higher of each pair when checked. A disabled toggle draws no box but keeps its label at the
	 * same indent.
	 */
	private int drawCheckItem(final Graphics g, final String label, final int x, final int y, final boolean isSelected, final boolean isEnabled, final boolean isChecked) {
		g.setColor(0, 0, 0);
		if (isEnabled) {
			if (isSelected) {
				g.drawRGB(MainCanvas2.getSprite(isChecked ? 3 : 2), 0, 12, x, y + 2, 12, 12, true);
			}
			else {
				g.drawRGB(MainCanvas2.getSprite(isChecked ? 1 : 0), 0, 12, x, y + 2, 12, 12, true);
			}
		}
		// The label starts after the 12 pixel box plus marginLeft and is centred vertically in the
		// row.
		g.drawString(label, x + marginLeft + 12, y + toggleRowHeight / 2 - MainCanvas2.lineHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
		return toggleRowHeight + 2;
	}
	
	/**
	 * Draws one caption line at marginLeft, centred vertically in a text row, and returns
	 * textRowHeight+1 to match remainingAfterItem.
	 */
	private int drawLabelItem(final Graphics g, final String label, final int y) {
		g.setColor(0, 0, 0);
		g.drawString(label, marginLeft, y + textRowHeight / 2 - MainCanvas2.lineHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
		return textRowHeight + 1;
	}
	
	/**
	 * Draws an input box fieldWidth wide with its value truncated to fit, and returns
	 * inputRowHeight+2.
	 */
	private int drawFieldItem(final Graphics g, final int type, String value, final int y, final boolean selected) {
		StringUtil.drawFrame(g, marginLeft, marginLeft + fieldWidth, y, y + inputRowHeight);
		// The arrow style fills a gradient square at the right end and draws a right-pointing
		// triangle in it, so its text is truncated to a narrower width that leaves room for the
		// square.
		if (type == 3) {
			StringUtil.fillGradient(g, marginLeft + fieldWidth - inputRowHeight + 3, marginLeft + fieldWidth - 3, y + 3, y + inputRowHeight - 3, 255, 255, 255, 188, 212, 246);
			g.setColor(0, 0, 0);
			g.fillTriangle(marginLeft + fieldWidth - (inputRowHeight - 6) / 2, y + inputRowHeight / 2, marginLeft + fieldWidth - (inputRowHeight - 6) / 2 - 5, y + inputRowHeight / 2 - 3, marginLeft + fieldWidth - (inputRowHeight - 6) / 2 - 5, y + inputRowHeight / 2 + 3);
		}
		if (selected) {
			StringUtil.drawHighlight(g, marginLeft, marginLeft + fieldWidth, y, y + inputRowHeight);
		}
		if (value != null && value.length() > 0) {
			// Masked inputs show one asterisk per character, so abc is drawn as ***.
			if (type == 1) {
				final StringBuffer retVal = new StringBuffer();
				for (int i = 0; i < value.length(); ++i) {
					retVal.append('*');
				}
				value = retVal.toString();
			}
			g.setColor(0, 0, 0);
			if (type == 3) {
				g.drawString(MainCanvas2.truncateText(value, fieldWidth - inputRowHeight - 4, g), marginLeft + 4, y + inputRowHeight / 2 - MainCanvas2.lineHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
			}
			else {
				g.drawString(MainCanvas2.truncateText(value, fieldWidth - 6, g), marginLeft + 4, y + inputRowHeight / 2 - MainCanvas2.lineHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		return inputRowHeight + 2;
	}
	
	/**
	 * Decodes the resource image on every call and refreshes imageHeight. It draws a half-width
	 * input box with its value near the top, then the image below the box, and returns the height
	 * remainingAfterItem uses for type 16.
	 */
	private int drawImageItem(final Graphics g, final String value, final int y, final boolean selected) {
		Image img = Image.createImage(resources.getBytes((short) 3), 0, (resources.getBytes((short) 3)).length);
		imageHeight = img.getHeight();
		StringUtil.drawFrame(g, marginLeft, (marginLeft + fieldWidth) / 2, y + 1, y + 1 + inputRowHeight);
		if (selected) {
			StringUtil.drawHighlight(g, marginLeft, (marginLeft + fieldWidth) / 2, y + 1, y + inputRowHeight + 1);
		}
		if (value != null && value.length() > 0) {
			g.setColor(0, 0, 0);
			g.drawString(MainCanvas2.truncateText(value, (marginLeft + fieldWidth) / 2 - marginLeft - 6, g), marginLeft + 3, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(img, marginLeft, y + inputRowHeight + 3, Graphics.TOP | Graphics.LEFT);
		return inputRowHeight + imageHeight + 3;
	}
	
	/**
	 * Sizes the button to its label: a label 40 pixels wide gives a 50 pixel button starting at x,
	 * with the text 6 pixels in.
	 */
	private int drawButtonItem(final Graphics g, final String label, final int x, final int y, final boolean selected) {
		final int right = x + g.getFont().stringWidth(label) + 10;
		final int bottom = y + buttonHeight;
		StringUtil.drawFrame(g, x, right, y, bottom);
		StringUtil.fillGradient(g, x, right, y, bottom, 255, 255, 255, 188, 212, 246);
		if (selected) {
			StringUtil.drawHighlight(g, x, right, y, bottom);
		}
		g.setColor(0, 0, 0);
		g.drawString(label, x + 6, y + (bottom - y - MainCanvas2.lineHeight(g)) / 2, Graphics.TOP | Graphics.LEFT);
		return buttonHeight + 2;
	}
	
	/**
	 * Adjusts the view by one step at most. A row past bottomIndex becomes the new bottom and
	 * scrollOffset moves down by one; a row above scrollOffset becomes the new top and bottomIndex
	 * moves up by one. The selection itself is refused only for a last row that is a caption or
	 * separator, but the view is still adjusted.
	 */
	public synchronized void setSelectedIndex(final int idx) {
		if (idx > this.bottomIndex) {
			++this.scrollOffset;
			this.bottomIndex = idx;
		}
		else if (idx < this.scrollOffset) {
			this.scrollOffset = idx;
			--this.bottomIndex;
		}
		if ((this.getItemType(idx) != 2 && this.getItemType(idx) != 4) || idx != this.itemCount() - 1) {
			this.selectedIndex = idx;
		}
	}
	
	/**
	 * Greedy word wrap: splits text on single spaces and packs the words into caption rows no
	 * wider than contentWidth, measured with the measuring font.
	 */
	public synchronized void addWrappedText(final String text) {
		String textTrimmed = "";
		int wordCount = 0;
		String lineToDraw = "";
		int wordBoundary = 0;
		// Counts words as spaces plus one. For "a b c", indexOf finds spaces at 1 and 3, then -1
		// turns wordBoundary to 0 and ends the loop at 3 words. Empty text counts 0 words and adds
		// no rows.
		if (text.length() > 0) {
			do {
				++wordCount;
				wordBoundary = text.indexOf(" ", wordBoundary) + 1;
			} while (wordBoundary > 0);
		}
		wordBoundary = 0;
		for (int i = 0; i < wordCount; ++i) {
			if (i < wordCount - 1) {
				textTrimmed = text.substring(wordBoundary, text.indexOf(" ", wordBoundary));
				wordBoundary = text.indexOf(" ", wordBoundary) + 1;
			}
			else {
				textTrimmed = text.substring(wordBoundary, text.length());
			}
			if (lineToDraw.length() > 0 && MainCanvas2.measureGraphics.getFont().stringWidth(lineToDraw + " " + textTrimmed) <= FormScreen2.contentWidth) {
				lineToDraw += " " + textTrimmed;
			}
			else if (lineToDraw.length() == 0 && MainCanvas2.measureGraphics.getFont().stringWidth(textTrimmed) <= FormScreen2.contentWidth) {
				lineToDraw += textTrimmed;
			}
			else {
				if (lineToDraw != null && lineToDraw.length() > 0) {
					this.items.addElement(new FormItem2(false, null, 2, lineToDraw));
				}
				lineToDraw = textTrimmed;
			}
			// The final word always flushes the line being built.
			if (i + 1 == wordCount) {
				this.items.addElement(new FormItem2(false, null, 2, lineToDraw));
			}
		}
	}
	
	/**
	 * Wraps text like addWrappedText, but against contentWidth minus 19 minus marginLeft to leave
	 * room for the box, and emits a toggle row holding the first line, with label as the item
	 * label and checked as its starting state.
	 */
	public synchronized void addWrappedToggle(final String text, final boolean checked, final String label) {
		String textTrimmed = "";
		int wordCount = 0;
		String lineToDraw = "";
		int wordBoundary = 0;
		boolean isFirstLine = true;
		if (text.length() > 0) {
			do {
				++wordCount;
				wordBoundary = text.indexOf(" ", wordBoundary) + 1;
			} while (wordBoundary > 0);
		}
		wordBoundary = 0;
		for (int i = 0; i < wordCount; ++i) {
			if (i < wordCount - 1) {
				textTrimmed = text.substring(wordBoundary, text.indexOf(" ", wordBoundary));
				wordBoundary = text.indexOf(" ", wordBoundary) + 1;
			}
			else {
				textTrimmed = text.substring(wordBoundary, text.length());
			}
			if (lineToDraw.length() > 0 && MainCanvas2.measureGraphics.getFont().stringWidth(lineToDraw + " " + textTrimmed) <= FormScreen2.contentWidth - 19 - marginLeft) {
				lineToDraw += " " + textTrimmed;
			}
			else if (lineToDraw.length() == 0 && MainCanvas2.measureGraphics.getFont().stringWidth(textTrimmed) <= FormScreen2.contentWidth - 19 - marginLeft) {
				lineToDraw += textTrimmed;
			}
			else {
				// On the first word that overflows, the toggle gets the fitted prefix, and all the
				// remaining text goes unwrapped into one caption row that starts with the
				// separating space; the method then stops. If the first word alone is too wide,
				// the toggle text is empty and the whole text goes into the caption.
				if (isFirstLine) {
					this.items.addElement(new FormItem2(isFirstLine, checked, label, 6, lineToDraw));
					if (!lineToDraw.trim().equals(text.trim())) {
						this.items.addElement(new FormItem2(false, null, 2, text.substring(lineToDraw.length())));
					}
					break;
				}
				this.items.addElement(new FormItem2(false, null, 2, lineToDraw));
				isFirstLine = false;
				lineToDraw = textTrimmed;
			}
			if (i + 1 == wordCount) {
				// When every word fits, the trimmed texts are equal and no caption row is added.
				if (isFirstLine) {
					this.items.addElement(new FormItem2(isFirstLine, checked, label, 6, lineToDraw));
					if (!lineToDraw.trim().equals(text.trim())) {
						this.items.addElement(new FormItem2(false, null, 2, text.substring(lineToDraw.length())));
					}
				}
				else {
					this.items.addElement(new FormItem2(false, null, 2, lineToDraw));
					isFirstLine = false;
					break;
				}
			}
		}
	}
	
	// Re-runs the static initialisation
	public static void staticClinitSuperClone() {
		// Row heights and imageHeight are not set here; they come from the next constructor and
		// image draw.
		CalraRel.classLoaded("db");
		separatorHeight = 3;
		marginLeft = 4;
		contentWidth = MainCanvas2.screenWidth - 6;
		fieldWidth = contentWidth - 20;
		resources = null;
	}
	
	// Resets all static state
	public static void staticSuperCleaningRoutine() {
		// After this, the wrapping and field widths stay 0 until staticClinitSuperClone runs, and
		// resources must be assigned again.
		headerHeight = 0;
		buttonHeight = 0;
		separatorHeight = 0;
		textRowHeight = 0;
		inputRowHeight = 0;
		toggleRowHeight = 0;
		marginLeft = 0;
		contentWidth = 0;
		fieldWidth = 0;
		imageHeight = 0;
		resources = null;
	}
}
