/*
 * Sends an SMS to a contact, tries one with no number, and invites a friend by SMS, all from the
 * home screen's row menus with alice signed in. Nothing is delivered; the checks look for the log
 * lines Phone.logged finds for each message, with sender, receiver and text. Tests run in name
 * order, and each goes back to the home screen for the next.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Send SMS and Invite Friend (alice, activated). The stand-in sends no SMS: it prints each one in
 * its log, which this test reads as the phone on the other side would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsInviteTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
    }

    static String box() {
        // Waits for a TextBox to be the current displayable and returns its text; it serves for
        // both the message box and the number box.
        Phone.waitFor("a text box", () -> Phone.current() instanceof TextBox);
        return ((TextBox) Phone.current()).getString();
    }

    @Test
    public void a_smsGoesToTheContactsNumber() {
        Phone.rowMenu("Bob Brown", "Send SMS");
        assertEquals("", box());
        Phone.type("See you at eight");
        Phone.press("SOFT2");
        // The number box comes filled with the contact's mobile number.
        Phone.waitFor("the number box", () -> "+15550102".equals(box()));
        Phone.press("SOFT2");
        assertEquals("Sending SMS...: Your SMS has been sent.", Phone.popup());
        Phone.waitFor("the SMS", () -> Phone.logged("SMS from +15550101 to +15550102 (not sent: stand-in): See you at eight"));
        Phone.close("SOFT2");
        Phone.waitForHome();
    }

    @Test
    public void b_smsWithoutNumberIsNotSent() {
        Phone.rowMenu("Chat Rooms", "Send SMS");
        Phone.type("Nobody gets this");
        Phone.press("SOFT2");
        Phone.waitFor("the number box", () -> "".equals(box()));
        Phone.press("SOFT2");
        // With an empty number SOFT2 shows no change, so the test waits half a second, then checks
        // that the box is still there and that nothing was logged.
        Phone.pause(500);
        assertTrue("the number box stays", Phone.current() instanceof TextBox);
        assertFalse(Phone.logged("Nobody gets this"));
        // SOFT1 steps back one box at a time: first to the message box, still holding the text,
        // then to the canvas.
        Phone.press("SOFT1");
        Phone.waitFor("the message box again, with the text", () -> "Nobody gets this".equals(box()));
        Phone.press("SOFT1");
        Phone.waitFor("the canvas back", () -> Phone.current() == Phone.canvas());
        Phone.backHome();
    }

    @Test
    public void c_invitationGoesToTheFriendsNumber() {
        Phone.rowMenu("Chat Rooms", "Invite Friend");
        Phone.waitForForm(23);
        assertEquals("alice", Phone.formValue("Your name"));
        Phone.focus("Mobile Number");
        Phone.enter("+4479460001");
        Phone.focus("Your name");
        Phone.enter("Alice A.");
        Phone.select("Invite Friend");
        assertEquals("Success: Your invitation was sent to +4479460001.", Phone.popup());
        assertTrue(Phone.logged("SMS to +4479460001 (not sent: stand-in): Alice A. invites you to chat"));
        Phone.close("SOFT2");
        Phone.waitForHome();
    }
}
