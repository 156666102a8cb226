/*
 * Stand-in for the client's chat gateway. The real gateway cannot be had, so this small program
 * plays its part for development and tests: it listens on 127.0.0.1 (port 9119 unless told
 * otherwise) and answers the client's packets (../shared/PROTOCOL.md) over TCP and over HTTP POST
 * on the same port, from users, contacts, rooms and pages kept in memory and seeded from the data
 * folder. It reaches no real IM network, sends no SMS and places no calls: it answers those
 * requests as done and prints them. It prints one line per request.
 *
 *   java -cp target/classes gateway.Gateway [port] [dataDir]     (defaults 9119 and stubs/data)
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public final class Gateway {
    /** One client session: a TCP connection, or an HTTP client known by the id of reply 201. */
    static final class Session {
        final boolean http;
        String id, challenge;
        Store.User user, pending;
        int width = 176, height = 180, wallpaper;
        boolean invisible;
        long lastSeen = System.currentTimeMillis();
        final List<String> nets = new ArrayList<String>();
        final List<Packet> queued = new ArrayList<Packet>();
        final LinkedBlockingQueue<Packet> out = new LinkedBlockingQueue<Packet>();

        Session(boolean http) {
            this.http = http;
        }

        void push(Packet p) {
            if (http) {
                queued.add(p);
            } else {
                out.add(p);
            }
        }
    }

    /** Queued on a TCP session to make its writer close the socket. */
    static final Packet CLOSE = new Packet(-1, 0);
    static final SecureRandom RANDOM = new SecureRandom();
    static String base;

    final Store store;
    final Handler handler;
    final Map<String, Session> sessions = new HashMap<String, Session>();

    Gateway(Store store) {
        this.store = store;
        this.handler = new Handler(this, store);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9119;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        base = "http://127.0.0.1:" + port;
        final Gateway gw = new Gateway(new Store(dir));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("STAND-IN CHAT GATEWAY - a test double for the client's real gateway, which cannot be had.");
        System.out.println("It reaches no real IM network, SMS or phone service. Listening on 127.0.0.1:" + port
                + " (TCP and HTTP), data from " + (dir.isDirectory() ? dir.getPath() : "the class path") + ": "
                + gw.store.users.size() + " users " + gw.store.users.keySet() + ", " + gw.store.rooms.size() + " rooms.");
        Thread reaper = new Thread() {
            public void run() {
                gw.reap();
            }
        };
        reaper.setDaemon(true);
        reaper.start();
        while (true) {
            final Socket s = server.accept();
            new Thread() {
                public void run() {
                    gw.serve(s);
                }
            }.start();
        }
    }

    static String newId(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < bytes; k++) {
            b.append(Integer.toHexString(0x100 | RANDOM.nextInt(256)).substring(1));
        }
        return b.toString();
    }

    static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
    }

    /** Registers an HTTP session under a fresh id (TCP sessions get an id but need no lookup). */
    void register(Session s) {
        s.id = newId(8);
        if (s.http) {
            sessions.put(s.id, s);
        }
    }

    /** Handles one request under the gateway lock and returns the replies and pushes to itself. */
    List<Packet> handle(Session s, Packet p, String proto) {
        synchronized (this) {
            String who = s.user != null ? s.user.name : s.pending != null ? "(" + s.pending.name + ")" : "-";
            List<Packet> replies = handler.handle(s, p);
            StringBuilder codes = new StringBuilder();
            for (Packet r : replies) {
                codes.append(codes.length() == 0 ? "" : ",").append(r.seq == 0 ? "push " : "").append(r.code);
            }
            log(String.format("%-8s %-4s %4d#%-5d -> %-14s %s", who, proto, p.code, p.seq, codes, handler.note));
            return replies;
        }
    }

    void serve(Socket sock) {
        try {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            in.mark(8);
            byte[] head = new byte[4];
            int n = 0;
            for (int r; n < 4 && (r = in.read(head, n, 4 - n)) > 0; ) {
                n += r;
            }
            in.reset();
            String h = new String(head, 0, n, StandardCharsets.ISO_8859_1);
            if (h.startsWith("POST") || h.startsWith("GET ")) {
                http(sock, in);
            } else if (n > 0) {
                tcp(sock, in);
            }
        } catch (IOException e) {
            log("connection error: " + e);
        } finally {
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
    }

    void tcp(final Socket sock, InputStream in) throws IOException {
        final Session s = new Session(false);
        register(s);
        final DataOutputStream out = new DataOutputStream(sock.getOutputStream());
        Thread writer = new Thread() {
            public void run() {
                try {
                    for (Packet p; (p = s.out.take()) != CLOSE; ) {
                        p.write(out);
                        out.flush();
                    }
                } catch (Exception e) {
                }
                try {
                    sock.close();
                } catch (IOException e) {
                }
            }
        };
        writer.start();
        DataInputStream din = new DataInputStream(in);
        try {
            while (true) {
                Packet p = Packet.read(din);
                synchronized (this) {
                    for (Packet r : handle(s, p, "tcp")) {
                        s.push(r);
                    }
                }
            }
        } catch (EOFException e) {
        } catch (IOException e) {
        } finally {
            synchronized (this) {
                if (s.user != null) {
                    log(s.user.name + " tcp connection closed");
                    handler.drop(s);
                }
            }
            s.out.add(CLOSE);
        }
    }

    void http(Socket sock, InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        String request = line(din);
        int length = 0;
        boolean chunked = false;
        for (String h; (h = line(din).toLowerCase()).length() > 0; ) {
            if (h.startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
            chunked |= h.startsWith("transfer-encoding:") && h.contains("chunked");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int n = chunked ? -1 : length; n != 0; n = chunked ? -1 : 0) {
            if (n < 0 && (n = Integer.parseInt(line(din).trim().split(";")[0], 16)) == 0) {
                break;
            }
            byte[] chunk = new byte[n];
            din.readFully(chunk);
            data.write(chunk);
            if (chunked) {
                line(din);
            }
        }
        byte[] body = data.toByteArray();
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? parts[1] : "/";
        OutputStream out = sock.getOutputStream();
        if (request.startsWith("GET ")) {
            Object[] page;
            synchronized (this) {
                page = handler.pages.get(null, base + path, null);
            }
            log(String.format("%-8s http GET  %s -> %s", "-", path, page == null ? "404" : page[0]));
            respond(out, page == null ? "404 Not Found" : "200 OK", page == null ? "text/plain" : (String) page[0],
                    page == null ? "Not found".getBytes(StandardCharsets.UTF_8) : (byte[]) page[1]);
            return;
        }
        String sid = path.indexOf("s=") >= 0 ? path.substring(path.indexOf("s=") + 2).split("&")[0] : null;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream rout = new DataOutputStream(reply);
        List<Packet> packets = new ArrayList<Packet>();
        DataInputStream bin = new DataInputStream(new ByteArrayInputStream(body));
        while (bin.available() > 0) {
            packets.add(Packet.read(bin));
        }
        synchronized (this) {
            Session s = sid == null ? null : sessions.get(sid);
            if (s == null && sid != null && packets.isEmpty()) {
                new Packet(301, 0).str(1, "Your session has ended. Please sign in again.").write(rout);
                log(String.format("%-8s http poll for unknown session %s -> 301", "-", sid));
            }
            if (s == null) {
                s = new Session(true);
            }
            s.lastSeen = System.currentTimeMillis();
            for (Packet p : packets) {
                for (Packet r : handle(s, p, "http")) {
                    r.write(rout);
                }
            }
            for (Packet p : s.queued) {
                p.write(rout);
            }
            s.queued.clear();
        }
        respond(out, "200 OK", "application/octet-stream", reply.toByteArray());
    }

    static String line(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Signs out HTTP sessions that have not polled for 90 seconds. */
    void reap() {
        while (true) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                for (Session s : new ArrayList<Session>(sessions.values())) {
                    if (System.currentTimeMillis() - s.lastSeen > 90000) {
                        log((s.user != null ? s.user.name : "-") + " http session " + s.id + " expired");
                        sessions.remove(s.id);
                        handler.drop(s);
                    }
                }
            }
        }
    }

    /** Ends an older session of a user who signed in again elsewhere. */
    void kick(Session s, String text) {
        s.push(new Packet(301, 0).str(1, text));
        handler.logout(s);
        if (!s.http) {
            s.out.add(CLOSE);
        }
    }
}
