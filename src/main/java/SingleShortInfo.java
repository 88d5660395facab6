/*
 * Reads one unsigned 16-bit index after the tagged record header, and writes it back after the
 * superclass output in the same layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Tagged record followed by one more index. */
public final class SingleShortInfo extends TaggedRecord {	
	private int constantValueIndex;

	SingleShortInfo(final DataInputStream stream, final int tag)
			throws IOException {
		super(stream, tag);
		constantValueIndex = stream.readUnsignedShort();
	}

	public final void write(final DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeShort(this.constantValueIndex);
	}
}
