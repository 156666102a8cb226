/*
 * Wraps one tagged value (a short id plus a byte, short, int, string or raw byte array) together
 * with a type code and a payload size, and writes it out in big-endian byte form. The String and
 * byte[] constructors and setBytes store a private copy of an array with type 1. Each getter
 * either returns the matching boxed value or decodes it from the leading bytes of such an array.
 * getTotalSize adds six bytes to the payload size.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import calrarel.CalraRel;

public class TypedValue {

	// 1 byte array, 2 byte, 3 int, 4 short, 5 long, 7 string
	private byte type;

	private short id;

	/**
	 * Payload length in bytes: 1, 2 or 4 for the numeric constructors, or the array length.
	 */
	private int size;

	private Object value;

	static {
		CalraRel.classLoaded("p");
	}

	public TypedValue(short id, byte value) {
		this.id = id;
		this.type = 2;
		this.size = 1;
		this.value = new Byte(value);
	}

	public TypedValue(short id, int value) {
		this.id = id;
		this.type = 3;
		this.size = 4;
		this.value = new Integer(value);
	}

	public TypedValue(short id, short value) {
		this.id = id;
		this.type = 4;
		this.size = 2;
		this.value = new Short(value);
	}

	public TypedValue(short id, String value) {
		this.id = id;
		try {
			this.setBytes(value.getBytes("UTF-8"));
		} catch (Exception e) {
			// If UTF-8 is unsupported, the platform default encoding is used; either way the
			// string is stored as type 1 bytes, not as type 7.
			this.setBytes(value.getBytes());
		}
	}

	public TypedValue(short id, byte[] value) {
		this.id = id;
		this.setBytes(value);
	}

	public short getId() {
		return id;
	}

	public int getSize() {
		return size;
	}

	public int getTotalSize() {
		// For example, an int value has size 4, which gives a total size of 10.
		return getSize() + 6;
	}

	public Byte getByte() {
		if (type == 2) {
			return (Byte) value;
		} else if (type == 1) {
			byte[] b = (byte[]) value;
			// An empty array yields null rather than an index exception.
			if (b.length == 0) {
				return null;
			}
			return new Byte(b[0]);
		}
		return null;
	}

	public Integer getInteger() {
		if (type == 3) {
			return (Integer) value;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream((byte[]) value));
				// readInt takes the first four bytes in big-endian order, so {0,0,1,0} gives 256.
				// Extra bytes are ignored, and an array shorter than four bytes ends in an
				// EOFException and returns null.
				return new Integer(dis.readInt());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	public Long getLong() {
		if (type == 5) {
			return (Long) value;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream((byte[]) value));
				// This needs at least eight bytes; a shorter array returns null.
				return new Long(dis.readLong());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	public Short getShort() {
		if (type == 4) {
			return (Short) value;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream((byte[]) value));
				return new Short(dis.readShort());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	public String getString() {
		if (type == 7) {
			return (String) value;
		}else if (type == 1) {
			try{
				// Decodes the whole array as UTF-8, falling back to the platform default encoding.
				return new String((byte[])value,"UTF-8");
			}catch(Exception e){
				return new String((byte[])value);
			}
		}
		return null;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			switch (type) {
			case 2:
				// DataOutputStream writes big-endian, so an int 1 becomes 00 00 00 01.
				dos.writeByte(getByte().byteValue());
				break;
			case 3:
				dos.writeInt(getInteger().intValue());
				break;
			case 5:
				dos.writeLong(getLong().longValue());
				break;
			case 4:
				dos.writeShort(getShort().shortValue());
				break;
			case 1:
				byte[] bytes = (byte[]) value;
				dos.write(bytes, 0, bytes.length);
				break;
			case 7:
				bytes = this.getString().getBytes("UTF-8");
				dos.write(bytes, 0, bytes.length);
				break;
			// An unknown type code produces an empty array, not null.
			default:
				break;
			}

		} catch (IOException e) {
			return null;
		}

		return baos.toByteArray();
	}

	public void setBytes(byte[] bytes) {
		type=1;
		// The array is copied so later changes to the caller's array do not alter this value.
		byte[] b = new byte[bytes.length];
		System.arraycopy(bytes, 0, b, 0, bytes.length);
		size=b.length;
		value=b;		
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("p");
	}

	public static void staticSuperCleaningRoutine() {}
}
