package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Peer;

/** Add Contact (screen 3): a user of the client's own network, a mobile number, and the other IM networks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddContactTest {
    static Peer carol;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.login("bob", "bob1");
        carol = Peer.signIn(Phone.port, "carol", "carol1");
    }

    @AfterClass
    public static void signOut() throws Exception {
        carol.close();
    }

    /** The contact tree as the user sees it: one row each, groups in brackets, contacts by name. */
    static String rows() {
        Object t = Phone.field(Phone.canvas(), "contactTree");
        StringBuilder b = new StringBuilder();
        int n = (Integer) Phone.call(t, "size");
        for (int i = 0; i < n; i++) {
            Object e = Phone.call(t, "getEntry", i);
            int kind = (Integer) Phone.field(e, "kind");
            b.append(kind == 0 ? "[" + Phone.field(e, "url") + "]" : kind == 1 ? String.valueOf(Phone.field(e, "title")) : "#" + kind).append('\n');
        }
        return b.toString();
    }

    /** The entry of the tree whose title (contact) or name (group) is this, or null. */
    static Object entry(String name) {
        Object t = Phone.field(Phone.canvas(), "contactTree");
        int n = (Integer) Phone.call(t, "size");
        for (int i = 0; i < n; i++) {
            Object e = Phone.call(t, "getEntry", i);
            if (name.equals(Phone.field(e, "title")) || name.equals(Phone.field(e, "url")) && (Integer) Phone.field(e, "kind") == 0) {
                return e;
            }
        }
        return null;
    }

    /** Moves the tree's cursor to the entry with this name. */
    static void cursorTo(String name) {
        Object t = Phone.field(Phone.canvas(), "contactTree");
        Object target = entry(name);
        for (int tries = 0; tries < 30 && Phone.call(t, "getEntry", Phone.call(t, "getCursor")) != target; tries++) {
            int at = (Integer) Phone.call(t, "getCursor");
            int n = (Integer) Phone.call(t, "size");
            int want = -1;
            for (int i = 0; i < n; i++) {
                if (Phone.call(t, "getEntry", i) == target) {
                    want = i;
                }
            }
            Phone.press(want < at ? "UP" : "DOWN");
        }
        if (Phone.call(t, "getEntry", Phone.call(t, "getCursor")) != target) {
            throw new AssertionError("cannot reach " + name + " in\n" + rows());
        }
    }

    /** Signs in a user whose account is not activated: Remind me later on the activation screen, then home. */
    static void loginNotActivated(String user, String password) {
        if (Phone.screen() == 43) {
            Phone.press("SELECT");
        }
        Phone.waitForScreen(15);
        Phone.waitFor("the login form", () -> Phone.field(Phone.canvas(), "currentForm") != null
                && (Integer) Phone.field(Phone.field(Phone.canvas(), "currentForm"), "type") == 15);
        Object form = Phone.field(Phone.canvas(), "currentForm");
        // Once signed in, the form comes back with the saved username and password, on Login.
        if ("Username".equals(Phone.call(form, "getItemLabel", Phone.call(form, "getSelectedIndex")))) {
            Phone.enter(user);
            Phone.press("DOWN");
            Phone.enter(password);
        }
        Phone.focus("Login");
        Phone.press("SELECT");
        Phone.waitForScreen(41);
        Phone.waitFor("the activation form", () -> (Integer) Phone.field(Phone.field(Phone.canvas(), "currentForm"), "type") == 41);
        Phone.focus("Remind me later");
        Phone.press("SELECT");
        // A contact request waiting for the user is shown (screen 8) as soon as home is reached.
        for (int tries = 0; Phone.screen() != 10 && Phone.screen() != 8 && tries < 40; tries++) {
            Phone.pause(500);
            if (Phone.screen() != 10 && menuMode() == 20) {
                Phone.press("SOFT2");
            }
        }
        Phone.waitFor("home", () -> Phone.screen() == 10 || Phone.screen() == 8);
    }

    /** The text of the popup on screen (error or info). */
    static String popupText() {
        return String.valueOf(Phone.field(Phone.menu(), "message"));
    }

    static int menuMode() {
        return (Integer) Phone.call(Phone.canvas(), "getMenuMode");
    }

    /**
     * On home, presses the Menu soft key. The canvas takes its soft keys off and puts them back on
     * every frame, so a press that falls between the two is lost: it is pressed again then.
     */
    static void menu() {
        Phone.waitForScreen(10);
        pressUntilMenu();
    }

    /** Presses a soft key until the condition holds (a press lost between two frames is pressed again). */
    static void soft(String key, BooleanSupplier done) {
        for (int tries = 0; tries < 10 && !done.getAsBoolean(); tries++) {
            Phone.press(key);
            for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
                Phone.pause(50);
            }
        }
    }

    /** Presses the Menu soft key until a menu is open. */
    static void pressUntilMenu() {
        for (int tries = 0; tries < 10 && Phone.menu() == null; tries++) {
            Phone.press("SOFT2");
            for (int i = 0; i < 10 && Phone.menu() == null; i++) {
                Phone.pause(50);
            }
        }
    }

    /** From home: Menu, Add Contact, and the contact type chooser (screen 3). */
    static void openAddContact() {
        menu();
        Phone.choose("Add Contact");
        Phone.waitForScreen(3);
    }

    /** On the type chooser, the first type (the client's own network), which opens screen 4. */
    static void ownNetwork() {
        Object form = Phone.field(Phone.canvas(), "currentForm");
        for (int i = -1; i != (Integer) Phone.call(form, "getSelectedIndex"); ) {
            i = (Integer) Phone.call(form, "getSelectedIndex");
            Phone.press("UP");
        }
        Phone.press("SELECT");
        Phone.waitForScreen(4);
    }

    /** Closes popups and steps Back until the home screen. */
    static void home() {
        for (int tries = 0; (Phone.screen() != 10 || menuMode() != 0) && tries < 6; tries++) {
            Phone.press("SOFT1");
        }
        Phone.waitForScreen(10);
    }

    @Test
    public void a_addsAUserOfTheOwnNetworkToTheChosenGroupAndTheUserIsAsked() throws Exception {
        openAddContact();
        ownNetwork();
        Phone.enter("carol");
        Phone.focus("Continue");
        Phone.press("SELECT");
        Phone.choose("Family");
        Phone.waitFor("Carol in the tree", () -> entry("Carol Chen") != null);
        Phone.waitForScreen(10);
        assertTrue(rows(), rows().contains("[Family]\nCarol Chen\n"));
        assertEquals("carol", Phone.field(entry("Carol Chen"), "description"));
        assertEquals("bob", Peer.text(carol.expect(412), 1));
    }

    @Test
    public void b_addsAMobileNumberWithItsDisplayName() throws Exception {
        openAddContact();
        Phone.focus("Mobile Number");
        Phone.press("SELECT");
        Phone.type("+15550177");
        Phone.press("SOFT2");
        Phone.type("Uncle Ray");
        Phone.press("SOFT2");
        Phone.choose("Friends");
        Phone.waitFor("Uncle Ray in the tree", () -> entry("Uncle Ray") != null);
        Phone.waitForScreen(10);
        assertTrue(rows(), rows().contains("[Friends]\nAlice\nUncle Ray\n"));
        assertEquals("+15550177", Phone.field(entry("Uncle Ray"), "name"));
    }

    @Test
    public void c_addsAContactOnEachOtherImNetwork() throws Exception {
        String[][] nets = {{"MSN", "ray@msn.example", "hint"}, {"Yahoo!", "ray_y", "subtitle"},
            {"Google Talk", "ray@gtalk.example", "value"}, {"AIM", "rayaim", "prompt"}};
        for (String[] net : nets) {
            openAddContact();
            Phone.focus(net[0]);
            Phone.press("SELECT");
            Phone.type(net[1]);
            Phone.press("SOFT2");
            Phone.waitFor(net[1] + " in the tree", () -> entry(net[1]) != null);
            Phone.waitForScreen(10);
            assertEquals(net[0], net[1], Phone.field(entry(net[1]), net[2]));
        }
    }

    @Test
    public void d_anEmptyUsernameIsRefusedByTheForm() throws Exception {
        openAddContact();
        ownNetwork();
        Phone.focus("Continue");
        Phone.press("SELECT");
        assertEquals(21, menuMode());
        assertTrue(popupText(), popupText().endsWith("Username is required."));
        home();
    }

    @Test
    public void e_anUnknownUserIsRefusedByTheServer() throws Exception {
        openAddContact();
        ownNetwork();
        Phone.enter("zed");
        Phone.focus("Continue");
        Phone.press("SELECT");
        Phone.choose("Friends");
        Phone.waitFor("the error", () -> menuMode() == 21);
        assertEquals("There is no user zed.", popupText());
        home();
        assertEquals(null, entry("zed"));
    }
}
