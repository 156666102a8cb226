package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Packet;
import gateway.Peer;

/** Mail (alice): the unread count, Open Mail, and Send Mail to a contact who is offline. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.connect();
        Phone.login("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    static int unread() {
        return (Integer) Phone.get("com.quavovia.Roshan.l", "unusedCounter");
    }

    /** The texts of the open page's text and link items, joined by spaces. */
    static String pageText() {
        StringBuffer b = new StringBuffer();
        for (Object it : (java.util.Vector) Phone.get("unnamed.ScrollableHtmlPage", "items")) {
            Object tp = Phone.field(it, "textPanel");
            if (tp != null) {
                b.append(b.length() > 0 ? " " : "").append(Phone.field(tp, "text"));
            }
        }
        return b.toString();
    }

    @Test
    public void a_mailRaisesTheUnreadCountAndOpenMailShowsIt() throws Exception {
        int before = unread();
        bob.send(Peer.packet(500).b(1, 9).str(2, "bob").b(3, 1).str(4, "alice").sh(6, 1).str(8, "Lunch on Friday?"));
        Phone.waitFor("the unread count", () -> unread() == before + 1);
        Home.menu("Mail", "Open Mail");
        Phone.waitFor("the mail page", () -> Phone.screen() == 48 && (Integer) Phone.get("com.quavovia.Roshan.l", "loadState") == 3);
        assertTrue(pageText(), pageText().contains("New: bob"));
        Home.pressUntil("SOFT2", () -> Phone.menu() != null);
        Phone.choose("Close Window");
        Home.waitHome();
    }

    @Test
    public void b_mailGoesToAnOfflineContact() throws Exception {
        Home.cursorTo("Bob Brown");
        Home.pressUntil("SOFT2", () -> Phone.menu() != null);
        assertEquals("online: Chat", "online: " + Phone.call(Phone.menu(), "getItemLabel", 0));
        Home.back();
        Home.menu("Dave", "Send Mail");
        Phone.type("Call me back");
        Phone.press("SOFT2");
        assertEquals("Send Mail: Your mail to dave was sent.", Home.popup());
        Home.close("SOFT2");
        Home.waitHome();
        Peer dave = new Peer(Phone.port);
        dave.send(Peer.packet(200).sh(1, 1).b(2, 2).sh(3, 100).str(5, "dave").str(7, "test").b(9, 1));
        String challenge = Peer.text(dave.expect(201), 1);
        dave.send(Peer.packet(202).i(1, (challenge + "dave1").hashCode()));
        Packet welcome = dave.expect(203);
        assertEquals("dave's unread mail", 1, Peer.number(welcome, 14));
        dave.close();
    }
}
