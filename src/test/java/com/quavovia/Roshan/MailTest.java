/*
 * Checks mail for alice. Bob pushes a 500 packet that must raise the static unread counter and
 * show up on the Open Mail page (screen 48). Alice then mails dave while he is offline, and a raw
 * Peer that signs in as dave must see one unread mail in the gateway's welcome reply.
 */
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
        Phone.signIn("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
    }

    /**
     * Reads the static field on the running MainCanvas2 by reflection; the increment is measured
     * from its value before the packet, not from zero.
     */
    static int unread() {
        return (Integer) Phone.get("com.quavovia.Roshan.MainCanvas2", "unusedCounter");
    }

    @Test
    public void a_mailRaisesTheUnreadCountAndOpenMailShowsIt() throws Exception {
        int before = unread();
        bob.send(Peer.packet(500).b(1, 9).str(2, "bob").b(3, 1).str(4, "alice").sh(6, 1).str(8, "Lunch on Friday?"));
        Phone.waitFor("the unread count", () -> unread() == before + 1);
        Phone.rowMenu("Mail", "Open Mail");
        // Load state 3 is the state waitForPage also treats as loaded.
        Phone.waitFor("the mail page", () -> Phone.screen() == 48 && (Integer) Phone.get("com.quavovia.Roshan.MainCanvas2", "loadState") == 3);
        assertTrue(Phone.pageText(), Phone.pageText().contains("New: bob"));
        Phone.openMenu();
        Phone.choose("Close Window");
        Phone.waitForHome();
    }

    @Test
    public void b_mailGoesToAnOfflineContact() throws Exception {
        // Chat as the first item of Bob's menu is taken as the mark of an online contact, so the
        // mail to Dave goes to a contact who lacks it.
        Phone.cursorTo("Bob Brown");
        Phone.openMenu();
        assertEquals("online: Chat", "online: " + Phone.call(Phone.menu(), "getItemLabel", 0));
        Phone.backHome();
        Phone.rowMenu("Dave", "Send Mail");
        Phone.type("Call me back");
        Phone.press("SOFT2");
        assertEquals("Send Mail: Your mail to dave was sent.", Phone.popup());
        Phone.close("SOFT2");
        Phone.waitForHome();
        Peer dave = new Peer(Phone.port);
        // A hand-made sign-in: 200, then the 201 challenge, then 202 with the String.hashCode of
        // the challenge followed by the password, then the 203 reply.
        dave.send(Peer.packet(200).sh(1, 1).b(2, 2).sh(3, 100).str(5, "dave").str(7, "test").b(9, 1));
        String challenge = Peer.text(dave.expect(201), 1);
        dave.send(Peer.packet(202).i(1, (challenge + "dave1").hashCode()));
        Packet welcome = dave.expect(203);
        assertEquals("dave's unread mail", 1, Peer.number(welcome, 14));
        dave.close();
    }
}
