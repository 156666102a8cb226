/*
 * One request or reply packet of the gateway protocol: a type code, a sequence number and an
 * ordered list of TaggedValue fields. Tags may repeat (MainCanvas2 appends edited IM details to the 906 set),
 * and every get* returns the last field with the tag, or null when there is none. On the wire
 * (big-endian) a packet is short type, short sequence, int length of all fields together, then
 * each field as short id, int length, bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AttributeSet {
    public short type;
    private short sequence;
    private Vector attributes = new Vector();

    public AttributeSet(short type) {
        this.type = type;
    }

    public short getType() {
        return type;
    }

    public short getSequence() {
        return sequence;
    }

    public void setSequence(short sequence) {
        this.sequence = sequence;
    }

    public void addAttribute(TaggedValue value) {
        attributes.addElement(value);
    }

    public TaggedValue getAttribute(short id) {
        for (int i = attributes.size() - 1; i >= 0; i--) {
            TaggedValue v = (TaggedValue) attributes.elementAt(i);
            if (v.getId() == id) {
                return v;
            }
        }
        return null;
    }

    public String getString(short id) {
        TaggedValue v = getAttribute(id);
        return v == null ? null : v.asString();
    }

    public Byte getByte(short id) {
        TaggedValue v = getAttribute(id);
        return v == null ? null : v.asByte();
    }

    public Integer getInt(short id) {
        TaggedValue v = getAttribute(id);
        return v == null ? null : v.asInt();
    }

    public Short getShort(short id) {
        TaggedValue v = getAttribute(id);
        return v == null ? null : v.asShort();
    }

    public byte[] getBytes(short id) {
        TaggedValue v = getAttribute(id);
        return v == null ? null : v.toBytes();
    }

    /**
     * The whole packet as it goes on the wire.
     */
    public byte[] toBytes() throws IOException {
        int length = 0;
        for (int i = 0; i < attributes.size(); i++) {
            length += ((TaggedValue) attributes.elementAt(i)).getTotalSize();
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream(length + 8);
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(type);
        out.writeShort(sequence);
        out.writeInt(length);
        for (int i = 0; i < attributes.size(); i++) {
            TaggedValue v = (TaggedValue) attributes.elementAt(i);
            out.writeShort(v.getId());
            out.writeInt(v.getLength());
            out.write(v.toBytes());
        }
        return b.toByteArray();
    }

    /**
     * Reads one packet; its fields are kept as raw bytes for the as* readers of TaggedValue.
     */
    public static AttributeSet read(DataInputStream in) throws IOException {
        AttributeSet set = new AttributeSet(in.readShort());
        set.sequence = in.readShort();
        int length = in.readInt();
        while (length > 0) {
            short id = in.readShort();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            set.addAttribute(new TaggedValue(id, data));
            length -= data.length + 6;
        }
        return set;
    }
}
