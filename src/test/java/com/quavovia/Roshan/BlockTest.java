/*
 * Drives the client, signed in as alice, through blocking and unblocking dave, who is a separate
 * Peer connection that sees each change from his side. The tests run in name order and share
 * state: a_ blocks dave from his open chat, b_ finds him in Blocked Users and unblocks him, and c_
 * then expects the list to be empty.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Peer;

/** Block a user from a chat, the list of blocked users, and Unblock from that list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlockTest {
    static Peer dave;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
        // dave signs in on the same port as the phone, so his messages reach alice.
        dave = Peer.signIn(Phone.port, "dave", "dave1");
    }

    @AfterClass
    public static void signOut() throws Exception {
        dave.close();
    }

    @Test
    public void a_blocksTheUserOfAChat() throws Exception {
        dave.say("alice", "hi alice");
        // Takes the answer to dave's message before the phone opens its chat.
        dave.expect(1);
        Phone.openChat();
        Phone.chatMenu();
        Phone.choose("Block User");
        assertEquals(22, Phone.menuMode());
        assertEquals("Are you sure you would like to block dave ?", Phone.popupMessage());
        // Mode 22 holds the confirmation, and SOFT2 accepts it; the condition requires the mode to
        // have moved off 22.
        Phone.press("SOFT2", () -> Phone.menuMode() != 22);
        Phone.waitFor("the block done", () -> Phone.menuMode() == 0);
        // While blocked, alice shows to dave as 99 in field 2 of the packet of type 404; after the
        // unblock in b_ the same field reads 1.
        assertEquals("dave sees alice offline", 99, Peer.number(dave.expect(404), 2));
        dave.say("alice", "are you there?");
        // The refusal comes back to dave as text in field 2.
        assertEquals("alice does not accept your messages.", Peer.text(dave.expect(0), 2));
    }

    @Test
    public void b_listsTheBlockedUsersAndUnblocks() throws Exception {
        Phone.press("LEFT");
        Phone.homeMenu();
        Phone.choose("Settings");
        Phone.choose("Blocked Users");
        // Mode 34 is the blocked list, whose first item is dave from a_.
        Phone.waitFor("the list", () -> Phone.menuMode() == 34);
        assertEquals("dave", Phone.call(Phone.menu(), "getItemLabel", 0));
        Phone.press("SOFT2", () -> Phone.menuMode() != 34);
        Phone.waitFor("the unblock done", () -> Phone.menuMode() == 0);
        assertEquals("dave sees alice online", 1, Peer.number(dave.expect(404), 2));
        dave.say("alice", "hello again");
        dave.expect(1);
    }

    @Test
    public void c_anEmptyBlockListIsSaid() throws Exception {
        Phone.backHome();
        Phone.homeMenu();
        Phone.choose("Settings");
        Phone.choose("Blocked Users");
        // b_ emptied the list, so mode 21 shows a message in place of a list.
        Phone.waitFor("the popup", () -> Phone.menuMode() == 21);
        assertEquals("Your block list is empty.", Phone.popupMessage());
    }
}
