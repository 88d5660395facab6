/*
 * Reads two unsigned 16-bit indexes after the tagged record header. It writes them back in the
 * same order after the superclass output, so the layout that was read is kept.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** EnclosingMethod attribute: a class index and the method's name-and-type index. */
public final class EnclosingMethodAttribute extends TaggedRecord {
	private int first;

	private int second;

	EnclosingMethodAttribute(final DataInputStream stream, final int tag) throws IOException {
		super(stream, tag);
		first = stream.readUnsignedShort();
		second = stream.readUnsignedShort();
	}

	public final void write(final DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeShort(this.first);
		stream.writeShort(this.second);
	}
}
