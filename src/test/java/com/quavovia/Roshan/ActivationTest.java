package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Account activation for carol, who is not activated: signing in leads to the activation screen
 * (41), where she can resend the code to a number she confirms, put it off, or enter the code the
 * gateway sent her by SMS; Make Call leads back there until she does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
    @BeforeClass
    public static void signInAsCarol() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.press("SELECT");
        Phone.waitFor("the login form", () -> Phone.screen() == 15 && form() != null && (Integer) Phone.field(form(), "type") == 15);
        Phone.enter("carol");
        Phone.press("DOWN");
        Phone.enter("carol1");
        Phone.focus("Login");
        Phone.press("SELECT");
        Phone.waitForScreen(41);
        Phone.waitFor("the activation form", () -> form() != null && (Integer) Phone.field(form(), "type") == 41);
    }

    static int mode() {
        return (Integer) Phone.call(Phone.canvas(), "getMenuMode");
    }

    static Object form() {
        return Phone.field(Phone.canvas(), "currentForm");
    }

    /** Moves to the top of the form, then down to the item with this label, and selects it. */
    static void select(String label) {
        for (int at = -1; at != (Integer) Phone.call(form(), "getSelectedIndex"); ) {
            at = (Integer) Phone.call(form(), "getSelectedIndex");
            Phone.press("UP");
        }
        Phone.focus(label);
        Phone.press("SELECT");
    }

    /**
     * The popup that answers a request: its title and message; then its soft key (SOFT1 Back or
     * SOFT2 Continue) closes it, pressed again if it came while the canvas was changing its keys.
     */
    static String reply(String key) {
        Phone.waitFor("the reply", () -> mode() != 23 && mode() != 0);
        Object popup = Phone.menu();
        String text = Phone.field(popup, "title") + ": " + Phone.field(popup, "message");
        for (int tries = 0; Phone.menu() == popup && tries < 5; tries++) {
            Phone.press(key);
            Phone.pause(200);
        }
        return text;
    }

    /** The field row (not the caption) under this label. */
    static Object value(String label) {
        Object form = form();
        int size = (Integer) Phone.call(form, "itemCount");
        for (int i = 0; i < size; i++) {
            if ((Integer) Phone.call(form, "getItemType", i) == 0 && label.equals(Phone.call(form, "getItemLabel", i))) {
                return Phone.call(form, "getItemValue", i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * On home, the Menu soft key; pressed again if it fell while the canvas was taking its soft
     * keys off and putting them back, as it does on every frame.
     */
    static void menu() {
        Phone.waitForScreen(10);
        for (int tries = 0; tries < 10 && Phone.menu() == null; tries++) {
            Phone.press("SOFT2");
            for (int i = 0; i < 10 && Phone.menu() == null; i++) {
                Phone.pause(50);
            }
        }
    }

    static Object carol() {
        return ((Map<?, ?>) Phone.field(Phone.field(Phone.gateway(), "store"), "users")).get("carol");
    }

    /** On the Resend Code screen: the mobile number, then Continue. */
    static void resendTo(String mobile) {
        select("Mobile Number");
        Phone.type(mobile);
        Phone.press("SOFT2");
        Phone.waitFor("the canvas back", () -> Phone.current() == Phone.canvas());
        select("Continue");
    }

    @Test
    public void a_resendCodeGoesToTheNumberConfirmedAndABadNumberIsRefused() {
        select("Resend Code");
        Phone.waitFor("the number form", () -> Phone.screen() == 40 && (Integer) Phone.field(form(), "type") == 40);
        assertEquals("+15550103", value("Mobile Number"));
        resendTo("123");
        assertEquals("Error: Please enter your mobile number with its country code.", reply("SOFT1"));
        assertEquals(0, mode());
        assertEquals(40, Phone.screen());
        resendTo("+15550113");
        Phone.waitFor("the activation screen", () -> mode() == 0 && Phone.screen() == 41);
        assertEquals("+15550113", Phone.get("com.quavovia.Roshan.l", "mobileNumber"));
        assertEquals("+15550113", Phone.field(carol(), "mobile"));
    }

    @Test
    public void b_remindMeLaterGoesOnToTheContactList() {
        select("Remind me later");
        // The announcement of the sign-in comes next; Continue goes on home.
        assertEquals("Announcement", reply("SOFT2").split(":")[0]);
        Phone.waitForScreen(10);
        assertEquals(0, mode());
    }

    @Test
    public void c_makeCallAsksForTheCodeAndOnlyTheOneSentActivates() {
        menu();
        Phone.choose("Make Call");
        assertEquals("Info: You need to activate your account first.", reply("SOFT2"));
        Phone.waitForScreen(41);
        Phone.waitFor("the activation form", () -> (Integer) Phone.field(form(), "type") == 41);
        select("Enter Code");
        Phone.type("12345");
        Phone.press("SOFT2");
        assertEquals("Error: That activation code is not right. Check the SMS or resend the code.", reply("SOFT1"));
        assertEquals(41, Phone.screen());
        select("Enter Code");
        Phone.type((String) Phone.field(carol(), "code"));
        Phone.press("SOFT2");
        assertEquals("Success: Thank you, your account is now active.", reply("SOFT2"));
        Phone.waitForScreen(10);
        assertEquals(true, Phone.get("com.quavovia.Roshan.l", "accountActivated"));
        menu();
        Phone.choose("Make Call");
        Phone.waitForScreen(17);
    }
}
