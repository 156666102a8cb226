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
        Phone.waitForForm(15);
    }

    /** The error popup's message; Back closes it. */
    static String error() {
        Phone.waitFor("an error popup", () -> Phone.menuMode() == 21);
        String message = Phone.popupMessage();
        Phone.close("SOFT1");
        assertEquals(0, Phone.menuMode());
        return message;
    }

    /** Fills username and password, ticks the named boxes, and Login. */
    static void signIn(String user, String password, String... tick) {
        Phone.focus("Username");
        Phone.enter(user);
        Phone.focus("Password");
        Phone.enter(password);
        for (String box : tick) {
            Phone.select(box);
        }
        Phone.select("Login");
    }

    /** Menu, Exit: the session ends and the login form opens again. */
    static void exit() {
        Phone.homeMenu();
        Phone.choose("Exit");
        Phone.waitForForm(15);
        Phone.waitFor("no menu", () -> Phone.menuMode() == 0);
    }

    @Test
    public void a_forgotDetailsSendsThemToAKnownNumberOnly() {
        Phone.select("Forgot Details");
        Phone.waitForForm(14);
        Phone.select("Continue");
        assertEquals("Mobile Number is required.", error());
        Phone.focus("Mobile Number");
        Phone.enter("+15550999");
        Phone.select("Continue");
        assertEquals("No account uses the mobile number +15550999.", error());
        assertEquals(14, Phone.screen());
        Phone.focus("Mobile Number");
        Phone.enter("+15550101");
        Phone.select("Continue");
        Phone.waitForForm(15);
        assertEquals(0, Phone.menuMode());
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
    public void c_savePasswordUntickedLeavesThePasswordOutNextTime() {
        // Ticked (the default), it fills the password in next time: LogoutTest.
        signIn("alice", "alice1", "Save Password");
        Phone.continueToHome();
        Phone.waitForScreen(10);
        exit();
        assertEquals("alice", Phone.formValue("Username"));
        assertNull(Phone.formValue("Password"));
    }

    @Test
    public void d_signInAsInvisibleShowsTheUserOfflineToContacts() throws Exception {
        Peer bob = Peer.signIn(Phone.port, "bob", "bob1");
        signIn("alice", "alice1", "Sign in as Invisible");
        Phone.continueToHome();
        Phone.waitForScreen(10);
        assertEquals(99, Peer.number(bob.expect(404), 2));
        bob.close();
    }
}
