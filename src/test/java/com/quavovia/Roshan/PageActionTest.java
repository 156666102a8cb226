/*
 * Covers two page actions. The first uploads a camera photo from the empty scrapbook and checks
 * that the Photo page shows its image (kind 5). The second follows a link that hands a URL to the
 * phone, which ends the client; MicroEmulator's log is captured to find that URL.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** Page actions: upload a photo from a page, open a link in the phone's browser (sending a page's link into a chat: PhotoTest). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageActionTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("alice", "alice1");
    }

    @Test
    public void a_uploadFromTheScrapbookPageShowsTheNewPhoto() throws Exception {
        Phone.homeMenu();
        Phone.choose("My Scrapbook");
        Phone.waitForPage("My Scrapbook");
        assertTrue(Phone.pageText(), Phone.pageText().contains("No photos yet."));
        // selectLink moves with the arrow keys until the link is selected and on screen; SELECT
        // then opens the upload choices.
        Phone.selectLink(Phone.linkIndex("Upload a photo"));
        Phone.press("SELECT");
        Phone.choose("From Camera");
        Phone.waitForScreen(45);
        // The capture state must reach 2 before Continue is offered and pressed.
        Phone.pressCommand("SOFT2", "Capture", () -> (Integer) Phone.field(Phone.field(Phone.canvas(), "cameraCapture"), "state") == 2);
        Phone.pressCommand("SOFT2", "Continue", () -> Phone.screen() != 45);
        Phone.waitForPage("Photo");
        assertTrue(Phone.pageText(), Phone.pageText().startsWith("Photo by Alice Andersen Uploaded"));
        assertNotNull("the uploaded photo is shown", Phone.firstOfKind(5).icon());
        Phone.closeWindow();
    }

    @Test
    public void b_aBrowserLinkGoesToThePhoneAndTheAppEnds() throws Exception {
        Vector<String> said = new Vector<String>();
        // Collects every message MicroEmulator logs from here on, because the handed URL is seen
        // only in its log.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                said.add(event.getMessage());
            }
        });
        Phone.homeMenu();
        Phone.choose("My Account");
        Phone.waitForPage("My Account");
        Phone.selectLink(Phone.linkIndex("Home"));
        Phone.press("SELECT");
        Phone.waitForPage("Portal");
        Phone.selectLink(Phone.linkIndex("Open the news in the phone's browser"));
        Phone.press("SELECT");
        // The client has ended once nothing is displayed or the display no longer shows
        // MainCanvas2.
        Phone.waitFor("the app ended", () -> Phone.current() == null || !Phone.current().getClass().getName().endsWith(".MainCanvas2"));
        boolean handed = false;
        for (String s : said) {
            // Any single logged message that contains the page's URL on the gateway's port is
            // enough.
            handed |= s != null && s.contains("http://127.0.0.1:" + Phone.port + "/page/news.html");
        }
        assertTrue("the URL went to the phone: " + said, handed);
    }
}
