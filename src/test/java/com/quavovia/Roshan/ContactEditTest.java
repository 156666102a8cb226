/*
 * Drives carol, signed in without activation, through edits to her groups and contacts, checking
 * each change on the contact tree by entry name. The tests run in name order, and each leaves the
 * state the next one needs. a_ creates Relatives. c_ renames Alice to Alice Andersen and d_ moves
 * her into Relatives. e_ deletes Contacts once it is empty. f_ deletes Alice, which leaves
 * Relatives as the only group.
 */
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
        Phone.loginNotActivated("carol", "carol1");
    }

    @Test
    public void a_addsAndRenamesAGroup() throws Exception {
        // Add Group is reached from a contact's row; the name goes into a text box, and SOFT2
        // saves it.
        Phone.rowMenu("Alice", "Add Group");
        Phone.type("Family");
        Phone.press("SOFT2");
        Phone.waitFor("the group Family", () -> Phone.entry("Family") != null);
        Phone.rowMenu("Family", "Rename Group");
        Phone.type("Relatives");
        Phone.press("SOFT2");
        // Relatives appears in the tree after the rename, and once the tree screen is back Family
        // is gone.
        Phone.waitFor("the group renamed", () -> Phone.entry("Relatives") != null);
        Phone.waitForScreen(10);
        assertEquals(null, Phone.entry("Family"));
    }

    @Test
    public void b_anEmptyOrTakenGroupNameIsRefused() throws Exception {
        Phone.rowMenu("Alice", "Add Group");
        // An empty name is refused at once: the Group Name text box stays current and no popup
        // appears.
        Phone.type("");
        Phone.press("SOFT2");
        assertTrue(Phone.current() instanceof TextBox);
        assertEquals("Group Name", ((TextBox) Phone.current()).getTitle());
        // relatives clashes with Relatives despite the different case, so it is refused and no
        // entry is added.
        Phone.type("relatives");
        Phone.press("SOFT2");
        Phone.waitFor("the error", () -> Phone.menuMode() == 21);
        assertEquals("You already have a group named relatives.", Phone.popupMessage());
        Phone.backHome();
        assertEquals(null, Phone.entry("relatives"));
    }

    @Test
    public void c_showsTheDetailsOfAContactAndUpdatesThem() throws Exception {
        Phone.rowMenu("Alice", "View Details");
        Phone.waitForScreen(9);
        Object form = Phone.form();
        Phone.focus("Display Name");
        // Reads the value of the focused Display Name item at the form's selected index.
        assertEquals("Alice", Phone.call(form, "getItemValue", Phone.call(form, "getSelectedIndex")));
        Phone.enter("Alice Andersen");
        Phone.focus("Mobile Number");
        Phone.enter("+15550199");
        Phone.focus("Update");
        Phone.press("SELECT");
        Phone.waitFor("the new name", () -> Phone.entry("Alice Andersen") != null);
        Phone.waitForScreen(10);
        // Both edits reach the contact: the renamed entry carries the new mobile number, and the
        // old name is gone.
        assertEquals("+15550199", Phone.field(Phone.entry("Alice Andersen"), "mobileNumber"));
        assertEquals(null, Phone.entry("Alice"));
    }

    @Test
    public void d_movesAContactToAnotherGroup() throws Exception {
        Phone.rowMenu("Alice Andersen", "Move to Group");
        Phone.choose("Relatives");
        // Passes only if the Alice Andersen line directly follows the [Relatives] line in the rows
        // text.
        Phone.waitFor("Alice under Relatives", () -> Phone.rows().contains("[Relatives]\nAlice Andersen\n"));
    }

    @Test
    public void e_deletesOnlyAnEmptyGroupThatIsNotTheLast() throws Exception {
        Phone.rowMenu("Relatives", "Delete Group");
        // Relatives still holds Alice, so Delete Group gives an error in mode 21 rather than a
        // confirmation.
        assertEquals(21, Phone.menuMode());
        assertEquals("Group must be empty and must not contain hidden contacts.", Phone.popupMessage());
        Phone.backHome();
        // Contacts is empty now that d_ has moved Alice out, so it gets the mode 22 confirmation,
        // and SOFT2 deletes it.
        Phone.rowMenu("Contacts", "Delete Group");
        assertEquals(22, Phone.menuMode());
        Phone.press("SOFT2", () -> Phone.menuMode() != 22);
        Phone.waitFor("Contacts deleted", () -> Phone.entry("Contacts") == null);
    }

    @Test
    public void f_deletesAContactAndKeepsTheLastGroup() throws Exception {
        Phone.rowMenu("Alice Andersen", "Delete Contact");
        assertEquals(22, Phone.menuMode());
        Phone.press("SOFT2", () -> Phone.menuMode() != 22);
        Phone.waitFor("Alice deleted", () -> Phone.entry("Alice Andersen") == null);
        // Relatives is now empty but is the only group, so its deletion is refused with a
        // different message.
        Phone.rowMenu("Relatives", "Delete Group");
        assertEquals(21, Phone.menuMode());
        assertEquals("You must have at least one group.", Phone.popupMessage());
        Phone.backHome();
    }
}
