/*
 * Reads and writes a stack frame whose body is one TypedValue; the caller passes in the tag, and
 * write emits it before the value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Holds a single typed value after its tag

public final class SameLocals1StackItemFrame extends StackFrame {

   private TypedValue[] entries;

   SameLocals1StackItemFrame(final DataInputStream stream, final int tag)
      throws IOException {
      this.tag = tag;
      entries = new TypedValue[1];
      entries[0] = TypedValue.read(stream);
   }

   final void write(final DataOutputStream stream) throws IOException {
      stream.writeByte(tag);
      entries[0].write(stream);
   }
}
