/*
 * Checks what the server pushes to the client, as the user sees it. Setup starts the client and
 * connects without signing in, so the first test's login is what triggers the announcement. bob
 * signs in during setup, which is why the announcement counts two users. Tests run in name order
 * on this one session: the wallpaper and menu-link tests rely on what the login delivered, and the
 * last test signs alice in from another session to force the disconnect.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Packet;
import gateway.Peer;

/** What the server pushes: the login announcement (203), wallpaper (912), menu links (911), a received file (502), disconnect (301). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.connect();
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
    }

    @Test
    public void a_theAnnouncementOfTheLoginShowsAsAPopup() throws Exception {
        Phone.submitLogin("alice", "alice1");
        // Menu mode 20 is the popup the announcement opens; its title and message are read
        // straight from the menu object's fields.
        Phone.waitFor("the announcement", () -> Phone.menuMode() == 20);
        Object popup = Phone.menu();
        assertEquals("Announcement", Phone.field(popup, "title"));
        assertTrue((String) Phone.field(popup, "message"), ((String) Phone.field(popup, "message")).startsWith("Welcome back, Alice Andersen! 2 user(s) signed in"));
        Phone.close("SOFT2");
        // SOFT2 closes the popup, and waiting for screen 10 makes sure the later tests start from
        // there.
        Phone.waitForScreen(10);
    }

    @Test
    public void b_theWallpaperIsStoredAndShown() throws Exception {
        // The stand-in draws it screen width - 40 wide and 3/4 as tall; the bundled logo is 60x40.
        assertEquals(2, Phone.invoke(Phone.canvas(), "readSetting", 14));
        // The expected width is the screen width minus 40, but never below 60. On a 240-wide
        // screen that gives 200, and a height of 200 * 3 / 4 = 150.
        int width = Math.max(60, (Integer) Phone.get("com.quavovia.Roshan.MainCanvas2", "screenWidth") - 40);
        assertEquals(width, Phone.get("com.quavovia.Roshan.MainCanvas2", "logoWidth"));
        assertEquals(width * 3 / 4, Phone.get("com.quavovia.Roshan.MainCanvas2", "logoHeight"));
    }

    @Test
    public void c_aMenuLinkOpensItsPage() throws Exception {
        Phone.homeMenu();
        Phone.choose("Settings");
        Phone.choose("Portal");
        Phone.waitForPage("Portal");
        assertTrue(Phone.pageText(), Phone.pageText().startsWith("Hello Alice Andersen , welcome to the portal"));
        Phone.closeWindow();
    }

    @Test
    public void d_aReceivedPhotoPopsUpAndOkOpensIt() throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 40, 30);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // Builds a 500 packet addressed to alice; the flags and fields set here are the ones the
        // popup below reacts to.
        Packet photo = Peer.packet(500).b(1, 1).str(2, "").b(3, 1).str(4, "alice").sh(6, 2);
        // The PNG bytes go into field 8 through Packet's private add(int, byte[]), reached by
        // reflection with setAccessible.
        Method add = Packet.class.getDeclaredMethod("add", int.class, byte[].class);
        add.setAccessible(true);
        add.invoke(photo, 8, png.toByteArray());
        bob.send(photo);
        // The popup is built anew on every frame, its message set just after it is made.
        Phone.waitFor("File Received from bob", () -> Phone.menuMode() == 37
                && "Bob Brown sent you a photo.".equals(Phone.field(Phone.menu(), "message")));
        // SOFT2 is the popup's OK; the condition passed to press is screen 48, the page the photo
        // opens in.
        Phone.press("SOFT2", () -> Phone.screen() == 48);
        Phone.waitForPage("Photo");
        assertTrue(Phone.pageText(), Phone.pageText().startsWith("Photo by Bob Brown"));
        assertNotNull("the photo is shown", Phone.firstOfKind(5).icon());
        Phone.closeWindow();
    }

    @Test
    public void e_signingInElsewhereDisconnects() throws Exception {
        // Signing alice in again from a new session makes the server push the disconnect to the
        // client. The try/finally closes that session even if the popup never appears.
        Peer other = Peer.signIn(Phone.port, "alice", "alice1");
        try {
            Phone.waitFor("the disconnect popup", () -> Phone.menuMode() == 21);
            assertEquals("You signed in from another place.", Phone.field(Phone.menu(), "message"));
            Phone.close("SOFT1");
            Phone.waitForScreen(15);
        } finally {
            other.close();
        }
    }
}
