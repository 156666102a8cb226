package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help? on the forms that offer it asks the gateway for the form's topic (7) and shows the text of
 * the reply (6) on the form's help screen; Close goes back to the form.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {
    @BeforeClass
    public static void connect() throws Exception {
        Phone.start();
        Phone.connect();
    }

    /** The gateway's help text for a topic, from its data. */
    static String helpText(int topic) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("stubs/data/help.txt"), StandardCharsets.UTF_8);
        StringBuffer text = new StringBuffer();
        boolean in = false;
        for (String line : lines) {
            if (line.startsWith("[")) {
                in = line.equals("[" + topic + "]");
            } else if (in) {
                text.append(text.length() > 0 ? " " : "").append(line.trim());
            }
        }
        return text.toString();
    }

    /** On the form on screen: Help?, then the help screen's text; Close returns to the form. */
    static String help(int helpScreen) {
        int form = Phone.screen();
        Phone.focus("Help?");
        Phone.press("SELECT");
        Phone.waitForScreen(helpScreen);
        String text = Phone.formText(Phone.field(Phone.canvas(), "alertForm"));
        Phone.pressCommand("SOFT1", "Close", () -> Phone.screen() == form);
        return text;
    }

    static int menuMode() {
        return (Integer) Phone.call(Phone.canvas(), "getMenuMode");
    }

    @Test
    public void a_registrationHelp() throws Exception {
        Phone.focus("Registration");
        Phone.press("SELECT");
        Phone.waitForScreen(30);
        assertEquals(helpText(5), help(36));
        Phone.pressCommand("SOFT1", "Back", () -> Phone.screen() != 30);
    }

    @Test
    public void b_searchRoomAndCreateRoomHelp() throws Exception {
        // Back from the registration form is the login form.
        Phone.waitForScreen(15);
        Phone.focus("Username");
        Phone.enter("alice");
        Phone.focus("Password");
        Phone.enter("alice1");
        Phone.focus("Login");
        Phone.press("SELECT");
        for (int tries = 0; Phone.screen() != 10 && tries < 40; tries++) {
            Phone.pause(500);
            if (Phone.screen() != 10 && menuMode() == 20) {
                Phone.press("SOFT2");
            }
        }
        Phone.waitForScreen(10);
        Phone.press("SELECT"); // Chat Rooms: Open Chat Rooms
        Phone.waitFor("the room list", () -> menuMode() == 7);
        Phone.choose("Search");
        Phone.waitForScreen(34);
        assertEquals(helpText(1), help(35));
        Phone.pressCommand("SOFT1", "Back", () -> Phone.screen() != 34);
        Phone.waitFor("the room list", () -> menuMode() == 7);
        Phone.choose("Create Room");
        Phone.waitForScreen(11);
        assertEquals(helpText(2), help(12));
        Phone.pressCommand("SOFT1", "Back", () -> Phone.screen() != 11);
    }

    @Test
    public void c_makeCallHelp() throws Exception {
        Phone.waitFor("home", () -> Phone.screen() == 10);
        if (menuMode() != 0) {
            Phone.pressCommand("SOFT1", "Back", () -> menuMode() == 0);
        }
        Phone.pressCommand("SOFT2", "Menu", () -> Phone.menu() != null);
        Phone.choose("Make Call");
        Phone.waitForScreen(17);
        boolean callThrough = (Boolean) Phone.get("com.quavovia.Roshan.l", "callThroughReady");
        assertEquals(helpText(callThrough ? 34 : 4), help(18));
    }
}
