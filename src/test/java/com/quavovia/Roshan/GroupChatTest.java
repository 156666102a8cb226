/*
 * Drives alice's phone through a group chat that bob starts, with the peers bob and dave signed in
 * on the gateway's port. The tests run in name order and each starts where the one before left
 * off. Test a turns the chat into a group by inviting dave, and b lists the members and backs out
 * to the chat. Test c sends a message carrying an inserted username, and d leaves the group. The
 * shared peers check what the gateway delivers, each with its own expect.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Packet;
import gateway.Peer;

/**
 * Group chat: Invite User turns a private chat into a group chat; its members; a message to all;
 * Insert Username in its text box; Close Chat leaves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest {
    /**
     * Signed in before the tests and closed after them; every packet check across the tests reads
     * from these two.
     */
    static Peer bob;
    static Peer dave;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
        dave = Peer.signIn(Phone.port, "dave", "dave1");
        // Bob's message opens a chat tab on alice's side; openChat waits for that single tab and
        // moves onto it.
        bob.say("alice", "Hi Alice");
        Phone.openChat();
    }

    @AfterClass
    public static void signOut() throws Exception {
        bob.close();
        dave.close();
    }

    /** The labels of the popup menu on screen. */
    static String menuLabels() {
        // Reads the popup's items by reflection, joins their labels with spaces and trims the
        // trailing one, so an empty menu gives "".
        Object m = Phone.menu();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < (Integer) Phone.call(m, "size"); i++) {
            b.append(Phone.call(m, "getItemLabel", i)).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void a_inviteTurnsTheChatIntoAGroupChat() throws Exception {
        Phone.chatMenu();
        Phone.choose("Invite User");
        // The online contacts with a username are offered.
        assertEquals("bob dave", menuLabels());
        Phone.choose("dave");
        // Dave's invitation has field 3 set to 2, the same value c checks on the group message,
        // and field 4 names the room: bob gets it as field 1 of a 750 packet, and the tab reports
        // it as its room name.
        Packet note = dave.expect(500);
        assertEquals(2, Peer.number(note, 3));
        assertTrue(Peer.text(note, 8), Peer.text(note, 8).startsWith("alice invited dave."));
        assertEquals(Peer.text(note, 4), Peer.text(bob.expect(750), 1));
        // The tab changes type only after the gateway answers, so this polls.
        Phone.waitFor("a group chat", () -> ((Integer) Phone.call(Phone.tab(0), "getChatType")) == 2);
        assertEquals(Peer.text(note, 4), Phone.call(Phone.tab(0), "getRoomName"));
        Phone.waitFor("the note in the tab", () -> Phone.chatText(Phone.tab(0)).contains("alice invited dave."));
    }

    @Test
    public void b_membersAreListed() throws Exception {
        Phone.chatMenu();
        Phone.choose("View User's Profile");
        // The title tells the member list apart from the chat menu, which offers the same item.
        Phone.waitFor("the members", () -> Phone.menu() != null && "View User's Profile".equals(Phone.field(Phone.menu(), "title")));
        assertEquals("alice bob dave", menuLabels());
        // Back returns to the chat's menu, and Back again to the chat.
        Phone.pressCommand("SOFT1", "Back", () -> Phone.menuMode() == 29);
        Phone.pressCommand("SOFT1", "Back", () -> Phone.menuMode() == 0);
    }

    @Test
    public void c_insertUsernameAppendsTheNameAndTheMessageReachesAll() throws Exception {
        // Selecting in the chat opens the text box, and its Menu starts on Back, so two DOWNs
        // reach Insert Username.
        Phone.waitForChat();
        Phone.press("SELECT");
        Phone.type("Welcome");
        // The text box's Menu: Back, Insert Emoticon, Insert Username.
        Phone.press("SOFT1");
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor("the members", () -> Phone.menu() != null && "Emote Target".equals(Phone.field(Phone.menu(), "title")));
        Phone.choose("dave");
        Phone.waitFor("the text box", () -> Phone.current() instanceof TextBox);
        // The chosen name follows the typed text after one space.
        assertEquals("Welcome dave", ((TextBox) Phone.current()).getString());
        Phone.press("SOFT2");
        bob.expectMessage("Welcome dave");
        Packet got = dave.expectMessage("Welcome dave");
        assertEquals("Welcome dave", Peer.text(got, 8));
        assertEquals("alice", Peer.text(got, 2));
        assertEquals(2, Peer.number(got, 3));
    }

    @Test
    public void d_closeChatLeavesTheGroupChat() throws Exception {
        Phone.chatMenu();
        Phone.choose("Close Chat");
        // Leaving sends the remaining member a note, and the client drops the tab and returns home
        // (screen 10).
        bob.expectMessage("alice has left the group chat.");
        Phone.waitFor("no tab", () -> Phone.tabCount() == 0);
        Phone.waitForScreen(10);
    }
}
