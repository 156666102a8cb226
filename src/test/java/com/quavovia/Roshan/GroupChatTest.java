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
    static Peer bob;
    static Peer dave;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
        dave = Peer.signIn(Phone.port, "dave", "dave1");
        bob.say("alice", "Hi Alice");
        Phone.waitFor("Bob's tab", () -> ChatTest.tabCount() == 1);
        Phone.press("RIGHT");
        Phone.waitForScreen(6);
    }

    @AfterClass
    public static void signOut() throws Exception {
        bob.close();
        dave.close();
    }

    static Object tab() {
        return ChatTest.tab(0);
    }

    /** The next message (500) whose text starts so, skipping others. */
    static Packet said(Peer peer, String start) throws Exception {
        Packet p = peer.expect(500);
        while (!Peer.text(p, 8).startsWith(start)) {
            p = peer.expect(500);
        }
        return p;
    }

    /** The labels of the popup menu on screen. */
    static String menuLabels() {
        Object m = Phone.menu();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < (Integer) Phone.call(m, "size"); i++) {
            b.append(Phone.call(m, "getItemLabel", i)).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void a_inviteTurnsTheChatIntoAGroupChat() throws Exception {
        ChatTest.openMenu();
        Phone.choose("Invite User");
        // The online contacts with a username are offered.
        assertEquals("bob dave", menuLabels());
        Phone.choose("dave");
        Packet note = dave.expect(500);
        assertEquals(2, Peer.number(note, 3));
        assertTrue(Peer.text(note, 8), Peer.text(note, 8).startsWith("alice invited dave."));
        assertEquals(Peer.text(note, 4), Peer.text(bob.expect(750), 1));
        Phone.waitFor("a group chat", () -> ((Integer) Phone.call(tab(), "getChatType")) == 2);
        assertEquals(Peer.text(note, 4), Phone.call(tab(), "getRoomName"));
        Phone.waitFor("the note in the tab", () -> ChatTest.text(tab()).contains("alice invited dave."));
    }

    @Test
    public void b_membersAreListed() throws Exception {
        ChatTest.openMenu();
        Phone.choose("View User's Profile");
        Phone.waitFor("the members", () -> Phone.menu() != null && "View User's Profile".equals(Phone.field(Phone.menu(), "title")));
        assertEquals("alice bob dave", menuLabels());
        // Back returns to the chat's menu, and Back again to the chat.
        ChatTest.soft("Back", () -> (Integer) Phone.call(Phone.canvas(), "getMenuMode") == 29);
        ChatTest.soft("Back", () -> (Integer) Phone.call(Phone.canvas(), "getMenuMode") == 0);
    }

    @Test
    public void c_insertUsernameAppendsTheNameAndTheMessageReachesAll() throws Exception {
        ChatTest.waitForChat();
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
        assertEquals("Welcome dave", ((TextBox) Phone.current()).getString());
        Phone.press("SOFT2");
        said(bob, "Welcome dave");
        Packet got = said(dave, "Welcome");
        assertEquals("Welcome dave", Peer.text(got, 8));
        assertEquals("alice", Peer.text(got, 2));
        assertEquals(2, Peer.number(got, 3));
    }

    @Test
    public void d_closeChatLeavesTheGroupChat() throws Exception {
        ChatTest.openMenu();
        Phone.choose("Close Chat");
        said(bob, "alice has left the group chat.");
        Phone.waitFor("no tab", () -> ChatTest.tabCount() == 0);
        Phone.waitForScreen(10);
    }
}
