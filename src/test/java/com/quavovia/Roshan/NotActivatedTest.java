package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Send SMS needs an activated account: carol, not activated, is sent to activation (ActivationTest
 * does the same for Make Call).
 */
public class NotActivatedTest {
    @BeforeClass
    public static void signInAsCarol() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.press("SELECT");
        Phone.waitForScreen(15);
        Phone.enter("carol");
        Phone.press("DOWN");
        Phone.enter("carol1");
        Phone.focus("Login");
        Phone.press("SELECT");
        Phone.waitForScreen(41);
        remindMeLater();
    }

    /** On the activation screen (41): Remind me later, then on past the announcement to home. */
    static void remindMeLater() {
        Phone.waitFor("the activation form", () -> Phone.field(Phone.canvas(), "currentForm") != null
                && (Integer) Phone.field(Phone.field(Phone.canvas(), "currentForm"), "type") == 41);
        Home.focus("Remind me later");
        Phone.press("SELECT");
        for (int tries = 0; Phone.screen() != 10 && tries < 40; tries++) {
            Phone.pause(500);
            if (Phone.screen() != 10 && Home.mode() == 20) {
                Home.close("SOFT2");
            }
        }
        Home.waitHome();
    }

    @Test
    public void sendSmsLeadsToActivation() {
        Home.menu("Chat Rooms", "Send SMS");
        assertEquals("Info: You need to activate your account first.", Home.popup());
        Home.close("SOFT2");
        Phone.waitFor("activation", () -> Phone.screen() == 41 && Home.mode() == 0);
        remindMeLater();
    }
}
