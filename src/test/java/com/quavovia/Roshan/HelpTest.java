package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help? on the forms that offer it asks the gateway for the form's topic (7) and shows the text of
 * the reply (6) on the form's help screen; Close goes back to the form (Registration's: RegisterTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
    }

    @Test
    public void a_searchRoomAndCreateRoomHelp() throws Exception {
        Phone.openRoomList();
        Phone.choose("Search");
        Phone.waitForScreen(34);
        assertEquals(Phone.helpText(1), Phone.help(35));
        Phone.pressCommand("SOFT1", "Back", () -> Phone.screen() != 34);
        Phone.waitFor("the room list", () -> Phone.menuMode() == 7);
        Phone.choose("Create Room");
        Phone.waitForScreen(11);
        assertEquals(Phone.helpText(2), Phone.help(12));
        Phone.pressCommand("SOFT1", "Back", () -> Phone.screen() != 11);
    }

    @Test
    public void b_makeCallHelp() throws Exception {
        Phone.backHome();
        Phone.homeMenu();
        Phone.choose("Make Call");
        Phone.waitForScreen(17);
        boolean callThrough = (Boolean) Phone.get("com.quavovia.Roshan.MainCanvas2", "callThroughReady");
        assertEquals(Phone.helpText(callThrough ? 34 : 4), Phone.help(18));
    }
}
