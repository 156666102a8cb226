/*
 * Exercises alice's Make Call form (screen 17): call-back and call-through requests, rate
 * comparison, recent numbers and the form's refusals, each checked through the popup the client
 * shows. The tests run in name order and share state. a_ finds no recent numbers and then calls
 * +15550102, so c_ finds exactly that one number. Call-through is checked through the phone list,
 * where the emulator's message listener collects the text the client hands to the platform.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Make Call (alice, activated): call-back, call-through, compare rates, recent numbers, and the checks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallTest {
    /** What the client asked the phone to handle (MicroEmulator reports platformRequest). */
    static final List<String> phone = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
        // Records the text of each emulator message, so b_ can look for the dialled tel: URI.
        Message.addListener((level, title, text, e) -> phone.add(text));
    }

    /** Make Call on Bob Brown's row: the form comes filled with his and alice's numbers. */
    static void makeCallToBob() {
        Phone.rowMenu("Bob Brown", "Make Call");
        // Screen 17 is the Make Call form, and both numbers come filled before any typing.
        Phone.waitForScreen(17);
        assertEquals("+15550102", Phone.formValue("Destination Number"));
        assertEquals("+15550101", Phone.formValue("Origin Number"));
    }

    static void setCallThrough(boolean on) {
        Phone.focus("Call-through");
        Object form = Phone.form();
        // Reads the checkbox at the focused index and presses SELECT only when it differs from the
        // wanted state. Calling it twice with the same value leaves the box as it is.
        if ((Boolean) Phone.call(form, "isChecked", Phone.call(form, "getSelectedIndex")) != on) {
            Phone.press("SELECT");
        }
    }

    @Test
    public void a_callBackIsConfirmedThenPlaced() {
        makeCallToBob();
        Phone.focus("Destination Number");
        Phone.press("RIGHT");
        // Nothing has been called yet, so RIGHT on the destination field shows the empty
        // recent-numbers popup.
        assertEquals("Recent Numbers: You have no recently used numbers.", Phone.popup());
        Phone.close("SOFT2");
        Phone.waitFor("the form", () -> Phone.menuMode() == 0);
        // With Call-through off, Call now asks for a call-back: alice's number is called and then
        // connected to Bob's.
        setCallThrough(false);
        Phone.select("Call now");
        assertEquals("Confirm: Call +15550102 from +15550101 at USD 0.02 per minute? Your balance is USD 5.00.", Phone.popup());
        // SOFT2 accepts the confirmation, and the success popup follows it.
        Phone.close("SOFT2");
        assertEquals("Success: We are calling you on +15550101. Answer to be connected to +15550102.", Phone.popup());
        Phone.close("SOFT2");
        Phone.waitForHome();
    }

    @Test
    public void b_callThroughHandsTheAccessNumberToThePhone() {
        makeCallToBob();
        setCallThrough(true);
        Phone.select("Call now");
        assertEquals("Confirm: Dial +15550199 to reach +15550102 at USD 0.02 per minute?", Phone.popup());
        // Cleared just before the confirmation is accepted, so the wait below can only match the
        // request that this confirmation makes.
        phone.clear();
        Phone.close("SOFT2");
        // The access number +15550199 from the confirmation reaches the platform as a tel: URI.
        Phone.waitFor("the phone's dialler", () -> phone.toString().contains("tel:+15550199"));
        Phone.waitForHome();
    }

    @Test
    public void c_compareRatesAndRecentNumbers() {
        makeCallToBob();
        Phone.select("Compare Rates");
        assertEquals("Info: Calls from +15550101 to +15550102 cost USD 0.02 per minute.", Phone.popup());
        Phone.close("SOFT2");
        // Requiring screen 17 as well as mode 0 shows that the popup closed back onto the form.
        Phone.waitFor("the form", () -> Phone.menuMode() == 0 && Phone.screen() == 17);
        Phone.focus("Destination Number");
        Phone.enter("+4420");
        Phone.press("RIGHT");
        // Even with +4420 typed, the recent list (mode 41) holds one entry, the number called in
        // a_. SELECT puts that number back into the field.
        Phone.waitFor("the recent numbers", () -> Phone.menuMode() == 41);
        assertEquals(1, Phone.call(Phone.menu(), "size"));
        assertEquals("+15550102", Phone.call(Phone.menu(), "getItemLabel", 0));
        Phone.press("SELECT");
        Phone.waitFor("the form", () -> Phone.menuMode() == 0);
        assertEquals("+15550102", Phone.formValue("Destination Number"));
        Phone.backHome();
    }

    @Test
    public void d_missingOrBadNumbersAreRefused() {
        Phone.rowMenu("Chat Rooms", "Make Call");
        Phone.waitForScreen(17);
        // The Chat Rooms row carries no number, so the destination starts empty; Objects.toString
        // turns a null value into "" so both cases compare equal.
        assertEquals("", Objects.toString(Phone.formValue("Destination Number"), ""));
        Phone.select("Call now");
        assertEquals("Error: Destination Number is required.", Phone.popup());
        // Error popups close with SOFT1 here, whereas the confirmation and info popups above close
        // with SOFT2.
        Phone.close("SOFT1");
        Phone.focus("Destination Number");
        // A two-digit number passes the required check but fails the country-code check.
        Phone.enter("12");
        Phone.select("Call now");
        assertEquals("Error: Please enter both numbers with their country codes.", Phone.popup());
        Phone.close("SOFT1");
        Phone.waitFor("the form", () -> Phone.menuMode() == 0);
        assertEquals(17, Phone.screen());
        Phone.backHome();
    }
}
