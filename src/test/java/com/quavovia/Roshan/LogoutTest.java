package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import gateway.Packet;
import gateway.Peer;

/**
 * Leaving: Menu, Exit signs out (300) and starts the session over at the login screen; Exit on
 * the login screen leaves the application, and MicroEmulator (started without --quit) goes back
 * to its launcher.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogoutTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    @AfterClass
    public static void bobLeaves() throws Exception {
        bob.close();
    }

    /** The value of a field of the form on screen (not of its caption). */
    static String field(String label) {
        Object form = Phone.field(Phone.canvas(), "currentForm");
        for (int i = 0; i < (Integer) Phone.call(form, "itemCount"); i++) {
            if (label.equals(Phone.call(form, "getItemLabel", i)) && (Integer) Phone.call(form, "getItemType", i) != 2) {
                return (String) Phone.call(form, "getItemValue", i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    @Test
    public void a_menuExitSignsOutAndTheSavedLoginSignsInAgain() throws Exception {
        Object oldCanvas = Phone.canvas();
        Phone.waitForScreen(10);
        Phone.pressCommand("SOFT2", "Menu", () -> Phone.menu() != null);
        Phone.choose("Exit");
        Phone.waitForScreen(15);
        assertNotSame(oldCanvas, Phone.canvas());
        // Bob sees alice go offline.
        Packet presence = bob.expect(404);
        assertEquals(99, Peer.number(presence, 2));
        // The new session's login form holds the saved username and password, and signs in.
        assertEquals("alice", field("Username"));
        assertEquals("alice1", field("Password"));
        Phone.focus("Login");
        Phone.press("SELECT");
        for (int tries = 0; Phone.screen() != 10 && tries < 40; tries++) {
            Phone.pause(500);
            if (Phone.screen() != 10 && (Integer) Phone.call(Phone.canvas(), "getMenuMode") == 20) {
                Phone.press("SOFT2");
            }
        }
        Phone.waitForScreen(10);
        assertEquals(1, Peer.number(bob.expect(404), 2));
    }

    @Test
    public void b_exitOnTheLoginScreenLeavesTheApplication() {
        Phone.pressCommand("SOFT2", "Menu", () -> Phone.menu() != null);
        Phone.choose("Exit");
        Phone.waitForScreen(15);
        Object midlet = MIDletBridge.getMIDletAccess().midlet;
        Phone.pressCommand("SOFT1", "Exit", () -> MIDletBridge.getMIDletAccess().midlet != midlet);
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getMIDletAccess().midlet.getClass().getName());
    }
}
