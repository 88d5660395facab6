/*
 * Buffers bytes in a 64 KB array before passing them to the wrapped stream, and tracks a logical
 * position. count is the number of buffered bytes and position is the total written so far.
 * writeShort and writeInt store their values little-endian. seekTo and setPosition move position
 * and change count by the same amount, so they act only on bytes not yet flushed. Failures are
 * rethrown unchecked.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class BufferedOutput extends java.io.OutputStream {
	private OutputStream out;

	private byte[] buffer;

	private int count;

	private int position;

	public BufferedOutput(final OutputStream out) {
		this.out = out;
		this.buffer = new byte[65536];
		this.count = this.position = 0;
	}

	public final boolean seekTo(final int position) {
		// Moving back by tmp bytes drops the last tmp buffered bytes, and only if that many are
		// still buffered. Example: position 100 and count 30; seekTo(80) gives count 10 and
		// returns true, while seekTo(60) needs 40 bytes and returns false.
		int tmp = this.position - position;
		if (tmp <= this.count) {
			this.count -= tmp;
			this.position = position;
			return true;
		}
		return false;
	}

	public final int getPosition() {
		return this.position;
	}

	public final void setPosition(final int position) {
		// Unlike seekTo, there is no check here: count changes by the same distance as position.
		this.count += position - this.position;
		this.position = position;
	}

	public final void flush() {
		try {
			if (this.count > 0) {
				this.out.write(this.buffer, 0, this.count);
				this.count = 0;
			}
			return;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public final void close() throws IOException {
		try {
			this.flush();
			this.buffer = null;
		} finally {
			this.out.close();
		}
	}

	public final void write(final byte[] data, final int off, final int len) {
		try {
			// Data shorter than the free space is copied into the buffer. Otherwise the buffered
			// bytes are flushed first, which keeps the order, and the data goes straight to the
			// stream. Example: with count 65000, a len of 600 exceeds the 536 free bytes, so the
			// data is written directly.
			if (len < this.buffer.length - this.count) {
				System.arraycopy(data, off, this.buffer, this.count, len);
				this.count += len;
			} else {
				this.flush();
				this.out.write(data, off, len);
			}
			this.position += len;
			return;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public final void write(final byte[] data) {
		this.write(data, 0, data.length);
	}

	public final void writeShort(final int v) {
		if (this.buffer.length < this.count + 2) {
			this.flush();
		}
		this.position += 2;
		// Low byte first: 0x1234 is stored as 0x34 then 0x12.
		this.buffer[this.count++] = (byte) (v & 0xFF);
		this.buffer[this.count++] = (byte) ((v >> 8) & 0xFF);
	}

	public final void writeInt(final int v) {
		if (this.buffer.length < this.count + 4) {
			this.flush();
		}
		this.position += 4;
		this.buffer[this.count++] = (byte) (v & 0xFF);
		this.buffer[this.count++] = (byte) ((v >> 8) & 0xFF);
		this.buffer[this.count++] = (byte) ((v >> 16) & 0xFF);
		this.buffer[this.count++] = (byte) (v >> 24);
	}

	public final void write(final int data) {
		if (this.buffer.length < this.count + 1) {
			this.flush();
		}
		this.position += 1;
		this.buffer[this.count++] = (byte) data;
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
