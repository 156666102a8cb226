package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Peer;

/**
 * First run and the connection types TCP and HTTP (Manual is StartTest's). Without a Manual test
 * they go to the built-in host, which does not exist here; once a Manual test has saved Server and
 * Port, the login screen's Connection Type sends them there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {
    @BeforeClass
    public static void firstRun() throws Exception {
        Phone.start();
        Phone.firstRun();
    }

    static int state() {
        return (Integer) Phone.get("com.quavovia.Roshan.Midlet", "state");
    }

    /** From the login screen: Connection Type, then the type with this label; waits for login. */
    static void switchTo(String type) {
        Phone.focus("Connection Type");
        Phone.press("SELECT");
        Phone.waitForForm(42);
        Phone.focus(type);
        Phone.press("SELECT");
        Phone.waitFor("the test to end", () -> Phone.menuMode() != 23);
        Phone.waitForForm(15);
    }

    @Test
    public void a_tcpOnAFirstRunTriesTheBuiltInHostThenHttpAndReportsTheError() {
        Phone.focus("TCP");
        Phone.press("SELECT");
        Phone.waitFor("the error popup", () -> Phone.menuMode() == 21);
        assertEquals(42, Phone.screen());
        assertEquals("Error", Phone.field(Phone.menu(), "title"));
        assertTrue(((String) Phone.field(Phone.menu(), "message")).contains("gateway.example"));
        assertEquals(2, state());
        Phone.close("SOFT1");
        assertEquals(0, Phone.menuMode());
    }

    @Test
    public void b_tcpAfterAManualTestUsesTheSavedServer() {
        Phone.focus("Manual");
        Phone.press("SELECT");
        Phone.waitForForm(13);
        Phone.enter("127.0.0.1");
        Phone.press("DOWN");
        Phone.enter(String.valueOf(Phone.port));
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitForForm(43);
        Phone.press("SELECT");
        Phone.waitForForm(15);
        // TCP now goes to the Server and Port the Manual test saved, not to the built-in host.
        switchTo("TCP");
        assertEquals(1, state());
        assertEquals(1, Phone.invoke(Phone.canvas(), "readSetting", 10));
        assertEquals(String.valueOf(Phone.port), Phone.invoke(Phone.canvas(), "readServerSetting", 2));
    }

    @Test
    public void c_httpSignsInAndGetsMessagesByPolling() throws Exception {
        switchTo("HTTP");
        assertEquals(2, state());
        assertEquals(2, Phone.invoke(Phone.canvas(), "readSetting", 10));
        // Focus is on the empty Username.
        Phone.enter("alice");
        Phone.press("DOWN");
        Phone.enter("alice1");
        Phone.select("Login");
        Phone.continueToHome();
        Phone.waitForScreen(10);
        assertEquals(true, Phone.field(Phone.field(Phone.user("alice"), "session"), "http"));
        Peer bob = Peer.signIn(Phone.port, "bob", "bob1");
        bob.say("alice", "hello over http");
        Phone.waitFor("bob's message", () -> Phone.tabCount() > 0
                && Phone.chatText(Phone.tab(0)).replace("\n", "").contains("hello over http"));
        assertEquals(2, state());
        bob.close();
    }
}
