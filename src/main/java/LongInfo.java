/*
 * Constant-pool long entry with tag 5 and a 64-bit value, read and written as eight big-endian
 * bytes through the Data streams. The hash mixes both 32-bit halves of the value and is cached.
 * Equality compares only the value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LongInfo extends ConstantInfo {
	private long value;
	private int hash;

	LongInfo(final DataInputStream stream) throws IOException {
		this.value = stream.readLong();
		this.hash = this.getClass().hashCode() * 31
				^ (int) this.value * 37
				^ (int) (this.value >>> 32) * 41;
	}

	public LongInfo(final long value) {
		this.value = value;
		this.hash = this.getClass().hashCode() * 31
				^ (int) this.value * 37
				^ (int) (this.value >>> 32) * 41;
	}

	public final int getTag() {
		return 5;
	}

	public final long getValue() {
		return this.value;
	}

	/**
	 * The cached hash is recomputed so that hashCode stays consistent with equals after the value
	 * changes.
	 */
	public final void setValue(final long value) {
		this.value = value;
		this.hash = this.getClass().hashCode() * 31
				^ (int) this.value * 37
				^ (int) (this.value >>> 32) * 41;
	}

	public final void write(final DataOutputStream stream) throws IOException {
		stream.writeByte(5);
		stream.writeLong(this.value);
	}

	public final int hashCode() {
		return this.hash;
	}

	public final boolean equals(final Object obj) {
		return obj == this || obj instanceof LongInfo && this.value == ((LongInfo) obj).value;
	}

	public final String toString() {
		return new StringBuffer().append("Long_Info: ").append(this.value)
				.toString();
	}
}
