import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute of a kind not modelled here, kept as its raw bytes and written back unchanged.
 */
public final class RawAttribute extends TaggedRecord {
	private byte[] data;

	RawAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		// length comes from the record header the superclass reads; readFully fails on a stream
		// shorter than that.
		data = new byte[length];
		in.readFully(data);
	}

	public final void write(DataOutputStream out) throws IOException {
		// The header goes first, then the body bytes exactly as read.
		super.write(out);
		out.write(data);
	}
}
