/*
 * Checks presence in both directions between the client, signed in as alice, and a second session
 * signed in as bob through Phone.port. Tests run in name order on one shared sign-in. The first
 * picks presences from the menu and reads field 2 of each 404 packet bob gets. The second has bob
 * send a 600 packet and polls contact entry 3 until its presence changes.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Packet;
import gateway.Peer;

/** Set Presence: the user's choice reaches the others (404), and a contact's change shows in the list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresenceTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    @AfterClass
    public static void signOut() throws Exception {
        bob.close();
    }

    /** From the contact list: Menu, Set Presence, then the presence with this label. */
    static void setPresence(String label) {
        Phone.homeMenu();
        Phone.choose("Set Presence");
        Phone.choose(label);
    }

    @Test
    public void a_awayAndAppearOfflineReachBob() throws Exception {
        setPresence("Away");
        Packet p = bob.expect(404);
        assertEquals(4, Peer.number(p, 2));
        // Each choice raises a popup, and setPresence starts again from the home menu, so the test
        // waits for menu mode 0 before making the next choice.
        Phone.waitFor("the popup closed", () -> Phone.menuMode() == 0);
        setPresence("Appear Offline");
        assertEquals(99, Peer.number(bob.expect(404), 2));
        Phone.waitFor("the popup closed", () -> Phone.menuMode() == 0);
        setPresence("Online");
        assertEquals(1, Peer.number(bob.expect(404), 2));
    }

    @Test
    public void b_bobsPresenceShowsInTheList() throws Exception {
        bob.send(Peer.packet(600).b(1, 3));
        Phone.waitFor("Bob busy", () -> ((Number) Phone.field(Phone.call(Phone.tree(), "getEntry", 3), "presence")).intValue() == 3);
        assertEquals("Bob Brown", Phone.field(Phone.call(Phone.tree(), "getEntry", 3), "displayName"));
    }
}
