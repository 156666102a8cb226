package com.quavovia.Roshan;

import static com.quavovia.Roshan.ChatRoomTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Peer;

/**
 * In a chat room, the chat menu's member jobs: view a member's profile, private chat, insert a
 * member's name, mute and un-mute, kick; alice is the admin of Lobby (its owner in
 * stubs/data/rooms.txt) and bob, the Peer, a member. In Music, bob's room, alice is no admin.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomMemberTest {
    static Peer bob;

    @BeforeClass
    public static void joinLobby() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
        openRoomList();
        Phone.choose("More Rooms");
        waitForMenu(7, "Chat Rooms (1/2)");
        Phone.choose("Lobby");
        waitForChat("Lobby", "Welcome to Lobby");
        bob.send(Peer.packet(703).str(1, "Lobby"));
        waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void a_roomInfoLinkShowsTheRoomsMembers() {
        chatMenu();
        Phone.choose("Room info");
        Phone.waitForScreen(48);
        Phone.waitFor("the room's page", () -> pageText().contains("Lobby Say hello to everyone Owner: alice, 2/40 users alice (admin) bob"));
        pressUntil("SOFT2", "the page menu", () -> mode() == 38);
        Phone.choose("Close Window");
        waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void b_viewProfileOfAMemberOpensTheirPage() {
        chatMenu();
        Phone.choose("View User's Profile");
        waitForMenu(33, "View User's Profile");
        Phone.choose("bob");
        Phone.waitForScreen(44);
        Phone.waitFor("bob's page", () -> "Bob Brown".equals(Phone.get("unnamed.ScrollableHtmlPage", "title")));
        pressUntil("SOFT2", "the page menu", () -> mode() == 38);
        Phone.choose("Close Window");
        waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void c_privateChatWithAMemberReachesThem() throws Exception {
        chatMenu();
        Phone.choose("Private Chat");
        waitForMenu(31, "Private Chat");
        assertEquals("Enter Username", Phone.call(Phone.menu(), "getItemLabel", 0));
        Phone.choose("bob");
        Phone.waitFor("bob's tab", () -> tabs().contains("bob"));
        waitForChat("bob", "");
        write("just between us");
        gateway.Packet p = expect(bob, "just between us");
        assertEquals(1, Peer.number(p, 3));
        assertEquals("alice", Peer.text(p, 2));
        Phone.press("LEFT");
        waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void d_aTypedUsernameOpensAPrivateChatOnlyWithARoomMember() throws Exception {
        chatMenu();
        Phone.choose("Private Chat");
        waitForMenu(31, "Private Chat");
        Phone.choose("Enter Username");
        Phone.type("Carol");
        Phone.press("SOFT2");
        assertTrue(Phone.current() != Phone.canvas());
        Phone.type("BOB");
        Phone.press("SOFT2");
        waitForChat("bob", "alice: just between us");
        assertEquals(-1, tabs().indexOf("Carol"));
        assertEquals(-1, tabs().indexOf("carol"));
        Phone.press("LEFT");
        waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void e_insertUsernamePutsAMembersNameInTheMessage() throws Exception {
        pressUntil("SOFT1", "the message box", () -> Phone.current() != Phone.canvas());
        Phone.type("hello");
        Phone.press("SOFT1");
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        waitForMenu(33, "Emote Target");
        Phone.choose("bob");
        Phone.waitFor("the message box back", () -> Phone.current() != Phone.canvas());
        assertEquals("hello bob", Phone.call(Phone.current(), "getString"));
        Phone.press("SOFT2");
        expect(bob, "hello bob");
    }

    @Test
    public void f_muteSilencesAMemberAndUnmuteLetsThemSpeak() throws Exception {
        chatMenu();
        Phone.choose("Mute User");
        waitForMenu(42, "Mute User");
        assertEquals("(Admin)", Phone.field(Phone.invoke(Phone.menu(), "item", index("alice")), "suffix"));
        Phone.choose("bob");
        waitForChat("Lobby", "bob was muted by alice.");
        bob.send(Peer.packet(500).b(1, 1).str(2, "bob").b(3, 3).str(4, "Lobby").sh(6, 1).str(8, "let me speak"));
        assertEquals("You are muted in Lobby.", Peer.text(bob.expect(0), 2));
        chatMenu();
        Phone.choose("Mute User");
        waitForMenu(42, "Mute User");
        assertEquals("(Un-mute)", value("bob"));
        Phone.choose("bob");
        waitForChat("Lobby", "bob was unmuted by alice.");
        bob.send(Peer.packet(500).b(1, 1).str(2, "bob").b(3, 3).str(4, "Lobby").sh(6, 1).str(8, "thanks"));
        waitForChat("Lobby", "bob: thanks");
    }

    @Test
    public void g_kickPutsAMemberOutOfTheRoom() throws Exception {
        chatMenu();
        Phone.choose("Kick User");
        waitForMenu(30, "Kick User");
        Phone.choose("bob");
        waitForChat("Lobby", "bob was kicked by alice.");
        expect(bob, "You were kicked from Lobby by alice.");
        chatMenu();
        Phone.choose("Kick User");
        waitForMenu(30, "Kick User");
        assertEquals(-1, index("bob"));
        pressUntil("SOFT1", "the chat", () -> mode() == 0);
    }

    @Test
    public void h_kickByAMemberWhoIsNoAdminIsRefused() throws Exception {
        bob.send(Peer.packet(703).str(1, "Music"));
        openRoomList();
        Phone.choose("More Rooms");
        waitForMenu(7, "Chat Rooms (1/2)");
        Phone.choose("Music");
        waitForChat("Music", "Welcome to Music");
        chatMenu();
        Phone.choose("Kick User");
        waitForMenu(30, "Kick User");
        Phone.choose("bob");
        waitForMenu(21, null);
        assertEquals("Only the admins of Music can kick users.", Phone.field(Phone.menu(), "message"));
    }

    @Test
    public void i_aMessageTheRoomRefusesShowsItsErrorInTheRoomsChat() throws Exception {
        pressUntil("SOFT1", "the chat", () -> mode() == 0);
        bob.send(Peer.packet(709).str(1, "Music").str(2, "alice"));
        waitForChat("Music", "alice was muted by bob.");
        write("anyone here?");
        waitForChat("Music", "Error: You are muted in Music.");
    }

    /** The texts of the page on screen, joined by spaces. */
    static String pageText() {
        StringBuffer text = new StringBuffer();
        java.util.Vector items = (java.util.Vector) Phone.get("unnamed.ScrollableHtmlPage", "items");
        for (int i = 0; items != null && i < items.size(); i++) {
            Object panel = Phone.field(items.elementAt(i), "textPanel");
            if (panel != null) {
                text.append(Phone.field(panel, "text")).append(' ');
            }
        }
        return text.toString().replaceAll(" +", " ");
    }
}
