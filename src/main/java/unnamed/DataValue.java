/*
 * Holds a single identified value, either a boxed byte, short or int or a private copy of a byte
 * array, and turns it into a big-endian payload with toBytes. Each accessor returns the stored
 * object when the type code matches, decodes it from the bytes when the value is raw, and returns
 * null otherwise. String values are kept as their UTF-8 bytes, so asString reads them through the
 * raw branch.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import calrarel.CalraRel;

public class DataValue
{
    
    /**
     * Type code set by the constructors or setBytes: 1 raw bytes, 2 byte, 3 int, 4 short; toBytes
     * and the accessors also handle 5 long and 7 string.
     */
    private byte type;
    private short id;
    /**
     * Payload size in bytes, matching what toBytes writes for each type set here.
     */
    private int length;
    private Object value;
    
    static
    {
        // Reports the loading of this class to CalraRel under the tag bt.
        CalraRel.classLoaded ("bt");
    }
    
    public DataValue (short id, byte value)
    {
        this.id = id;
        this.type = 2;
        this.length = 1;
        this.value = new Byte(value);
    }
    
    public DataValue (short id, int value)
    {
        this.id = id;
        this.type = 3;
        this.length = 4;
        this.value = new Integer(value);
    }
    
    public DataValue (short id, short value)
    {
        this.id = id;
        this.type = 4;
        this.length = 2;
        this.value = new Short(value);
    }
    
    /**
     * If UTF-8 encoding throws, the platform default encoding is used instead; either way the text
     * is stored as raw bytes, type 1.
     */
    public DataValue (short id, String value)
    {
        this.id = id;
        try {
            setBytes (value.getBytes("UTF-8"));
        } catch(Exception e) {
            setBytes (value.getBytes());
        }
    }
    
    public DataValue (short id, byte[] value)
    {
        this.id = id;
        setBytes (value);
    }
    
    public short getId ()
    {
        return this.id;
    }
    
    public int getLength ()
    {
        return this.length;
    }
    
    public int getTotalSize ()
    {
        // Six bytes more than the payload, for example an int value gives 4 + 6 = 10.
        return (getLength() + 6);
    }
    
    public Byte asByte ()
    {
        if (type == 2)
        {
            return (Byte)value;
        }
        else if (type == 1)
        {
            byte[] bytes = (byte[])value;
            if (bytes.length == 0)
            {
                return null;
            }
            return new Byte (bytes[0]);
        }
        else
        {
            return null;
        }
    }
    
    public Integer asInt ()
    {
        if (type == 3)
        {
            return (Integer)value;
        }
        else if (type == 1)
        {
            try {
                // Reads the first four bytes big-endian; a shorter array raises an IOException and
                // yields null, and any extra bytes are ignored.
                DataInputStream dis = new DataInputStream (new ByteArrayInputStream ((byte[])value));
                return new Integer (dis.readInt());
            } catch (IOException e) {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    public Long asLong ()
    {
        if (type == 5)
        {
            return (Long)value;
        }
        else if (type == 1)
        {
            try {
                DataInputStream dis = new DataInputStream (new ByteArrayInputStream ((byte[])value));
                return new Long (dis.readLong());
            } catch (IOException e) {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    public Short asShort ()
    {
        if (type == 4)
        {
            return (Short)value;
        }
        else if (type == 1)
        {
            try {
                // For example, the bytes 0x01, 0x2C decode to 300; with fewer than two bytes the
                // result is null.
                DataInputStream dis = new DataInputStream (new ByteArrayInputStream ((byte[])value));
                return new Short (dis.readShort());
            } catch (IOException e) {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    public String asString ()
    {
        if (type == 7)
        {
            return (String)value;
        }
        else if (type == 1)
        {
            try {
                return new String ((byte[])value,"UTF-8");
            } catch (Exception e) {
                return new String ((byte[])value);
            }
        }
        else
        {
            return null;
        }
    }
    
    public byte[] toBytes ()
    {
        // The buffer starts at the payload size; each case writes big-endian through
        // DataOutputStream, and a type code not listed leaves the result empty.
        ByteArrayOutputStream baos = new ByteArrayOutputStream (this.length);
        DataOutputStream dos = new DataOutputStream (baos);
        try {
            switch (type)
            {
                case  1: //raw bytes
                    byte[] rawVal = (byte[])value;
                    dos.write (rawVal,0,rawVal.length);
                    break;
                case 2: //byte
                    dos.writeByte (asByte().byteValue());
                    break;
                case 3: //int
                    dos.writeInt (asInt().intValue());
                    break;
                case 4: //short
                    dos.writeShort (asShort().shortValue());
                    break;
                case 5: //long
                    dos.writeLong (asLong().longValue());
                    break;
                case 7: //string
                    String strVal = asString();
                    byte[] temp = strVal.getBytes("UTF-8");
                    dos.write (temp,0,temp.length);
                    break;
            }
        } catch (IOException e) {
            // Reached when writing fails, including when UTF-8 encoding of a string is
            // unsupported.
            return null;
        }
        
        return baos.toByteArray();
    }
    
    public void setBytes (byte[] value)
    {
        type = 1;
        // Copies the array, so later changes to the caller's array do not alter this value; a null
        // array throws NullPointerException here.
        byte[] rawBytes = new byte[value.length];
        System.arraycopy(value,0,rawBytes,0,value.length);
        this.length = rawBytes.length;
        this.value = rawBytes;
    }
    
    public static void staticClinitSuperClone ()
    {
        // Repeats the report made by the static initializer, under the same tag.
        CalraRel.classLoaded ("bt");
    }
    
    public static void staticSuperCleaningRoutine ()
    {
    }
    
}
