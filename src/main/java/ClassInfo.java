/*
 * Holds a constant-pool class entry: tag 7 and the 16-bit index of the class name, read from or
 * written to a stream. Equality and the hash depend only on the index, so two entries with the
 * same index match as keys.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Constant pool Class_Info entry. */
public final class ClassInfo extends ConstantInfo {
	private final int index; // index to class name
	private final int hash;

	ClassInfo(final DataInputStream stream) throws IOException {
		this.index = stream.readUnsignedShort();
		// The hash is computed once; index is final, so the cached hash stays valid.
		this.hash = this.getClass().hashCode() * 31 ^ this.index * 37;
	}

	public ClassInfo(final int index) {
		this.index = index;
		this.hash = this.getClass().hashCode() * 31 ^ this.index * 37;
	}

	public final int getTag() {
		return 7;
	}

	public final int getValue() {
		return this.index;
	}

	public final void write(final DataOutputStream stream) throws IOException {
		stream.writeByte(7);
		stream.writeShort(this.index);
	}

	public final int hashCode() {
		return hash;
	}

	public final boolean equals(final Object obj) {
		return obj == this || obj instanceof ClassInfo && this.index == ((ClassInfo) obj).index;
	}

	public final String toString() {
		return new StringBuffer().append("Class_Info: name=").append(this.index)
				.toString();
	}
}
