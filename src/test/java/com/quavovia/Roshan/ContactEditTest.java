package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contact and group upkeep on the contact list: contact details and update, move to a group,
 * delete a contact; add, rename and delete a group, with the client's rule that only an empty
 * group that is not the last one can be deleted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactEditTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        // carol (not activated) has one group, Contacts, holding Alice.
        AddContactTest.loginNotActivated("carol", "carol1");
    }

    static void run(String entry, String item) {
        AddContactTest.cursorTo(entry);
        AddContactTest.menu();
        Phone.choose(item);
    }

    @Test
    public void a_addsAndRenamesAGroup() throws Exception {
        run("Alice", "Add Group");
        Phone.type("Family");
        Phone.press("SOFT2");
        Phone.waitFor("the group Family", () -> AddContactTest.entry("Family") != null);
        run("Family", "Rename Group");
        Phone.type("Relatives");
        Phone.press("SOFT2");
        Phone.waitFor("the group renamed", () -> AddContactTest.entry("Relatives") != null);
        Phone.waitForScreen(10);
        assertEquals(null, AddContactTest.entry("Family"));
    }

    @Test
    public void b_anEmptyOrTakenGroupNameIsRefused() throws Exception {
        run("Alice", "Add Group");
        Phone.type("");
        Phone.press("SOFT2");
        assertTrue(Phone.current() instanceof TextBox);
        assertEquals("Group Name", ((TextBox) Phone.current()).getTitle());
        Phone.type("relatives");
        Phone.press("SOFT2");
        Phone.waitFor("the error", () -> AddContactTest.menuMode() == 21);
        assertEquals("You already have a group named relatives.", AddContactTest.popupText());
        AddContactTest.home();
        assertEquals(null, AddContactTest.entry("relatives"));
    }

    @Test
    public void c_showsTheDetailsOfAContactAndUpdatesThem() throws Exception {
        run("Alice", "View Details");
        Phone.waitForScreen(9);
        Object form = Phone.field(Phone.canvas(), "currentForm");
        Phone.focus("Display Name");
        assertEquals("Alice", Phone.call(form, "getItemValue", Phone.call(form, "getSelectedIndex")));
        Phone.enter("Alice Andersen");
        Phone.focus("Mobile Number");
        Phone.enter("+15550199");
        Phone.focus("Update");
        Phone.press("SELECT");
        Phone.waitFor("the new name", () -> AddContactTest.entry("Alice Andersen") != null);
        Phone.waitForScreen(10);
        assertEquals("+15550199", Phone.field(AddContactTest.entry("Alice Andersen"), "name"));
        assertEquals(null, AddContactTest.entry("Alice"));
    }

    @Test
    public void d_movesAContactToAnotherGroup() throws Exception {
        run("Alice Andersen", "Move to Group");
        Phone.choose("Relatives");
        Phone.waitFor("Alice under Relatives", () -> AddContactTest.rows().contains("[Relatives]\nAlice Andersen\n"));
    }

    @Test
    public void e_deletesOnlyAnEmptyGroupThatIsNotTheLast() throws Exception {
        run("Relatives", "Delete Group");
        assertEquals(21, AddContactTest.menuMode());
        assertEquals("Group must be empty and must not contain hidden contacts.", AddContactTest.popupText());
        AddContactTest.home();
        run("Contacts", "Delete Group");
        assertEquals(22, AddContactTest.menuMode());
        AddContactTest.soft("SOFT2", () -> AddContactTest.menuMode() != 22);
        Phone.waitFor("Contacts deleted", () -> AddContactTest.entry("Contacts") == null);
    }

    @Test
    public void f_deletesAContactAndKeepsTheLastGroup() throws Exception {
        run("Alice Andersen", "Delete Contact");
        assertEquals(22, AddContactTest.menuMode());
        AddContactTest.soft("SOFT2", () -> AddContactTest.menuMode() != 22);
        Phone.waitFor("Alice deleted", () -> AddContactTest.entry("Alice Andersen") == null);
        run("Relatives", "Delete Group");
        assertEquals(21, AddContactTest.menuMode());
        assertEquals("You must have at least one group.", AddContactTest.popupText());
        AddContactTest.home();
    }
}
