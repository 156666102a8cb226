/*
 * The pages (request 998, and plain GET for a phone browser) and images (999) of the stand-in
 * gateway. Personal pages are built from the state for the session's user; /page/NAME comes from
 * the data folder's pages/ with $BASE, $NAME and $ONLINE filled in. The markup uses only what
 * ScrollableHtmlPage.layoutPage understands: lowercase tags alone on their lines, double-quoted
 * attributes, <img> with width and height, <a href>, <tag type id href> for the special link
 * kinds (2 send into chat, 3/5 upload a photo, 4 phone browser) and simple forms.
 */
package gateway;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Pages {
    final Store st;
    final Handler h;

    Pages(Store st, Handler h) {
        this.st = st;
        this.h = h;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String attr(String s) {
        return s == null ? "" : s.replace('"', '\'').replace("<", "").replace(">", "");
    }

    /** Markup written one tag or one text run per line. */
    static final class Html {
        final StringBuilder b = new StringBuilder();

        Html(String title) {
            tag("<title>").text(title).tag("</title>").tag("<body bgcolor=\"#ffffff\">");
        }

        Html tag(String t) {
            b.append(t).append('\n');
            return this;
        }

        Html text(String t) {
            if (t != null && t.trim().length() > 0) {
                b.append(esc(t.trim().replace('\n', ' '))).append('\n');
            }
            return this;
        }

        Html br() {
            return tag("<br>");
        }

        Html line(String t) {
            return text(t).br();
        }

        Html bold(String t) {
            return tag("<b>").text(t).tag("</b>");
        }

        Html heading(String t) {
            return tag("<p style=\"color:#1a4d8f\">").tag("<big>").text(t).tag("</big>").tag("</p>");
        }

        Html para(String t, String color) {
            return tag("<p style=\"color:" + color + "\">").text(t).tag("</p>");
        }

        Html link(String url, String t) {
            return tag("<a href=\"" + attr(url) + "\">").text(t).tag("</a>");
        }

        Html action(int kind, String id, String href, String t) {
            return tag("<tag type=\"" + kind + "\"" + (id == null ? "" : " id=\"" + attr(id) + "\"")
                    + (href == null ? "" : " href=\"" + attr(href) + "\"") + ">").text(t).tag("</tag>").br();
        }

        Html img(String src, int[] wh) {
            return tag("<img src=\"" + attr(src) + "\" width=\"" + wh[0] + "\" height=\"" + wh[1] + "\" vspace=\"2\">");
        }

        Html input(String type, String name, String value, int size) {
            return tag("<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + attr(value) + "\" size=\"" + size + "\">");
        }

        Html select(String name, String[] values, String[] labels, String chosen) {
            tag("<select name=\"" + name + "\" size=\"7\">");
            for (int k = 0; k < values.length; k++) {
                tag("<option value=\"" + values[k] + "\"" + (values[k].equals(chosen) ? " selected" : "") + ">").text(labels[k]).tag("</option>");
            }
            return tag("</select>");
        }
    }

    static String url(String path) {
        return Gateway.base + path;
    }

    static Map<String, String> params(String s, Map<String, String> q) {
        if (s != null) {
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                try {
                    if (eq > 0) {
                        q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
                    } else if (kv.length() > 0) {
                        q.put(kv, "");
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    q.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
            }
        }
        return q;
    }

    /** {content type, bytes} for a page or image URL, or null when there is none. */
    Object[] get(Gateway.Session s, String address, String post) {
        String path = address.trim();
        int p = path.indexOf("://");
        if (p >= 0) {
            int slash = path.indexOf('/', p + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        Map<String, String> q = new HashMap<String, String>();
        if (path.indexOf('?') >= 0) {
            params(path.substring(path.indexOf('?') + 1), q);
            path = path.substring(0, path.indexOf('?'));
        }
        params(post, q);
        try {
            if (path.startsWith("/img/")) {
                byte[] b = image(s, path.substring(5));
                return b == null ? null : new Object[] {b.length > 0 && b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b};
            }
            String html = page(s, s == null ? null : s.user, path, q);
            return html == null ? null : new Object[] {"text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)};
        } catch (NumberFormatException | IOException e) {
            return null;
        }
    }

    int maxW(Gateway.Session s) {
        return (s == null ? 176 : s.width) - 20;
    }

    int maxH(Gateway.Session s) {
        return Math.max(60, (s == null ? 200 : s.height) - 40);
    }

    byte[] image(Gateway.Session s, String name) throws IOException {
        String stem = name.indexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        if (stem.startsWith("up/") || stem.startsWith("thumb/")) {
            Store.Upload up = st.upload(Integer.parseInt(stem.substring(stem.indexOf('/') + 1)));
            boolean thumb = stem.startsWith("thumb/");
            return up == null ? null : Images.fit(up.data, thumb ? 48 : maxW(s), thumb ? 48 : maxH(s));
        }
        if (stem.startsWith("avatar/")) {
            Store.User u = st.user(stem.substring(7));
            return u == null ? null : Images.avatar(u.name, u.display, 48);
        }
        for (String[] spec : st.images) {
            if (spec[0].equals(stem)) {
                return Images.picture(spec);
            }
        }
        return null;
    }

    int[] size(Store.Upload up, int w, int h) {
        int[] wh = Images.fitSize(Images.decode(up.data), w, h);
        return wh[0] == 0 ? new int[] {48, 48} : wh;
    }

    List<Store.Upload> uploadsOf(String user) {
        List<Store.Upload> list = new ArrayList<Store.Upload>();
        for (Store.Upload up : st.uploads) {
            if (up.owner.equals(user)) {
                list.add(0, up);
            }
        }
        return list;
    }

    static String presenceName(int p) {
        return p == 1 ? "online" : p == 3 ? "busy" : p == 4 ? "away" : "offline";
    }

    String status(Store.User u, Store.User viewer) {
        return presenceName(viewer == null ? (u.session == null ? 99 : u.presence) : h.seenBy(u, viewer));
    }

    String page(Gateway.Session s, Store.User me, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/page/")) {
            byte[] b = path.contains("..") ? null : st.read("pages/" + path.substring(6));
            return b == null ? null : new String(b, StandardCharsets.UTF_8).replace("$BASE", Gateway.base)
                    .replace("$NAME", me == null ? "guest" : esc(me.display)).replace("$ONLINE", "" + st.online());
        } else if (path.equals("/user")) {
            return user(s, me, st.user(q.get("name")));
        } else if (path.equals("/community")) {
            return community();
        } else if (path.equals("/info")) {
            return info(me, q);
        } else if (me == null) {
            return path.matches("/(profile|scrapbook|photo|upload|account|mail)")
                    ? new Html("Sign in").para("Please sign in with the chat client to see this page.", "#c03020").b.toString() : null;
        } else if (path.equals("/profile")) {
            return profile(s, me, q);
        } else if (path.equals("/scrapbook")) {
            return scrapbook(s, me);
        } else if (path.equals("/photo")) {
            List<Store.Upload> mine = uploadsOf(me.name);
            return mine.isEmpty() ? scrapbook(s, me) : upload(s, me, mine.get(0), false, true);
        } else if (path.equals("/upload")) {
            Store.Upload up = st.upload(Integer.parseInt(q.get("id")));
            return up == null ? null : upload(s, me, up, q.containsKey("set"), false);
        } else if (path.equals("/account")) {
            return account(me, q);
        } else if (path.equals("/mail")) {
            return mail(me, q);
        }
        return null;
    }

    void footer(Html p) {
        p.tag("<p>").link(url("/page/portal.html"), "Home").text("|").link(url("/profile"), "Profile").text("|")
                .link(url("/scrapbook"), "Scrapbook").text("|").link(url("/community"), "Community").tag("</p>");
    }

    void picture(Html p, Store.User u) {
        Store.Upload up = u.photo < 0 ? null : st.upload(u.photo);
        if (up != null) {
            p.tag("<a href=\"" + url("/upload?id=" + up.id) + "\">").img(url("/img/thumb/" + up.id + ".jpg"), size(up, 48, 48)).tag("</a>");
        } else {
            p.img(url("/img/avatar/" + u.name + ".png"), new int[] {48, 48});
        }
    }

    void facts(Html p, Store.User u, Store.User viewer) {
        p.line("Username: " + u.name).line("Status: " + status(u, viewer));
        if (u.showMobile || u == viewer) {
            p.line("Mobile: " + u.mobile);
        }
        if (u.gender.length() > 0) {
            p.line("Gender: " + u.gender);
        }
        if (u.country.length() > 0) {
            p.line("Country: " + u.country);
        }
        StringBuilder rooms = new StringBuilder();
        for (Store.Room r : st.rooms.values()) {
            rooms.append(r.members.contains(u.name) ? (rooms.length() > 0 ? ", " : "") + r.name : "");
        }
        if (rooms.length() > 0) {
            p.line("In rooms: " + rooms);
        }
        p.line("Contacts: " + u.contacts.size() + ", photos: " + uploadsOf(u.name).size());
        if (u.about.length() > 0) {
            p.tag("<p>").bold("About").br().text(u.about).tag("</p>");
        }
    }

    String profile(Gateway.Session s, Store.User me, Map<String, String> q) {
        Html p = new Html("My Profile");
        if (q.containsKey("save")) {
            if (q.get("display") != null && q.get("display").trim().length() > 0) {
                me.display = q.get("display").trim();
            }
            me.gender = q.get("gender") != null ? q.get("gender") : me.gender;
            me.country = q.get("country") != null ? q.get("country").trim() : me.country;
            me.about = q.get("about") != null ? q.get("about").trim() : me.about;
            me.showMobile = "on".equals(q.get("showmobile"));
            h.note("profile saved");
        }
        p.heading(me.display);
        if (q.containsKey("save")) {
            p.para("Your profile was saved.", "#2a9d5c");
        }
        picture(p, me);
        facts(p, me, me);
        p.tag("<p>").bold("Edit your profile").tag("</p>");
        p.tag("<form method=\"post\" action=\"" + url("/profile") + "\">");
        p.line("Display name").input("text", "display", me.display, 7);
        p.line("Gender").select("gender", new String[] {"", "female", "male"}, new String[] {"Not telling", "Female", "Male"}, me.gender);
        p.line("Country").input("text", "country", me.country, 7);
        p.tag("<input type=\"checkbox\" name=\"showmobile\"" + (me.showMobile ? " checked" : "") + ">").line("Show my mobile number");
        p.line("About me").tag("<textarea name=\"about\" rows=\"3\" cols=\"10\">").text(me.about).tag("</textarea>");
        p.input("submit", "save", "Save", 5).tag("</form>");
        footer(p);
        return p.b.toString();
    }

    String user(Gateway.Session s, Store.User me, Store.User u) {
        if (u == null) {
            return null;
        }
        Html p = new Html(u.display);
        p.heading(u.display);
        picture(p, u);
        facts(p, u, me);
        if (me != null && me != u) {
            Store.Contact c = me.contactFor(u.name);
            p.line(c != null ? "In your contacts as " + c.display + "." : "Not in your contacts.");
        }
        for (Store.Upload up : uploadsOf(u.name)) {
            p.tag("<a href=\"" + url("/upload?id=" + up.id) + "\">").img(url("/img/thumb/" + up.id + ".jpg"), size(up, 48, 48)).tag("</a>");
        }
        footer(p);
        return p.b.toString();
    }

    String scrapbook(Gateway.Session s, Store.User me) {
        Html p = new Html("My Scrapbook");
        p.heading("Scrapbook of " + me.display);
        List<Store.Upload> mine = uploadsOf(me.name);
        if (mine.isEmpty()) {
            p.line("No photos yet.");
        }
        for (Store.Upload up : mine) {
            p.tag("<a href=\"" + url("/upload?id=" + up.id) + "\">").img(url("/img/thumb/" + up.id + ".jpg"), size(up, 48, 48)).tag("</a>");
            p.line(Handler.date(up.time) + (up.id == me.photo ? " (profile photo)" : ""));
        }
        p.action(3, null, null, "Upload a photo").action(5, null, null, "Upload a profile photo");
        footer(p);
        return p.b.toString();
    }

    /** chat: My Photo (910 kind 6), which the client opens only from a chat, so its kind 2 link has a chat to go to. */
    String upload(Gateway.Session s, Store.User me, Store.Upload up, boolean set, boolean chat) {
        Store.User owner = st.user(up.owner);
        if (set && owner == me) {
            me.photo = up.id;
            h.note("profile photo " + up.id);
        }
        Html p = new Html("Photo");
        p.heading("Photo by " + owner.display);
        p.img(url("/img/up/" + up.id + ".jpg"), size(up, maxW(s), maxH(s)));
        p.line("Uploaded " + Handler.date(up.time) + (up.id == owner.photo ? ", profile photo" : ""));
        if (set && owner == me) {
            p.para("This is now your profile photo.", "#2a9d5c");
        }
        if (chat) {
            p.action(2, url("/upload?id=" + up.id), null, "Send this photo into the chat");
        }
        if (owner == me && up.id != me.photo) {
            p.link(url("/upload?id=" + up.id + "&set=1"), "Use as my profile photo").br();
        }
        p.link(url("/user?name=" + owner.name), "Profile of " + owner.display).br();
        footer(p);
        return p.b.toString();
    }

    String account(Store.User me, Map<String, String> q) {
        String cur = st.conf("currency", "USD"), msg = null;
        if (q.containsKey("buy")) {
            int amount = Integer.parseInt(q.get("topup"));
            me.credit += amount * 100;
            msg = "Added " + cur + " " + amount + ".00 to your balance.";
        } else if (q.containsKey("change")) {
            String np = q.get("newpass");
            if (np == null || np.length() < 4) {
                msg = "The new password needs at least 4 characters.";
            } else {
                me.password = np;
                msg = "Your password was changed.";
            }
        }
        Html p = new Html("My Account");
        p.heading("Account of " + me.name);
        if (msg != null) {
            p.para(msg, "#2a9d5c");
            h.note(msg);
        }
        p.line("Mobile: " + me.mobile).line("Account: " + (me.activated ? "active" : "not activated yet"));
        p.line("Balance: " + cur + " " + Handler.money(me.credit)).line("Unread mail: " + me.unread());
        p.tag("<p>").bold("Call rates per minute").tag("</p>");
        for (String[] r : st.rates) {
            p.line((r[0].length() == 0 ? "Elsewhere" : r[0]) + ": " + cur + " " + r[1]);
        }
        p.tag("<p>").bold("Top up").tag("</p>").tag("<form method=\"post\" action=\"" + url("/account") + "\">");
        p.select("topup", new String[] {"5", "10", "20"}, new String[] {cur + " 5", cur + " 10", cur + " 20"}, "10");
        p.input("submit", "buy", "Top up", 5).tag("</form>");
        p.tag("<p>").bold("Change password").tag("</p>").tag("<form method=\"post\" action=\"" + url("/account") + "\">");
        p.input("password", "newpass", "", 7).input("submit", "change", "Change", 5).tag("</form>");
        footer(p);
        return p.b.toString();
    }

    String community() {
        Html p = new Html("Community");
        p.heading("Community");
        p.line(st.users.size() + " members, " + st.online() + " signed in.");
        p.tag("<p>").bold("Online now").tag("</p>");
        for (Store.User u : st.users.values()) {
            if (u.session != null && u.presence != 99) {
                p.link(url("/user?name=" + u.name), u.display).line("(" + u.name + ", " + presenceName(u.presence) + ")");
            }
        }
        p.tag("<p>").bold("Chat rooms").tag("</p>");
        for (Store.Room r : st.rooms.values()) {
            p.line(r.name + " (" + r.members.size() + "/" + r.max + "): " + r.topic);
        }
        footer(p);
        return p.b.toString();
    }

    String mail(Store.User me, Map<String, String> q) {
        Html p = new Html("Mail");
        if (q.get("id") != null) {
            int id = Integer.parseInt(q.get("id"));
            Store.Mail m = id >= 0 && id < me.mails.size() ? me.mails.get(id) : null;
            if (m == null) {
                return null;
            }
            m.read = true;
            h.push(me, Handler.pk(503).i(1, me.unread()));
            p.heading("Mail from " + m.from).line(Handler.date(m.time)).tag("<p>").text(m.text).tag("</p>");
            p.link(url("/user?name=" + m.from), "Profile of " + m.from).br();
        } else {
            p.heading("Mail of " + me.name).line(me.mails.size() + " mail(s), " + me.unread() + " unread.");
        }
        for (int k = 0; k < me.mails.size(); k++) {
            Store.Mail m = me.mails.get(k);
            p.link(url("/mail?id=" + k), (m.read ? "" : "New: ") + m.from + ", " + Handler.date(m.time)).br();
        }
        footer(p);
        return p.b.toString();
    }

    /** What the menu links (911) ask about: a contact, group, room, group chat or recent rooms. */
    String info(Store.User me, Map<String, String> q) {
        Html p = new Html("Info");
        boolean any = false;
        Store.Contact c = me == null || q.get("cid") == null ? null : me.contact(Integer.parseInt(q.get("cid")));
        if (c != null) {
            any = true;
            p.heading(c.display);
            Store.User u = st.user(c.user);
            String[] labels = {"Username", "Mobile", "MSN", "Yahoo!", "AIM", "Google Talk"};
            String[] values = {c.user, c.mobile, c.msn, c.yahoo, c.aim, c.gtalk};
            for (int k = 0; k < labels.length; k++) {
                if (values[k] != null) {
                    p.line(labels[k] + ": " + values[k]);
                }
            }
            p.line("Group: " + (me.group(c.group) == null ? "-" : me.group(c.group).name) + (u == null ? "" : ", " + status(u, me)));
            if (u != null) {
                p.link(url("/user?name=" + u.name), "Profile of " + u.display).br();
            }
        }
        Store.Group g = me == null || q.get("gid") == null ? null : me.group(Integer.parseInt(q.get("gid")));
        if (g != null) {
            any = true;
            p.heading("Group " + g.name);
            for (Store.Contact x : me.contacts) {
                if (x.group == g.id) {
                    p.line(x.display + (x.user == null ? "" : " (" + status(st.user(x.user), me) + ")"));
                }
            }
        }
        Store.Room r = st.room(q.get("roomName"));
        if (r != null) {
            any = true;
            p.heading(r.name).line(r.topic).line("Owner: " + r.owner + ", " + r.members.size() + "/" + r.max + " users");
            for (String m : r.members) {
                p.link(url("/user?name=" + m), m).line((r.admins.contains(m) ? " (admin)" : "") + (r.muted.contains(m) ? " (muted)" : ""));
            }
        }
        Store.Chat chat = q.get("gcid") == null ? null : st.chats.get(q.get("gcid"));
        if (chat != null) {
            any = true;
            p.heading("Group chat").line(String.join(", ", chat.members));
        }
        for (int k = 1; q.containsKey("f" + k); k++) {
            Store.Room x = st.room(q.get("f" + k));
            any = true;
            p.line(q.get("f" + k) + ": " + (x == null ? "closed" : x.members.size() + "/" + x.max + " users"));
        }
        if (!any) {
            p.heading("Gateway status").line("Stand-in gateway: " + st.online() + " of " + st.users.size()
                    + " users signed in, " + st.rooms.size() + " rooms, " + st.chats.size() + " group chats.");
        }
        footer(p);
        return p.b.toString();
    }
}
