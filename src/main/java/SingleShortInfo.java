import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Tagged record followed by one more index. */
public final class SingleShortInfo extends TaggedRecord {	
	private int value2;

	/**
	 * Reads one more unsigned short after the superclass fields; write keeps that order.
	 */
	SingleShortInfo(final DataInputStream stream, final int tag)
			throws IOException {
		super(stream, tag);
		value2 = stream.readUnsignedShort();
	}

	public final void write(final DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeShort(this.value2);
	}
}
