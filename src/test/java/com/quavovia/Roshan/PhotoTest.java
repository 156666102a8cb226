/*
 * Drives the emulated phone, signed in as alice, to send a photo into a chat, while a gateway peer
 * signed in as bob checks what arrives. The tests run in name order and share one chat and one bob
 * connection. The "Photo Sent!" count in the chat builds up across them, so each test expects one
 * more than the test before.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Packet;
import gateway.Peer;

/**
 * Send Photo in a chat with bob, from each source the chat menu offers: the camera, the phone's
 * storage and the photo already on the user's page. Bob gets each photo as a link to it, and the
 * link leads to the picture that was sent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {
    /**
     * Shared by every test; it is opened once before the first test and closed after the last.
     */
    static Peer bob;

    @BeforeClass
    public static void chatWithBob() throws Exception {
        Phone.signIn("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
        // Bob's message gives alice a chat to open, so every test starts inside it.
        bob.say("alice", "send me a photo");
        Phone.openChat();
    }

    @AfterClass
    public static void bobLeaves() throws Exception {
        bob.close();
    }

    /** The chat menu's Send Photo, then the source. */
    static void sendPhotoFrom(String source) {
        Phone.chatMenu();
        Phone.choose("Send Photo");
        Phone.choose(source);
    }

    /** What bob receives: the link to the photo, and for a new photo the notice that comes with it. */
    static String bobReceivesPhotoLink(boolean newPhoto) throws Exception {
        // Waits for a packet tagged 500 and checks that field 6 holds 5, field 2 names the sender
        // and field 8 carries the link.
        Packet message = bob.expect(500);
        assertEquals(5, Peer.number(message, 6));
        assertEquals("alice", Peer.text(message, 2));
        String link = Peer.text(message, 8);
        // The link must point at the loopback gateway on the phone's port; the link itself is the
        // failure message.
        assertTrue(link, link.startsWith("http://127.0.0.1:" + Phone.port + "/upload?id="));
        if (newPhoto) {
            // The separate 502 notice is expected only when a new photo is sent.
            assertEquals("Alice Andersen sent you a photo.", Peer.text(bob.expect(502), 4));
        }
        return link;
    }

    /** The picture behind a photo link, as the gateway serves it. */
    static BufferedImage picture(String link) throws Exception {
        // The id is everything after the first "id=", so ".../upload?id=abc" gives "abc", which is
        // fetched as /img/up/abc.jpg.
        String id = link.substring(link.indexOf("id=") + 3);
        return ImageIO.read(new URL("http://127.0.0.1:" + Phone.port + "/img/up/" + id + ".jpg"));
    }

    static int photosSent() {
        String text = Phone.chatText(Phone.chatTab());
        int n = 0;
        // Scans the whole chat text, so the count includes photos sent by earlier tests.
        for (int i = text.indexOf("Photo Sent!"); i >= 0; i = text.indexOf("Photo Sent!", i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void a_fromCameraBobGetsTheSnapshot() throws Exception {
        sendPhotoFrom("From Camera");
        Phone.waitForScreen(45);
        Phone.pressCommand("SOFT2", "Capture");
        // The snapshot is read only once the canvas is current and the capture's state field
        // reaches 2.
        Phone.waitFor("the captured photo", () -> Phone.current() == Phone.canvas()
                && (Integer) Phone.field(Phone.field(Phone.canvas(), "cameraCapture"), "state") == 2);
        // The captured bytes are taken before Continue so they can be compared with what bob
        // receives.
        byte[] snapshot = (byte[]) Phone.field(Phone.field(Phone.canvas(), "cameraCapture"), "snapshot");
        Phone.pressCommand("SOFT2", "Continue");
        BufferedImage sent = ImageIO.read(new java.io.ByteArrayInputStream(snapshot));
        BufferedImage got = picture(bobReceivesPhotoLink(true));
        assertNotNull(got);
        // Only the aspect ratio is compared, with a 0.05 tolerance: a 640 by 480 snapshot (1.333)
        // passes if the served picture is 1.30 to 1.38.
        assertEquals((double) sent.getWidth() / sent.getHeight(), (double) got.getWidth() / got.getHeight(), 0.05);
        Phone.waitForScreen(6);
        Phone.waitFor("Photo Sent! in the chat", () -> photosSent() == 1);
    }

    @Test
    public void b_fromStorageBobGetsTheFile() throws Exception {
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                red.setRGB(x, y, 0xE01010);
            }
        }
        // Written into the emulator's filesystem directory for this port, under root c, so the
        // picker lists it.
        ImageIO.write(red, "jpg", new File("target/phone-home-" + Phone.port + "/.microemulator/filesystem/c/beach.jpg"));
        sendPhotoFrom("From Storage");
        Phone.waitForScreen(47);
        Object picker = Phone.field(Phone.canvas(), "photoPicker");
        Phone.waitFor("the storage roots", () -> ((Vector) Phone.field(picker, "entries")).size() > 0);
        Phone.press("SELECT"); // into c/
        // Two entries are expected in c/, and DOWN then SELECT takes the second one as beach.jpg.
        Phone.waitFor("the files of c/", () -> ((Vector) Phone.field(picker, "entries")).size() == 2);
        Phone.press("DOWN");
        Phone.press("SELECT"); // beach.jpg
        Phone.waitFor("the preview", () -> Phone.field(picker, "image") != null);
        Phone.pressCommand("SOFT2", "Continue");
        BufferedImage got = picture(bobReceivesPhotoLink(true));
        assertEquals(40, got.getWidth());
        assertEquals(30, got.getHeight());
        int rgb = got.getRGB(20, 15);
        // JPEG is lossy, so instead of an exact match the test checks that the center pixel is
        // still strongly red: 0xE01010 has red 224 and green 16.
        assertTrue(Integer.toHexString(rgb), ((rgb >> 16) & 0xff) > 200 && ((rgb >> 8) & 0xff) < 60);
        Phone.waitForScreen(6);
        Phone.waitFor("Photo Sent! in the chat", () -> photosSent() == 2);
    }

    @Test
    public void c_fromMyPhotoBobGetsItsLink() throws Exception {
        sendPhotoFrom("From My Photo");
        Phone.waitForScreen(48);
        Phone.waitForPage("Photo");
        int link = Phone.linkIndex("Send this photo into the chat");
        // The link's tag is read before selecting, so it can be compared with the link bob
        // receives.
        String url = (String) Phone.field(Phone.links().elementAt(link), "tag");
        Phone.selectLink(link);
        Phone.press("SELECT");
        // No notice is expected here, because the photo already exists on the page.
        String sent = bobReceivesPhotoLink(false);
        assertEquals(url, sent);
        BufferedImage got = picture(sent);
        assertNotNull(got);
        Phone.waitForScreen(6);
        // This third photo brings the cumulative count to 3.
        Phone.waitFor("Photo Sent! in the chat", () -> photosSent() == 3);
    }
}
