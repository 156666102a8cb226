/*
 * Walks through the Settings menu with alice signed in and bob as a second session that sends chat
 * lines. openSettings and closeMenu bracket most tests: they go from the home screen to settings
 * menu mode 3, then back through mode 10 to mode 0. Tests run in name order and share state. Sound
 * turned off in a is what c expects to survive Clear Cache, and the emoticon stored while b ran is
 * what c expects to be dropped. f ends the session by exiting to the login form.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import gateway.Peer;

/**
 * The Settings menu, opened from the home screen's Menu: each setting as the user changes it, and
 * what it changes in the client.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    @AfterClass
    public static void bobLeaves() throws Exception {
        bob.close();
    }

    /** From the home screen: Menu, Settings. */
    static void openSettings() {
        Phone.homeMenu();
        Phone.choose("Settings");
        Phone.waitFor("the settings menu", () -> Phone.menuMode() == 3);
    }

    /** Back from the settings menu to the home screen's Menu, and Back again to the home screen. */
    static void closeMenu() {
        Phone.pressCommand("SOFT1", "Back", () -> Phone.menuMode() == 10);
        Phone.pressCommand("SOFT1", "Back", () -> Phone.menuMode() == 0);
    }

    static String[] recordStores() throws Exception {
        // The class is loaded through the running MIDlet's class loader, so the record stores
        // listed are the client's own; the static listRecordStores is then called by reflection.
        ClassLoader loader = MIDletBridge.getMIDletAccess().midlet.getClass().getClassLoader();
        return (String[]) Class.forName("calrarel.CalraRel", true, loader).getMethod("listRecordStores", String.class).invoke(null, "cq");
    }

    @Test
    public void a_currentConnectionAndSoundShowTheirState() {
        openSettings();
        assertEquals("TCP", Phone.menuValue("Current Conn."));
        assertEquals("ON", Phone.menuValue("Sound"));
        Phone.choose("Sound");
        assertEquals("OFF", Phone.menuValue("Sound"));
        // Setting 2 reading 0 shows that the switch reached the stored setting, not only the
        // label. Reopening the menu then confirms it still reads OFF.
        assertEquals(0, Phone.invoke(Phone.canvas(), "readSetting", 2));
        closeMenu();
        openSettings();
        assertEquals("OFF", Phone.menuValue("Sound"));
        closeMenu();
    }

    /** Bob says text; alice looks at his chat until it shows line, and goes back home. */
    static void bobSays(String text, String line) throws Exception {
        // bob's line goes to alice, and chat tab 0 is polled until it shows the expected
        // rendering. LEFT then leaves the chat, and the home screen must return.
        bob.say("alice", text);
        Phone.openChat();
        Phone.waitFor(line, () -> Phone.chatText(Phone.tab(0)).contains(line));
        Phone.press("LEFT");
        Phone.waitForScreen(10);
    }

    @Test
    public void b_emoticonsOffShowsKeysAsText() throws Exception {
        // With emoticons on, a key such as :) shows in square brackets. With them off, the key
        // stays as typed, as the wink line shows.
        bobSays("smile :)", "Bob Brown: smile [:)]");
        openSettings();
        Phone.choose("Emoticons");
        assertEquals("OFF", Phone.menuValue("Emoticons"));
        closeMenu();
        bobSays("wink ;)", "Bob Brown: wink ;)");
        openSettings();
        Phone.choose("Emoticons");
        assertEquals("ON", Phone.menuValue("Emoticons"));
        closeMenu();
        bobSays("cool B)", "Bob Brown: cool [B)]");
    }

    @Test
    public void c_clearCacheDropsTheStoredEmoticonsAndKeepsTheSettings() throws Exception {
        // Polls until a record store named :) exists, left by the smile bob sent in b. Checked
        // exceptions from the reflective call are rethrown unchecked inside the condition.
        Phone.waitFor("the stored emoticon :)", () -> {
            try {
                return Arrays.asList(recordStores()).contains(":)");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        openSettings();
        Phone.choose("Clear Cache");
        Phone.waitFor("back to the settings menu", () -> Phone.menuMode() == 3);
        assertFalse(Arrays.asList(recordStores()).contains(":)"));
        // The Sound store must survive, and the menu must still read OFF from a, so clearing the
        // cache did not reach the settings.
        assertTrue(Arrays.asList(recordStores()).contains("Sound"));
        assertEquals("OFF", Phone.menuValue("Sound"));
        closeMenu();
    }

    @Test
    public void d_cameraSettingsTestTheSizesAndTheChosenOneIsUsed() throws Exception {
        openSettings();
        Phone.choose("Camera Settings");
        Phone.waitFor("the camera sizes", () -> Phone.menuMode() == 36);
        Object sizes = Phone.menu();
        // The camera menu has 9 rows. Rows 1 to 8 must all be enabled; the loop leaves row 0 out
        // of the check.
        assertEquals(9, Phone.call(sizes, "size"));
        for (int i = 1; i < 9; i++) {
            assertFalse((String) Phone.call(sizes, "getItemLabel", i), (Boolean) Phone.call(sizes, "isItemDisabled", i));
        }
        Phone.choose("160x120");
        Phone.waitFor("back to the settings menu", () -> Phone.menuMode() == 3);
        Phone.choose("Camera Retest");
        Phone.waitFor("the camera sizes again", () -> Phone.menuMode() == 36);
        // After the retest the chosen size is marked *, and Camera Default carries no marker.
        assertEquals("*", Phone.menuValue("160x120"));
        assertNull(Phone.menuValue("Camera Default"));
        Phone.choose("160x120");
        closeMenu();
        // A photo taken now has that size.
        Phone.openChat();
        Phone.chatMenu();
        Phone.choose("Send Photo");
        Phone.choose("From Camera");
        Phone.waitForScreen(45);
        // Capture is pressed until the canvas is current again. The photo is ready once the
        // cameraCapture state reaches 2, and its snapshot bytes must decode to exactly 160 by 120.
        Phone.pressCommand("SOFT2", "Capture", () -> Phone.current() == Phone.canvas());
        Phone.waitFor("the captured photo", () -> Phone.current() == Phone.canvas()
                && (Integer) Phone.field(Phone.field(Phone.canvas(), "cameraCapture"), "state") == 2);
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(
                (byte[]) Phone.field(Phone.field(Phone.canvas(), "cameraCapture"), "snapshot")));
        assertEquals(160, photo.getWidth());
        assertEquals(120, photo.getHeight());
        // Close returns to screen 6, and LEFT from there goes back to the home screen.
        Phone.pressCommand("SOFT1", "Close", () -> Phone.screen() == 6);
        Phone.press("LEFT");
        Phone.waitForScreen(10);
    }

    @Test
    public void e_aboutShowsTheVersion() {
        openSettings();
        Object menu = Phone.menu();
        String about = null;
        // The About row is found by its "About " prefix. If several rows match, the last one wins;
        // if none matches, about stays null.
        for (int i = 0; i < (Integer) Phone.call(menu, "size"); i++) {
            String label = (String) Phone.call(menu, "getItemLabel", i);
            if (label != null && label.startsWith("About ")) {
                about = label;
            }
        }
        Phone.choose(about);
        Phone.waitForScreen(1);
        String text = Phone.formText(Phone.field(Phone.canvas(), "alertForm"));
        // The alert text must begin with "Ver: ", then the MIDlet's clientVersion field, then a
        // space.
        assertTrue(text, text.startsWith("Ver: " + Phone.get("com.quavovia.Roshan.Midlet", "clientVersion") + " "));
        // Closing the about screen returns to screen 10 with the settings menu, mode 3, still
        // open.
        Phone.pressCommand("SOFT1", "Close", () -> Phone.screen() == 10);
        assertEquals(3, Phone.menuMode());
        closeMenu();
    }

    @Test
    public void f_savePasswordOffLeavesThePasswordOutOfTheLoginForm() {
        openSettings();
        // Save Password starts ON. After it is turned off, exiting to the login form must keep the
        // username and leave the password empty.
        assertEquals("ON", Phone.menuValue("Save Password"));
        Phone.choose("Save Password");
        assertEquals("OFF", Phone.menuValue("Save Password"));
        closeMenu();
        Phone.homeMenu();
        Phone.choose("Exit");
        Phone.waitForScreen(15);
        assertEquals("alice", Phone.formValue("Username"));
        assertNull(Phone.formValue("Password"));
    }
}
