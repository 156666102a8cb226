package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import gateway.Packet;
import gateway.Peer;

/** Page actions: upload a photo from a page, send a page's link into a chat, open a link in the phone's browser. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageActionTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    @AfterClass
    public static void signOut() throws Exception {
        bob.close();
    }

    @Test
    public void a_uploadFromTheScrapbookPageShowsTheNewPhoto() throws Exception {
        PageTest.openMenu();
        Phone.choose("My Scrapbook");
        PageTest.waitForPage("My Scrapbook");
        assertTrue(PageTest.text(), PageTest.text().contains("No photos yet."));
        PageTest.select(PageTest.linkIndex("Upload a photo"));
        Phone.press("SELECT");
        Phone.choose("From Camera");
        Phone.waitForScreen(45);
        Phone.press("SOFT2");
        Phone.waitFor("the snapshot", () -> (Integer) Phone.field(Phone.field(Phone.canvas(), "cameraCapture"), "state") == 2);
        for (int tries = 0; tries < 5 && Phone.screen() == 45; tries++) {
            Phone.press("SOFT2");
            Phone.pause(300);
        }
        PageTest.waitForPage("Photo");
        assertTrue(PageTest.text(), PageTest.text().startsWith("Photo by Alice Andersen Uploaded"));
        assertNotNull("the uploaded photo is shown", PageTest.firstOfKind(5).icon());
        PageTest.closeWindow();
    }

    @Test
    public void b_aPageLinkIsSentIntoTheChat() throws Exception {
        bob.say("alice", "Show me");
        Phone.waitFor("a chat tab", () -> ChatTest.tabCount() == 1);
        Phone.press("RIGHT");
        ChatTest.openMenu();
        Phone.choose("Send Photo");
        Phone.choose("From My Photo");
        PageTest.waitForPage("Photo");
        int link = PageTest.linkIndex("Send this photo into the chat");
        String url = (String) Phone.field(PageTest.links().elementAt(link), "tag");
        PageTest.select(link);
        Phone.press("SELECT");
        Packet got = bob.expect(500);
        assertEquals(5, Peer.number(got, 6));
        assertEquals(url, Peer.text(got, 8));
        assertEquals("alice", Peer.text(got, 2));
        ChatTest.waitForChat();
        Phone.waitFor("Photo Sent! in the tab", () -> ChatTest.text(ChatTest.tab(0)).contains("Photo Sent!"));
    }

    @Test
    public void c_aBrowserLinkGoesToThePhoneAndTheAppEnds() throws Exception {
        Vector<String> said = new Vector<String>();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                said.add(event.getMessage());
            }
        });
        Phone.press("LEFT");
        Phone.waitForScreen(10);
        PageTest.openMenu();
        Phone.choose("My Account");
        PageTest.waitForPage("My Account");
        PageTest.select(PageTest.linkIndex("Home"));
        Phone.press("SELECT");
        PageTest.waitForPage("Portal");
        PageTest.select(PageTest.linkIndex("Open the news in the phone's browser"));
        Phone.press("SELECT");
        Phone.waitFor("the app ended", () -> Phone.current() == null || !Phone.current().getClass().getName().endsWith(".l"));
        boolean handed = false;
        for (String s : said) {
            handed |= s != null && s.contains("http://127.0.0.1:" + Phone.port + "/page/news.html");
        }
        assertTrue("the URL went to the phone: " + said, handed);
    }
}
