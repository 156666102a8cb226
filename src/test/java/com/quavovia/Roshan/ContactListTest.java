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
        Phone.signIn("alice", "alice1");
    }

    /** The rows of the tree as the user sees them: groups in brackets (+ when collapsed), > at the cursor. */
    static String rows() {
        Object t = Phone.tree();
        StringBuffer b = new StringBuffer();
        int n = (Integer) Phone.call(t, "size");
        for (int i = 0; i < n; i++) {
            Object e = Phone.call(t, "getEntry", i);
            b.append(i == (Integer) Phone.call(t, "getCursor") ? ">" : "");
            b.append((Integer) Phone.field(e, "kind") == 0 ? "[" + Phone.rowName(e) + (Boolean.TRUE.equals(Phone.field(e, "collapsed")) ? "+]" : "]")
                    : Phone.rowName(e));
            b.append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void a_groupsCollapseAndExpand() throws Exception {
        assertEquals(">Chat Rooms Mail [Friends] Bob Brown Carol [Work] Dave Mum", rows());
        Phone.press("DOWN");
        Phone.press("DOWN");
        assertEquals("Friends", Phone.cursorRow());
        Phone.press("SELECT");
        assertEquals("Chat Rooms Mail >[Friends+] Bob Brown Carol [Work] Dave Mum", rows());
        Phone.press("DOWN");
        assertEquals("Work", Phone.cursorRow());
        Phone.press("UP");
        // The group's menu now offers Expand.
        Phone.openMenu();
        Phone.choose("Expand");
        assertEquals("Chat Rooms Mail >[Friends] Bob Brown Carol [Work] Dave Mum", rows());
        Phone.press("DOWN");
        assertEquals("Bob Brown", Phone.cursorRow());
    }

    @Test
    public void b_numberKeysPage() throws Exception {
        Phone.press("7");
        assertEquals("Mum", Phone.cursorRow());
        Phone.press("1");
        assertEquals("Chat Rooms", Phone.cursorRow());
        Phone.press("9");
        assertEquals("Mum", Phone.cursorRow());
        Phone.press("3");
        assertEquals("Chat Rooms", Phone.cursorRow());
    }

    /** The checkbox of the login form for this label, after focusing it. */
    static boolean loginBox(String label) {
        Phone.focus(label);
        Object form = Phone.form();
        return (Boolean) Phone.call(form, "isChecked", Phone.call(form, "getSelectedIndex"));
    }

    @Test
    public void c_showOfflineContactsIsKeptForTheNextSignIn() throws Exception {
        // Exit to the login form, tick Show offline contacts, and sign in again.
        Phone.homeMenu();
        Phone.choose("Exit");
        Phone.waitForScreen(15);
        assertEquals(false, loginBox("Show offline contacts"));
        Phone.press("SELECT");
        assertEquals(true, loginBox("Show offline contacts"));
        Phone.select("Login");
        Phone.continueToHome();
        Phone.waitForScreen(10);
        // The offline contacts are listed; on the next sign-in form the box is still ticked.
        Phone.waitFor("the list", () -> rows().endsWith("[Work] Dave Mum"));
        assertEquals(true, Phone.get("com.quavovia.Roshan.MainCanvas2", "showOfflineContacts"));
        Phone.homeMenu();
        Phone.choose("Exit");
        Phone.waitForScreen(15);
        assertEquals(true, loginBox("Show offline contacts"));
    }
}
