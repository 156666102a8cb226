package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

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
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    @Test
    public void a_moreRoomsPagesThroughAllRooms() {
        openRoomList();
        Phone.choose("More Rooms");
        waitForMenu(7, "Chat Rooms (1/2)");
        assertEquals("(0/40)", value("Lobby"));
        Phone.choose("Next");
        waitForMenu(7, "Chat Rooms (2/2)");
        assertEquals(1, index("Singapore"));
        Phone.choose("Previous");
        waitForMenu(7, "Chat Rooms (1/2)");
        assertEquals(0, index("Lobby"));
    }

    @Test
    public void b_searchListsTheMatchingRooms() {
        openRoomList();
        Phone.choose("Search");
        Phone.waitForScreen(34);
        top("Room Name");
        Phone.enter("owl");
        Phone.focus("Search");
        Phone.press("SELECT");
        waitForMenu(20, null);
        assertEquals("1 room(s) match \"owl\".", Phone.field(Phone.menu(), "message"));
        pressUntil("SOFT2", "the list of found rooms", () -> mode() == 7);
        assertEquals("Chat Rooms (1/1)", Phone.field(Phone.menu(), "title"));
        assertEquals(0, index("Night Owls"));
        assertEquals(-1, index("Lobby"));
    }

    @Test
    public void c_searchWithNoMatchSaysSoAndBackShowsTheRoomList() {
        openRoomList();
        Phone.choose("Search");
        Phone.waitForScreen(34);
        top("Room Name");
        Phone.enter("zzz");
        Phone.focus("Search");
        Phone.press("SELECT");
        waitForMenu(21, null);
        assertEquals("No chat rooms found.", Phone.field(Phone.menu(), "message"));
        pressUntil("SOFT1", "the room list", () -> mode() == 7);
        assertEquals("Chat Rooms", Phone.field(Phone.menu(), "title"));
        assertTrue(index("Create Room") >= 0);
    }

    @Test
    public void d_searchWithAnEmptyRoomNameIsRefusedByTheForm() {
        openRoomList();
        Phone.choose("Search");
        Phone.waitForScreen(34);
        top("Room Name");
        Phone.enter("");
        Phone.focus("Search");
        Phone.press("SELECT");
        waitForMenu(21, null);
        assertEquals("Room Name is required.", Phone.field(Phone.menu(), "message"));
    }

    @Test
    public void e_createRoomOpensItsChat() {
        openRoomList();
        Phone.choose("Create Room");
        Phone.waitForScreen(11);
        top("New room name");
        Phone.enter("Chess Club");
        Phone.focus("Create");
        Phone.press("SELECT");
        Phone.waitForScreen(6);
        waitForChat("Chess Club", "Welcome to Chess Club");
    }

    @Test
    public void f_createAnExistingRoomIsRefused() {
        openRoomList();
        Phone.choose("Create Room");
        Phone.waitForScreen(11);
        top("New room name");
        Phone.enter("lobby");
        Phone.focus("Create");
        Phone.press("SELECT");
        waitForMenu(21, null);
        assertEquals("The room Lobby already exists.", Phone.field(Phone.menu(), "message"));
    }

    @Test
    public void g_recentRoomsAreListedAndAJoinedRoomCarriesMessagesBothWays() throws Exception {
        openRoomList();
        assertEquals("(1/25)", value("Chess Club"));
        Phone.choose("More Rooms");
        waitForMenu(7, "Chat Rooms (1/2)");
        Phone.choose("Lobby");
        Phone.waitForScreen(6);
        waitForChat("Lobby", "Welcome to Lobby");
        bob.send(Peer.packet(703).str(1, "Lobby"));
        bob.send(Peer.packet(500).b(1, 1).str(2, "bob").b(3, 3).str(4, "Lobby").sh(6, 1).str(8, "hello from bob"));
        waitForChat("Lobby", "bob: hello from bob");
        write("hi bob");
        gateway.Packet p = expect(bob, "hi bob");
        assertEquals("alice", Peer.text(p, 2));
        assertEquals(3, Peer.number(p, 3));
        assertEquals("Lobby", Peer.text(p, 4));
    }

    @Test
    public void h_leaveRoomClosesItsChatAndTellsTheRoom() throws Exception {
        chatMenu();
        Phone.choose("Leave Room");
        Phone.waitFor("the Lobby tab closed", () -> !tabs().contains("Lobby"));
        expect(bob, "alice has left the room.");
    }

    @Test
    public void i_createRoomHelpShowsTheGatewaysHelpText() {
        openRoomList();
        Phone.choose("Create Room");
        Phone.waitForScreen(11);
        top("Help?");
        Phone.press("SELECT");
        Phone.waitForScreen(12);
        Object form = Phone.field(Phone.canvas(), "alertForm");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < (Integer) Phone.call(form, "itemCount"); i++) {
            text.append(Phone.call(form, "getItemLabel", i)).append(' ');
        }
        assertTrue(text.toString(), text.toString().contains("You become the room's admin and can kick and mute users in it."));
    }

    // ---- helpers ----

    /** Back to the Friends tab of the home screen, with no menu open. */
    static void home() {
        Phone.waitFor("home", () -> {
            if (Phone.screen() == 10 && mode() == 0) {
                return true;
            }
            Phone.press(mode() == 20 ? "SOFT2" : Phone.screen() == 6 && mode() == 0 ? "LEFT" : "SOFT1");
            return false;
        });
    }

    /** FIRE on the "Chat Rooms" row of the home screen, which opens the (recent) room list. */
    static void openRoomList() {
        home();
        Object tree = Phone.field(Phone.canvas(), "contactTree");
        for (int i = 0; i < 20 && kind(tree) != 3; i++) {
            Phone.press(i < 10 ? "UP" : "DOWN");
        }
        Phone.press("SELECT");
        waitForMenu(7, "Chat Rooms");
    }

    /** In the form on screen, moves up to the first item and then to the one with this label. */
    static void top(String label) {
        Object form = Phone.field(Phone.canvas(), "currentForm");
        for (int i = 0; i < 5 && (Integer) Phone.call(form, "getSelectedIndex") > 0; i++) {
            Phone.press("UP");
        }
        Phone.focus(label);
    }

    static int kind(Object tree) {
        return (Integer) Phone.field(Phone.call(tree, "getEntry", Phone.call(tree, "getCursor")), "kind");
    }

    static int mode() {
        return (Integer) Phone.call(Phone.canvas(), "getMenuMode");
    }

    /** Waits for the popup menu of this mode (and title, if given) to be on screen. */
    static void waitForMenu(int mode, String title) {
        Phone.waitFor("menu " + mode + " " + title, () -> mode() == mode && Phone.menu() != null
                && (title == null || title.equals(Phone.field(Phone.menu(), "title"))));
    }

    static int index(String label) {
        Object m = Phone.menu();
        for (int i = 0; i < (Integer) Phone.call(m, "size"); i++) {
            if (label.equals(Phone.call(m, "getItemLabel", i))) {
                return i;
            }
        }
        return -1;
    }

    static String value(String label) {
        return (String) Phone.call(Phone.menu(), "getItemValue", index(label));
    }

    /** The names of the open chat tabs. */
    static Vector tabs() {
        Object list = Phone.field(Phone.canvas(), "contactList");
        Vector names = new Vector();
        for (int i = 0; ; i++) {
            Object tab;
            try {
                tab = Phone.call(list, "getItem", i);
            } catch (RuntimeException e) {
                return names;
            }
            if (tab == null) {
                return names;
            }
            names.addElement(title(tab));
        }
    }

    /** A tab's room name, or its contact's name. */
    static Object title(Object tab) {
        Object room = Phone.call(tab, "getRoomName");
        return room != null ? room : Phone.call(tab, "getName");
    }

    /** What the selected chat tab shows, its lines joined by spaces. */
    static String chatText() {
        Object list = Phone.field(Phone.canvas(), "contactList");
        Object tab = Phone.call(list, "getItem", Phone.call(list, "getSelectedIndex"));
        StringBuffer text = new StringBuffer();
        Vector lines = (Vector) Phone.field(tab, "lines");
        synchronized (tab) {
            for (int i = 0; i < lines.size(); i++) {
                Vector line = (Vector) lines.elementAt(i);
                for (int j = 0; j < line.size(); j++) {
                    if (line.elementAt(j) instanceof String) {
                        text.append(line.elementAt(j));
                    }
                }
                text.append(' ');
            }
        }
        return text.toString().replaceAll(" +", " ");
    }

    /** Waits until the chat tab on screen is this one and shows this text. */
    static void waitForChat(String name, String text) {
        Phone.waitFor(name + " showing " + text, () -> {
            Object list = Phone.field(Phone.canvas(), "contactList");
            if (Phone.screen() != 6 || (Integer) Phone.call(list, "getSelectedIndex") < 0) {
                return false;
            }
            Object tab = Phone.call(list, "getItem", Phone.call(list, "getSelectedIndex"));
            return name.equals(title(tab)) && chatText().contains(text);
        });
    }

    /** Menu, in the chat tab on screen: opens the per-chat menu. */
    static void chatMenu() {
        pressUntil("SOFT2", "the chat menu", () -> mode() == 29);
    }

    /**
     * Presses a soft key until the condition holds: the canvas re-adds its soft keys on each
     * frame, so a press can fall between two frames and be lost.
     */
    static void pressUntil(String key, String what, java.util.function.BooleanSupplier condition) {
        Phone.waitFor(what, () -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            Phone.press(key);
            return false;
        });
    }

    /** Write, the message, Send: from the chat tab on screen. */
    static void write(String text) {
        pressUntil("SOFT1", "the message box", () -> Phone.current() != Phone.canvas());
        Phone.type(text);
        Phone.press("SOFT2");
        Phone.waitFor("the chat back", () -> Phone.current() == Phone.canvas());
    }

    /** The next message (500) to the peer with this text, skipping others. */
    static gateway.Packet expect(Peer peer, String text) throws Exception {
        while (true) {
            gateway.Packet p = peer.expect(500);
            if (text.equals(Peer.text(p, 8))) {
                return p;
            }
        }
    }
}
