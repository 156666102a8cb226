/*
 * The stand-in gateway's state: users, their groups, contacts and IM accounts, rooms, group
 * chats, uploads and mail, all in memory. It is seeded from the plain text files of the data
 * folder (or, when that folder is missing, from the copies the build puts on the class path under
 * gateway/). Lines are fields separated by '|'; blank lines and lines starting with '#' are skipped.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final class User {
        String name, password, mobile, display, gender, country, about, code;
        boolean activated, showMobile = true;
        int credit, presence = 99, photo = -1;
        Gateway.Session session;
        final List<Group> groups = new ArrayList<Group>();
        final List<Contact> contacts = new ArrayList<Contact>();
        final List<String> blocked = new ArrayList<String>();
        final List<String> requests = new ArrayList<String>();
        final List<Mail> mails = new ArrayList<Mail>();
        final Map<String, String[]> ims = new HashMap<String, String[]>();

        Contact contactFor(String user) {
            for (Contact c : contacts) {
                if (c.user != null && c.user.equalsIgnoreCase(user)) {
                    return c;
                }
            }
            return null;
        }

        Contact contact(int id) {
            for (Contact c : contacts) {
                if (c.id == id) {
                    return c;
                }
            }
            return null;
        }

        Group group(int id) {
            for (Group g : groups) {
                if (g.id == id) {
                    return g;
                }
            }
            return null;
        }

        boolean blocks(String user) {
            for (String b : blocked) {
                if (b.equalsIgnoreCase(user)) {
                    return true;
                }
            }
            return false;
        }

        int unread() {
            int n = 0;
            for (Mail m : mails) {
                n += m.read ? 0 : 1;
            }
            return n;
        }
    }

    static final class Group {
        int id;
        String name;
    }

    static final class Contact {
        int id, group;
        boolean share;
        String display, user, mobile, msn, yahoo, aim, gtalk;
    }

    static final class Room {
        String name, owner, topic;
        int max;
        final List<String> members = new ArrayList<String>();
        final List<String> admins = new ArrayList<String>();
        final List<String> muted = new ArrayList<String>();
    }

    static final class Chat {
        String id;
        final List<String> members = new ArrayList<String>();
    }

    static final class Upload {
        int id, type;
        String owner;
        byte[] data;
        long time;
    }

    static final class Mail {
        String from, text;
        long time;
        boolean read;
    }

    /**
     * The IM networks by their key in ims.txt: 203 field, 206 net, 500 imType, 906 first field,
     * a contact's address field in 402 (its presence follows it), its presence field in 404, name.
     */
    static final String[] NETS = {"msn", "yahoo", "aim", "gtalk"};
    static final int[] NET_203 = {6, 8, 7, 17};
    static final int[] NET_206 = {2, 4, 3, 6};
    static final int[] NET_IM = {4, 6, 5, 8};
    static final int[] NET_906 = {15, 18, 21, 24};
    static final int[] NET_402 = {14, 18, 16, 22};
    static final int[] NET_404 = {3, 5, 4, 7};
    static final String[] NET_NAMES = {"MSN", "Yahoo!", "AIM", "Google Talk"};

    final File dir;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    final Map<String, Chat> chats = new HashMap<String, Chat>();
    final List<Upload> uploads = new ArrayList<Upload>();
    final Map<String, String> config = new HashMap<String, String>();
    final List<String[]> links = new ArrayList<String[]>();
    final List<String[]> rates = new ArrayList<String[]>();
    final List<String[]> emoticons;
    final List<String[]> images;
    final Map<String, String> help = new HashMap<String, String>();
    /** Registration tokens and the captcha code each one's image shows. */
    final Map<String, String> captchas = new HashMap<String, String>();
    int nextId = 1000, nextChat = 1;

    Store(File dir) throws IOException {
        this.dir = dir;
        for (String[] f : lines("users.txt")) {
            User u = new User();
            u.name = f[0].toLowerCase();
            u.password = f[1];
            u.mobile = f[2];
            u.display = f[3];
            u.activated = "1".equals(f[4]);
            u.credit = Integer.parseInt(f[5]);
            u.gender = f[6];
            u.country = f[7];
            u.about = f[8];
            users.put(u.name, u);
        }
        for (String[] f : lines("groups.txt")) {
            addGroup(user(f[0]), f[1]);
        }
        for (String[] f : lines("contacts.txt")) {
            User u = user(f[0]);
            Contact c = new Contact();
            c.id = nextId++;
            c.group = groupNamed(u, f[1]).id;
            c.display = f[2];
            for (int k = 3; k < f.length; k++) {
                set(c, f[k].substring(0, f[k].indexOf('=')), f[k].substring(f[k].indexOf('=') + 1));
            }
            u.contacts.add(c);
        }
        for (String[] f : lines("ims.txt")) {
            user(f[0]).ims.put(f[1], new String[] {f[2], f[3]});
        }
        for (String[] f : lines("rooms.txt")) {
            Room r = new Room();
            r.name = f[0];
            r.max = Integer.parseInt(f[1]);
            r.owner = f[2];
            r.admins.add(f[2]);
            r.topic = f[3];
            rooms.put(r.name.toLowerCase(), r);
        }
        for (String line : text("config.txt").split("\n")) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (key.equals("link")) {
                links.add(value.split("\\|"));
            } else if (key.startsWith("rate.")) {
                rates.add(new String[] {key.substring(5), value});
            } else {
                config.put(key, value);
            }
        }
        emoticons = lines("emoticons.txt");
        images = lines("images.txt");
        String topic = null;
        StringBuilder sb = new StringBuilder();
        for (String line : (text("help.txt") + "\n[end]").split("\n")) {
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                if (topic != null) {
                    help.put(topic, sb.toString().trim());
                }
                topic = line.trim().substring(1, line.trim().length() - 1);
                sb.setLength(0);
            } else {
                sb.append(line).append('\n');
            }
        }
    }

    /** A contact's address on network k of NETS, or null. */
    static String handle(Contact c, int k) {
        return new String[] {c.msn, c.yahoo, c.aim, c.gtalk}[k];
    }

    static void set(Contact c, String key, String v) {
        v = v == null || v.length() == 0 ? null : v;
        if (key.equals("user")) {
            c.user = v == null ? null : v.toLowerCase();
        } else if (key.equals("mobile")) {
            c.mobile = v;
        } else if (key.equals("msn")) {
            c.msn = v;
        } else if (key.equals("yahoo")) {
            c.yahoo = v;
        } else if (key.equals("aim")) {
            c.aim = v;
        } else if (key.equals("gtalk")) {
            c.gtalk = v;
        }
    }

    User user(String name) {
        return name == null ? null : users.get(name.trim().toLowerCase());
    }

    User userByMobile(String mobile) {
        String d = digits(mobile);
        for (User u : users.values()) {
            if (d.length() > 0 && digits(u.mobile).equals(d)) {
                return u;
            }
        }
        return null;
    }

    Room room(String name) {
        return name == null ? null : rooms.get(name.trim().toLowerCase());
    }

    Group addGroup(User u, String name) {
        Group g = new Group();
        g.id = nextId++;
        g.name = name;
        u.groups.add(g);
        return g;
    }

    Group groupNamed(User u, String name) {
        for (Group g : u.groups) {
            if (g.name.equalsIgnoreCase(name)) {
                return g;
            }
        }
        return addGroup(u, name);
    }

    Upload upload(int id) {
        for (Upload up : uploads) {
            if (up.id == id) {
                return up;
            }
        }
        return null;
    }

    int online() {
        int n = 0;
        for (User u : users.values()) {
            n += u.session != null ? 1 : 0;
        }
        return n;
    }

    /** The per-minute rate of the longest configured prefix that the number starts with. */
    String rate(String number) {
        String best = "0", n = number == null ? "" : number.replace(" ", "");
        int len = -1;
        for (String[] r : rates) {
            if (n.startsWith(r[0]) && r[0].length() > len) {
                best = r[1];
                len = r[0].length();
            }
        }
        return best;
    }

    String conf(String key, String def) {
        String v = config.get(key);
        return v == null ? def : v;
    }

    static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; s != null && k < s.length(); k++) {
            if (Character.isDigit(s.charAt(k))) {
                b.append(s.charAt(k));
            }
        }
        return b.toString();
    }

    /** A data file's bytes, from the data folder or else from the class path; null if neither has it. */
    byte[] read(String name) throws IOException {
        File f = new File(dir, name);
        InputStream in = f.isFile() ? new FileInputStream(f) : Store.class.getResourceAsStream("/gateway/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            return b.toByteArray();
        } finally {
            in.close();
        }
    }

    String text(String name) throws IOException {
        byte[] b = read(name);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8).replace("\r", "");
    }

    List<String[]> lines(String name) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (String line : text(name).split("\n")) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                out.add(line.split("\\|", -1));
            }
        }
        return out;
    }
}
