/*
 * Exercises alice's accounts on other IM networks through Menu, Other IM. The helpers open a
 * network's sign-in menu (mode 24) and fill the setup form (screen 22). account reads the
 * gateway's own record of alice by reflection, so the tests check what the gateway stored as well
 * as what the screen shows. The tests run in name order: both a tests come before b, which edits
 * the MSN account that alice's data holds, and c removes it.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Objects;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Other IM: add, edit and remove an IM account, sign in and out of it (alice has MSN stored). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImAccountTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
    }

    /** From home: Menu, Other IM, the network, then an item of its sign-in menu. */
    static void imMenu(String network, String item) {
        // Each item is reached by pressing DOWN through the menu, so the labels must match
        // exactly.
        Phone.rowMenu("Chat Rooms", "Other IM");
        Phone.choose(network);
        Phone.waitFor("the sign-in menu", () -> Phone.menuMode() == 24);
        Phone.choose(item);
    }

    /** On the setup form (22): username, password, Save. */
    static void save(String user, String password) {
        // Each enter opens the focused field's text box, types into it and confirms.
        Phone.waitForScreen(22);
        Phone.focus("Username");
        Phone.enter(user);
        Phone.focus("Password");
        Phone.enter(password);
        Phone.select("Save");
    }

    /** Back from the setup form to the network's sign-in menu. */
    static void backToSignInMenu() {
        // SOFT1 is Back on the setup form; the wait ends only once the sign-in menu is shown
        // again.
        Phone.press("SOFT1", () -> Phone.menuMode() == 24);
    }

    /** The account alice has with the stand-in on this network (username, password), or null. */
    static String[] account(String net) {
        // The map's keys are lower-case network names ("yahoo", "msn"), not the menu labels; a
        // missing entry gives null, and the value holds the username, then the password.
        return (String[]) ((java.util.Map<?, ?>) Phone.field(Phone.user("alice"), "ims")).get(net);
    }

    @Test
    public void a_addedAccountSignsInAndOut() {
        imMenu("Yahoo!", "Add/Edit IM");
        Phone.waitForScreen(22);
        // A new form may hold null or an empty string, and both compare equal to "" here.
        assertEquals("", Objects.toString(Phone.formValue("Username"), ""));
        save("alice_y", "yahoo1");
        Phone.waitFor("the Yahoo! sign-in menu again", () -> Phone.menuMode() == 24);
        assertEquals("alice_y yahoo1", String.join(" ", account("yahoo")));
        // Item 4 of the sign-in menu is the one the message names; a stored account enables it.
        assertFalse("Remove IM is offered once stored", (Boolean) Phone.call(Phone.menu(), "isItemDisabled", 4));
        Phone.choose("Sign In");
        // The client sets this static flag on MainCanvas2 once the gateway accepts the sign-in.
        Phone.waitFor("signed in", () -> (Boolean) Phone.get("com.quavovia.Roshan.MainCanvas2", "yahooAvailable"));
        Phone.waitForHome();
        imMenu("Yahoo!", "Sign Out");
        assertEquals("Yahoo!: You signed out of Yahoo!.", Phone.popup());
        assertFalse((Boolean) Phone.get("com.quavovia.Roshan.MainCanvas2", "yahooAvailable"));
        Phone.backHome();
    }

    @Test
    public void a_msnContactsAreOnlineWhileSignedInAndTakeAChat() {
        imMenu("MSN", "Sign In");
        // The entry holds 99 while MSN is signed out, as the end of this test checks, so any other
        // value means the contact came online.
        Phone.waitFor("Dave online on MSN", () -> (Byte) Phone.field(Phone.entry("Dave"), "msnStatus") != 99);
        Phone.rowMenu("Dave", "Chat");
        Phone.waitForChat();
        Phone.write("hello on msn");
        // The gateway prints each IM message it does not pass on, and Phone.log captures that
        // output.
        Phone.waitFor("the line in the gateway's log", () -> Phone.logged("to MSN contact dave@example.com (not delivered: stand-in): hello on msn"));
        Phone.backHome();
        imMenu("MSN", "Sign Out");
        assertEquals("MSN: You signed out of MSN.", Phone.popup());
        assertEquals((byte) 99, Phone.field(Phone.entry("Dave"), "msnStatus"));
        Phone.backHome();
    }

    @Test
    public void b_editedAccountIsShownWhenEditedAgain() {
        imMenu("MSN", "Add/Edit IM");
        Phone.waitForScreen(22);
        // The username comes from alice's stored MSN account.
        assertEquals("alice@example.com", Phone.formValue("Username"));
        save("alice.new@example.com", "secret2");
        Phone.waitFor("the MSN sign-in menu again", () -> Phone.menuMode() == 24);
        assertEquals("alice.new@example.com secret2", String.join(" ", account("msn")));
        // The form opens from the kept 906 set, to which the save appended the new details.
        Phone.choose("Add/Edit IM");
        Phone.waitForScreen(22);
        assertEquals("alice.new@example.com", Phone.formValue("Username"));
        assertEquals("secret2", Phone.formValue("Password"));
        backToSignInMenu();
        Phone.backHome();
    }

    @Test
    public void c_removedAccountIsClearedAndItsSignInRefused() {
        imMenu("MSN", "Remove IM");
        // Mode 22 is the question popup; SOFT2 confirms the removal.
        Phone.waitFor("the confirmation", () -> Phone.menuMode() == 22);
        Phone.close("SOFT2");
        Phone.waitFor("the MSN sign-in menu again", () -> Phone.menuMode() == 24);
        assertNull(account("msn"));
        assertTrue("Remove IM is disabled once removed", (Boolean) Phone.call(Phone.menu(), "isItemDisabled", 4));
        Phone.choose("Add/Edit IM");
        Phone.waitForScreen(22);
        assertEquals("", Objects.toString(Phone.formValue("Username"), ""));
        backToSignInMenu();
        Phone.choose("Sign In");
        // With the account gone, Sign In answers with an error popup instead of signing in.
        assertEquals("Error: You have no MSN account. Add it under Other IM first.", Phone.popup());
        Phone.backHome();
    }
}
