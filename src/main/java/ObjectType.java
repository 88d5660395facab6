/*
 * Holds a typed value whose tag byte is followed by a two-byte index; the caller supplies the tag,
 * and write emits tag then index.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ObjectType extends TypedValue {

   private int index;

   ObjectType(final DataInputStream stream,
                  final int tag) throws IOException  {
      this.tag = tag;
      index = stream.readUnsignedShort();
   }

   public final void write(final DataOutputStream stream) throws IOException {
      stream.writeByte(tag);
      stream.writeShort(index);
   }
}
