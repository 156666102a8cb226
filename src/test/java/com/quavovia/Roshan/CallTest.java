package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.List;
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
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
        Message.addListener((level, title, text, e) -> phone.add(text));
    }

    /** Make Call on Bob Brown's row: the form comes filled with his and alice's numbers. */
    static void makeCallToBob() {
        Home.menu("Bob Brown", "Make Call");
        Phone.waitForScreen(17);
        assertEquals("+15550102", Home.formValue("Destination Number"));
        assertEquals("+15550101", Home.formValue("Origin Number"));
    }

    static void setCallThrough(boolean on) {
        Home.focus("Call-through");
        Object form = Phone.field(Phone.canvas(), "currentForm");
        if ((Boolean) Phone.call(form, "isChecked", Phone.call(form, "getSelectedIndex")) != on) {
            Phone.press("SELECT");
        }
    }

    static void select(String label) {
        Home.focus(label);
        Phone.press("SELECT");
    }

    @Test
    public void a_callBackIsConfirmedThenPlaced() {
        makeCallToBob();
        Home.focus("Destination Number");
        Phone.press("RIGHT");
        assertEquals("Recent Numbers: You have no recently used numbers.", Home.popup());
        Home.close("SOFT2");
        Phone.waitFor("the form", () -> Home.mode() == 0);
        setCallThrough(false);
        select("Call now");
        assertEquals("Confirm: Call +15550102 from +15550101 at USD 0.02 per minute? Your balance is USD 5.00.", Home.popup());
        Home.close("SOFT2");
        assertEquals("Success: We are calling you on +15550101. Answer to be connected to +15550102.", Home.popup());
        Home.close("SOFT2");
        Home.waitHome();
    }

    @Test
    public void b_callThroughHandsTheAccessNumberToThePhone() {
        makeCallToBob();
        setCallThrough(true);
        select("Call now");
        assertEquals("Confirm: Dial +15550199 to reach +15550102 at USD 0.02 per minute?", Home.popup());
        phone.clear();
        Home.close("SOFT2");
        Phone.waitFor("the phone's dialler", () -> phone.toString().contains("tel:+15550199"));
        Home.waitHome();
    }

    @Test
    public void c_compareRatesAndRecentNumbers() {
        makeCallToBob();
        select("Compare Rates");
        assertEquals("Info: Calls from +15550101 to +15550102 cost USD 0.02 per minute.", Home.popup());
        Home.close("SOFT2");
        Phone.waitFor("the form", () -> Home.mode() == 0 && Phone.screen() == 17);
        Home.focus("Destination Number");
        Phone.enter("+4420");
        Phone.press("RIGHT");
        Phone.waitFor("the recent numbers", () -> Home.mode() == 41);
        assertEquals(1, Phone.call(Phone.menu(), "size"));
        assertEquals("+15550102", Phone.call(Phone.menu(), "getItemLabel", 0));
        Phone.press("SELECT");
        Phone.waitFor("the form", () -> Home.mode() == 0);
        assertEquals("+15550102", Home.formValue("Destination Number"));
        Home.back();
    }

    @Test
    public void d_missingOrBadNumbersAreRefused() {
        Home.menu("Chat Rooms", "Make Call");
        Phone.waitForScreen(17);
        assertEquals("", Home.formValue("Destination Number"));
        select("Call now");
        assertEquals("Error: Destination Number is required.", Home.popup());
        Home.close("SOFT1");
        Home.focus("Destination Number");
        Phone.enter("12");
        select("Call now");
        assertEquals("Error: Please enter both numbers with their country codes.", Home.popup());
        Home.close("SOFT1");
        Phone.waitFor("the form", () -> Home.mode() == 0);
        assertEquals(17, Phone.screen());
        Home.back();
    }
}
