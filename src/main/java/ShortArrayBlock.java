/*
 * Reads a tagged record whose body is an unsigned 16-bit count and that many unsigned 16-bit
 * values. It writes the header, the count and the values back in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Record holding a counted list of unsigned short values
 */
public final class ShortArrayBlock extends TaggedRecord
{
   private int count;
   private int[] values;

   ShortArrayBlock(DataInputStream in, int tag) throws IOException
   {
      super(in, tag);
      count = in.readUnsignedShort();
      values = new int[count];
      for(int i=0; i<count; i++) values[i] = in.readUnsignedShort();
   }

   private ShortArrayBlock(int tag, int tagSize, int count, int[] values)
   {
      super(tag, 2);
      this.count = 0;
      this.values = null;
   }

   /**
    * Starts empty: count is 0, so write emits only the header and a zero count.
    */
   public ShortArrayBlock(int tag)
   {
      this(tag, 2, 0, null);
   }

   public final void write(DataOutputStream out) throws IOException
   {
      super.write(out);
      out.writeShort(count);
      for(int i=0; i<count; i++) out.writeShort(values[i]);
   }
}
