/*
 * Holds the two unsigned 16-bit indices of a constant-pool entry for subclasses, which supply
 * getTag. Each index is read and written big-endian, with the tag byte before them on output.
 * Equality requires the same tag and both indices, and the hash is fixed at construction because
 * the fields never change.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for constants that have two indices.
 */
abstract class IndexPairConstant extends ConstantInfo
{
  private final int firstIndex;
  private final int secondIndex;
  private final int hash;

  IndexPairConstant(DataInputStream dis) throws IOException
  {
    this.firstIndex  = dis.readUnsignedShort();
    this.secondIndex = dis.readUnsignedShort();
    // getClass() is the concrete subclass, so kinds with equal indices still usually hash
    // differently.
    this.hash        = getClass().hashCode() * 31 ^ this.firstIndex * 37 ^ this.secondIndex * 41;
  }

  IndexPairConstant(int firstIndex, int secondIndex)
  {
    this.firstIndex  = firstIndex;
    this.secondIndex = secondIndex;
    this.hash        = getClass().hashCode() * 31 ^ this.firstIndex * 37 ^ this.secondIndex * 41;
  }

  public final int getFirstIndex()
  {
    return firstIndex;
  }

  public final int getSecondIndex()
  {
    return secondIndex;
  }

  public final void write(DataOutputStream dos) throws IOException
  {
    dos.writeByte(getTag());
    dos.writeShort(firstIndex);
    dos.writeShort(secondIndex);
  }

  public int hashCode()
  {
    return hash;
  }

  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }

    if (!(obj instanceof IndexPairConstant))
    {
      return false;
    }

    // Without this check, two different kinds of entry with the same index pair would compare
    // equal.
    if (this.getTag() != ((IndexPairConstant) obj).getTag())
    {
      return false;
    }

    IndexPairConstant other = (IndexPairConstant) obj;

    return this.firstIndex  == other.firstIndex
        && this.secondIndex == other.secondIndex;
  }
}
