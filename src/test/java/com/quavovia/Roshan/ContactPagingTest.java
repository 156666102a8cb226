/*
 * Checks, as dave, whose list runs past one screen, how the number keys 9 and 3 move the cursor
 * and the tree's topIndex. top() reads the tree's first visible row and cursor() the selected row,
 * and the single test compares the two after each key.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Paging through a contact list longer than the screen with the number keys 9 and 3. */
public class ContactPagingTest {
    @BeforeClass
    public static void signIn() throws Exception {
        Phone.signIn("dave", "dave1");
    }

    static int top() {
        return (Integer) Phone.field(Phone.tree(), "topIndex");
    }

    static int cursor() {
        return (Integer) Phone.call(Phone.tree(), "getCursor");
    }

    @Test
    public void nineTurnsToTheNextPageAndThreeBack() throws Exception {
        assertEquals(0, top());
        Phone.press("9");
        int pageEnd = cursor();
        // The first 9 keeps the page and moves the cursor to its foot, past row 5; only the second
        // 9 scrolls.
        assertTrue("the cursor goes to the foot of the first page", pageEnd > 5);
        assertEquals(0, top());
        Phone.press("9");
        assertTrue("the list scrolls to the next page", top() > 0);
        assertTrue("the cursor goes to the foot of the next page", cursor() > pageEnd);
        Phone.press("3");
        // 3 brings the cursor up to the first row of the scrolled page, and a second 3 returns to
        // the first page.
        assertEquals("3 puts the cursor at the top of the page", top(), cursor());
        Phone.press("3");
        assertEquals("back on the first page", 0, top());
        assertEquals("Chat Rooms", Phone.cursorRow());
    }
}
