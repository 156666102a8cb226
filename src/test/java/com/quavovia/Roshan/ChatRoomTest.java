package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Peer;

/**
 * Chat rooms from the home screen's "Chat Rooms" row: the room list and its pages, search,
 * create, join, messages both ways with a Peer in the room, and leave; with the form check and
 * the refusals they rest on. alice is signed in on the phone, bob is the Peer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRoomTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    /** From home: the room list, Search, the room name, Search. */
    static void searchRooms(String name) {
        Phone.openRoomList();
        Phone.choose("Search");
        Phone.waitForScreen(34);
        Phone.focus("Room Name");
        Phone.enter(name);
        Phone.select("Search");
    }

    /** From home: the room list, Create Room, the room name, Create. */
    static void createRoom(String name) {
        Phone.openRoomList();
        Phone.choose("Create Room");
        Phone.waitForScreen(11);
        Phone.focus("New room name");
        Phone.enter(name);
        Phone.select("Create");
    }

    @Test
    public void a_moreRoomsPagesThroughAllRooms() {
        // A fresh phone has no recent rooms: the cursor rests on More Rooms, not on the separator
        // above it, so Select at once opens the first page.
        Phone.homeMenu();
        Phone.choose("Open Chat Rooms");
        Phone.waitForMenu(7, "Chat Rooms");
        Phone.press("SELECT");
        Phone.waitForMenu(7, "Chat Rooms (1/2)");
        assertEquals("(0/40)", Phone.menuValue("Lobby"));
        Phone.choose("Next");
        Phone.waitForMenu(7, "Chat Rooms (2/2)");
        assertEquals(1, Phone.menuIndex("Singapore"));
        Phone.choose("Previous");
        Phone.waitForMenu(7, "Chat Rooms (1/2)");
        assertEquals(0, Phone.menuIndex("Lobby"));
    }

    @Test
    public void b_searchListsTheMatchingRooms() {
        searchRooms("owl");
        Phone.waitForMenu(20, null);
        assertEquals("1 room(s) match \"owl\".", Phone.field(Phone.menu(), "message"));
        Phone.press("SOFT2", () -> Phone.menuMode() == 7);
        assertEquals("Chat Rooms (1/1)", Phone.field(Phone.menu(), "title"));
        assertEquals(0, Phone.menuIndex("Night Owls"));
        assertEquals(-1, Phone.menuIndex("Lobby"));
    }

    @Test
    public void c_searchWithNoMatchSaysSoAndBackShowsTheRoomList() {
        searchRooms("zzz");
        Phone.waitForMenu(21, null);
        assertEquals("No chat rooms found.", Phone.field(Phone.menu(), "message"));
        Phone.press("SOFT1", () -> Phone.menuMode() == 7);
        assertEquals("Chat Rooms", Phone.field(Phone.menu(), "title"));
        assertTrue(Phone.menuIndex("Create Room") >= 0);
    }

    @Test
    public void d_searchWithAnEmptyRoomNameIsRefusedByTheForm() {
        searchRooms("");
        Phone.waitForMenu(21, null);
        assertEquals("Room Name is required.", Phone.field(Phone.menu(), "message"));
    }

    @Test
    public void e_createRoomOpensItsChat() {
        createRoom("Chess Club");
        Phone.waitForScreen(6);
        Phone.waitForChat("Chess Club", "Welcome to Chess Club");
    }

    @Test
    public void f_createAnExistingRoomIsRefused() {
        createRoom("lobby");
        Phone.waitForMenu(21, null);
        assertEquals("The room Lobby already exists.", Phone.field(Phone.menu(), "message"));
    }

    @Test
    public void g_recentRoomsAreListedAndAJoinedRoomCarriesMessagesBothWays() throws Exception {
        Phone.openRoomList();
        assertEquals("(1/25)", Phone.menuValue("Chess Club"));
        Phone.choose("More Rooms");
        Phone.waitForMenu(7, "Chat Rooms (1/2)");
        Phone.choose("Lobby");
        Phone.waitForScreen(6);
        Phone.waitForChat("Lobby", "Welcome to Lobby");
        bob.send(Peer.packet(703).str(1, "Lobby"));
        bob.send(Peer.packet(500).b(1, 1).str(2, "bob").b(3, 3).str(4, "Lobby").sh(6, 1).str(8, "hello from bob"));
        Phone.waitForChat("Lobby", "bob: hello from bob");
        Phone.write("hi bob");
        gateway.Packet p = bob.expectMessage("hi bob");
        assertEquals("alice", Peer.text(p, 2));
        assertEquals(3, Peer.number(p, 3));
        assertEquals("Lobby", Peer.text(p, 4));
    }

    @Test
    public void h_leaveRoomClosesItsChatAndTellsTheRoom() throws Exception {
        Phone.chatMenu();
        Phone.choose("Leave Room");
        Phone.waitFor("the Lobby tab closed", () -> !Phone.tabNames().contains("Lobby"));
        bob.expectMessage("alice has left the room.");
    }

    @Test
    public void i_recentRoomsLinkSendsTheRecentRoomsFromTheFirstParameter() {
        Phone.openRoomList();
        Phone.choose("Recent rooms status");
        Phone.waitForPage("Info");
        assertTrue(Phone.pageText(), Phone.pageText().contains("Lobby: "));
        assertFalse("an empty first room", Phone.pageText().contains("closed"));
        Phone.closeWindow();
    }
}
