package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Registration from the connection test's screen: the captcha is shown, a wrong code is refused
 * and the form comes back with what was typed, Help? shows the topic, the right code (read from the stand-in, as the user
 * reads it from the picture) creates the account, whose saved credentials then sign in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest {
    @BeforeClass
    public static void toConnected() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.waitFor("the test's form", () -> form() != null && (Integer) Phone.field(form(), "type") == 43);
    }

    static int mode() {
        return (Integer) Phone.call(Phone.canvas(), "getMenuMode");
    }

    static Object form() {
        return Phone.field(Phone.canvas(), "currentForm");
    }

    /** The code of the only captcha the gateway has handed out and not yet used. */
    static String captcha() {
        Map<?, ?> captchas = (Map<?, ?>) Phone.field(Phone.field(Phone.gateway(), "store"), "captchas");
        assertEquals(1, captchas.size());
        return ((String) captchas.values().iterator().next()).split(" ")[0];
    }

    /** Moves to the top of the form, then down to the item with this label. */
    static void focus(String label) {
        for (int at = -1; at != (Integer) Phone.call(form(), "getSelectedIndex"); ) {
            at = (Integer) Phone.call(form(), "getSelectedIndex");
            Phone.press("UP");
        }
        Phone.focus(label);
    }

    static void fill(String label, String text) {
        focus(label);
        Phone.enter(text);
    }

    /** The field row (not the caption) under this label. */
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

    /** Closes the popup with this soft key, pressed again if it fell while the keys changed. */
    static void close(String key) {
        Object popup = Phone.menu();
        for (int tries = 0; Phone.menu() == popup && tries < 5; tries++) {
            Phone.press(key);
            Phone.pause(200);
        }
        assertEquals(0, mode());
    }

    static void submit() {
        focus("Submit");
        Phone.press("SELECT");
        Phone.waitFor("the reply", () -> mode() != 23 && mode() != 0);
    }

    @Test
    public void a_theCaptchaIsShownAndAWrongCodeIsRefused() throws Exception {
        Phone.focus("Registration");
        Phone.press("SELECT");
        Phone.waitFor("the registration form", () -> Phone.screen() == 30 && form() != null
                && (Integer) Phone.field(form(), "type") == 30);
        assertEquals(16, Phone.call(form(), "getItemType", 11));
        assertTrue((Integer) Phone.field(form(), "imageHeight") > 0);
        assertEquals("+", value("Mobile Number"));
        fill("Username", "erin");
        fill("Password", "erin1");
        fill("Mobile Number", "+15550199");
        fill("Enter Security Code", "WRONG");
        submit();
        assertEquals(21, mode());
        assertEquals("The security code does not match the picture.", Phone.field(Phone.menu(), "message"));
        close("SOFT1");
        assertEquals(30, Phone.screen());
        assertEquals("erin", value("Username"));
        assertEquals("+15550199", value("Mobile Number"));
    }

    @Test
    public void b_helpShowsTheRegistrationTopicAndCloseReturnsToTheForm() {
        focus("Help?");
        Phone.press("SELECT");
        Phone.waitForScreen(36);
        Object help = Phone.field(Phone.canvas(), "alertForm");
        assertTrue(((String) Phone.call(help, "getItemLabel", 0)).startsWith("Registration: choose a username"));
        for (int tries = 0; Phone.screen() == 36 && tries < 5; tries++) {
            Phone.press("SOFT1");
            Phone.pause(200);
        }
        assertEquals(30, Phone.screen());
        assertEquals("erin", value("Username"));
    }

    @Test
    public void c_theRightCodeCreatesTheAccountAndItsCredentialsSignIn() throws Exception {
        fill("Enter Security Code", captcha());
        submit();
        assertEquals("Success", Phone.field(Phone.menu(), "title"));
        assertEquals("Welcome, erin! Your account is ready. We sent an activation code to +15550199.",
                Phone.field(Phone.menu(), "message"));
        close("SOFT2");
        Phone.waitFor("the login form", () -> Phone.screen() == 15 && (Integer) Phone.field(form(), "type") == 15);
        assertEquals("erin", value("Username"));
        assertEquals("erin1", value("Password"));
        focus("Login");
        Phone.press("SELECT");
        // A new account is not activated yet: the sign-in goes on to the activation screen.
        Phone.waitForScreen(41);
        assertEquals("+15550199", Phone.get("com.quavovia.Roshan.l", "mobileNumber"));
    }
}
