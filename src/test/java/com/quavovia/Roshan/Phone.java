package com.quavovia.Roshan;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test driver: starts the stand-in gateway and the Midlet in MicroEmulator's headless host, in
 * this JVM, as the README's start command does with a window; presses the phone's keys, and reads
 * what the client shows. One emulator per JVM (surefire forks one per test class).
 */
final class Phone {
    static int port;
    /**
     * What this JVM printed since start, the stand-in's log among it: it prints each SMS and IM
     * message that it does not send.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private Phone() {
    }

    /** Starts the gateway stand-in on a free loopback port, and MicroEmulator with the Midlet. */
    static void start() throws Exception {
        if (port != 0) {
            return;
        }
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        Thread server = new Thread(() -> {
            try {
                gateway.Gateway.main(new String[] {String.valueOf(port), "stubs/data"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        waitFor("gateway listening", () -> {
            try {
                new Socket("127.0.0.1", port).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        File home = new File("target/phone-home-" + port);
        new File(home, ".microemulator/filesystem/c").mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", "memory", "com.quavovia.Roshan.Midlet"});
        waitFor("the canvas", () -> current() != null && current().getClass().getName().endsWith(".MainCanvas2"));
    }

    /** First run: Continue from the splash screen to the Connection Type form (42). */
    static void firstRun() {
        waitForScreen(49);
        for (int tries = 0; screen() != 42 && tries < 10; tries++) {
            press("SOFT2");
            pause(300);
        }
        waitForForm(42);
    }

    /** Starts the phone and the stand-in, makes the first-run connection test and signs in: home. */
    static void signIn(String user, String password) throws Exception {
        start();
        connect();
        login(user, password);
    }

    /** First run: Continue, Connection Type Manual with the gateway's host and port, Connect. */
    static void connect() {
        firstRun();
        press("DOWN");
        press("DOWN");
        press("SELECT");
        waitForScreen(13);
        enter("127.0.0.1");
        press("DOWN");
        enter(String.valueOf(port));
        press("DOWN");
        press("SELECT");
        waitForScreen(43);
    }

    /**
     * From the connection test's screen (43) or the login form: username and password (unless the
     * form comes with them saved, its focus on Login), then Login.
     */
    static void submitLogin(String user, String password) {
        if (screen() == 43) {
            press("SELECT");
        }
        waitForForm(15);
        if ("Username".equals(call(form(), "getItemLabel", call(form(), "getSelectedIndex")))) {
            enter(user);
            press("DOWN");
            enter(password);
        }
        focus("Login");
        press("SELECT");
    }

    /** From the connection test's screen: Login, username and password, Login; waits for home. */
    static void login(String user, String password) {
        submitLogin(user, password);
        continueToHome();
        waitForScreen(10);
    }

    /**
     * After Login: Continue on the announcement of reply 203 (a popup) until the contact list (10),
     * or a contact request that waits for the user (8), is on screen.
     */
    static void continueToHome() {
        waitFor("the announcement or home", () -> screen() == 10 || screen() == 8 || menuMode() == 20);
        if (screen() != 10 && screen() != 8) {
            close("SOFT2");
        }
        waitFor("home", () -> screen() == 10 || screen() == 8);
    }

    /** A user who is not activated, from 43 or the login form: Login, on to the activation form (41). */
    static void loginToActivation(String user, String password) {
        submitLogin(user, password);
        waitForForm(41);
    }

    /** On the activation form (41): Remind me later, then past the announcement to home. */
    static void remindMeLater() {
        waitForForm(41);
        focus("Remind me later");
        press("SELECT");
        continueToHome();
    }

    /** A user who is not activated: Login, Remind me later, home (or a waiting contact request). */
    static void loginNotActivated(String user, String password) {
        loginToActivation(user, password);
        remindMeLater();
    }

    /** Edits the focused form field: opens its text box, types, and confirms. */
    static void enter(String text) {
        press("SELECT");
        type(text);
        press("SOFT2");
        waitFor("the canvas back", () -> current() == canvas());
    }

    static Displayable current() {
        if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
            return null;
        }
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static boolean logged(String text) {
        synchronized (log) {
            return log.toString().contains(text);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key: SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT, 0-9, * or #. */
    static void press(String key) {
        ButtonName name = key.length() == 1 && Character.isDigit(key.charAt(0)) ? ButtonName.getButtonName("KEY_NUM" + key)
                : "*".equals(key) ? ButtonName.KEY_STAR : "#".equals(key) ? ButtonName.KEY_POUND : ButtonName.getButtonName(key);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        if (key.startsWith("SOFT")) {
            // The canvas replaces its soft keys on every paint; pressed from the display's own
            // thread, between two paints, the key always finds them in place.
            onDisplayThread(() -> im.buttonPressed(J2SEDeviceButtonsHelper.getButton(name), '\0'));
        } else {
            im.buttonPressed(J2SEDeviceButtonsHelper.getButton(name), '\0');
        }
        pause(30);
        im.buttonReleased(J2SEDeviceButtonsHelper.getButton(name), '\0');
        pause(150);
    }

    /** Runs r on the display's event thread, after what is queued there, and waits for it. */
    static void onDisplayThread(Runnable r) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Types into the text box that is on screen, as the phone's keypad would fill it. */
    static void type(String text) {
        waitFor("a text box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString(text);
    }

    /** A static field of a client class, as the running client holds it. */
    static Object get(String className, String field) {
        try {
            Class c = Class.forName(className, true, MIDletBridge.getMIDletAccess().midlet.getClass().getClassLoader());
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object of the running client. */
    static Object field(Object o, String field) {
        try {
            for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(field);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new NoSuchFieldException(field);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a public method of an object of the running client. */
    static Object call(Object o, String method, Object... args) {
        try {
            for (Method m : o.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    return m.invoke(o, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls any method, public or not, of an object of the running client. */
    static Object invoke(Object o, String method, Object... args) {
        try {
            for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(o, args);
                    }
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The popup menu on screen, or null. */
    static Object menu() {
        return invoke(canvas(), "getCurrentMenu");
    }

    /** In the popup menu on screen, moves down to the item with this label and selects it. */
    static void choose(String label) {
        waitFor("a menu", () -> menu() != null);
        Object menu = menu();
        int size = (Integer) call(menu, "size");
        for (int i = 0; i <= size && !label.equals(call(menu, "getItemLabel", call(menu, "getSelectedIndex"))); i++) {
            press("DOWN");
        }
        if (!label.equals(call(menu, "getItemLabel", call(menu, "getSelectedIndex")))) {
            throw new AssertionError("no menu item " + label);
        }
        press("SELECT");
    }

    /** The form on screen: the alert form of a contact request (screen 8), else the current form. */
    static Object form() {
        return screen() == 8 ? field(canvas(), "alertForm") : field(canvas(), "currentForm");
    }

    /** Waits for the screen with this id and its form, which the canvas builds when it paints. */
    static void waitForForm(int id) {
        waitFor("the form of screen " + id, () -> screen() == id && field(canvas(), "currentForm") != null
                && (Integer) field(field(canvas(), "currentForm"), "type") == id);
    }

    /**
     * In the form on screen, moves to the item with this label: down to the next one, or up to the
     * one above when there is none below.
     */
    static void focus(String label) {
        Object form = form();
        int size = (Integer) call(form, "itemCount");
        int at = (Integer) call(form, "getSelectedIndex");
        int target = -1;
        for (int i = size - 1; i >= 0; i--) {
            if ((Integer) call(form, "getItemType", i) != 2 && label.equals(call(form, "getItemLabel", i)) && (i >= at || target < 0)) {
                target = i;
            }
        }
        for (int i = 0; i <= 2 * size && target >= 0 && !label.equals(call(form, "getItemLabel", call(form, "getSelectedIndex"))); i++) {
            press((Integer) call(form, "getSelectedIndex") < target ? "DOWN" : "UP");
        }
        if (!label.equals(call(form, "getItemLabel", call(form, "getSelectedIndex")))) {
            throw new AssertionError("no form item " + label);
        }
    }

    /** In the form on screen, moves to the item with this label and selects it. */
    static void select(String label) {
        focus(label);
        press("SELECT");
    }

    /** The text of the form field (not its caption) with this label. */
    static String formValue(String label) {
        Object form = form();
        for (int i = 0; i < (Integer) call(form, "itemCount"); i++) {
            if (label.equals(call(form, "getItemLabel", i)) && (Integer) call(form, "getItemType", i) != 2) {
                return (String) call(form, "getItemValue", i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * The running gateway stand-in (gateway.Gateway), found through its reaper thread, which holds
     * it: its state (e.g. field(gateway(), "store")) tells what a user would learn by SMS or sight.
     */
    static Object gateway() {
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (Field f : t.getClass().getDeclaredFields()) {
                    if (f.getType() == gateway.Gateway.class) {
                        f.setAccessible(true);
                        return f.get(t);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no gateway thread");
    }

    /** Whether the screen on display offers a command with this label (the canvas sets them when it paints). */
    static boolean offers(String label) {
        Displayable d = current();
        if (d == null) {
            return false;
        }
        try {
            for (Object c : (java.util.Vector) invoke(d, "getCommands")) {
                if (label.equals(((javax.microedition.lcdui.Command) c).getLabel())) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // the commands changed while they were read: look again
        }
        return false;
    }

    /** Waits until the screen on display offers a command with this label, then presses key. */
    static void pressCommand(String key, String label) {
        waitFor("the command " + label, () -> offers(label));
        press(key);
    }

    /** Presses the soft key of this command once it is offered, and waits until done holds. */
    static void pressCommand(String key, String label, BooleanSupplier done) {
        pressCommand(key, label);
        waitFor("the effect of " + label, done);
    }

    /** Presses key, and waits until done holds. */
    static void press(String key, BooleanSupplier done) {
        press(key);
        waitFor("the effect of " + key + " on screen " + screen() + ", mode " + menuMode(), done);
    }

    /** The lines of text a form screen shows (its wrapped text items), joined by spaces. */
    static String formText(Object form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < (Integer) call(form, "itemCount"); i++) {
            if ((Integer) call(form, "getItemType", i) == 2) {
                text.append(text.length() > 0 ? " " : "").append(call(form, "getItemLabel", i));
            }
        }
        return text.toString();
    }

    static Object canvas() {
        return field(MIDletBridge.getMIDletAccess().midlet, "canvas");
    }

    static int screen() {
        return ((Integer) get("com.quavovia.Roshan.MainCanvas2", "screenId")).intValue();
    }

    static void waitForScreen(int id) {
        waitFor("screen " + id + " (now " + screen() + ")", () -> screen() == id);
    }

    /** The mode of the canvas's popup menu: 0 none, 20 info, 21 error, 22 question, 29 chat menu... */
    static int menuMode() {
        return (Integer) call(canvas(), "getMenuMode");
    }

    private static Object lastPopup;

    /** Waits for a new popup that answers a request, and gives its title and message. */
    static String popup() {
        waitFor("a reply", () -> menuMode() != 0 && menuMode() != 23 && menu() != null && menu() != lastPopup
                && field(menu(), "message") != null);
        Object popup = menu();
        lastPopup = popup;
        return field(popup, "title") + ": " + field(popup, "message");
    }

    /** The message of the popup on screen (error or info). */
    static String popupMessage() {
        return String.valueOf(field(menu(), "message"));
    }

    /** Closes the popup on screen with this soft key. */
    static void close(String key) {
        Object popup = menu();
        press(key, () -> menu() != popup);
    }

    /** Waits for the home screen (10) with no menu open. */
    static void waitForHome() {
        waitFor("home", () -> screen() == 10 && menuMode() == 0);
    }

    /** Back to the home screen, one step at a time: Continue on an info popup, LEFT from a chat, else Back. */
    static void backHome() {
        for (int tries = 0; tries < 10 && !(screen() == 10 && menuMode() == 0); tries++) {
            Object[] was = {screen(), menuMode(), menu(), current()};
            press(menuMode() == 20 ? "SOFT2" : screen() == 6 && menuMode() == 0 ? "LEFT" : "SOFT1");
            waitFor("a step back", () -> !java.util.Arrays.equals(was, new Object[] {screen(), menuMode(), menu(), current()}));
        }
        waitForHome();
    }

    /** The Menu soft key: waits for the popup menu. */
    static void openMenu() {
        press("SOFT2", () -> menu() != null);
    }

    /** On home: Menu. */
    static void homeMenu() {
        waitForHome();
        openMenu();
    }

    /** From home, with the cursor on the row with this name: Menu, then the item. */
    static void rowMenu(String row, String item) {
        waitForHome();
        cursorTo(row);
        openMenu();
        choose(item);
    }

    /** The user this stand-in knows by this name (gateway.Store.User). */
    static Object user(String name) {
        return ((java.util.Map<?, ?>) field(field(gateway(), "store"), "users")).get(name);
    }

    // ---- the contact list (home) ----

    static Object tree() {
        return field(canvas(), "contactTree");
    }

    /** The name a row of the contact list shows: a group's name, a contact's displayName, "Chat Rooms" or "Mail". */
    static String rowName(Object entry) {
        int kind = (Integer) field(entry, "kind");
        return kind == 0 ? (String) field(entry, "groupName") : kind == 3 ? "Chat Rooms" : kind == 4 ? "Mail" : (String) field(entry, "displayName");
    }

    /** The name of the row at the cursor. */
    static String cursorRow() {
        return rowName(call(tree(), "getEntry", call(tree(), "getCursor")));
    }

    /** The entry of the contact list with this name, or null. */
    static Object entry(String name) {
        Object t = tree();
        int n = (Integer) call(t, "size");
        for (int i = 0; i < n; i++) {
            Object e = call(t, "getEntry", i);
            if (name.equals(rowName(e))) {
                return e;
            }
        }
        return null;
    }

    /** The contact list as the user sees it: one row a line, groups in brackets, contacts by name. */
    static String rows() {
        Object t = tree();
        StringBuffer b = new StringBuffer();
        int n = (Integer) call(t, "size");
        for (int i = 0; i < n; i++) {
            Object e = call(t, "getEntry", i);
            b.append((Integer) field(e, "kind") == 0 ? "[" + rowName(e) + "]" : rowName(e)).append('\n');
        }
        return b.toString();
    }

    /** Moves the contact list's cursor to the row with this name. */
    static void cursorTo(String name) {
        Object t = tree();
        Object target = entry(name);
        for (int tries = 0; tries < 30 && call(t, "getEntry", call(t, "getCursor")) != target; tries++) {
            int at = (Integer) call(t, "getCursor");
            int n = (Integer) call(t, "size");
            int want = -1;
            for (int i = 0; i < n; i++) {
                if (call(t, "getEntry", i) == target) {
                    want = i;
                }
            }
            press(want < at ? "UP" : "DOWN");
        }
        if (call(t, "getEntry", call(t, "getCursor")) != target) {
            throw new AssertionError("cannot reach " + name + " in\n" + rows());
        }
    }

    // ---- chat tabs ----

    /** The chat tabs (the canvas's tab list). */
    static Object tabs() {
        return field(canvas(), "contactList");
    }

    static int tabCount() {
        return ((java.util.Vector) field(tabs(), "items")).size();
    }

    static Object tab(int i) {
        return call(tabs(), "getItem", i);
    }

    /** The chat tab on screen. */
    static Object chatTab() {
        return tab((Integer) call(tabs(), "getSelectedIndex"));
    }

    /** A tab's room name, or its contact's name. */
    static Object tabName(Object tab) {
        Object room = call(tab, "getRoomName");
        return room != null ? room : call(tab, "getName");
    }

    /** The names of the open chat tabs. */
    static java.util.Vector tabNames() {
        java.util.Vector names = new java.util.Vector();
        for (int i = 0; i < tabCount(); i++) {
            names.addElement(tabName(tab(i)));
        }
        return names;
    }

    /** The text of a chat tab, one line per display line, each emoticon as [key]. */
    static String chatText(Object tab) {
        StringBuffer text = new StringBuffer();
        synchronized (tab) {
            for (Object line : (java.util.Vector) field(tab, "lines")) {
                for (Object part : (java.util.Vector) line) {
                    if (part instanceof String) {
                        text.append(part);
                    } else if (part instanceof String[]) {
                        text.append('[').append(((String[]) part)[0]).append(']');
                    }
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    /** From the contact list: waits for the one chat tab, and RIGHT to it. */
    static void openChat() {
        waitFor("a chat tab", () -> tabCount() == 1);
        press("RIGHT");
        waitForScreen(6);
    }

    /** Waits until a chat is on screen and offers Write and Menu. */
    static void waitForChat() {
        waitForScreen(6);
        waitFor("Write", () -> offers("Write"));
    }

    /** Waits until the chat tab on screen is this one and shows this text (lines joined by spaces). */
    static void waitForChat(String name, String text) {
        waitFor(name + " showing " + text, () -> screen() == 6 && (Integer) call(tabs(), "getSelectedIndex") >= 0
                && name.equals(tabName(chatTab())) && chatText(chatTab()).replace('\n', ' ').replaceAll(" +", " ").contains(text));
    }

    /** Menu, in the chat on screen: opens the chat's menu. */
    static void chatMenu() {
        waitForChat();
        pressCommand("SOFT2", "Menu", () -> menuMode() == 29);
    }

    /** Write, the message, Send: from the chat on screen. */
    static void write(String text) {
        pressCommand("SOFT1", "Write", () -> current() != canvas());
        type(text);
        press("SOFT2");
        waitFor("the chat back", () -> current() == canvas());
    }

    // ---- chat rooms ----

    /** FIRE on the "Chat Rooms" row of the home screen, which opens the (recent) room list. */
    static void openRoomList() {
        backHome();
        cursorTo("Chat Rooms");
        press("SELECT");
        waitForMenu(7, "Chat Rooms");
    }

    /** Waits for the popup menu of this mode (and title, if given) to be on screen. */
    static void waitForMenu(int mode, String title) {
        waitFor("menu " + mode + " " + title, () -> menuMode() == mode && menu() != null
                && (title == null || title.equals(field(menu(), "title"))));
    }

    /** The index of the item with this label in the popup menu on screen, or -1. */
    static int menuIndex(String label) {
        Object m = menu();
        for (int i = 0; i < (Integer) call(m, "size"); i++) {
            if (label.equals(call(m, "getItemLabel", i))) {
                return i;
            }
        }
        return -1;
    }

    /** The value shown beside a menu item. */
    static String menuValue(String label) {
        if (menuIndex(label) < 0) {
            throw new AssertionError("no menu item " + label);
        }
        return (String) call(menu(), "getItemValue", menuIndex(label));
    }

    // ---- web pages (unnamed.ScrollableHtmlPage) ----

    static final String PAGE = "unnamed.ScrollableHtmlPage";

    /** Waits until the page with this title has loaded on the page screen (48 or 44). */
    static void waitForPage(String title) {
        waitFor("page " + title, () -> (screen() == 48 || screen() == 44)
                && (Integer) get("com.quavovia.Roshan.MainCanvas2", "loadState") == 3 && title.equals(get(PAGE, "title")));
    }

    /** The page's menu: Close Window, back to home. */
    static void closeWindow() {
        openMenu();
        choose("Close Window");
        waitForScreen(10);
    }

    static java.util.Vector pageItems() {
        return (java.util.Vector) get(PAGE, "items");
    }

    static java.util.Vector links() {
        return (java.util.Vector) get(PAGE, "links");
    }

    /** The texts of the page's text and link items, joined by spaces. */
    static String pageText() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; pageItems() != null && i < pageItems().size(); i++) {
            Object tp = field(pageItems().elementAt(i), "textPanel");
            if (tp != null) {
                b.append(b.length() > 0 ? " " : "").append(field(tp, "text"));
            }
        }
        return b.toString();
    }

    /** An item of the page: its kind (5 image, 2 button...), its top row and its icon. */
    static final class Item {
        final Object o;

        Item(Object o) {
            this.o = o;
        }

        int kind() {
            return (Integer) Phone.field(o, "originX");
        }

        int top() {
            return (Integer) Phone.field(o, "spacing");
        }

        Object icon() {
            return Phone.field(o, "icon");
        }

        Object field(String name) {
            return Phone.field(o, name);
        }
    }

    static Item pageItem(int index) {
        return new Item(pageItems().elementAt(index));
    }

    static Item firstOfKind(int kind) {
        for (Object it : pageItems()) {
            if (new Item(it).kind() == kind) {
                return new Item(it);
            }
        }
        throw new AssertionError("no item of kind " + kind + " in " + pageText());
    }

    /** The index in links of the link whose items show this text (a link may wrap over rows). */
    static int linkIndex(String label) {
        java.util.Vector links = links();
        for (int i = 0; i < links.size(); i++) {
            StringBuffer b = new StringBuffer();
            for (int k = (Integer) field(links.elementAt(i), "x"); k <= (Integer) field(links.elementAt(i), "y"); k++) {
                Object tp = pageItem(k).field("textPanel");
                b.append(tp == null ? "" : (b.length() > 0 ? " " : "") + field(tp, "text"));
            }
            if (label.equals(b.toString())) {
                return i;
            }
        }
        throw new AssertionError("no link " + label + " in " + pageText());
    }

    static int selectedLink() {
        return (Integer) get(PAGE, "selectedIndex");
    }

    static int linkRow(int link) {
        return pageItem((Integer) field(links().elementAt(link), "x")).top();
    }

    /** Moves the page's selection to this link with the arrow keys, as the user does, until it shows. */
    static void selectLink(int link) {
        for (int tries = 0; tries < 100 && !(selectedLink() == link && linkVisible(link)); tries++) {
            int s = selectedLink(), from = linkRow(s), to = linkRow(link);
            Object page = field(canvas(), "session");
            press(s < link ? (from == to ? "RIGHT" : "DOWN") : s > link ? (from == to ? "LEFT" : "UP")
                    : to < (Integer) field(page, "scrollY") ? "UP" : "DOWN");
        }
        org.junit.Assert.assertEquals("selected link", link, selectedLink());
        org.junit.Assert.assertTrue("selected link on screen", linkVisible(link));
    }

    static boolean linkVisible(int link) {
        Object page = field(canvas(), "session");
        Item first = pageItem((Integer) field(links().elementAt(link), "x"));
        return first.top() <= (Integer) field(page, "scrollBottom") && (Integer) first.field("rowCount") >= (Integer) field(page, "scrollY");
    }

    // ---- help ----

    /** The gateway's help text for a topic, from its data. */
    static String helpText(int topic) throws Exception {
        StringBuffer text = new StringBuffer();
        boolean in = false;
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/data/help.txt"), java.nio.charset.StandardCharsets.UTF_8)) {
            if (line.startsWith("[")) {
                in = line.equals("[" + topic + "]");
            } else if (in) {
                text.append(text.length() > 0 ? " " : "").append(line.trim());
            }
        }
        return text.toString();
    }

    /** On the form on screen: Help?, then the help screen's text; Close returns to the form. */
    static String help(int helpScreen) {
        int form = screen();
        focus("Help?");
        press("SELECT");
        waitForScreen(helpScreen);
        String text = formText(field(canvas(), "alertForm"));
        pressCommand("SOFT1", "Close", () -> screen() == form);
        return text;
    }

    /** Saves what the phone's display shows, for a person to look at. */
    static void screenshot(String file) throws Exception {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage img = new BufferedImage(dd.getFullWidth(), dd.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        Object lock = new Object();
        synchronized (lock) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
                Graphics2D g = img.createGraphics();
                if (!dd.isFullScreenMode()) {
                    dd.paintControls(g);
                }
                dd.paintDisplayable(g, 0, 0, dd.getFullWidth(), dd.getFullHeight());
                synchronized (lock) {
                    lock.notify();
                }
            });
            lock.wait(5000);
        }
        ImageIO.write(img, "png", new File(file));
    }
}
