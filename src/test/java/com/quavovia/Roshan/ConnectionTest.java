package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;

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
        Phone.waitForScreen(49);
        for (int tries = 0; Phone.screen() != 42 && tries < 10; tries++) {
            Phone.press("SOFT2");
            Phone.pause(300);
        }
        formOn(42);
    }

    /** Waits for the screen with this id and its form, which the canvas builds when it paints. */
    static void formOn(int id) {
        Phone.waitFor("the form of screen " + id, () -> Phone.screen() == id && Phone.field(Phone.canvas(), "currentForm") != null
                && (Integer) Phone.field(Phone.field(Phone.canvas(), "currentForm"), "type") == id);
    }

    static int mode() {
        return (Integer) Phone.call(Phone.canvas(), "getMenuMode");
    }

    static int state() {
        return (Integer) Phone.get("com.quavovia.Roshan.Midlet", "state");
    }

    /** From the login screen: Connection Type, then the type with this label; waits for login. */
    static void switchTo(String type) {
        Phone.focus("Connection Type");
        Phone.press("SELECT");
        formOn(42);
        Phone.focus(type);
        Phone.press("SELECT");
        Phone.waitFor("the test to end", () -> mode() != 23);
        formOn(15);
    }

    /** All the text of a chat tab's lines. */
    static String text(Object tab) {
        StringBuffer b = new StringBuffer();
        for (Object line : (Vector) Phone.field(tab, "lines")) {
            for (Object piece : (Vector) line) {
                if (piece instanceof String) {
                    b.append(piece);
                }
            }
        }
        return b.toString();
    }

    @Test
    public void a_tcpOnAFirstRunTriesTheBuiltInHostThenHttpAndReportsTheError() {
        Phone.focus("TCP");
        Phone.press("SELECT");
        Phone.waitFor("the error popup", () -> mode() == 21);
        assertEquals(42, Phone.screen());
        assertEquals("Error", Phone.field(Phone.menu(), "title"));
        assertTrue(((String) Phone.field(Phone.menu(), "message")).contains("gateway.example"));
        assertEquals(2, state());
        Object popup = Phone.menu();
        for (int tries = 0; Phone.menu() == popup && tries < 5; tries++) {
            Phone.press("SOFT1");
            Phone.pause(200);
        }
        assertEquals(0, mode());
    }

    @Test
    public void b_tcpAfterAManualTestUsesTheSavedServer() {
        Phone.focus("Manual");
        Phone.press("SELECT");
        formOn(13);
        Phone.enter("127.0.0.1");
        Phone.press("DOWN");
        Phone.enter(String.valueOf(Phone.port));
        Phone.press("DOWN");
        Phone.press("SELECT");
        formOn(43);
        Phone.press("SELECT");
        formOn(15);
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
        Phone.focus("Login");
        Phone.press("SELECT");
        for (int tries = 0; Phone.screen() != 10 && tries < 40; tries++) {
            Phone.pause(500);
            if (Phone.screen() != 10 && mode() == 20) {
                Phone.press("SOFT2");
            }
        }
        Phone.waitForScreen(10);
        Object alice = ((Map<?, ?>) Phone.field(Phone.field(Phone.gateway(), "store"), "users")).get("alice");
        assertEquals(true, Phone.field(Phone.field(alice, "session"), "http"));
        Peer bob = Peer.signIn(Phone.port, "bob", "bob1");
        bob.say("alice", "hello over http");
        Object tabs = Phone.field(Phone.canvas(), "contactList");
        Phone.waitFor("bob's message", () -> ((Vector) Phone.field(tabs, "items")).size() > 0
                && text(Phone.call(tabs, "getItem", 0)).contains("hello over http"));
        assertEquals(2, state());
        bob.close();
    }
}
