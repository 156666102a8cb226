package com.quavovia.Roshan;

/** Moves on the home screen (10) and reads the popup on screen, for the IM, call, SMS and mail tests. */
final class Home {
    private Home() {
    }

    static int mode() {
        return (Integer) Phone.call(Phone.canvas(), "getMenuMode");
    }

    static void waitHome() {
        Phone.waitFor("home", () -> Phone.screen() == 10 && mode() == 0);
    }

    /** Back (SOFT1) until home with no menu open. */
    static void back() {
        for (int i = 0; i < 10 && !(Phone.screen() == 10 && mode() == 0); i++) {
            Phone.press("SOFT1");
            Phone.pause(300);
        }
        waitHome();
    }

    /** Puts the cursor on the row with this title (a contact's name, "Chat Rooms" or "Mail"). */
    static void cursorTo(String title) {
        Object tree = Phone.field(Phone.canvas(), "contactTree");
        int size = (Integer) Phone.call(tree, "size");
        for (int i = 0; i <= 2 * size && !title.equals(cursorTitle(tree)); i++) {
            Phone.press(i < size ? "UP" : "DOWN");
        }
        if (!title.equals(cursorTitle(tree))) {
            throw new AssertionError("no row " + title);
        }
    }

    private static String cursorTitle(Object tree) {
        Object e = Phone.call(tree, "getEntry", Phone.call(tree, "getCursor"));
        int kind = (Integer) Phone.field(e, "kind");
        return kind == 3 ? "Chat Rooms" : kind == 4 ? "Mail" : (String) Phone.field(e, "title");
    }

    /**
     * Presses a key until the condition holds: paint takes the soft keys off and puts them back
     * on every frame, so a press that falls between the two is lost, as on the phone.
     */
    static void pressUntil(String key, java.util.function.BooleanSupplier condition) {
        for (int tries = 0; tries < 5; tries++) {
            Phone.press(key);
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                if (condition.getAsBoolean()) {
                    return;
                }
                Phone.pause(50);
            }
        }
        throw new AssertionError("no effect of " + key + " on screen " + Phone.screen() + ", mode " + mode());
    }

    /** From home with the cursor on the row with this title: Menu, then the item. */
    static void menu(String row, String item) {
        waitHome();
        cursorTo(row);
        pressUntil("SOFT2", () -> Phone.menu() != null);
        Phone.choose(item);
    }

    /** Closes the popup on screen with this soft key. */
    static void close(String key) {
        Object popup = Phone.menu();
        pressUntil(key, () -> Phone.menu() != popup);
    }

    private static Object lastPopup;

    /** Waits for a new popup that answers a request, and gives its title and message. */
    static String popup() {
        Phone.waitFor("a reply", () -> mode() != 0 && mode() != 23 && Phone.menu() != null && Phone.menu() != lastPopup
                && Phone.field(Phone.menu(), "message") != null);
        Object popup = Phone.menu();
        lastPopup = popup;
        return Phone.field(popup, "title") + ": " + Phone.field(popup, "message");
    }

    /** The text of the form field (not its caption) with this label. */
    static String formValue(String label) {
        Object form = Phone.field(Phone.canvas(), "currentForm");
        for (int i = 0; i < (Integer) Phone.call(form, "itemCount"); i++) {
            if (label.equals(Phone.call(form, "getItemLabel", i)) && (Integer) Phone.call(form, "getItemType", i) != 2) {
                String v = (String) Phone.call(form, "getItemValue", i);
                return v == null ? "" : v;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Moves the form's focus to its first item, then down to the item with this label. */
    static void focus(String label) {
        Object form = Phone.field(Phone.canvas(), "currentForm");
        for (Object was = null; !Phone.call(form, "getSelectedIndex").equals(was); ) {
            was = Phone.call(form, "getSelectedIndex");
            Phone.press("UP");
        }
        Phone.focus(label);
    }

    /** The user this stand-in knows by this name (gateway.Store.User). */
    static Object user(String name) {
        return ((java.util.Map<?, ?>) Phone.field(Phone.field(Phone.gateway(), "store"), "users")).get(name);
    }
}
