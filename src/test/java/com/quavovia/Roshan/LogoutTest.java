package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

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
        Phone.signIn("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    @AfterClass
    public static void bobLeaves() throws Exception {
        bob.close();
    }

    @Test
    public void a_menuExitSignsOutAndTheSavedLoginSignsInAgain() throws Exception {
        Object oldCanvas = Phone.canvas();
        Phone.homeMenu();
        Phone.choose("Exit");
        Phone.waitForScreen(15);
        assertNotSame(oldCanvas, Phone.canvas());
        // Bob sees alice go offline.
        Packet presence = bob.expect(404);
        assertEquals(99, Peer.number(presence, 2));
        // The new session's login form holds the saved username and password, and signs in.
        assertEquals("alice", Phone.formValue("Username"));
        assertEquals("alice1", Phone.formValue("Password"));
        Phone.select("Login");
        Phone.continueToHome();
        Phone.waitForScreen(10);
        assertEquals(1, Peer.number(bob.expect(404), 2));
        // The new session outlasts the ended one's 60 s wait for a reply to its 300, keeps its
        // contacts, and gets messages.
        Object newCanvas = Phone.canvas();
        Phone.pause(65000);
        assertSame(newCanvas, Phone.canvas());
        assertEquals(10, Phone.screen());
        assertNotNull(Phone.entry("Bob Brown"));
        bob.say("alice", "still there?");
        Phone.waitFor("bob's message", () -> Phone.tabCount() > 0 && Phone.chatText(Phone.tab(0)).contains("still there?"));
    }

    @Test
    public void b_exitOnTheLoginScreenLeavesTheApplication() {
        Phone.homeMenu();
        Phone.choose("Exit");
        Phone.waitForScreen(15);
        Object midlet = MIDletBridge.getMIDletAccess().midlet;
        Phone.pressCommand("SOFT1", "Exit", () -> MIDletBridge.getMIDletAccess().midlet != midlet);
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getMIDletAccess().midlet.getClass().getName());
    }
}
