/*
 * Reads a tagged record followed by an unsigned 16-bit count and that many member entries. It
 * writes them back in the same order, so reading and then writing keeps the layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ArrayInfo extends TaggedRecord {
	private int count;
	private MemberEntry[] entries;

	ArrayInfo(final DataInputStream stream, final int tag) throws IOException {
		super(stream, tag);
		this.count = stream.readUnsignedShort();
		// A count of zero gives an empty array, and both loops then do nothing.
		this.entries = new MemberEntry[this.count];
		for (int index = 0; index < this.count; index++)
			this.entries[index] = new MemberEntry(stream);
	}

	public final void write(final DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeShort(this.count);
		for (int index = 0; index < this.count; index++)
			this.entries[index].writeTo(stream);
	}
}
