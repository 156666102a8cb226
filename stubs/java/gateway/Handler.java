/*
 * Answers each request code of the client (../shared/analysis/variant-B.md §6-§7, checked against
 * GatewayClient) from the request and the in-memory state, and pushes to other signed-in users
 * what concerns them. Replies carry the request's sequence; pushes carry 0, and those meant for
 * the requesting session itself follow its replies. Runs under the Gateway lock.
 */
package gateway;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class Handler {
    final Gateway gw;
    final Store st;
    final Pages pages;
    Gateway.Session ses;
    Packet req;
    List<Packet> out;
    StringBuilder note = new StringBuilder();

    Handler(Gateway gw, Store st) {
        this.gw = gw;
        this.st = st;
        this.pages = new Pages(st, this);
    }

    List<Packet> handle(Gateway.Session s, Packet p) {
        ses = s;
        req = p;
        out = new ArrayList<Packet>();
        note = new StringBuilder();
        try {
            dispatch();
        } catch (RuntimeException e) {
            e.printStackTrace();
            out.clear();
            error("The gateway failed on request " + p.code + ": " + e);
        }
        List<Packet> result = new ArrayList<Packet>();
        for (int pass = 0; pass < 2; pass++) {
            for (Packet r : out) {
                if ((r.seq == 0) == (pass == 1)) {
                    result.add(r);
                }
            }
        }
        out = null;
        return result;
    }

    static Packet pk(int code) {
        return new Packet(code, 0);
    }

    static String url(String path) {
        return Gateway.base + path;
    }

    Packet reply(int code) {
        Packet r = new Packet(code, req.seq);
        out.add(r);
        return r;
    }

    void ok(String text) {
        reply(1).str(1, text);
    }

    void error(String text) {
        reply(0).str(2, text);
        note("error: " + text);
    }

    void note(String s) {
        note.append(note.length() > 0 ? "; " : "").append(s);
    }

    /** Pushes to a user's session if signed in; to the requesting session after its replies. */
    void push(Store.User u, Packet p) {
        if (u != null && u.session != null) {
            if (u.session == ses && out != null) {
                out.add(p);
            } else {
                u.session.push(p);
                note("push " + p.code + " to " + u.name);
            }
        }
    }

    void dispatch() {
        switch (req.code) {
            case 2: reply(3); return;
            case 7: help(); return;
            case 101: captcha(); return;
            case 103: register(); return;
            case 200: login(); return;
            case 202: password(); return;
            case 904: forgot(); return;
            case 998: page(); return;
            case 999: image(); return;
            default: break;
        }
        Store.User me = ses.user;
        if (me == null) {
            error("Please sign in first.");
            return;
        }
        switch (req.code) {
            case 204: activate(me); break;
            case 205: resend(me); break;
            case 206: signIn(me); break;
            case 300: logout(ses); reply(1); break;
            case 302: signOut(); break;
            case 400: contactList(me); break;
            case 405: addContact(me); break;
            case 406: deleteContact(me); break;
            case 407: updateContact(me); break;
            case 408: addGroup(me); break;
            case 409: deleteGroup(me); break;
            case 410: renameGroup(me); break;
            case 411: moveContact(me); break;
            case 413: acceptRequest(me); break;
            case 414: rejectRequest(me); break;
            case 415: reply(416).str(2, joined(me.blocked)); break;
            case 417: block(me); break;
            case 500: message(me); break;
            case 504: upload(me); break;
            case 600: setPresence(me); break;
            case 700: roomList(); break;
            case 703: join(me); break;
            case 704: leave(me); break;
            case 705: createRoom(me); break;
            case 706: case 709: case 710: moderate(me); break;
            case 707: roomMembers(); break;
            case 751: case 752: invite(me); break;
            case 753: leaveChat(me); break;
            case 754: chatMembers(me); break;
            case 800: call(me); break;
            case 805: rates(); break;
            case 900: inviteFriend(); break;
            case 905: imAccounts(me); break;
            case 907: saveImAccounts(me); break;
            case 910: pageUrl(); break;
            case 913: emoticon(); break;
            default: error("Request " + req.code + " is not known to this gateway.");
        }
    }

    // ---- connection, registration and sign-in ----

    void help() {
        String topic = String.valueOf(req.num(1, 0));
        String text = st.help.get(topic);
        reply(6).str(1, text != null ? text : st.help.get("0"));
        note("help topic " + topic);
    }

    static String code(int len, String alphabet) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < len; k++) {
            b.append(alphabet.charAt(Gateway.RANDOM.nextInt(alphabet.length())));
        }
        return b.toString();
    }

    /** The captcha of a token: its code and image size are kept together as "CODE w h". */
    Packet captchaPacket(int code, String error, String token) {
        String[] c = st.captchas.get(token).split(" ");
        note("captcha " + c[0] + " for token " + token);
        return reply(code).str(1, error).str(2, token)
                .add(3, Images.captcha(c[0], Integer.parseInt(c[1]), Integer.parseInt(c[2])));
    }

    void captcha() {
        int[] wh = {176, 208};
        for (int k = 0, n = 0; k < req.ids.size() && n < 2; k++) {
            if (req.ids.get(k) == 1) {
                wh[n] = Packet.number(req.values.get(k), wh[n]);
                n++;
            }
        }
        int w = Math.max(80, Math.min(wh[0] - 24, 160));
        String token = Gateway.newId(6);
        st.captchas.put(token, code(5, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") + " " + w + " " + w / 3);
        captchaPacket(102, null, token).str(1, st.conf("mobile.prefix", "+"));
    }

    void register() {
        String user = req.text(1), pass = req.text(2), mobile = req.text(3), token = req.text(4), sc = req.text(5);
        String c = token == null ? null : st.captchas.get(token);
        String err = null;
        if (c == null) {
            err = "The registration form has expired. Please enter the new code.";
            token = Gateway.newId(6);
            st.captchas.put(token, code(5, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") + " 150 50");
        } else if (sc == null || !sc.trim().equalsIgnoreCase(c.split(" ")[0])) {
            err = "The security code does not match the picture.";
        } else if (user == null || !user.trim().matches("[A-Za-z][A-Za-z0-9_.]{2,17}")) {
            err = "A username has 3 to 18 letters, digits, '_' or '.', and starts with a letter.";
        } else if (st.user(user) != null) {
            err = "The username " + user.trim() + " is taken. Please choose another.";
        } else if (pass == null || pass.length() < 4) {
            err = "The password needs at least 4 characters.";
        } else if (Store.digits(mobile).length() < 7) {
            err = "Please enter your mobile number with its country code.";
        } else if (st.userByMobile(mobile) != null) {
            err = "The mobile number " + mobile + " is already registered. Use Forgot Details.";
        }
        if (err != null) {
            captchaPacket(104, err, token);
            return;
        }
        st.captchas.remove(token);
        Store.User u = new Store.User();
        u.name = user.trim().toLowerCase();
        u.password = pass;
        u.mobile = mobile.trim();
        u.display = user.trim();
        u.gender = u.country = u.about = "";
        u.credit = Integer.parseInt(st.conf("welcome.credit", "100"));
        u.code = code(4, "0123456789");
        st.users.put(u.name, u);
        st.addGroup(u, "Friends");
        ok("Welcome, " + u.display + "! Your account is ready. We sent an activation code to " + u.mobile + ".");
        // The reply tells the client an activation code went to the mobile number, but this code
        // sends no SMS: the code only goes into the log note, which is where it must be read to
        // send it back in request 204.
        note("registered " + u.name + "; SMS to " + u.mobile + ": activation code " + u.code);
    }

    void login() {
        String name = req.text(5);
        Store.User u = st.user(name);
        if (u == null) {
            error("There is no user " + name + ". Check the username or register.");
            return;
        }
        if (ses.user != null) {
            logout(ses);
        }
        ses.pending = u;
        ses.challenge = Gateway.newId(4);
        ses.width = req.num(12, 170) + 6;
        ses.height = req.num(13, 180);
        ses.invisible = req.num(9, 1) == 99;
        ses.wallpaper = req.num(14, 0);
        if (ses.id == null) {
            gw.register(ses);
        }
        reply(201).str(1, ses.challenge).str(2, ses.id);
        note("challenge " + ses.challenge + " for " + u.name + ", client " + req.text(7) + " on " + req.text(8));
    }

    void password() {
        Store.User u = ses.pending;
        if (u == null) {
            error("Please send your username first.");
            return;
        }
        if (req.num(1, 0) != (ses.challenge + u.password.toLowerCase()).hashCode()) {
            error("The password for " + u.name + " is not correct.");
            return;
        }
        ses.pending = null;
        if (u.session != null && u.session != ses) {
            gw.kick(u.session, "You signed in from another place.");
        }
        ses.user = u;
        u.session = ses;
        u.presence = ses.invisible ? 99 : 1;
        Packet r = reply(203).str(1, u.mobile).b(2, u.activated ? 1 : 0);
        String text = st.config.get("announcement");
        if (text != null) {
            r.str(3, text.replace("%name%", u.display).replace("%online%", "" + st.online())
                    .replace("%rooms%", "" + st.rooms.size()).replace("%unread%", "" + u.unread()).replace("$BASE", Gateway.base))
                    .b(4, Integer.parseInt(st.conf("announcement.kind", "1")));
        }
        for (int k = 0; k < Store.NETS.length; k++) {
            r.b(Store.NET_203[k], u.ims.containsKey(Store.NETS[k]) ? 1 : 0);
        }
        r.str(11, st.conf("currency", "USD")).str(13, url("/mail")).i(14, u.unread())
                .i(16, Integer.parseInt(st.conf("emoticon.size", "12"))).b(18, st.config.containsKey("callthrough") ? 1 : 0);
        note("signed in" + (ses.invisible ? " invisible" : ""));
        if (!u.activated) {
            // An account that is not activated gets a code here if it has none; as in
            // registration, it is only written to the log note, and no SMS goes out.
            if (u.code == null) {
                u.code = code(4, "0123456789");
            }
            note("not activated; SMS to " + u.mobile + ": activation code " + u.code);
        }
        presence(u);
    }

    void forgot() {
        String mobile = req.text(2);
        Store.User u = st.userByMobile(mobile);
        if (u == null) {
            error("No account uses the mobile number " + mobile + ".");
            return;
        }
        // The reply says the username and password were sent by SMS, but nothing is sent: both
        // appear only in the log note.
        ok("Your username and password were sent to " + mobile + ".");
        note("SMS to " + mobile + ": username " + u.name + ", password " + u.password);
    }

    void activate(Store.User me) {
        String c = req.text(1);
        if (me.activated) {
            ok("Your account is already active.");
        } else if (c != null && c.trim().equals(me.code)) {
            me.activated = true;
            ok("Thank you, your account is now active.");
        } else {
            error("That activation code is not right. Check the SMS or resend the code.");
        }
    }

    void resend(Store.User me) {
        String mobile = req.text(1);
        Store.User other = st.userByMobile(mobile);
        if (Store.digits(mobile).length() < 7) {
            error("Please enter your mobile number with its country code.");
        } else if (other != null && other != me) {
            error("The number " + mobile + " belongs to another account.");
        } else {
            me.mobile = mobile.trim();
            me.code = code(4, "0123456789");
            // The new code replaces the old one, so only this latest code passes request 204; the
            // reply announces an SMS, but the code is only logged.
            ok("A new activation code was sent to " + me.mobile + ".");
            note("SMS to " + me.mobile + ": activation code " + me.code);
        }
    }

    /** Ends a session: its user goes offline, leaves rooms and group chats, and watchers are told. */
    void logout(Gateway.Session s) {
        Store.User u = s.user;
        s.user = null;
        s.pending = null;
        s.nets.clear();
        if (u == null || u.session != s) {
            return;
        }
        u.session = null;
        u.presence = 99;
        for (Store.Room r : st.rooms.values()) {
            if (r.members.remove(u.name)) {
                roomSay(r, u.name + " has left the room.");
            }
        }
        for (Store.Chat c : new ArrayList<Store.Chat>(st.chats.values())) {
            if (c.members.remove(u.name)) {
                chatLeft(c, u.name);
            }
        }
        presence(u);
    }

    /** Logout from outside a request (closed socket, expired HTTP session). */
    void drop(Gateway.Session s) {
        ses = null;
        out = null;
        note = new StringBuilder();
        logout(s);
        if (note.length() > 0) {
            Gateway.log("         " + note);
        }
    }

    // ---- contacts, groups and presence ----

    int seenBy(Store.User u, Store.User viewer) {
        return u == null || u.session == null || u.blocks(viewer.name) ? 99 : u.presence;
    }

    /** Tells every signed-in user who has u as a contact how u now looks to them (404). */
    void presence(Store.User u) {
        for (Store.User w : st.users.values()) {
            Store.Contact c = w.contactFor(u.name);
            if (w != u && w.session != null && c != null) {
                push(w, pk(404).i(1, c.id).b(2, seenBy(u, w)));
            }
        }
    }

    Packet contactPacket(Store.User me, Store.Contact c, int seq) {
        Packet p = new Packet(402, seq).i(1, c.id).i(2, c.group).str(3, c.display).str(8, c.mobile);
        if (c.user != null) {
            p.str(12, c.user).b(13, seenBy(st.user(c.user), me));
        }
        for (int k = 0; k < Store.NETS.length; k++) {
            if (Store.handle(c, k) != null) {
                p.str(Store.NET_402[k], Store.handle(c, k)).b(Store.NET_402[k] + 1, ses.nets.contains(Store.NETS[k]) ? 1 : 99);
            }
        }
        return p;
    }

    void contactList(Store.User me) {
        for (Store.Group g : me.groups) {
            reply(401).i(1, g.id).str(2, g.name);
        }
        for (Store.Contact c : me.contacts) {
            out.add(contactPacket(me, c, req.seq));
        }
        reply(403);
        note(me.groups.size() + " groups, " + me.contacts.size() + " contacts");
        for (String from : me.requests) {
            out.add(pk(412).str(1, from).str(2, url("/user?name=" + from)));
        }
        if (me.unread() > 0) {
            out.add(pk(503).i(1, me.unread()));
        }
        for (String[] l : st.links) {
            out.add(pk(911).i(1, Integer.parseInt(l[0])).i(2, Integer.parseInt(l[1])).str(3, l[2]).str(4, l[3].replace("$BASE", Gateway.base)));
        }
        String[] wall = st.conf("wallpaper", "0").split("\\|");
        int version = Integer.parseInt(wall[0]);
        if (version != 0 && version != ses.wallpaper) {
            int w = Math.max(60, ses.width - 40);
            out.add(pk(912).i(1, version).add(2, Images.wallpaper(w, w * 3 / 4, wall[1], wall[2], wall[3])));
            ses.wallpaper = version;
            note("wallpaper " + version);
        }
        StringBuilder primary = new StringBuilder(), secondary = new StringBuilder();
        for (String[] e : st.emoticons) {
            ("1".equals(e[3]) ? primary : secondary).append(e[0]).append(' ');
        }
        out.add(pk(916).str(1, primary.toString().trim()).str(2, secondary.toString().trim()));
        note(me.requests.size() + " requests, " + st.links.size() + " links, emoticons");
    }

    Store.Group groupFor(Store.User me, int id) {
        Store.Group g = me.group(id);
        if (g == null && me.groups.isEmpty()) {
            g = st.addGroup(me, "Friends");
            reply(401).i(1, g.id).str(2, g.name);
        }
        return g != null ? g : me.groups.get(0);
    }

    void addContact(Store.User me) {
        Store.Contact c = new Store.Contact();
        String user = req.text(12);
        Store.User t = st.user(user);
        if (user != null && t == null) {
            error("There is no user " + user + ".");
            return;
        } else if (t == me) {
            error("You cannot add yourself.");
            return;
        } else if (t != null && me.contactFor(t.name) != null) {
            error(t.name + " is already in your contact list.");
            return;
        }
        fill(c);
        String first = c.user != null ? c.user : c.mobile != null ? c.mobile : c.msn != null ? c.msn : c.aim != null ? c.aim : c.yahoo != null ? c.yahoo : c.gtalk;
        if (first == null) {
            error("Please enter a username, number or IM address.");
            return;
        }
        c.display = req.text(3) != null && req.text(3).trim().length() > 0 ? req.text(3).trim() : t != null ? t.display : first;
        c.share = req.num(24, 0) == 1;
        c.group = groupFor(me, req.num(2, -1)).id;
        c.id = st.nextId++;
        me.contacts.add(c);
        out.add(contactPacket(me, c, req.seq));
        note("added " + c.display);
        if (t != null && t.contactFor(me.name) == null && !t.requests.contains(me.name) && !t.blocks(me.name)) {
            t.requests.add(me.name);
            push(t, pk(412).str(1, me.name).str(2, url("/user?name=" + me.name)));
        }
    }

    /** Sets the handles that the request carries (405/407 fields 12, 8, 14, 16, 18, 22). */
    void fill(Store.Contact c) {
        int[] ids = {12, 8, 14, 16, 18, 22};
        String[] keys = {"user", "mobile", "msn", "aim", "yahoo", "gtalk"};
        for (int k = 0; k < ids.length; k++) {
            if (req.get(ids[k]) != null) {
                Store.set(c, keys[k], req.text(ids[k]));
            }
        }
    }

    void deleteContact(Store.User me) {
        Store.Contact c = me.contact(req.num(1, -1));
        if (c == null) {
            error("That contact is no longer in your list.");
            return;
        }
        me.contacts.remove(c);
        reply(1);
        note("deleted " + c.display);
    }

    void updateContact(Store.User me) {
        Store.Contact c = me.contact(req.num(1, -1));
        String user = req.text(12);
        if (c == null) {
            error("That contact is no longer in your list.");
            return;
        }
        if (user != null && user.length() > 0 && st.user(user) == null) {
            error("There is no user " + user + ".");
            return;
        }
        fill(c);
        if (req.text(3) != null && req.text(3).trim().length() > 0) {
            c.display = req.text(3).trim();
        }
        if (me.group(req.num(2, -1)) != null) {
            c.group = req.num(2, -1);
        }
        out.add(contactPacket(me, c, req.seq));
        note("updated " + c.display);
    }

    void addGroup(Store.User me) {
        String name = req.text(2) == null ? "" : req.text(2).trim();
        for (Store.Group g : me.groups) {
            if (g.name.equalsIgnoreCase(name)) {
                error("You already have a group named " + name + ".");
                return;
            }
        }
        if (name.length() == 0) {
            error("Please enter a group name.");
            return;
        }
        Store.Group g = st.addGroup(me, name);
        reply(401).i(1, g.id).str(2, g.name);
    }

    void deleteGroup(Store.User me) {
        Store.Group g = me.group(req.num(1, -1));
        if (g == null) {
            error("That group no longer exists.");
            return;
        }
        for (Store.Contact c : me.contacts) {
            if (c.group == g.id) {
                error("Move or delete the contacts of " + g.name + " first.");
                return;
            }
        }
        if (me.groups.size() == 1) {
            error("You need at least one group.");
            return;
        }
        me.groups.remove(g);
        reply(1);
    }

    void renameGroup(Store.User me) {
        Store.Group g = me.group(req.num(1, -1));
        String name = req.text(2);
        if (g == null || name == null || name.trim().length() == 0) {
            error(g == null ? "That group no longer exists." : "Please enter a group name.");
            return;
        }
        note(g.name + " -> " + name);
        g.name = name.trim();
        reply(1);
    }

    void moveContact(Store.User me) {
        Store.Contact c = me.contact(req.num(1, -1));
        Store.Group g = me.group(req.num(2, -1));
        if (c == null || g == null) {
            error("That contact or group no longer exists.");
            return;
        }
        c.group = g.id;
        reply(1);
        note(c.display + " to " + g.name);
    }

    static boolean removeName(List<String> names, String name) {
        for (int k = 0; k < names.size(); k++) {
            if (names.get(k).equalsIgnoreCase(name)) {
                names.remove(k);
                return true;
            }
        }
        return false;
    }

    void acceptRequest(Store.User me) {
        Store.User from = st.user(req.text(1));
        removeName(me.requests, req.text(1));
        if (from == null) {
            error("There is no user " + req.text(1) + ".");
            return;
        }
        if (req.num(2, 0) == 1 && me.contactFor(from.name) == null) {
            Store.Contact c = new Store.Contact();
            c.id = st.nextId++;
            c.user = from.name;
            c.display = from.display;
            c.share = req.num(4, 0) == 1;
            c.group = groupFor(me, req.num(3, -1)).id;
            me.contacts.add(c);
            out.add(contactPacket(me, c, req.seq));
        } else {
            reply(1);
        }
        Store.Contact back = from.contactFor(me.name);
        if (back != null) {
            push(from, pk(404).i(1, back.id).b(2, seenBy(me, from)));
        }
        push(from, pk(5).str(2, me.display + " (" + me.name + ") accepted your contact request.").b(3, 1));
    }

    void rejectRequest(Store.User me) {
        removeName(me.requests, req.text(1));
        reply(1);
        push(st.user(req.text(1)), pk(5).str(2, me.name + " declined your contact request.").b(3, 1));
    }

    static String joined(List<String> names) {
        StringBuilder b = new StringBuilder();
        for (String n : names) {
            b.append(n).append(';');
        }
        return b.toString();
    }

    void block(Store.User me) {
        String user = req.text(1);
        Store.User t = st.user(user);
        if (req.num(2, 2) == 2) {
            if (t == null) {
                error("There is no user " + user + ".");
                return;
            }
            if (!me.blocks(t.name)) {
                me.blocked.add(t.name);
            }
        } else {
            removeName(me.blocked, user);
        }
        reply(1);
        note((req.num(2, 2) == 2 ? "blocked " : "unblocked ") + user);
        Store.Contact c = t == null ? null : t.contactFor(me.name);
        if (c != null) {
            push(t, pk(404).i(1, c.id).b(2, seenBy(me, t)));
        }
    }

    void setPresence(Store.User me) {
        int p = req.num(1, 1);
        if (p != 1 && p != 3 && p != 4 && p != 99) {
            error("Unknown presence " + p + ".");
            return;
        }
        me.presence = p;
        ses.invisible = p == 99;
        reply(1);
        note("presence " + p);
        presence(me);
    }

    // ---- messages ----

    String emoticonKeys(String text) {
        StringBuilder b = new StringBuilder();
        for (String[] e : st.emoticons) {
            if (text != null && text.contains(e[0])) {
                b.append(b.length() > 0 ? " " : "").append(e[0]);
            }
        }
        return b.length() == 0 ? null : b.toString();
    }

    Store.Upload addUpload(Store.User me, byte[] data, int type) {
        Store.Upload up = new Store.Upload();
        up.id = st.nextId++;
        up.owner = me.name;
        up.data = data == null ? new byte[0] : data;
        up.type = type;
        up.time = System.currentTimeMillis();
        st.uploads.add(up);
        note("stored upload " + up.id + " (" + up.data.length + " bytes)");
        return up;
    }

    void message(Store.User me) {
        int im = req.num(1, 1), type = req.num(3, 1), content = req.num(6, 1);
        String to = req.text(4), text = req.text(8);
        boolean photo = content == 2;
        if (photo) {
            text = url("/upload?id=" + addUpload(me, req.get(8), 1).id);
            content = 5;
        }
        if (im == 2) {
            // An SMS request (network 2) is always answered as sent once the user is signed in;
            // nothing leaves the gateway, and the text is only logged.
            ok("Your SMS has been sent.");
            note("SMS from " + req.text(2) + " to " + to + " (not sent: stand-in): " + text);
            return;
        }
        Store.User u = st.user(to);
        if (im == 9) {
            if (u == null || u.blocks(me.name)) {
                error(u == null ? "There is no user " + to + "." : to + " does not accept your mail.");
                return;
            }
            Store.Mail m = new Store.Mail();
            m.from = me.name;
            m.text = text;
            m.time = System.currentTimeMillis();
            u.mails.add(0, m);
            ok("Your mail to " + u.name + " was sent.");
            push(u, pk(503).i(1, u.unread()));
            note("mail to " + u.name);
            return;
        }
        if (im != 1) {
            int k = indexOf(Store.NET_IM, im);
            String net = k < 0 ? "network " + im : Store.NET_NAMES[k];
            if (k < 0 || !ses.nets.contains(Store.NETS[k])) {
                error("You are not signed in to " + net + ".");
                return;
            }
            // A message to another IM network succeeds once the session has signed in to that
            // network with request 206, yet it is never delivered anywhere; the text only reaches
            // the log.
            reply(1);
            note("to " + net + " contact " + to + " (not delivered: stand-in): " + text);
            return;
        }
        String keys = emoticonKeys(text);
        if (type == 3) {
            Store.Room r = st.room(to);
            if (r == null || !r.members.contains(me.name)) {
                error(r == null ? "The room " + to + " no longer exists." : "You are not in " + r.name + ". Join it first.");
                return;
            }
            if (r.muted.contains(me.name)) {
                error("You are muted in " + r.name + ".");
                return;
            }
            Packet p = pk(500).b(1, 1).str(2, me.name).b(3, 3).str(4, r.name).sh(6, content).str(8, text).str(11, keys);
            for (String m : r.members) {
                if (!m.equals(me.name)) {
                    push(st.user(m), p);
                }
            }
            reply(1);
            note("in " + r.name + ": " + text);
        } else if (type == 2) {
            Store.Chat c = st.chats.get(to);
            if (c == null || !c.members.contains(me.name)) {
                error("This group chat has ended.");
                return;
            }
            Packet p = pk(500).b(1, 1).str(2, me.name).b(3, 2).str(4, c.id).sh(6, content).str(8, text).str(11, keys);
            for (String m : c.members) {
                if (!m.equals(me.name)) {
                    push(st.user(m), p);
                }
            }
            reply(1);
            note("in group chat " + c.id + ": " + text);
        } else {
            if (u == null || u.session == null || u.blocks(me.name)) {
                error(u == null ? "There is no user " + to + "." : u.session == null ? u.name + " is offline. Send mail instead."
                        : u.name + " does not accept your messages.");
                return;
            }
            Store.Contact c = u.contactFor(me.name);
            Packet p = pk(500).b(1, 1).str(2, me.name).b(3, 1).str(4, u.name).sh(6, content).str(8, text).str(11, keys);
            if (c != null) {
                p.i(5, c.id);
            }
            push(u, p);
            if (photo) {
                push(u, pk(502).str(4, me.display + " sent you a photo.").str(5, text));
            }
            reply(1);
            note("to " + u.name + ": " + text);
        }
    }

    void upload(Store.User me) {
        int type = req.num(4, 1);
        Store.Upload up = addUpload(me, req.get(2), type);
        if (type == 5) {
            me.photo = up.id;
        }
        ok(url("/upload?id=" + up.id));
    }

    static int indexOf(int[] a, int v) {
        for (int k = 0; k < a.length; k++) {
            if (a[k] == v) {
                return k;
            }
        }
        return -1;
    }

    // ---- rooms and group chats ----

    Packet roomSys(Store.Room r, String text) {
        return pk(500).b(1, 1).str(2, r.name).b(3, 3).str(4, r.name).sh(6, 1).str(8, text);
    }

    void roomSay(Store.Room r, String text) {
        Packet p = roomSys(r, text);
        for (String m : r.members) {
            push(st.user(m), p);
        }
    }

    Packet roomInfo(Store.Room r) {
        return reply(701).str(1, r.name).i(3, r.max).i(4, r.members.size());
    }

    void roomList() {
        String recent = req.text(3), term = req.text(1);
        if (recent != null) {
            for (String name : recent.split(";")) {
                if (st.room(name) != null) {
                    roomInfo(st.room(name));
                }
            }
            reply(702).b(1, 1);
            return;
        }
        List<Store.Room> found = new ArrayList<Store.Room>();
        for (Store.Room r : st.rooms.values()) {
            String t = term == null ? "" : term.trim().toLowerCase();
            if (r.name.toLowerCase().contains(t) || r.topic.toLowerCase().contains(t)) {
                found.add(r);
            }
        }
        int size = Integer.parseInt(st.conf("rooms.page", "5"));
        int pages = Math.max(1, (found.size() + size - 1) / size), page = Math.min(pages, Math.max(1, req.num(2, 1)));
        for (int k = (page - 1) * size; k < Math.min(found.size(), page * size); k++) {
            roomInfo(found.get(k));
        }
        reply(702).b(1, pages).str(2, term == null ? null : found.size() + " room(s) match \"" + term + "\".");
        note((term == null ? "" : "search " + term + ", ") + "page " + page + "/" + pages);
    }

    void join(Store.User me, Store.Room r) {
        if (!r.members.contains(me.name)) {
            roomSay(r, me.name + " has entered the room.");
            r.members.add(me.name);
        }
        reply(1);
        push(me, roomSys(r, "Welcome to " + r.name + ": " + r.topic + ". In the room: " + String.join(", ", r.members) + "."));
    }

    void join(Store.User me) {
        Store.Room r = st.room(req.text(1));
        if (r == null) {
            error("There is no room " + req.text(1) + ".");
        } else if (!r.members.contains(me.name) && r.members.size() >= r.max) {
            error(r.name + " is full. Please try again later.");
        } else {
            join(me, r);
        }
    }

    void leave(Store.User me) {
        Store.Room r = st.room(req.text(1));
        if (r != null && r.members.remove(me.name)) {
            roomSay(r, me.name + " has left the room.");
        }
        reply(1);
    }

    void createRoom(Store.User me) {
        String name = req.text(1) == null ? "" : req.text(1).trim();
        if (name.length() < 3 || name.length() > 24 || name.indexOf(';') >= 0) {
            error("A room name has 3 to 24 characters and no ';'.");
        } else if (st.room(name) != null) {
            error("The room " + st.room(name).name + " already exists.");
        } else {
            Store.Room r = new Store.Room();
            r.name = name;
            r.max = Integer.parseInt(st.conf("rooms.max", "25"));
            r.owner = me.name;
            r.admins.add(me.name);
            r.topic = "Created by " + me.name;
            st.rooms.put(name.toLowerCase(), r);
            join(me, r);
        }
    }

    void moderate(Store.User me) {
        Store.Room r = st.room(req.text(1));
        String user = req.text(2);
        Store.User t = st.user(user);
        String what = req.code == 706 ? "kick" : req.code == 709 ? "mute" : "unmute";
        if (r == null || t == null || !r.members.contains(t.name)) {
            error(r == null ? "That room no longer exists." : user + " is not in " + r.name + ".");
        } else if (!r.admins.contains(me.name)) {
            error("Only the admins of " + r.name + " can " + what + " users.");
        } else if (r.admins.contains(t.name)) {
            error("You cannot " + what + " an admin.");
        } else {
            if (req.code == 706) {
                r.members.remove(t.name);
                r.muted.remove(t.name);
                push(t, roomSys(r, "You were kicked from " + r.name + " by " + me.name + "."));
            } else if (req.code == 709) {
                if (!r.muted.contains(t.name)) {
                    r.muted.add(t.name);
                }
            } else {
                r.muted.remove(t.name);
            }
            roomSay(r, t.name + " was " + what + (what.equals("mute") ? "d" : what.equals("kick") ? "ed" : "d") + " by " + me.name + ".");
            reply(1);
        }
    }

    void roomMembers() {
        Store.Room r = st.room(req.text(1));
        if (r == null) {
            error("There is no room " + req.text(1) + ".");
            return;
        }
        reply(708).str(2, joined(r.members)).str(3, joined(r.admins)).str(4, joined(r.muted));
    }

    Packet chatSys(Store.Chat c, String text) {
        return pk(500).b(1, 1).str(2, c.id).b(3, 2).str(4, c.id).sh(6, 1).str(8, text);
    }

    void chatSay(Store.Chat c, String text) {
        Packet p = chatSys(c, text);
        for (String m : c.members) {
            push(st.user(m), p);
        }
    }

    void chatLeft(Store.Chat c, String who) {
        chatSay(c, who + " has left the group chat." + (c.members.size() < 2 ? " The group chat has ended." : ""));
        if (c.members.size() < 2) {
            st.chats.remove(c.id);
        }
    }

    /** 751 turns a private chat into a group chat; 752 invites into a group chat or a room. */
    void invite(Store.User me) {
        String target = req.text(1);
        Store.User who = st.user(req.text(2));
        if (who == null || who.session == null || who == me) {
            error(who == null ? "There is no user " + req.text(2) + "." : who == me ? "You are already here." : who.name + " is offline.");
            return;
        }
        Store.Chat c = st.chats.get(target);
        Store.Room r = st.room(target);
        if (req.code == 751) {
            Store.User other = st.user(target);
            if (other == null || other.session == null) {
                error((other == null ? target : other.name) + " is not online.");
                return;
            }
            c = new Store.Chat();
            c.id = "gc" + st.nextChat++;
            c.members.add(me.name);
            c.members.add(other.name);
            st.chats.put(c.id, c);
            reply(750).str(1, c.id);
            push(other, pk(750).str(1, c.id).str(2, me.name));
        } else if (c == null && r != null) {
            push(who, pk(5).str(2, me.name + " invites you to the chat room " + r.name + ".").b(3, 1));
            reply(1);
            return;
        } else if (c == null || !c.members.contains(me.name)) {
            error("This group chat has ended.");
            return;
        } else {
            reply(1);
        }
        if (!c.members.contains(who.name)) {
            c.members.add(who.name);
        }
        chatSay(c, me.name + " invited " + who.name + ". In this group chat: " + String.join(", ", c.members) + ".");
    }

    void leaveChat(Store.User me) {
        Store.Chat c = st.chats.get(req.text(1));
        reply(1);
        if (c != null && c.members.remove(me.name)) {
            chatLeft(c, me.name);
        }
    }

    void chatMembers(Store.User me) {
        Store.Chat c = st.chats.get(req.text(1));
        if (c == null) {
            error("This group chat has ended.");
            return;
        }
        reply(755).str(2, joined(c.members)).str(3, "").str(4, "");
    }

    // ---- IM accounts, calls, invitations ----

    void signIn(Store.User me) {
        // Signing in to another network only checks that the user has a stored account for it; the
        // stored password in acct[1] is never checked, and no network is contacted.
        int k = indexOf(Store.NET_206, req.num(1, 0));
        String[] acct = k < 0 ? null : me.ims.get(Store.NETS[k]);
        if (acct == null) {
            error(k < 0 ? "Unknown network." : "You have no " + Store.NET_NAMES[k] + " account. Add it under Other IM first.");
            return;
        }
        if (!ses.nets.contains(Store.NETS[k])) {
            ses.nets.add(Store.NETS[k]);
        }
        reply(1);
        out.add(pk(207).b(1, Store.NET_206[k]).b(2, 1).str(3, "Signed in to " + Store.NET_NAMES[k] + " as " + acct[0] + "."));
        // The user's contacts on that network come online there (the stand-in reaches no network).
        for (Store.Contact c : me.contacts) {
            if (Store.handle(c, k) != null) {
                out.add(pk(404).i(1, c.id).b(Store.NET_404[k], 1));
            }
        }
        note(Store.NET_NAMES[k] + " as " + acct[0] + " (not really: stand-in)");
    }

    void signOut() {
        reply(1);
        leaveNet(indexOf(Store.NET_206, req.num(1, 0)));
    }

    /**
     * Signs the session out of network k if it was in; the 207 makes the client take that
     * network's contacts offline.
     */
    void leaveNet(int k) {
        if (k >= 0 && ses.nets.remove(Store.NETS[k])) {
            out.add(pk(207).b(1, Store.NET_206[k]).b(2, 2).str(3, "You signed out of " + Store.NET_NAMES[k] + "."));
        }
    }

    void imAccounts(Store.User me) {
        Packet r = reply(906);
        for (int k = 0; k < Store.NETS.length; k++) {
            String[] acct = me.ims.get(Store.NETS[k]);
            if (acct != null) {
                r.str(Store.NET_906[k], acct[0]).str(Store.NET_906[k] + 1, acct[1]).b(Store.NET_906[k] + 2, 0);
            }
        }
    }

    /** 907 holds the 906 fields plus the edited ones appended, so the last value of each field wins. */
    void saveImAccounts(Store.User me) {
        String[] users = new String[4], passes = new String[4];
        for (int k = 0; k < req.ids.size(); k++) {
            int id = req.ids.get(k) - 15;
            if (id >= 0 && id < 12 && id % 3 < 2) {
                String v = new String(req.values.get(k), java.nio.charset.StandardCharsets.UTF_8);
                int net = indexOf(Store.NET_906, 15 + id / 3 * 3);
                if (id % 3 == 0) {
                    users[net] = v;
                } else {
                    passes[net] = v;
                }
            }
        }
        for (int k = 0; k < 4; k++) {
            if (users[k] != null && users[k].trim().length() == 0) {
                me.ims.remove(Store.NETS[k]);
                leaveNet(k);
                // The network's contacts go: its address leaves each contact, and a contact left
                // with no address at all leaves the list.
                for (Store.Contact c : new ArrayList<Store.Contact>(me.contacts)) {
                    Store.set(c, Store.NETS[k], null);
                    if (c.user == null && c.mobile == null && c.msn == null && c.yahoo == null && c.aim == null && c.gtalk == null) {
                        me.contacts.remove(c);
                    }
                }
                note("removed " + Store.NET_NAMES[k] + " and its contacts");
            } else if (users[k] != null) {
                me.ims.put(Store.NETS[k], new String[] {users[k].trim(), passes[k] == null ? "" : passes[k]});
                note(Store.NET_NAMES[k] + " = " + users[k]);
            }
        }
        reply(1);
    }

    static String money(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    void call(Store.User me) {
        String from = req.text(1), dest = req.text(2), cur = st.conf("currency", "USD"), rate = st.rate(dest);
        int type = req.num(5, 1);
        if (!me.activated) {
            error("Please activate your account before making calls.");
        } else if (Store.digits(dest).length() < 7 || (type != 2 && Store.digits(from).length() < 7)) {
            error("Please enter both numbers with their country codes.");
        } else if (me.credit <= 0) {
            error("Your balance is too low. Top up on the My Account page.");
        } else if (type == 2) {
            String access = st.conf("callthrough", null);
            if (access == null) {
                error("Call-through is not available.");
                return;
            }
            // The client is given the configured access number to dial, but no call is set up, and
            // the balance is not charged.
            Packet r = reply(804).str(1, access);
            if (req.num(4, 0) == 1) {
                r.str(2, "Dial " + access + " to reach " + dest + " at " + cur + " " + rate + " per minute?");
            }
            note("call-through " + dest + " via " + access + " (not placed: stand-in)");
        } else if (req.num(4, 0) == 1) {
            // With field 4 set to 1 the client only asks for confirmation, so the reply is the
            // rate and the balance; without it the call-back is reported as placed, though none is
            // placed and me.credit stays as it was.
            ok("Call " + dest + " from " + from + " at " + cur + " " + rate + " per minute? Your balance is " + cur + " " + money(me.credit) + ".");
        } else {
            ok("We are calling you on " + from + ". Answer to be connected to " + dest + ".");
            note("call-back " + from + " -> " + dest + " (not placed: stand-in)");
        }
    }

    void rates() {
        String dest = req.text(2);
        ok("Calls from " + req.text(1) + " to " + dest + " cost " + st.conf("currency", "USD") + " " + st.rate(dest) + " per minute.");
    }

    void inviteFriend() {
        String mobile = req.text(1), name = req.text(2);
        Store.User u = st.userByMobile(mobile);
        if (Store.digits(mobile).length() < 7) {
            error("Please enter the number with its country code.");
        } else if (u != null) {
            ok(mobile + " is already a member: look for " + u.name + ".");
        } else {
            // The invitation is reported as sent, but no SMS goes out; only the log note records
            // it.
            ok("Your invitation was sent to " + mobile + ".");
            note("SMS to " + mobile + " (not sent: stand-in): " + name + " invites you to chat");
        }
    }

    // ---- pages, images and emoticons ----

    void pageUrl() {
        int kind = req.num(1, 3);
        String[] paths = {null, "/scrapbook", null, "/profile", "/account", "/community", "/photo"};
        if (kind == 2) {
            Store.User u = st.user(req.text(2));
            if (u == null) {
                error("There is no user " + req.text(2) + ".");
            } else {
                ok(url("/user?name=" + u.name));
            }
        } else if (kind > 0 && kind < paths.length) {
            ok(url(paths[kind]));
        } else {
            error("Unknown page kind " + kind + ".");
        }
    }

    void page() {
        String u = req.text(1);
        Object[] page = u == null ? null : pages.get(ses, u, req.text(2));
        if (page == null || !((String) page[0]).startsWith("text/")) {
            error("The page " + u + " was not found.");
            return;
        }
        reply(1).str(1, u).add(2, (byte[]) page[1]);
        note(u + (req.text(2) != null ? " POST " + req.text(2) : ""));
    }

    void image() {
        Object[] img = req.text(1) == null ? null : pages.get(ses, req.text(1), null);
        Packet r = reply(1).i(1, 0);
        if (img != null && ((String) img[0]).startsWith("image/")) {
            r.add(2, (byte[]) img[1]);
        }
        note(req.text(1) + (img == null ? " (not found)" : ""));
    }

    void emoticon() {
        String key = req.text(1);
        for (String[] e : st.emoticons) {
            if (e[0].equals(key)) {
                reply(914).str(1, key).str(2, e[1]).str(3, e[2]).add(4, Images.emoticon(e, Integer.parseInt(st.conf("emoticon.size", "12"))));
                return;
            }
        }
        error("There is no emoticon " + key + ".");
    }

    static String date(long t) {
        return new SimpleDateFormat("d MMM HH:mm").format(new Date(t));
    }
}
