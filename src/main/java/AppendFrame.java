import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stack frame record followed by (tag - 251) values
 */
public final class AppendFrame extends StackFrame
{
   private TypedValue[] items;
   private int offsetDelta;

   /**
    * Reads the record
    *
    * @param in
    * @param tag
    *
    */
   AppendFrame(DataInputStream in, int tag) throws IOException
   {
      // The item count is taken from the tag itself. Example: tag 252 means 1 item and 254 means
      // 3. A tag below 251 gives a negative array size and throws.
      this.tag = tag;
      // The u2 offset is read before the items, the same order write() emits them in.
      offsetDelta = in.readUnsignedShort();
      items = new TypedValue[this.tag-0xFB];
      for (int i=0x00; i<items.length; i++)
      {
         items[i] = TypedValue.read(in);
      }
   }

   /**
    * Writes the record
    *
    * @param out
    *
    */
   final void write(DataOutputStream out) throws IOException
   {
      // The tag is written back as one byte, followed by the u2 value. No item count is written
      // because the tag implies it.
      out.writeByte(tag);
      out.writeShort(offsetDelta);
      // Items go out in the order they were read, so a record that is read and written back keeps
      // its byte layout.
      for (int i=0x00; i<items.length; i++)
      {
         items[i].write(out);
      }
   }
}
