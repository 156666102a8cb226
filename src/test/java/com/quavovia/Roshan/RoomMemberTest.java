/*
 * Exercises the member actions in a chat room's menu, with alice on the client and bob as a
 * scripted second session. Setup joins both users to Lobby, bob entering by sending a 703 packet
 * that names the room. Most tests end by waiting for Lobby's chat, so the next test can open the
 * chat menu again. Tests run in name order and build on each other: d finds the private message
 * that c sent in bob's tab, and mute and kick change bob's standing for the tests that follow. h
 * and i move to Music, where alice is no admin.
 */
package com.quavovia.Roshan;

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
        Phone.signIn("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
        Phone.openRoomList();
        Phone.choose("More Rooms");
        // The room list opens on its first page; the test waits for menu mode 7 with that title
        // before choosing.
        Phone.waitForMenu(7, "Chat Rooms (1/2)");
        Phone.choose("Lobby");
        Phone.waitForChat("Lobby", "Welcome to Lobby");
        // Field 1 carries the room name. The join line in the chat confirms that the server passed
        // bob's entry on to alice.
        bob.send(Peer.packet(703).str(1, "Lobby"));
        Phone.waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void a_roomInfoLinkShowsTheRoomsMembers() {
        Phone.chatMenu();
        Phone.choose("Room info");
        Phone.waitForScreen(48);
        // Runs of spaces in the page text are collapsed to one before matching, so line layout
        // does not matter. The 2/40 count relies on bob having joined during setup.
        Phone.waitFor("the room's page", () -> Phone.pageText().replaceAll(" +", " ").contains("Lobby Say hello to everyone Owner: alice, 2/40 users alice (admin) bob"));
        Phone.press("SOFT2", () -> Phone.menuMode() == 38);
        Phone.choose("Close Window");
        Phone.waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void b_viewProfileOfAMemberOpensTheirPage() {
        Phone.chatMenu();
        Phone.choose("View User's Profile");
        Phone.waitForMenu(33, "View User's Profile");
        Phone.choose("bob");
        Phone.waitForScreen(44);
        Phone.waitFor("bob's page", () -> "Bob Brown".equals(Phone.get("unnamed.ScrollableHtmlPage", "title")));
        Phone.press("SOFT2", () -> Phone.menuMode() == 38);
        Phone.choose("Close Window");
        Phone.waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void c_privateChatWithAMemberReachesThem() throws Exception {
        Phone.chatMenu();
        Phone.choose("Private Chat");
        Phone.waitForMenu(31, "Private Chat");
        // Row 0 of the Private Chat menu is the Enter Username entry that d uses.
        assertEquals("Enter Username", Phone.call(Phone.menu(), "getItemLabel", 0));
        Phone.choose("bob");
        Phone.waitFor("bob's tab", () -> Phone.tabNames().contains("bob"));
        Phone.waitForChat("bob", "");
        Phone.write("just between us");
        // bob's session waits for the text. Field 3 of the packet it gets must be 1, and field 2
        // must be the sender, alice.
        gateway.Packet p = bob.expectMessage("just between us");
        assertEquals(1, Peer.number(p, 3));
        assertEquals("alice", Peer.text(p, 2));
        Phone.press("LEFT");
        Phone.waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void d_aTypedUsernameOpensAPrivateChatOnlyWithARoomMember() throws Exception {
        Phone.chatMenu();
        Phone.choose("Private Chat");
        Phone.waitForMenu(31, "Private Chat");
        Phone.choose("Enter Username");
        Phone.type("Carol");
        Phone.press("SOFT2");
        // The name Carol is not a member of Lobby, so the name box must stay current instead of
        // opening a tab. BOB in capitals then opens bob's tab, which shows c's message.
        assertTrue(Phone.current() != Phone.canvas());
        Phone.type("BOB");
        Phone.press("SOFT2");
        Phone.waitForChat("bob", "alice: just between us");
        // No tab may exist under either spelling of Carol.
        assertEquals(-1, Phone.tabNames().indexOf("Carol"));
        assertEquals(-1, Phone.tabNames().indexOf("carol"));
        Phone.press("LEFT");
        Phone.waitForChat("Lobby", "bob has entered the room.");
    }

    @Test
    public void e_insertUsernamePutsAMembersNameInTheMessage() throws Exception {
        Phone.pressCommand("SOFT1", "Write", () -> Phone.current() != Phone.canvas());
        Phone.type("hello");
        // SOFT1 in the message box opens its commands. Two DOWNs and SELECT pick the entry that
        // opens the Emote Target member list.
        Phone.press("SOFT1");
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitForMenu(33, "Emote Target");
        Phone.choose("bob");
        Phone.waitFor("the message box back", () -> Phone.current() != Phone.canvas());
        // The chosen name is added after a space to what was typed, giving "hello bob", and SOFT2
        // then sends it.
        assertEquals("hello bob", Phone.call(Phone.current(), "getString"));
        Phone.press("SOFT2");
        bob.expectMessage("hello bob");
    }

    @Test
    public void f_muteSilencesAMemberAndUnmuteLetsThemSpeak() throws Exception {
        Phone.chatMenu();
        Phone.choose("Mute User");
        Phone.waitForMenu(42, "Mute User");
        // The mute list marks alice with the (Admin) suffix; her row is found with menuIndex and
        // read through the item's suffix field.
        assertEquals("(Admin)", Phone.field(Phone.invoke(Phone.menu(), "item", Phone.menuIndex("alice")), "suffix"));
        Phone.choose("bob");
        Phone.waitForChat("Lobby", "bob was muted by alice.");
        // bob speaks in Lobby with a 500 packet. While he is muted, the server answers him with a
        // 0 packet whose field 2 holds the refusal.
        bob.send(Peer.packet(500).b(1, 1).str(2, "bob").b(3, 3).str(4, "Lobby").sh(6, 1).str(8, "let me speak"));
        assertEquals("You are muted in Lobby.", Peer.text(bob.expect(0), 2));
        Phone.chatMenu();
        Phone.choose("Mute User");
        Phone.waitForMenu(42, "Mute User");
        // Once bob is muted, his row reads (Un-mute), so choosing him again lifts the mute.
        assertEquals("(Un-mute)", Phone.menuValue("bob"));
        Phone.choose("bob");
        Phone.waitForChat("Lobby", "bob was unmuted by alice.");
        bob.send(Peer.packet(500).b(1, 1).str(2, "bob").b(3, 3).str(4, "Lobby").sh(6, 1).str(8, "thanks"));
        Phone.waitForChat("Lobby", "bob: thanks");
    }

    @Test
    public void g_kickPutsAMemberOutOfTheRoom() throws Exception {
        Phone.chatMenu();
        Phone.choose("Kick User");
        Phone.waitForMenu(30, "Kick User");
        Phone.choose("bob");
        Phone.waitForChat("Lobby", "bob was kicked by alice.");
        bob.expectMessage("You were kicked from Lobby by alice.");
        Phone.chatMenu();
        Phone.choose("Kick User");
        Phone.waitForMenu(30, "Kick User");
        // After the kick bob is no longer in the room, so the kick list has no row for him.
        assertEquals(-1, Phone.menuIndex("bob"));
        // Back to the chat's menu, and Back again to the chat.
        Phone.press("SOFT1", () -> Phone.menuMode() == 29);
        Phone.press("SOFT1", () -> Phone.menuMode() == 0);
    }

    @Test
    public void h_kickByAMemberWhoIsNoAdminIsRefused() throws Exception {
        // bob enters Music before alice opens it from the list, so he is in its kick list.
        bob.send(Peer.packet(703).str(1, "Music"));
        Phone.openRoomList();
        Phone.choose("More Rooms");
        Phone.waitForMenu(7, "Chat Rooms (1/2)");
        Phone.choose("Music");
        Phone.waitForChat("Music", "Welcome to Music");
        Phone.chatMenu();
        Phone.choose("Kick User");
        Phone.waitForMenu(30, "Kick User");
        Phone.choose("bob");
        // Menu mode 21 is awaited with no title check; the refusal is read from the popup's
        // message.
        Phone.waitForMenu(21, null);
        assertEquals("Only the admins of Music can kick users.", Phone.field(Phone.menu(), "message"));
    }

    @Test
    public void i_aMessageTheRoomRefusesShowsItsErrorInTheRoomsChat() throws Exception {
        // h leaves the refusal popup open, and SOFT1 closes it before the chat can be used.
        Phone.press("SOFT1", () -> Phone.menuMode() == 0);
        // bob mutes alice in Music with a 709 packet naming the room and the user. alice's next
        // line then comes back as an error in Music's chat.
        bob.send(Peer.packet(709).str(1, "Music").str(2, "alice"));
        Phone.waitForChat("Music", "alice was muted by bob.");
        Phone.write("anyone here?");
        Phone.waitForChat("Music", "Error: You are muted in Music.");
    }
}
