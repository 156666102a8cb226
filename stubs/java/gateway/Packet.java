/*
 * One packet of the wire format (../shared/PROTOCOL.md): short code, short sequence, int length of
 * all fields, then the fields, each a short id, an int length and that many bytes. Numbers are
 * big-endian and strings are UTF-8 bytes. Replies carry the request's sequence, pushes carry 0.
 */
package gateway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Packet {
    final int code;
    int seq;
    final List<Integer> ids = new ArrayList<Integer>();
    final List<byte[]> values = new ArrayList<byte[]>();

    Packet(int code, int seq) {
        this.code = code;
        this.seq = seq;
    }

    Packet add(int id, byte[] v) {
        if (v != null) {
            ids.add(id);
            values.add(v);
        }
        return this;
    }

    public Packet str(int id, String s) {
        return s == null ? this : add(id, s.getBytes(StandardCharsets.UTF_8));
    }

    public Packet b(int id, int v) {
        return add(id, new byte[] {(byte) v});
    }

    public Packet sh(int id, int v) {
        return add(id, new byte[] {(byte) (v >> 8), (byte) v});
    }

    public Packet i(int id, int v) {
        return add(id, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    /** The first field with this id, or null. */
    byte[] get(int id) {
        for (int k = 0; k < ids.size(); k++) {
            if (ids.get(k) == id) {
                return values.get(k);
            }
        }
        return null;
    }

    String text(int id) {
        byte[] v = get(id);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    /** A number of whatever width the sender used: 1 byte, 2 (short) or 4 (int) bytes. */
    int num(int id, int def) {
        return number(get(id), def);
    }

    static int number(byte[] v, int def) {
        if (v == null || v.length == 0) {
            return def;
        }
        if (v.length == 1) {
            return v[0];
        }
        if (v.length < 4) {
            return (short) (((v[0] & 0xff) << 8) | (v[1] & 0xff));
        }
        return ((v[0] & 0xff) << 24) | ((v[1] & 0xff) << 16) | ((v[2] & 0xff) << 8) | (v[3] & 0xff);
    }

    static Packet read(DataInputStream in) throws IOException {
        int code = in.readUnsignedShort();
        Packet p = new Packet(code, in.readShort());
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        int pos = 0;
        while (pos + 6 <= body.length) {
            int id = ((body[pos] & 0xff) << 8) | (body[pos + 1] & 0xff);
            int len = ((body[pos + 2] & 0xff) << 24) | ((body[pos + 3] & 0xff) << 16) | ((body[pos + 4] & 0xff) << 8) | (body[pos + 5] & 0xff);
            pos += 6;
            if (len < 0 || pos + len > body.length) {
                throw new IOException("bad field length " + len + " in packet " + code);
            }
            byte[] v = new byte[len];
            System.arraycopy(body, pos, v, 0, len);
            p.add(id, v);
            pos += len;
        }
        return p;
    }

    void write(DataOutputStream out) throws IOException {
        int len = 0;
        for (byte[] v : values) {
            len += 6 + v.length;
        }
        out.writeShort(code);
        out.writeShort(seq);
        out.writeInt(len);
        for (int k = 0; k < ids.size(); k++) {
            out.writeShort(ids.get(k));
            out.writeInt(values.get(k).length);
            out.write(values.get(k));
        }
    }
}
