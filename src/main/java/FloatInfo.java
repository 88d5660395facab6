/*
 * Constant-pool entry for a float: it reads the value after the caller has taken the tag, and
 * writes the tag followed by the value. Equality and hash both come from the float's bit pattern.
 * This lets Vector.indexOf in FileStore.addConstant find an existing equal constant.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Constant pool entry with tag 4, holding a 4-byte float.
 */
public final class FloatInfo extends ConstantInfo {
	private float value;
	private final int hash;

	FloatInfo(DataInputStream in) throws IOException {
		this.value = in.readFloat();
		// The hash is fixed at construction from the bit pattern, so equal entries always hash
		// alike.
		this.hash = this.getClass().hashCode() * 31 ^ (Float.floatToIntBits(this.value) * 37);
	}

	public FloatInfo(float value) {
		this.value = value;
		this.hash = this.getClass().hashCode() * 31 ^ (Float.floatToIntBits(this.value) * 37);
	}

	public final int getTag() {
		return 4;
	}

	public final float getValue() {
		return value;
	}

	public final void write(DataOutputStream out) throws IOException {
		// The tag byte goes first, because the reader consumes it before choosing this
		// constructor.
		out.writeByte(4);
		out.writeFloat(value);
	}

	public final int hashCode() {
		return hash;
	}

	public final boolean equals(Object o) {
		// Compares bit patterns, so NaN equals NaN while 0.0f and -0.0f differ.
		return o == this || o instanceof FloatInfo
				&& Float.floatToIntBits(value) == Float.floatToIntBits(((FloatInfo) o).value);
	}

	public final String toString() {
		return "Float_Info: " + value;
	}
}
