/*
 * Holds a string constant from a class-file constant pool in Java's modified UTF-8 form, a
 * two-byte length followed by the encoded bytes. It is read without its tag, while write emits tag
 * byte 1 first. The hash is recomputed in each constructor and in setValue, so equal strings give
 * equal hashes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Representation of a Utf8_Info constant.
 * 
 * <pre>
 * Utf8_Info {
 *   u1 tag;
 *   u2 length;
 *   u1 bytes[length];
 * }
 * </pre>
 */
public final class Utf8Entry extends ConstantInfo
{
  private String value;
  private int hash;

  Utf8Entry(DataInputStream dis) throws IOException
  {
    // readUTF consumes the two-byte length itself, so the stream must already be past the tag
    // byte.
    this.value = dis.readUTF();
    this.hash = getClass().hashCode() * 31 ^ this.value.hashCode() * 37;
  }

  public Utf8Entry(String value)
  {
    this.value = value;
    this.hash = getClass().hashCode() * 31 ^ this.value.hashCode() * 37;
  }

  public final int getTag()
  {
    return 1;
  }

  public final String getValue()
  {
    return value;
  }

  public final void setValue(String value)
  {
    this.value = value;
    this.hash = getClass().hashCode() * 31 ^ this.value.hashCode() * 37;
  }

  public final void write(DataOutputStream dos) throws IOException
  {
    dos.writeByte(1);
    // writeUTF throws UTFDataFormatException if the encoded string exceeds 65535 bytes.
    dos.writeUTF(this.value);
  }

  public final int hashCode()
  {
    return hash;
  }

  public final boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }

    if (!(obj instanceof Utf8Entry))
    {
      return false;
    }

    Utf8Entry other = (Utf8Entry) obj;
    return this.value.equals(other.value);
  }

  public final String toString()
  {
    return new StringBuffer()
        .append("Utf8_Info: ")
        .append(value)
        .toString();
  }
}
