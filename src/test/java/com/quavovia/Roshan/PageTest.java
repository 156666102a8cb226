/*
 * Opens the service's own pages from the home menu and checks their text, images, form submission,
 * links, Back and a contact's profile page. The tests run in name order and share state: b saves a
 * new name and leaves the profile page open, and c starts on that page and expects the saved name.
 * chooseEndingWith picks menu items by the end of their label, and kindIndex finds form controls
 * among the page's links by the kind of their first item.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Web pages: the service's own pages from the menus, their links, forms, images and history. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
    }

    @Test
    public void a_ownPagesOpenFromTheMenuWithTheirImages() throws Exception {
        // Each pair holds the end of a menu label, then the title of the page it opens.
        String[][] pages = {{"My Profile", "My Profile"}, {"My Account", "My Account"}, {"My Scrapbook", "My Scrapbook"}, {" Community", "Community"}};
        for (String[] p : pages) {
            Phone.homeMenu();
            chooseEndingWith(p[0]);
            Phone.waitForPage(p[1]);
            if (p[0].equals("My Profile")) {
                assertTrue(Phone.pageText(), Phone.pageText().contains("Alice Andersen Username: alice"));
                // The avatar is the first image item (kind 5) on the profile page.
                assertNotNull("the avatar arrived by 999", Phone.firstOfKind(5).icon());
            }
            Phone.closeWindow();
        }
    }

    @Test
    public void b_profileFormSendsWhatTheUserEdited() throws Exception {
        Phone.homeMenu();
        Phone.choose("My Profile");
        Phone.waitForPage("My Profile");
        // The first kind-4 link takes text through enter, and the new name appears in the saved
        // page.
        Phone.selectLink(kindIndex(4, 0));
        Phone.enter("Alice Smith");
        // On the kind-6 control, SELECT, DOWN and SELECT pick the next option, which the saved
        // page shows as male.
        Phone.selectLink(kindIndex(6, 0));
        Phone.press("SELECT");
        Phone.press("DOWN");
        Phone.press("SELECT");
        // Selecting the kind-3 item toggles its box, and the saved page returns it unticked.
        Phone.selectLink(kindIndex(3, 0));
        Phone.press("SELECT");
        Phone.selectLink(kindIndex(8, 0));
        Phone.enter("Out walking = 100% sure.");
        // The first kind-2 item (a button) submits the form, and the page reloads with the same
        // title.
        Phone.selectLink(kindIndex(2, 0));
        Phone.press("SELECT");
        Phone.waitForPage("My Profile");
        assertTrue(Phone.pageText(), Phone.pageText().contains("Alice Smith Your profile was saved."));
        assertTrue(Phone.pageText(), Phone.pageText().contains("Gender: male"));
        assertTrue(Phone.pageText(), Phone.pageText().contains("Out walking = 100% sure."));
        assertEquals("the ticked-off box came back unticked", false, Phone.field(Phone.firstOfKind(3).field("statusBar"), "checked"));
    }

    @Test
    public void c_linkOpensItsPageAndBackReturns() throws Exception {
        Phone.selectLink(Phone.linkIndex("Scrapbook"));
        Phone.press("SELECT");
        Phone.waitForPage("My Scrapbook");
        assertTrue(Phone.pageText(), Phone.pageText().contains("Scrapbook of Alice Smith"));
        // SOFT1 steps back through the page history to the profile saved in b.
        Phone.press("SOFT1");
        Phone.waitForPage("My Profile");
        assertTrue(Phone.pageText(), Phone.pageText().contains("Alice Smith"));
        Phone.closeWindow();
    }

    @Test
    public void d_viewProfileOfAContactShowsTheirPage() throws Exception {
        // Tries at most ten DOWN presses to reach the row, then opens the menu on whatever row the
        // cursor is on.
        for (int i = 0; i < 10 && !"Bob Brown".equals(Phone.cursorRow()); i++) {
            Phone.press("DOWN");
        }
        Phone.openMenu();
        Phone.choose("View Profile");
        Phone.waitForScreen(44);
        Phone.waitForPage("Bob Brown");
        assertTrue(Phone.pageText(), Phone.pageText().contains("Username: bob Status: offline"));
        assertTrue(Phone.pageText(), Phone.pageText().contains("In your contacts as Bob Brown."));
        Phone.closeWindow();
    }

    /** In the popup menu, selects the item whose label ends with the text. */
    static void chooseEndingWith(String end) {
        // Waits for the menu, takes the first label that ends with the text, and fails if none
        // does.
        Phone.waitFor("a menu", () -> Phone.menu() != null);
        Object menu = Phone.menu();
        int size = (Integer) Phone.call(menu, "size");
        for (int i = 0; i < size; i++) {
            String label = (String) Phone.call(menu, "getItemLabel", i);
            if (label != null && label.endsWith(end)) {
                Phone.choose(label);
                return;
            }
        }
        throw new AssertionError("no menu item ending with " + end);
    }

    /** The index in links of the n-th link (from 0) whose first item is of this kind. */
    static int kindIndex(int kind, int n) {
        Vector links = Phone.links();
        for (int i = 0; i < links.size(); i++) {
            // A link's x field is the index of its first item. Because of &&, n counts down only
            // on items of the kind: for n = 1, the first match leaves n at 0 and the second
            // returns.
            if (Phone.pageItem((Integer) Phone.field(links.elementAt(i), "x")).kind() == kind && n-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no link of kind " + kind + " in " + Phone.pageText());
    }
}
