package com.quavovia.Roshan;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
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

    private Phone() {
    }

    /** Starts the gateway stand-in on a free loopback port, and MicroEmulator with the Midlet. */
    static void start() throws Exception {
        if (port != 0) {
            return;
        }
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
        waitFor("the canvas", () -> current() != null && current().getClass().getName().endsWith(".l"));
    }

    /** First run: Continue, Connection Type Manual with the gateway's host and port, Connect. */
    static void connect() {
        waitForScreen(49);
        for (int tries = 0; screen() != 42 && tries < 10; tries++) {
            press("SOFT2");
            pause(300);
        }
        waitForScreen(42);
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

    /** From the connection test's screen: Login, username and password, Login; waits for home. */
    static void login(String user, String password) {
        press("SELECT");
        waitForScreen(15);
        enter(user);
        press("DOWN");
        enter(password);
        press("DOWN");
        press("DOWN");
        press("DOWN");
        press("SELECT");
        // The announcement of reply 203 comes as a popup: Continue goes on to the contact list.
        for (int tries = 0; screen() != 10 && tries < 40; tries++) {
            pause(500);
            if (screen() != 10 && (Integer) call(canvas(), "getMenuMode") == 20) {
                press("SOFT2");
            }
        }
        waitForScreen(10);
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
        im.buttonPressed(J2SEDeviceButtonsHelper.getButton(name), '\0');
        pause(30);
        im.buttonReleased(J2SEDeviceButtonsHelper.getButton(name), '\0');
        pause(150);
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

    /** In the form on screen, moves down to the item with this label. */
    static void focus(String label) {
        Object form = screen() == 8 ? field(canvas(), "alertForm") : field(canvas(), "currentForm");
        int size = (Integer) call(form, "itemCount");
        for (int i = 0; i <= size && !label.equals(call(form, "getItemLabel", call(form, "getSelectedIndex"))); i++) {
            press("DOWN");
        }
        if (!label.equals(call(form, "getItemLabel", call(form, "getSelectedIndex")))) {
            throw new AssertionError("no form item " + label);
        }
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

    /**
     * Waits until the screen on display offers a command with this label, that is until its soft
     * keys are set (the canvas sets them when it paints), then presses key.
     */
    static void pressCommand(String key, String label) {
        waitFor("the command " + label, () -> {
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
        });
        press(key);
    }

    /**
     * Presses the soft key of this command until done holds: a press that lands while the canvas
     * is replacing its soft keys (it does so on every paint) is lost.
     */
    static void pressCommand(String key, String label, BooleanSupplier done) {
        for (int tries = 0; tries < 5; tries++) {
            pressCommand(key, label);
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                if (done.getAsBoolean()) {
                    return;
                }
                pause(50);
            }
        }
        throw new AssertionError("pressing " + label + " did nothing");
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
        return ((Integer) get("com.quavovia.Roshan.l", "screenId")).intValue();
    }

    static void waitForScreen(int id) {
        waitFor("screen " + id + " (now " + screen() + ")", () -> screen() == id);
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
