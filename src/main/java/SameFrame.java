import java.io.DataOutputStream;
import java.io.IOException;

/**
 * same_frame (types 0-63): the frame type alone carries the offset delta.
 */
public final class SameFrame extends StackFrame {
	SameFrame(int tag) {
		this.tag = tag;
	}

	/**
	 * One byte only, because a same_frame has no body after its type.
	 */
	final void write(DataOutputStream dos) throws IOException {
		dos.writeByte(tag);
	}
}
