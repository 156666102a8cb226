package gateway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other party in a test: a second user signed in to the gateway stand-in over TCP, speaking
 * the wire format directly, who sends requests and sees what the gateway pushes to it.
 */
public final class Peer {
    private final Socket socket;
    private final DataOutputStream out;
    private final LinkedBlockingQueue<Packet> in = new LinkedBlockingQueue<Packet>();
    private int seq;

    public Peer(int port) throws Exception {
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream data = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    in.add(Packet.read(data));
                }
            } catch (Exception e) {
                // socket closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Signs in as user with password, and takes the contact list. */
    public static Peer signIn(int port, String user, String password) throws Exception {
        Peer p = new Peer(port);
        p.send(new Packet(200, 0).sh(1, 1).b(2, 2).sh(3, 100).str(5, user).str(7, "test").b(9, 1));
        String challenge = p.expect(201).text(1);
        p.send(new Packet(202, 0).i(1, (challenge + password.toLowerCase()).hashCode()));
        p.expect(203);
        p.send(new Packet(400, 0));
        p.expect(403);
        return p;
    }

    public void send(Packet p) throws Exception {
        p.seq = ++seq;
        synchronized (out) {
            p.write(out);
            out.flush();
        }
    }

    /** Sends a message to user as in a private chat (request 500, own network, text). */
    public void say(String user, String text) throws Exception {
        send(new Packet(500, 0).b(1, 1).str(2, "").b(3, 1).str(4, user).sh(6, 1).str(8, text));
    }

    /** The next packet of this code, skipping others; fails after 20 seconds. */
    public Packet expect(int code) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Packet p = in.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (p == null) {
                throw new AssertionError("no packet " + code + " arrived");
            }
            if (p.code == code) {
                return p;
            }
        }
    }

    /** The next message (500) with this text, skipping others. */
    public Packet expectMessage(String text) throws Exception {
        while (true) {
            Packet p = expect(500);
            if (text.equals(p.text(8))) {
                return p;
            }
        }
    }

    public static String text(Packet p, int id) {
        return p.text(id);
    }

    public static int number(Packet p, int id) {
        return p.num(id, -1);
    }

    public static Packet packet(int code) {
        return new Packet(code, 0);
    }

    public void close() throws Exception {
        socket.close();
    }
}
