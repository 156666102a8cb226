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
        Phone.waitForForm(43);
    }

    /** The code of the only captcha the gateway has handed out and not yet used. */
    static String captcha() {
        Map<?, ?> captchas = (Map<?, ?>) Phone.field(Phone.field(Phone.gateway(), "store"), "captchas");
        assertEquals(1, captchas.size());
        return ((String) captchas.values().iterator().next()).split(" ")[0];
    }

    static void fill(String label, String text) {
        Phone.focus(label);
        Phone.enter(text);
    }

    static void submit() {
        Phone.select("Submit");
        Phone.waitFor("the reply", () -> Phone.menuMode() != 23 && Phone.menuMode() != 0);
    }

    @Test
    public void a_theCaptchaIsShownAndAWrongCodeIsRefused() throws Exception {
        Phone.select("Registration");
        Phone.waitForForm(30);
        assertEquals(16, Phone.call(Phone.form(), "getItemType", 11));
        assertTrue((Integer) Phone.field(Phone.form(), "imageHeight") > 0);
        assertEquals("+", Phone.formValue("Mobile Number"));
        fill("Username", "erin");
        fill("Password", "erin1");
        fill("Mobile Number", "+15550199");
        fill("Enter Security Code", "WRONG");
        submit();
        assertEquals(21, Phone.menuMode());
        assertEquals("The security code does not match the picture.", Phone.field(Phone.menu(), "message"));
        Phone.close("SOFT1");
        assertEquals(0, Phone.menuMode());
        assertEquals(30, Phone.screen());
        assertEquals("erin", Phone.formValue("Username"));
        assertEquals("+15550199", Phone.formValue("Mobile Number"));
    }

    @Test
    public void b_helpShowsTheRegistrationTopicAndCloseReturnsToTheForm() throws Exception {
        String help = Phone.help(36);
        assertTrue(help, help.startsWith("Registration: choose a username"));
        assertEquals(Phone.helpText(5), help);
        assertEquals(30, Phone.screen());
        assertEquals("erin", Phone.formValue("Username"));
    }

    @Test
    public void c_theRightCodeCreatesTheAccountAndItsCredentialsSignIn() throws Exception {
        fill("Enter Security Code", captcha());
        submit();
        assertEquals("Success", Phone.field(Phone.menu(), "title"));
        assertEquals("Welcome, erin! Your account is ready. We sent an activation code to +15550199.",
                Phone.field(Phone.menu(), "message"));
        Phone.close("SOFT2");
        assertEquals(0, Phone.menuMode());
        Phone.waitForForm(15);
        assertEquals("erin", Phone.formValue("Username"));
        assertEquals("erin1", Phone.formValue("Password"));
        Phone.select("Login");
        // A new account is not activated yet: the sign-in goes on to the activation screen.
        Phone.waitForScreen(41);
        assertEquals("+15550199", Phone.get("com.quavovia.Roshan.MainCanvas2", "mobileNumber"));
    }
}
