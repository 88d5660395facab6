/*
 * The constructor reads the offset delta and then the item in class-file order, and write emits
 * the tag, the u2 delta and the item in that same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * same_locals_1_stack_item_frame_extended (type 247): a u2 offset delta and one stack value.
 */
public final class SameLocals1StackItemFrameExtended extends StackFrame {
	private int offsetDelta;
	private TypedValue item;

	SameLocals1StackItemFrameExtended(DataInputStream dis, int tag) throws IOException {
		this.tag = tag;
		this.offsetDelta = dis.readUnsignedShort();
		this.item = TypedValue.read(dis);
	}

	final void write(DataOutputStream dos) throws IOException {
		dos.writeByte(tag);
		dos.writeShort(offsetDelta);
		item.write(dos);
	}
}
