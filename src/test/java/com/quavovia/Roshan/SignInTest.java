package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Peer;

/**
 * The login screen: Forgot Details, and sign in with the form's check, a refused password, Save
 * Password and Sign in as Invisible.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    @BeforeClass
    public static void toLogin() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.press("SELECT");
        formOn(15);
    }

    /** Waits for the screen with this id and its form, which the canvas builds when it paints. */
    static void formOn(int id) {
        Phone.waitFor("the form of screen " + id, () -> Phone.screen() == id && Phone.field(Phone.canvas(), "currentForm") != null
                && (Integer) Phone.field(Phone.field(Phone.canvas(), "currentForm"), "type") == id);
    }

    static int mode() {
        return (Integer) Phone.call(Phone.canvas(), "getMenuMode");
    }

    static Object form() {
        return Phone.field(Phone.canvas(), "currentForm");
    }

    /** The text of the login form's field under this label (the field row, not its caption). */
    static Object value(String label) {
        Object form = form();
        int size = (Integer) Phone.call(form, "itemCount");
        for (int i = 0; i < size; i++) {
            int type = (Integer) Phone.call(form, "getItemType", i);
            if ((type == 0 || type == 1) && label.equals(Phone.call(form, "getItemLabel", i))) {
                return Phone.call(form, "getItemValue", i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** The error popup's message; Back closes it. */
    static String error() {
        Phone.waitFor("an error popup", () -> mode() == 21);
        Object popup = Phone.menu();
        String message = (String) Phone.field(popup, "message");
        // Pressed again if it came while the canvas was changing its soft keys.
        for (int tries = 0; Phone.menu() == popup && tries < 5; tries++) {
            Phone.press("SOFT1");
            Phone.pause(200);
        }
        assertEquals(0, mode());
        return message;
    }

    /** Moves down to the item with this label, from the top of the form when it is above. */
    static void focus(String label) {
        Object form = form();
        int target = -1;
        for (int i = 0; target < 0 && i < (Integer) Phone.call(form, "itemCount"); i++) {
            if ((Integer) Phone.call(form, "getItemType", i) != 2 && label.equals(Phone.call(form, "getItemLabel", i))) {
                target = i;
            }
        }
        if (target <= (Integer) Phone.call(form, "getSelectedIndex")) {
            for (int at = -1; at != (Integer) Phone.call(form, "getSelectedIndex"); ) {
                at = (Integer) Phone.call(form, "getSelectedIndex");
                Phone.press("UP");
            }
        }
        Phone.focus(label);
    }

    /** Fills username and password from the top of the form, ticks the named boxes, and Login. */
    static void signIn(String user, String password, String... tick) {
        focus("Username");
        Phone.enter(user);
        focus("Password");
        Phone.enter(password);
        for (String box : tick) {
            focus(box);
            Phone.press("SELECT");
        }
        focus("Login");
        Phone.press("SELECT");
    }

    /** Menu, Exit: the session ends and the login form opens again. */
    static void exit() {
        // Pressed again if it fell while the canvas was changing its soft keys, as on each frame.
        for (int tries = 0; tries < 10 && Phone.menu() == null; tries++) {
            Phone.press("SOFT2");
            for (int i = 0; i < 10 && Phone.menu() == null; i++) {
                Phone.pause(50);
            }
        }
        Phone.choose("Exit");
        Phone.waitFor("the login form", () -> Phone.screen() == 15 && form() != null
                && (Integer) Phone.field(form(), "type") == 15 && mode() == 0);
    }

    static void home() {
        for (int tries = 0; Phone.screen() != 10 && tries < 200; tries++) {
            Phone.pause(100);
            if (Phone.screen() != 10 && mode() == 20) {
                Phone.press("SOFT2");
            }
        }
        Phone.waitForScreen(10);
    }

    @Test
    public void a_forgotDetailsSendsThemToAKnownNumberOnly() {
        focus("Forgot Details");
        Phone.press("SELECT");
        formOn(14);
        focus("Continue");
        Phone.press("SELECT");
        assertEquals("Mobile Number is required.", error());
        focus("Mobile Number");
        Phone.enter("+15550999");
        focus("Continue");
        Phone.press("SELECT");
        assertEquals("No account uses the mobile number +15550999.", error());
        assertEquals(14, Phone.screen());
        focus("Mobile Number");
        Phone.enter("+15550101");
        focus("Continue");
        Phone.press("SELECT");
        formOn(15);
        assertEquals(0, mode());
    }

    @Test
    public void b_anEmptyPasswordAnUnknownUserOrAWrongPasswordIsRefused() {
        signIn("alice", "");
        assertEquals("Password is required.", error());
        assertEquals(15, Phone.screen());
        // Refused at 200, the client closes its socket; the next sign-in connects again.
        signIn("nobody", "nobody1");
        assertEquals("There is no user nobody. Check the username or register.", error());
        assertEquals(15, Phone.screen());
        signIn("alice", "wrong");
        assertEquals("The password for alice is not correct.", error());
        assertEquals(15, Phone.screen());
    }

    @Test
    public void c_savePasswordFillsItInNextTimeAndUntickedItDoesNot() {
        signIn("alice", "alice1");
        home();
        exit();
        assertEquals("alice", value("Username"));
        assertEquals("alice1", value("Password"));
        signIn("alice", "alice1", "Save Password");
        home();
        exit();
        assertEquals("alice", value("Username"));
        assertNull(value("Password"));
    }

    @Test
    public void d_signInAsInvisibleShowsTheUserOfflineToContacts() throws Exception {
        Peer bob = Peer.signIn(Phone.port, "bob", "bob1");
        signIn("alice", "alice1", "Sign in as Invisible");
        home();
        assertEquals(99, Peer.number(bob.expect(404), 2));
        bob.close();
    }
}
