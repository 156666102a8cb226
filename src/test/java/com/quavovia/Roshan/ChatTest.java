package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import gateway.Peer;

/** One-to-one chat (issue 4: two clients, signed in as two users, chat through the stand-in): tabs, close chat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    @AfterClass
    public static void signOut() throws Exception {
        bob.close();
    }

    static Object tabs() {
        return Phone.field(Phone.canvas(), "contactList");
    }

    static int tabCount() {
        return ((Vector) Phone.field(tabs(), "items")).size();
    }

    static Object tab(int i) {
        return Phone.call(tabs(), "getItem", i);
    }

    /** The text of a chat tab, one line per display line. */
    static String text(Object tab) {
        StringBuilder b = new StringBuilder();
        for (Object line : (Vector) Phone.field(tab, "lines")) {
            for (Object piece : (Vector) line) {
                if (piece instanceof String) {
                    b.append(piece);
                } else if (piece instanceof String[]) {
                    b.append(((String[]) piece)[0]);
                }
            }
            b.append('\n');
        }
        return b.toString();
    }

    /** The name of the soft key that shows the command with this label now, or null. */
    static String softKeyOf(String label) {
        for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
            SoftButton b = (SoftButton) o;
            if (b.getCommand() != null && label.equals(b.getCommand().getLabel())) {
                return b.getName();
            }
        }
        return null;
    }

    /**
     * Presses the soft key labelled so, once it shows that label (the canvas sets its soft keys
     * anew on each paint).
     */
    static void soft(String label) {
        String[] key = new String[1];
        Phone.waitFor("a soft key " + label, () -> (key[0] = softKeyOf(label)) != null);
        Phone.press(key[0]);
    }

    /**
     * Presses the soft key labelled so until the effect shows: the canvas removes and adds its
     * soft keys on every paint, so a press that lands in between finds no command and does nothing.
     */
    static void soft(String label, java.util.function.BooleanSupplier effect) {
        for (int tries = 0; tries < 5; tries++) {
            soft(label);
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                if (effect.getAsBoolean()) {
                    return;
                }
                Phone.pause(50);
            }
        }
        throw new AssertionError("the soft key " + label + " had no effect");
    }

    /** Waits until the chat on screen offers Write and Menu. */
    static void waitForChat() {
        Phone.waitForScreen(6);
        Phone.waitFor("Write", () -> softKeyOf("Write") != null);
    }

    /** Opens the chat's menu. */
    static void openMenu() {
        waitForChat();
        soft("Menu", () -> (Integer) Phone.call(Phone.canvas(), "getMenuMode") == 29);
    }

    @Test
    public void a_bobsMessageReachesAlicesTabAndHerReplyReachesBob() throws Exception {
        bob.say("alice", "Hi Alice");
        Phone.waitFor("a chat tab", () -> tabCount() == 1);
        assertEquals("Bob Brown: Hi Alice\n", text(tab(0)));
        assertEquals(Boolean.TRUE, Phone.call(tab(0), "hasUnread"));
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
        Phone.waitFor("the reply in the tab", () -> text(tab(0)).contains("Hello Bob"));
    }

    @Test
    public void b_chatFromTheContactListTabsAndCloseChat() throws Exception {
        Peer dave = Peer.signIn(Phone.port, "dave", "dave1");
        try {
            // Back to the Friends tab, then to Dave (Work group) and FIRE: Chat opens his tab.
            Phone.press("LEFT");
            Phone.waitForScreen(10);
            Phone.press("7");
            Phone.press("UP");
            assertEquals("Dave", ContactListTest.cursor());
            Phone.waitFor("Dave online", () -> ((Number) Phone.field(Phone.call(ContactListTest.tree(), "getEntry", Phone.call(ContactListTest.tree(), "getCursor")), "red")).intValue() == 1);
            Phone.press("SELECT");
            Phone.waitForScreen(6);
            assertEquals(2, tabCount());
            assertEquals(1, Phone.call(tabs(), "getSelectedIndex"));
            Phone.press("SELECT");
            Phone.type("Hi Dave");
            Phone.press("SOFT2");
            gateway.Packet got = dave.expect(500);
            assertEquals("Hi Dave", Peer.text(got, 8));
            assertEquals("alice", Peer.text(got, 2));
            // LEFT and RIGHT switch tabs.
            Phone.press("LEFT");
            assertEquals(0, Phone.call(tabs(), "getSelectedIndex"));
            Phone.press("RIGHT");
            assertEquals(1, Phone.call(tabs(), "getSelectedIndex"));
            // Close Chat from the chat's menu removes Dave's tab.
            openMenu();
            Phone.choose("Close Chat");
            Phone.waitFor("one tab", () -> tabCount() == 1);
            assertEquals("Bob Brown", Phone.call(tab(0), "getName"));
        } finally {
            dave.close();
        }
    }

    @Test
    public void c_whenBobHasGoneOfflineTheRefusalShowsInHisTabAndNobodyCanBeInvited() throws Exception {
        bob.close();
        Phone.waitFor("the offline note", () -> text(tab(0)).contains("Bob Brown is offline"));
        waitForChat();
        Phone.press("SELECT");
        Phone.type("Still there?");
        Phone.press("SOFT2");
        Phone.waitFor("the refusal", () -> text(tab(0)).replace("\n", "").contains("Error: bob is offline. Send mail instead."));
        openMenu();
        Phone.choose("Invite User");
        Phone.waitFor("the warning", () -> (Integer) Phone.call(Phone.canvas(), "getMenuMode") == 21);
        assertEquals("Warning", Phone.field(Phone.menu(), "title"));
    }
}
