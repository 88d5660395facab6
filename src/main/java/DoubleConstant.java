/*
 * Holds one double constant from a class-file constant pool. It is read from a stream as the
 * eight-byte IEEE value, and written back as tag byte 6 followed by that value. It keeps a
 * precomputed hash, which both constructors and setValue recompute so hashCode stays in step with
 * the value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Representation of a Double_Info constant.
 * 
 * <pre>
 * Double_info {
 *   u1 tag;
 *   u8 bytes;
 * }
 * </pre>
 */
public final class DoubleConstant extends ConstantInfo
{
  private double value;
  private int hash;

  DoubleConstant(DataInputStream dis) throws IOException
  {
    this.value = dis.readDouble();
    long bits = Double.doubleToLongBits(this.value);
    // The 64-bit pattern is split into its low and high 32-bit halves; the cast binds before the
    // multiply, so the hash is (class hash*31) ^ (low*37) ^ (high*41).
    this.hash  = getClass().hashCode()*31 ^ (int) bits*37 ^ (int) (bits >>> 32)*41;
  }
  
  public DoubleConstant(double value)
  {
    this.value = value;
    long bits = Double.doubleToLongBits(this.value);
    this.hash  = getClass().hashCode()*31 ^ (int) bits*37 ^ (int) (bits >>> 32)*41;
  }

  public final int getTag()
  {
    // 6 is the constant-pool tag for doubles in the class-file format, and write emits the same
    // byte.
    return 6;
  }

  public final double getValue()
  {
    return value;
  }
  
  public final void setValue(double value)
  {
    this.value = value;
    long bits = Double.doubleToLongBits(this.value);
    this.hash  = getClass().hashCode()*31 ^ (int) bits*37 ^ (int) (bits >>> 32)*41;
  }

  public final void write(DataOutputStream dos) throws IOException
  {
    dos.writeByte(6);
    dos.writeDouble(this.value);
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

    if (!(obj instanceof DoubleConstant))
    {
      return false;
    }

    DoubleConstant other = (DoubleConstant)obj;
    return this.value == other.value;
  }

  public final String toString()
  {
    return new StringBuffer()
      .append("Double_Info: ")
      .append(value)
      .toString();
  }
}
