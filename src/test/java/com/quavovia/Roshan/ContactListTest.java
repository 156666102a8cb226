package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The contact list (home, screen 10): groups with their contacts, expand, collapse, paging, offline contacts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
    }

    static Object tree() {
        return Phone.field(Phone.canvas(), "contactTree");
    }

    /** The rows of the tree as the user sees them: groups in brackets (+ when collapsed), > at the cursor. */
    static String rows() {
        Object t = tree();
        StringBuilder b = new StringBuilder();
        int n = (Integer) Phone.call(t, "size");
        for (int i = 0; i < n; i++) {
            Object e = Phone.call(t, "getEntry", i);
            int kind = (Integer) Phone.field(e, "kind");
            b.append(i == (Integer) Phone.call(t, "getCursor") ? ">" : "");
            b.append(kind == 0 ? "[" + Phone.field(e, "url") + (Boolean.TRUE.equals(Phone.field(e, "checked")) ? "+]" : "]")
                    : kind == 1 ? Phone.field(e, "title") : kind == 3 ? "Chat Rooms" : "Mail");
            b.append(' ');
        }
        return b.toString().trim();
    }

    static String cursor() {
        Object e = Phone.call(tree(), "getEntry", Phone.call(tree(), "getCursor"));
        int kind = (Integer) Phone.field(e, "kind");
        return kind == 0 ? (String) Phone.field(e, "url") : kind == 1 ? (String) Phone.field(e, "title") : kind == 3 ? "Chat Rooms" : "Mail";
    }

    @Test
    public void a_groupsCollapseAndExpand() throws Exception {
        assertEquals(">Chat Rooms Mail [Friends] Bob Brown Carol [Work] Dave Mum", rows());
        Phone.press("DOWN");
        Phone.press("DOWN");
        assertEquals("Friends", cursor());
        Phone.press("SELECT");
        assertEquals("Chat Rooms Mail >[Friends+] Bob Brown Carol [Work] Dave Mum", rows());
        Phone.press("DOWN");
        assertEquals("Work", cursor());
        Phone.press("UP");
        // The group's menu now offers Expand.
        Phone.press("SOFT2");
        Phone.choose("Expand");
        assertEquals("Chat Rooms Mail >[Friends] Bob Brown Carol [Work] Dave Mum", rows());
        Phone.press("DOWN");
        assertEquals("Bob Brown", cursor());
    }

    @Test
    public void b_numberKeysPage() throws Exception {
        Phone.press("7");
        assertEquals("Mum", cursor());
        Phone.press("1");
        assertEquals("Chat Rooms", cursor());
        Phone.press("9");
        assertEquals("Mum", cursor());
        Phone.press("3");
        assertEquals("Chat Rooms", cursor());
    }

    /** The checkbox of the login form for this label, after focusing it. */
    static boolean loginBox(String label) {
        Phone.focus(label);
        Object form = Phone.field(Phone.canvas(), "currentForm");
        return (Boolean) Phone.call(form, "isChecked", Phone.call(form, "getSelectedIndex"));
    }

    @Test
    public void c_showOfflineContactsIsKeptForTheNextSignIn() throws Exception {
        // Exit to the login form, tick Show offline contacts, and sign in again.
        ChatTest.soft("Menu", () -> (Integer) Phone.call(Phone.canvas(), "getMenuMode") != 0);
        Phone.choose("Exit");
        Phone.waitForScreen(15);
        assertEquals(false, loginBox("Show offline contacts"));
        Phone.press("SELECT");
        assertEquals(true, loginBox("Show offline contacts"));
        Object form = Phone.field(Phone.canvas(), "currentForm");
        for (int i = 0; i < 30 && !"Login".equals(Phone.call(form, "getItemLabel", Phone.call(form, "getSelectedIndex"))); i++) {
            Phone.press("UP");
        }
        Phone.press("SELECT");
        for (int tries = 0; Phone.screen() != 10 && tries < 40; tries++) {
            Phone.pause(500);
            if (Phone.screen() != 10 && (Integer) Phone.call(Phone.canvas(), "getMenuMode") == 20) {
                Phone.press("SOFT2");
            }
        }
        Phone.waitForScreen(10);
        // The offline contacts are listed; on the next sign-in form the box is still ticked.
        Phone.waitFor("the list", () -> rows().endsWith("[Work] Dave Mum"));
        assertEquals(true, Phone.get("com.quavovia.Roshan.l", "showOfflineContacts"));
        ChatTest.soft("Menu", () -> (Integer) Phone.call(Phone.canvas(), "getMenuMode") != 0);
        Phone.choose("Exit");
        Phone.waitForScreen(15);
        assertEquals(true, loginBox("Show offline contacts"));
    }
}
