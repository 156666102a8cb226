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
    static final String PAGE = "unnamed.ScrollableHtmlPage";

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
    }

    @Test
    public void a_ownPagesOpenFromTheMenuWithTheirImages() throws Exception {
        String[][] pages = {{"My Profile", "My Profile"}, {"My Account", "My Account"}, {"My Scrapbook", "My Scrapbook"}, {" Community", "Community"}};
        for (String[] p : pages) {
            openMenu();
            chooseEndingWith(p[0]);
            waitForPage(p[1]);
            if (p[0].equals("My Profile")) {
                assertTrue(text(), text().contains("Alice Andersen Username: alice"));
                assertNotNull("the avatar arrived by 999", firstOfKind(5).icon());
            }
            closeWindow();
        }
    }

    @Test
    public void b_profileFormSendsWhatTheUserEdited() throws Exception {
        openMenu();
        Phone.choose("My Profile");
        waitForPage("My Profile");
        select(kindIndex(4, 0));
        Phone.enter("Alice Smith");
        select(kindIndex(6, 0));
        Phone.press("SELECT");
        Phone.press("DOWN");
        Phone.press("SELECT");
        select(kindIndex(3, 0));
        Phone.press("SELECT");
        select(kindIndex(8, 0));
        Phone.enter("Out walking.");
        select(kindIndex(2, 0));
        Phone.press("SELECT");
        waitForPage("My Profile");
        assertTrue(text(), text().contains("Alice Smith Your profile was saved."));
        assertTrue(text(), text().contains("Gender: male"));
        assertTrue(text(), text().contains("Out walking."));
        assertEquals("the ticked-off box came back unticked", false, Phone.field(firstOfKind(3).field("statusBar"), "checked"));
    }

    @Test
    public void c_linkOpensItsPageAndBackReturns() throws Exception {
        select(linkIndex("Scrapbook"));
        Phone.press("SELECT");
        waitForPage("My Scrapbook");
        assertTrue(text(), text().contains("Scrapbook of Alice Smith"));
        Phone.press("SOFT1");
        waitForPage("My Profile");
        assertTrue(text(), text().contains("Alice Smith"));
        closeWindow();
    }

    @Test
    public void d_viewProfileOfAContactShowsTheirPage() throws Exception {
        for (int i = 0; i < 10 && !"Bob Brown".equals(entryTitle()); i++) {
            Phone.press("DOWN");
        }
        openMenu();
        Phone.choose("View Profile");
        Phone.waitForScreen(44);
        waitForPage("Bob Brown");
        assertTrue(text(), text().contains("Username: bob Status: offline"));
        assertTrue(text(), text().contains("In your contacts as Bob Brown."));
        closeWindow();
    }

    static String entryTitle() {
        Object tree = Phone.field(Phone.canvas(), "contactTree");
        return (String) Phone.field(Phone.invoke(tree, "getEntry", Phone.invoke(tree, "getCursor")), "title");
    }

    // ---- helpers ----

    static Object canvas() {
        return Phone.canvas();
    }

    /** In the popup menu, selects the item whose label ends with the text. */
    static void chooseEndingWith(String end) {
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

    static void waitForPage(String title) {
        Phone.waitFor("page " + title, () -> (Phone.screen() == 48 || Phone.screen() == 44)
                && (Integer) Phone.get("com.quavovia.Roshan.l", "loadState") == 3 && title.equals(Phone.get(PAGE, "title")));
    }

    /**
     * Menu (the right soft key). paint takes the soft keys off and puts them back on every frame,
     * so a press that falls between the two is lost, as on the phone: press again.
     */
    static void openMenu() {
        for (int tries = 0; tries < 5; tries++) {
            Phone.press("SOFT2");
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                if (Phone.menu() != null) {
                    return;
                }
                Phone.pause(50);
            }
        }
        throw new AssertionError("no menu opened on screen " + Phone.screen());
    }

    static void closeWindow() {
        openMenu();
        Phone.choose("Close Window");
        Phone.waitForScreen(10);
    }

    static Vector items() {
        return (Vector) Phone.get(PAGE, "items");
    }

    static Vector links() {
        return (Vector) Phone.get(PAGE, "links");
    }

    /** The texts of the page's text and link items, joined by spaces. */
    static String text() {
        StringBuffer b = new StringBuffer();
        for (Object it : items()) {
            Object tp = Phone.field(it, "textPanel");
            if (tp != null) {
                b.append(b.length() > 0 ? " " : "").append(Phone.field(tp, "text"));
            }
        }
        return b.toString();
    }

    static final class Item {
        final Object o;

        Item(Object o) {
            this.o = o;
        }

        int kind() {
            return (Integer) Phone.field(o, "originX");
        }

        int top() {
            return (Integer) Phone.field(o, "spacing");
        }

        Object icon() {
            return Phone.field(o, "icon");
        }

        Object field(String name) {
            return Phone.field(o, name);
        }
    }

    static Item item(int index) {
        return new Item(items().elementAt(index));
    }

    static Item firstOfKind(int kind) {
        for (Object it : items()) {
            if (new Item(it).kind() == kind) {
                return new Item(it);
            }
        }
        throw new AssertionError("no item of kind " + kind + " in " + text());
    }

    /** The index in links of the n-th link (from 0) whose first item is of this kind. */
    static int kindIndex(int kind, int n) {
        Vector links = links();
        for (int i = 0; i < links.size(); i++) {
            if (item((Integer) Phone.field(links.elementAt(i), "x")).kind() == kind && n-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no link of kind " + kind + " in " + text());
    }

    /** The index in links of the link whose items show this text (a link may wrap over rows). */
    static int linkIndex(String label) {
        Vector links = links();
        for (int i = 0; i < links.size(); i++) {
            StringBuffer b = new StringBuffer();
            for (int k = (Integer) Phone.field(links.elementAt(i), "x"); k <= (Integer) Phone.field(links.elementAt(i), "y"); k++) {
                Object tp = item(k).field("textPanel");
                b.append(tp == null ? "" : (b.length() > 0 ? " " : "") + Phone.field(tp, "text"));
            }
            if (label.equals(b.toString())) {
                return i;
            }
        }
        throw new AssertionError("no link " + label + " in " + text());
    }

    static int selected() {
        return (Integer) Phone.get(PAGE, "selectedIndex");
    }

    static int row(int link) {
        return item((Integer) Phone.field(links().elementAt(link), "x")).top();
    }

    /** Moves the page's selection to this link with the arrow keys, as the user does, until it shows. */
    static void select(int link) {
        for (int tries = 0; tries < 100 && !(selected() == link && visible(link)); tries++) {
            int s = selected(), from = row(s), to = row(link);
            Object page = Phone.field(Phone.canvas(), "session");
            Phone.press(s < link ? (from == to ? "RIGHT" : "DOWN") : s > link ? (from == to ? "LEFT" : "UP")
                    : to < (Integer) Phone.field(page, "scrollY") ? "UP" : "DOWN");
        }
        assertEquals("selected link", link, selected());
        assertTrue("selected link on screen", visible(link));
    }

    static boolean visible(int link) {
        Object page = Phone.field(Phone.canvas(), "session");
        Item first = item((Integer) Phone.field(links().elementAt(link), "x"));
        return first.top() <= (Integer) Phone.field(page, "scrollBottom") && (Integer) first.field("rowCount") >= (Integer) Phone.field(page, "scrollY");
    }
}
