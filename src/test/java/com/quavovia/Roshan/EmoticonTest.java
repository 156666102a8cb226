package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gateway.Packet;
import gateway.Peer;

/**
 * Emoticons in a chat with bob: the keys the gateway pushes (916) fill the grid, their images come
 * with 913/914, a key in a message is drawn as its image, and Insert Emoticon puts the chosen key
 * into the message.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmoticonTest {
    static Peer bob;

    @BeforeClass
    public static void chatWithBob() throws Exception {
        Phone.signIn("alice", "alice1");
        bob = Peer.signIn(Phone.port, "bob", "bob1");
        bob.say("alice", "hi alice :) <3");
        Phone.openChat();
    }

    @AfterClass
    public static void bobLeaves() throws Exception {
        bob.close();
    }

    /** The last line of the chat tab on screen: its text, with each emoticon as [key]. */
    static String lastLine() {
        String text = Phone.chatText(Phone.chatTab());
        return text.substring(text.lastIndexOf('\n', text.length() - 2) + 1, text.length() - 1);
    }

    /** The image the client holds for an emoticon key, or null. */
    static int[] image(String key) {
        Object record = ((java.util.Hashtable) Phone.get("unnamed.CachedImageGrid", "cache")).get(key);
        return record == null ? null : (int[]) Phone.field(record, "pixels");
    }

    @Test
    public void a_keysInAMessageAreShownAsTheirImages() {
        assertEquals("Bob Brown: hi alice [:)] [<3]", lastLine());
        Phone.waitFor("the images of :) and <3", () -> image(":)") != null && image("<3") != null);
        assertEquals(12 * 12, image(":)").length);
    }

    @Test
    public void b_insertEmoticonPutsTheChosenKeyIntoTheMessage() throws Exception {
        Phone.pressCommand("SOFT1", "Write"); // Write
        Phone.type("look ");
        Phone.press("SOFT1"); // the text box's command list
        Phone.waitFor("the command list", () -> Phone.current() instanceof List);
        List commands = (List) Phone.current();
        while (!"Insert Emoticon".equals(commands.getString(commands.getSelectedIndex()))) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        Phone.waitForScreen(7);
        // The grid holds the primary keys of 916, in order, each with its image from 914.
        assertEquals("[:), :(, :D, ;), :O, :P, B), :@]", Phone.get("unnamed.CachedImageGrid", "primaryKeys").toString());
        Phone.waitFor("the grid's images", () -> {
            for (Object key : (Vector) Phone.get("unnamed.CachedImageGrid", "primaryKeys")) {
                if (image((String) key) == null) {
                    return false;
                }
            }
            return true;
        });
        Phone.press("RIGHT");
        assertEquals(":(", Phone.call(Phone.field(Phone.canvas(), "wordLists"), "currentKey"));
        Phone.press("SOFT2"); // Insert
        Phone.waitFor("the message box", () -> Phone.current() instanceof TextBox);
        assertEquals("look :( ", ((TextBox) Phone.current()).getString());
        Phone.press("SOFT2"); // Send
        Packet message = bob.expect(500);
        assertEquals("look :(", Peer.text(message, 8).trim());
        assertEquals(":(", Peer.text(message, 11));
        Phone.waitForScreen(6);
        assertEquals("alice: look [:(]", lastLine());
    }
}
