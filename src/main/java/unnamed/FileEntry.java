/*
 * One row of the file picker: what kind of entry it is, the path FilePicker opens it by (relative
 * to FilePicker.fileRoot) and the name shown.
 */
package unnamed;

public class FileEntry {
    // 32 = folder, 33 = image, 34 = mp3, 35 = other file, 36 = parent entry
    public int type;
    // null for the parent entry at the top of a root, which leads back to the root list
    public String path;
    public String name;

    /**
     * The second argument is always 0 at the call sites and nothing reads it, so it is not kept.
     */
    public FileEntry(int type, int unused, String path, String name) {
        this.type = type;
        this.path = path;
        this.name = name;
    }
}
