/*
 * A TaggedRecord whose body is one extra unsigned 16-bit value, read after the length and written
 * after the name index and length.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ShortRecord extends TaggedRecord {

	private int extra;

	ShortRecord(DataInputStream in, int kind) throws IOException {
		// kind becomes the superclass's name index.
		super(in, kind);

		this.extra = in.readUnsignedShort();
	}

	@Override
	public final void write(DataOutputStream output) throws IOException {
		super.write(output);
		output.writeShort(this.extra);
	}
}
