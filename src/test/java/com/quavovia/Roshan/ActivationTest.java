package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Account activation for carol, who is not activated: signing in leads to the activation screen
 * (41), where she can resend the code to a number she confirms, put it off, or enter the code the
 * gateway sent her by SMS; Send SMS and Make Call lead back there until she does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
    @BeforeClass
    public static void signInAsCarol() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.loginToActivation("carol", "carol1");
    }

    /** On the Resend Code screen: the mobile number, then Continue. */
    static void resendTo(String mobile) {
        Phone.select("Mobile Number");
        Phone.type(mobile);
        Phone.press("SOFT2");
        Phone.waitFor("the canvas back", () -> Phone.current() == Phone.canvas());
        Phone.select("Continue");
    }

    @Test
    public void a_resendCodeGoesToTheNumberConfirmedAndABadNumberIsRefused() {
        Phone.select("Resend Code");
        Phone.waitForForm(40);
        assertEquals("+15550103", Phone.formValue("Mobile Number"));
        resendTo("123");
        assertEquals("Error: Please enter your mobile number with its country code.", Phone.popup());
        Phone.close("SOFT1");
        assertEquals(0, Phone.menuMode());
        assertEquals(40, Phone.screen());
        resendTo("+15550113");
        Phone.waitFor("the activation screen", () -> Phone.menuMode() == 0 && Phone.screen() == 41);
        assertEquals("+15550113", Phone.get("com.quavovia.Roshan.MainCanvas2", "mobileNumber"));
        assertEquals("+15550113", Phone.field(Phone.user("carol"), "mobile"));
    }

    @Test
    public void b_remindMeLaterGoesOnToTheContactList() {
        Phone.select("Remind me later");
        // The announcement of the sign-in comes next; Continue goes on home.
        assertEquals("Announcement", Phone.popup().split(":")[0]);
        Phone.close("SOFT2");
        Phone.waitForScreen(10);
        assertEquals(0, Phone.menuMode());
    }

    @Test
    public void c_sendSmsLeadsToActivation() {
        Phone.rowMenu("Chat Rooms", "Send SMS");
        assertEquals("Info: You need to activate your account first.", Phone.popup());
        Phone.close("SOFT2");
        Phone.waitFor("activation", () -> Phone.screen() == 41 && Phone.menuMode() == 0);
        Phone.remindMeLater();
        Phone.waitForHome();
    }

    @Test
    public void d_makeCallAsksForTheCodeAndOnlyTheOneSentActivates() {
        Phone.homeMenu();
        Phone.choose("Make Call");
        assertEquals("Info: You need to activate your account first.", Phone.popup());
        Phone.close("SOFT2");
        Phone.waitForForm(41);
        Phone.select("Enter Code");
        Phone.type("12345");
        Phone.press("SOFT2");
        assertEquals("Error: That activation code is not right. Check the SMS or resend the code.", Phone.popup());
        Phone.close("SOFT1");
        assertEquals(41, Phone.screen());
        Phone.select("Enter Code");
        Phone.type((String) Phone.field(Phone.user("carol"), "code"));
        Phone.press("SOFT2");
        assertEquals("Success: Thank you, your account is now active.", Phone.popup());
        Phone.close("SOFT2");
        Phone.waitForScreen(10);
        assertEquals(true, Phone.get("com.quavovia.Roshan.MainCanvas2", "accountActivated"));
        Phone.homeMenu();
        Phone.choose("Make Call");
        Phone.waitForScreen(17);
    }
}
