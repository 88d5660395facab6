/**
 * Growable byte buffer for class-file data. Values are stored big-endian, and every write returns
 * the writer so writes can be chained.
 */
final class ByteWriter {
	byte[] buf;
	int len;

	ByteWriter() {
		buf = new byte[64];
	}

	final ByteWriter writeByte(int b) {
		ensure(1);
		buf[len++] = (byte) b;
		return this;
	}

	final ByteWriter writeShort(int s) {
		ensure(2);
		buf[len++] = (byte) (s >>> 8);
		buf[len++] = (byte) s;
		return this;
	}

	/**
	 * One byte (a tag) followed by a two-byte value.
	 */
	final ByteWriter writeTriple(int b, int s) {
		return writeByte(b).writeShort(s);
	}

	final ByteWriter writeInt(int i) {
		// The high 16 bits go first, then the low 16, which gives big-endian order.
		return writeShort(i >>> 16).writeShort(i);
	}

	final ByteWriter writeBytes(byte[] b, int off, int n) {
		ensure(n);
		System.arraycopy(b, off, buf, len, n);
		len += n;
		return this;
	}

	private void ensure(int n) {
		if (len + n > buf.length) {
			// Growth is at least double, so many small writes copy rarely; e.g. len 60 writing 10
			// grows 64 to 128, and a single 200-byte write grows it to 260.
			byte[] grown = new byte[Math.max(2 * buf.length, len + n)];
			System.arraycopy(buf, 0, grown, 0, len);
			buf = grown;
		}
	}
}
