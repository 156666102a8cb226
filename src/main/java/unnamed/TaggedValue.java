/*
 * Pairs a short tag with one typed value, which can be turned into a byte payload. Each
 * constructor sets the type code and the payload length; byte arrays and strings both go through
 * setBytes, so they are stored as raw type 1 bytes. Each as* accessor returns the stored object
 * when the type matches. For raw bytes it decodes them instead: big-endian for the numbers and
 * UTF-8 for text. Otherwise it returns null. toBytes writes the value alone, and getTotalSize adds
 * a fixed 6 bytes to the payload length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import calrarel.CalraRel;

/**
 * One piece of data: a tag (id) and a value of one of several types. 
 */
public class TaggedValue
{

  /**
   * The type code picks which accessor returns the stored object directly and how toBytes writes
   * it.
   */
  private byte type; //1 - byte[]
                     //2 - Byte
                     //3 - Integer
                     //4 - Short
                     //5 - Long
                     //7 - String
  private short id;
  /**
   * Payload size in bytes: 1, 4 or 2 for the numeric constructors, and the array length for raw
   * bytes.
   */
  private int length;
  private Object value;

  static {
    CalraRel.classLoaded("cx");
  }

  public TaggedValue(short tag, byte b)
  {
    id = tag;
    type = 2;
    length = 1;
    value = new Byte(b);
  }

  public TaggedValue(short tag, int i)
  {
    id = tag;
    type = 3;
    length = 4;
    value = new Integer(i);
  }

  public TaggedValue(short tag, short s)
  {
    id = tag;
    type = 4;
    length = 2;
    value = new Short(s);
  }

  public TaggedValue(short tag, String s)
  {
    id = tag;    
        
    try
    {
      // The string becomes UTF-8 bytes, so its type is 1 and its length is the byte count, e.g.
      // "é" gives 2.
      setBytes(s.getBytes("UTF-8"));
    } catch (Exception ex)
    {
      // Falls back to the platform default encoding if UTF-8 is unavailable.
      setBytes(s.getBytes()); 
    }    
  }
    
  public TaggedValue(short tag, byte value[])
  {
    id = tag;
    setBytes(value);      
  }

  
  public short getId() { return id;}
  public int getLength() { return length; }

  /**
   * Example: an int value has length 4, giving a total of 10.
   */
  public int getTotalSize() { return getLength() + 6; }

  public Byte asByte()
  {
    if(type == 2)
    {
      return (Byte) value;
    }
    if (type == 1)
    {
      byte temp[] = (byte[]) value;
      // Uses only the first byte. An empty array gives null.
      if (temp.length == 0)
      {
        return null;
      }
      return new Byte(temp[0]);
    }
    return null;
  }  

  public Integer asInt()
  {
    if(type == 3)
    {
      return (Integer) value;
    }
    if(type == 1)
    {
      // Reads the first four bytes big-endian, so {0,0,1,0} gives 256. Fewer than four bytes
      // throws, and the method then returns null.
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream((byte[]) value));
      try
      {
        return new Integer(dos.readInt());
      } catch (IOException ex)
      {
      }
    }
    return null;
  }

  public Long asLong()
  {
    if(type == 5)
    {
      return (Long) value;
    }
    if(type == 1)
    {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream((byte[]) value));
      try
      {
        // Needs at least eight bytes; shorter arrays end in null.
        return new Long(dos.readLong());
      } catch (IOException ex)
      {
      }
    }
    return null;
  }
  
  public Short asShort()
  {
    if(type == 4)
    {
      return (Short) value;
    }
    if(type == 1)
    {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream((byte[]) value));
      try
      {
        // Needs at least two bytes; shorter arrays end in null.
        return new Short(dos.readShort());
      } catch (IOException ex)
      {
      }
    }
    return null;
  }

  public String asString()
  {
    if(type == 7)
    {
      return (String) value;
    }
    if(type == 1)
    {
      try
      {
        return new String((byte[]) value, "UTF-8");
      } catch (Exception ex)
      {
        // Default-charset decoding if UTF-8 decoding fails.
        return new String((byte[]) value); 
      }      
    }

    return null;
  }

  public byte[] toBytes()
  {
    // A type code not listed in the switch writes nothing and yields an empty array.
    ByteArrayOutputStream b = new ByteArrayOutputStream(length);
    DataOutputStream dos = new DataOutputStream(b);
    try
    {
      switch (type)
      {
        case 2 :
          dos.writeByte(asByte().byteValue());
          break;
        case 1:
          byte temp[] = (byte[]) value;
          dos.write(temp, 0, temp.length);
          break;
        case 3:
          dos.writeInt(asInt().intValue());
          break;
        case 4:
          dos.writeShort(asShort().shortValue());
          break;
        case 5:
          dos.writeLong(asLong().longValue());
          break;
        case 7:
          byte[] bytes = asString().getBytes("UTF-8");
          dos.write(bytes,0,bytes.length);
          break;
      }
    } catch (IOException ex)
    {
      // A write failure returns null rather than a partial payload.
      return null;
    }

    return b.toByteArray();

  }

  public void setBytes(byte[] value)
  {
    type = 1;
    // The array is copied, so later changes to the caller's array do not alter this value.
    byte[] temp = new byte[value.length];
    System.arraycopy(value,0,temp,0, value.length);
    this.length = temp.length;
    this.value = temp;
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("cx");
  }

  public static void staticSuperCleaningRoutine() {}

}
