/*
 * The project's runtime layer: static entry points the client classes call instead of the MIDP
 * ones for images, record stores, key events and commands. Each one passes straight to MIDP (or
 * to the canvas's own handler); the className arguments name the calling class and are not
 * needed here, because resource paths are absolute and the record stores share one namespace.
 */
package calrarel;

import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.misc.PublicKeys;

public final class CalraRel {
    /**
     * Where the cache code prints its diagnostics.
     */
    public static final PrintStream out = System.out;

    private CalraRel() {
    }

    /**
     * Called from each client class's static initialiser with its class name; nothing to do.
     */
    public static void classLoaded(String className) {
    }

    public static Image createImage(String path, String className) throws IOException {
        return Image.createImage(path);
    }

    public static RecordStore openRecordStore(String name, boolean create, String className)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String className) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    /**
     * The names of the suite's record stores; null when there are none, as in MIDP.
     */
    public static String[] listRecordStores(String className) {
        return RecordStore.listRecordStores();
    }

    /**
     * Key events reach the canvas's own handlers unchanged.
     */
    public static void globalKeyPressed(PublicKeys canvas, int keyCode) {
        canvas.__keyPressed(keyCode);
    }

    public static void globalKeyReleased(PublicKeys canvas, int keyCode) {
        canvas.__keyReleased(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys canvas, int keyCode) {
        canvas.__keyRepeated(keyCode);
    }

    /**
     * Returns true when the command is consumed before the listener sees it; no command is.
     */
    public static boolean previewCommandAction(CommandListener listener, Command command,
            Displayable displayable) {
        return false;
    }
}
