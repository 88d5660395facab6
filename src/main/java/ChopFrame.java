/*
 * Holds a frame entry of a caller-supplied tag and a two-byte offset delta read from the stream;
 * write emits the tag byte, then the delta.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChopFrame extends StackFrame {

    private int offsetDelta;

       ChopFrame(DataInputStream dis, int tag) throws IOException {
              this.tag = tag;
              this.offsetDelta=dis.readUnsignedShort(); 
        }
  
        final void write(DataOutputStream dos) throws IOException {
		dos.writeByte( tag ) ;
                dos.writeShort( offsetDelta ) ;
	}
}
