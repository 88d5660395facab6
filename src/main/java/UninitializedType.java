import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Uninitialized verification type: the tag and the code offset of its new instruction. */
public final class UninitializedType extends TypedValue {
	/**
	 * Read as an unsigned short, so 0 to 65535.
	 */
	private int value;

	UninitializedType(final DataInputStream stream, final int tag)
			throws IOException {
		this.tag = tag;
		value = stream.readUnsignedShort();
	}

	/**
	 * Writes the tag byte and then the offset as 2 bytes, mirroring the constructor.
	 */
	public final void write(final DataOutputStream stream) throws IOException {
		stream.writeByte(this.tag);
		// writeShort keeps the low 16 bits, so values 32768 to 65535 go back as the same two bytes
		// they were read from.
		stream.writeShort(this.value);
	}
}
