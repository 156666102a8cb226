/*
 * Drives carol's handling of contact requests from bob and dave, two Peer connections that each
 * send a packet of type 405 naming carol. The client queues the requests in the canvas's
 * contactRequests and shows one on screen 8. The tests tell which request is shown from the first
 * label of alertForm, and count what waits from the queue size. The tests run in name order on
 * this shared queue: a_ skips both requests, b_ finds them again after a fresh sign-in, c_ to e_
 * view bob, allow him and reject dave, and f_ has dave ask again so carol can allow without adding
 * him.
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

/**
 * An incoming contact request (screen 8): another user adds the client's user, and the client
 * allows, rejects, views the user, skips or skips all.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactRequestTest {
    static Peer bob;
    static Peer dave;
    /**
     * dave's list id for carol, taken from field 1 of his answer in a_, so f_ can remove her with
     * a packet of type 406.
     */
    static int carolInDavesList;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        // carol has neither bob nor dave in her list, nor they her.
        Phone.loginNotActivated("carol", "carol1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
        dave = Peer.signIn(Phone.port, "dave", "dave1");
    }

    @AfterClass
    public static void signOut() throws Exception {
        bob.close();
        dave.close();
    }

    /** The first line of the request form on screen 8 ("bob has added you to his/her"). */
    static String request() {
        return String.valueOf(Phone.call(Phone.field(Phone.canvas(), "alertForm"), "getItemLabel", 0));
    }

    static void waitForRequestFrom(String user) {
        Phone.waitForScreen(8);
        // Screen 8 alone is not enough when the previous request was also on screen 8, so the wait
        // also needs the user's name in the form's first line.
        Phone.waitFor("the request of " + user, () -> request().contains(user));
    }

    static int queued() {
        return (Integer) Phone.call(Phone.field(Phone.canvas(), "contactRequests"), "size");
    }

    @Test
    public void a_skipShowsTheNextRequestAndSkipAllDropsThemAll() throws Exception {
        bob.send(Peer.packet(405).str(12, "carol").b(24, 0));
        // Each sender waits for its answer before the next one sends, so bob's request is queued
        // and shown first.
        bob.expect(402);
        dave.send(Peer.packet(405).str(12, "carol").b(24, 0));
        carolInDavesList = Peer.number(dave.expect(402), 1);
        waitForRequestFrom("bob");
        Phone.waitFor("both requests", () -> queued() == 2);
        // Skip drops only the shown request, which leaves dave's as the single request in the
        // queue.
        Phone.select("Skip");
        waitForRequestFrom("dave");
        assertEquals(1, queued());
        Phone.select("Skip All");
        Phone.waitForScreen(10);
        assertEquals(0, queued());
    }

    @Test
    public void b_skippedRequestsComeBackAtTheNextSignIn() throws Exception {
        Phone.homeMenu();
        Phone.choose("Exit");
        // Neither request was answered in a_, so the new sign-in brings both back with bob's
        // first.
        Phone.loginNotActivated("carol", "carol1");
        waitForRequestFrom("bob");
        Phone.waitFor("both requests", () -> queued() == 2);
    }

    @Test
    public void c_viewUserOpensTheUsersPageAndTheRequestWaits() throws Exception {
        Phone.select("View User");
        Phone.waitForScreen(48);
        // The user page's history holds the address requested for bob, and the test waits for the
        // canvas loadState to reach 3 before closing the window.
        Object history = Phone.get("unnamed.ScrollableHtmlPage", "history");
        assertTrue(String.valueOf(history), String.valueOf(history).contains("/user?name=bob"));
        Phone.waitFor("the page", () -> (Integer) Phone.get("com.quavovia.Roshan.MainCanvas2", "loadState") == 3);
        Phone.openMenu();
        Phone.choose("Close Window");
        // Closing the page returns to bob's request, which is still queued.
        waitForRequestFrom("bob");
    }

    @Test
    public void d_allowAddsTheUserAndTellsHim() throws Exception {
        Phone.select("Allow");
        Phone.waitFor("Bob in the tree", () -> Phone.entry("Bob Brown") != null);
        // bob learns of the acceptance through a packet of type 5, with the text in field 2.
        assertTrue(Peer.text(bob.expect(5), 2).contains("accepted your contact request"));
        waitForRequestFrom("dave");
        assertEquals(1, queued());
    }

    @Test
    public void e_rejectRefusesTheUserAndTellsHim() throws Exception {
        Phone.select("Reject");
        assertEquals("carol declined your contact request.", Peer.text(dave.expect(5), 2));
        Phone.waitForScreen(10);
        assertEquals(0, queued());
        // Rejecting adds nothing: dave is absent from carol's tree, and the queue is empty.
        assertEquals(null, Phone.entry("Dave Diaz"));
    }

    @Test
    public void f_allowWithoutAddingLeavesTheListAsItIs() throws Exception {
        // dave drops carol and adds her again, which asks her again.
        dave.send(Peer.packet(406).i(1, carolInDavesList));
        dave.expect(1);
        dave.send(Peer.packet(405).str(12, "carol").b(24, 0));
        dave.expect(402);
        waitForRequestFrom("dave");
        Object form = Phone.field(Phone.canvas(), "alertForm");
        // The Add to Contact List checkbox is found by item type 6 and its value. If several items
        // match, the last one wins, and box stays -1 if none does.
        int box = -1;
        for (int i = 0; i < (Integer) Phone.call(form, "itemCount"); i++) {
            if ((Integer) Phone.call(form, "getItemType", i) == 6 && "Add to Contact List".equals(Phone.call(form, "getItemValue", i))) {
                box = i;
            }
        }
        // Copied into a final local so the lambdas below can use it.
        final int addBox = box;
        Phone.focus(String.valueOf(Phone.call(form, "getItemLabel", addBox)));
        // SELECT unticks the box, and the condition checks that it is no longer ticked.
        Phone.press("SELECT", () -> !(Boolean) Phone.call(form, "isChecked", addBox));
        Phone.select("Allow");
        assertTrue(Peer.text(dave.expect(5), 2).contains("accepted your contact request"));
        Phone.waitForScreen(10);
        assertEquals(0, queued());
        // dave is told of the acceptance, yet with the box unticked he is not added to carol's
        // list.
        assertEquals(null, Phone.entry("Dave Diaz"));
    }
}
