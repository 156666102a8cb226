/*
 * Signs bob in on the phone and carol in as a gateway peer, then drives Add Contact through key
 * presses and checks the contact tree, the saved entry fields and the server's replies. The tests
 * run in name order and share one session, so each returns to home: openAddContact starts every
 * one from the home menu. Successful adds wait for the entry to appear and for screen 10; refusals
 * check the popup in menu mode 21, then go back home.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Peer;

/** Add Contact (screen 3): a user of the client's own network, a mobile number, and the other IM networks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddContactTest {
    /**
     * Signed in on the gateway at Phone.port so that test a can check the request bob's add sends
     * her.
     */
    static Peer carol;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("bob", "bob1");
        carol = Peer.signIn(Phone.port, "carol", "carol1");
    }

    @AfterClass
    public static void signOut() throws Exception {
        carol.close();
    }

    /** From home: Menu, Add Contact, and the contact type chooser (screen 3). */
    static void openAddContact() {
        Phone.homeMenu();
        Phone.choose("Add Contact");
        Phone.waitForScreen(3);
    }

    /** On the type chooser, the first type (the client's own network), which opens screen 4. */
    static void ownNetwork() {
        Object form = Phone.form();
        // Presses UP until the selected index stops changing, which leaves the cursor on the first
        // type: from index 2 it records 2, goes to 1, records 1, goes to 0, records 0, and stops
        // once UP leaves it at 0.
        for (int i = -1; i != (Integer) Phone.call(form, "getSelectedIndex"); ) {
            i = (Integer) Phone.call(form, "getSelectedIndex");
            Phone.press("UP");
        }
        Phone.press("SELECT");
        Phone.waitForScreen(4);
    }

    @Test
    public void a_addsAUserOfTheOwnNetworkToTheChosenGroupAndTheUserIsAsked() throws Exception {
        openAddContact();
        ownNetwork();
        Phone.enter("carol");
        Phone.focus("Continue");
        Phone.press("SELECT");
        Phone.choose("Family");
        Phone.waitFor("Carol in the tree", () -> Phone.entry("Carol Chen") != null);
        Phone.waitForScreen(10);
        // Rows list a group header and then its members, one per line; the rows text is the
        // failure message.
        assertTrue(Phone.rows(), Phone.rows().contains("[Family]\nCarol Chen\n"));
        assertEquals("carol", Phone.field(Phone.entry("Carol Chen"), "username"));
        // Carol receives a 412 message whose second text field names bob as the one who added her.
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
        Phone.waitFor("Uncle Ray in the tree", () -> Phone.entry("Uncle Ray") != null);
        Phone.waitForScreen(10);
        // Friends already holds Alice, and the new contact is listed after her.
        assertTrue(Phone.rows(), Phone.rows().contains("[Friends]\nAlice\nUncle Ray\n"));
        assertEquals("+15550177", Phone.field(Phone.entry("Uncle Ray"), "mobileNumber"));
    }

    @Test
    public void c_addsAContactOnEachOtherImNetwork() throws Exception {
        // Each row gives the chooser label, the handle typed, and the entry field that must hold
        // the handle.
        String[][] nets = {{"MSN", "ray@msn.example", "msnUsername"}, {"Yahoo!", "ray_y", "yahooUsername"},
            {"Google Talk", "ray@gtalk.example", "gtalkUsername"}, {"AIM", "rayaim", "aimUsername"}};
        for (String[] net : nets) {
            openAddContact();
            Phone.focus(net[0]);
            Phone.press("SELECT");
            Phone.type(net[1]);
            Phone.press("SOFT2");
            // No display name is asked for, so the entry is looked up by its handle.
            Phone.waitFor(net[1] + " in the tree", () -> Phone.entry(net[1]) != null);
            Phone.waitForScreen(10);
            assertEquals(net[0], net[1], Phone.field(Phone.entry(net[1]), net[2]));
        }
    }

    @Test
    public void d_anEmptyUsernameIsRefusedByTheForm() throws Exception {
        openAddContact();
        ownNetwork();
        Phone.focus("Continue");
        Phone.press("SELECT");
        // The form refuses an empty username before any group is chosen, so no group choice
        // happens here.
        assertEquals(21, Phone.menuMode());
        assertTrue(Phone.popupMessage(), Phone.popupMessage().endsWith("Username is required."));
        Phone.backHome();
    }

    @Test
    public void e_anUnknownUserIsRefusedByTheServer() throws Exception {
        openAddContact();
        ownNetwork();
        Phone.enter("zed");
        Phone.focus("Continue");
        Phone.press("SELECT");
        Phone.choose("Friends");
        Phone.waitFor("the error", () -> Phone.menuMode() == 21);
        assertEquals("There is no user zed.", Phone.popupMessage());
        Phone.backHome();
        // The refused user must not be left in the tree.
        assertEquals(null, Phone.entry("zed"));
    }
}
