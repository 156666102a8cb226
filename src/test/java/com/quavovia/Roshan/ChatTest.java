/*
 * Checks one-to-one chat between alice on the phone and bob, with dave joining in b_; both are
 * Peer connections. The tests run in name order and build on each other. a_ leaves Bob's tab at
 * index 0, b_ opens and closes Dave's tab beside it, and c_ closes bob's connection to see the
 * offline note and the refusal in that same tab. Sent text is verified from the peer's side in
 * field 8 of the packet of type 500, with the sender's name in field 2.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Peer;

/** One-to-one chat (two clients, signed in as two users, chat through the stand-in): tabs, close chat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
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

    @Test
    public void a_bobsMessageReachesAlicesTabAndHerReplyReachesBob() throws Exception {
        bob.say("alice", "Hi Alice");
        // bob's message opens a tab without any key being pressed.
        Phone.waitFor("a chat tab", () -> Phone.tabCount() == 1);
        assertEquals("Bob Brown: Hi Alice\n", Phone.chatText(Phone.tab(0)));
        // The new tab starts marked unread.
        assertEquals(Boolean.TRUE, Phone.call(Phone.tab(0), "hasUnread"));
        // RIGHT moves from the Friends tab to Bob's chat; Write, type, Send.
        Phone.press("RIGHT");
        Phone.waitForScreen(6);
        Phone.press("SELECT");
        Phone.type("Hello Bob");
        Phone.press("SOFT2");
        Phone.waitForScreen(6);
        gateway.Packet got = bob.expect(500);
        assertEquals("alice", Peer.text(got, 2));
        assertEquals("Hello Bob", Peer.text(got, 8));
        Phone.waitFor("the reply in the tab", () -> Phone.chatText(Phone.tab(0)).contains("Hello Bob"));
    }

    @Test
    public void b_chatFromTheContactListTabsAndCloseChat() throws Exception {
        // dave signs in only for this test and is closed in finally, so a failure does not leave
        // his connection open during c_.
        Peer dave = Peer.signIn(Phone.port, "dave", "dave1");
        try {
            // Back to the Friends tab, then to Dave (Work group) and FIRE: Chat opens his tab.
            Phone.press("LEFT");
            Phone.waitForScreen(10);
            // 7 moves the cursor to the last row, and UP from there lands on Dave.
            Phone.press("7");
            Phone.press("UP");
            assertEquals("Dave", Phone.cursorRow());
            // Waits until the entry under the cursor reports presence 1, because dave has only
            // just signed in.
            Phone.waitFor("Dave online", () -> ((Number) Phone.field(Phone.call(Phone.tree(), "getEntry", Phone.call(Phone.tree(), "getCursor")), "presence")).intValue() == 1);
            Phone.press("SELECT");
            Phone.waitForScreen(6);
            assertEquals(2, Phone.tabCount());
            // Dave's tab is added after Bob's, at index 1, and becomes the selected tab.
            assertEquals(1, Phone.call(Phone.tabs(), "getSelectedIndex"));
            Phone.press("SELECT");
            Phone.type("Hi Dave");
            Phone.press("SOFT2");
            gateway.Packet got = dave.expect(500);
            assertEquals("Hi Dave", Peer.text(got, 8));
            assertEquals("alice", Peer.text(got, 2));
            // LEFT and RIGHT switch tabs.
            Phone.press("LEFT");
            assertEquals(0, Phone.call(Phone.tabs(), "getSelectedIndex"));
            Phone.press("RIGHT");
            assertEquals(1, Phone.call(Phone.tabs(), "getSelectedIndex"));
            // Close Chat from the chat's menu removes Dave's tab.
            Phone.chatMenu();
            Phone.choose("Close Chat");
            Phone.waitFor("one tab", () -> Phone.tabCount() == 1);
            // Only Bob's tab remains, at index 0, which is where c_ looks.
            assertEquals("Bob Brown", Phone.call(Phone.tab(0), "getName"));
        } finally {
            dave.close();
        }
    }

    @Test
    public void c_whenBobHasGoneOfflineTheRefusalShowsInHisTabAndNobodyCanBeInvited() throws Exception {
        // Closing bob's connection makes the client post an offline note in his tab.
        bob.close();
        Phone.waitFor("the offline note", () -> Phone.chatText(Phone.tab(0)).contains("Bob Brown is offline"));
        Phone.waitForChat();
        Phone.press("SELECT");
        Phone.type("Still there?");
        Phone.press("SOFT2");
        // Newlines are stripped before matching, so the refusal still matches if it is split over
        // lines.
        Phone.waitFor("the refusal", () -> Phone.chatText(Phone.tab(0)).replace("\n", "").contains("Error: bob is offline. Send mail instead."));
        Phone.chatMenu();
        Phone.choose("Invite User");
        // With bob offline, Invite User gives a mode 21 popup titled Warning.
        Phone.waitFor("the warning", () -> Phone.menuMode() == 21);
        assertEquals("Warning", Phone.field(Phone.menu(), "title"));
    }
}
