import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Record of five unsigned short values
 */
public final class RecordBounds
{
   private int x, y, x1, y1, extra;

   /**
    * Five u2 fields read in a fixed order. write emits them in the same order.
    */
   RecordBounds(DataInputStream in) throws IOException
   {
      x = in.readUnsignedShort();
      y = in.readUnsignedShort();
      x1 = in.readUnsignedShort();
      y1 = in.readUnsignedShort();
      extra = in.readUnsignedShort();
   }

   final public void write(DataOutputStream out) throws IOException
   {
      out.writeShort(x);
      out.writeShort(y);
      out.writeShort(x1);
      out.writeShort(y1);
      out.writeShort(extra);
   }
}
