/*
 * Reads five unsigned shorts, from start pc to index, in a fixed order, and write emits them in
 * that same order, so an entry round-trips unchanged. There are no accessors, so the values only
 * pass through.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Record of five unsigned short values
 */
public final class LocalVariableEntry
{
   private int startPc, length, nameIndex, descriptorIndex, index;

   LocalVariableEntry(DataInputStream in) throws IOException
   {
      startPc = in.readUnsignedShort();
      length = in.readUnsignedShort();
      nameIndex = in.readUnsignedShort();
      descriptorIndex = in.readUnsignedShort();
      index = in.readUnsignedShort();
   }

   final public void write(DataOutputStream out) throws IOException
   {
      out.writeShort(startPc);
      out.writeShort(length);
      out.writeShort(nameIndex);
      out.writeShort(descriptorIndex);
      out.writeShort(index);
   }
}
