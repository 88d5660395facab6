import java.io.IOException;
import java.io.InputStream;

/*
 * A buffered wrapper for another InputStream with mark/reset support. Uses an
 * internal buffer for efficiency. Does not support concurrent access by
 * multiple threads.
 * 
 */
public final class BufferedPushbackStream extends InputStream {
	/**
	 * Index in buf of the marked byte, or -1 when no mark is held; reset() fails while it is -1.
	 */
	private int markPos = -1;

	private int pos;

	private int limit;

	/**
	 * Largest size buf may grow to while keeping a mark; beyond it the mark is dropped.
	 */
	private int markLimit;

	private byte[] buf;

	private InputStream in;

	private InputStream getInputStream() throws IOException {
		InputStream in = this.in;
		if (in == null)
			throw new IOException("Stream closed");
		return in;
	}

	private byte[] getBuffer() throws IOException {
		byte[] buf = this.buf;
		if (buf == null)
			throw new IOException("Stream closed");
		return buf;
	}

	/**
	 * The size argument is ignored; the buffer always starts at 16384 bytes and only grows past
	 * that while a mark is held.
	 */
	public BufferedPushbackStream(InputStream in, int size) {

		this.in = in;
		buf = new byte[16384];
	}

	/**
	 * Refills buf from the underlying stream. Without a mark, data is read into the start of the
	 * buffer and earlier bytes are lost. With a mark and a full buffer, bytes from markPos onward
	 * are kept so reset() can replay them.
	 */
	private void fill() throws IOException {
		byte[] buf = getBuffer();
		if (markPos < 0)
			pos = 0;
		else if (pos >= buf.length) {
			// Shift the marked bytes to the front. With markPos 100 and pos 16384, 16284 bytes
			// move and reading continues at 16284.
			if (markPos > 0) {
				int sz = pos - markPos;
				System.arraycopy(buf, markPos, buf, 0, sz);
				pos = sz;
				markPos = 0;
			} else if (buf.length >= markLimit) {
				markPos = -1;
				pos = 0;
			} else {
				// Double the buffer, capped at markLimit; a 16384 buffer with markLimit 20000
				// grows to 20000, not 32768.
				int nsz = pos << 1;
				if (nsz > markLimit)
					nsz = markLimit;
				byte[] nbuf = new byte[nsz];
				System.arraycopy(buf, 0, nbuf, 0, pos);
				this.buf = buf = nbuf;
			}
		}
		// limit is set to pos first so that an end-of-stream or zero-byte read leaves no unread
		// bytes, which read() reports as -1.
		limit = pos;
		int n = getInputStream().read(buf, pos, buf.length - pos);
		if (n > 0)
			limit = n + pos;
	}

	/**
	 * 重载的读函数 Reads the next byte of data from the input stream. The value byte
	 * is returned as an <code>int</code> in the range 0 to 255. If no byte is
	 * available because the end of the stream has been reached, the value -1 is
	 * returned. This method blocks until input data is available, the end of the
	 * stream is detected, or an exception is thrown.
	 * 
	 * @return the next byte of data, or {@code -1} if the end of the stream is
	 *         reached.
	 */
	public final int read() throws IOException {
		if (pos >= limit) {
			fill();
			if (pos >= limit)
				return -1;
		}
		// The mask turns a signed byte into the 0..255 range; without it byte 0xFF would come back
		// as -1 and look like end of stream.
		return getBuffer()[pos++] & 0xFF;
	}

	/**
	 * * Reads some number of bytes from the input stream and stores them into the
	 * buffer array <code>b</code>. The number of bytes actually read is returned as
	 * an integer. This method blocks until input data is available, end of file is
	 * detected, or an exception is thrown.
	 * 
	 * <p>
	 * If the length of <code>b</code> is zero, then no bytes are read and
	 * <code>0</code> is returned; otherwise, there is an attempt to read at least
	 * one byte. If no byte is available because the stream is at end of file, the
	 * value <code>-1</code> is returned; otherwise, at least one byte is read and
	 * stored into <code>b</code>.
	 * 
	 * <p>
	 * The first byte read is stored into element <code>b[0]</code>, the next one
	 * into <code>b[1]</code>, and so on. The number of bytes read is, at most,
	 * equal to the length of <code>b</code>. Let <code>k</code> be the number of
	 * bytes actually read; these bytes will be stored in elements <code>b[0]</code>
	 * through <code>b[k-1]</code>, leaving elements <code>b[k]</code> through
	 * <code>b[b.length-1]</code> unaffected.
	 * 
	 * <p>
	 * The <code>read(b)</code> method has the same effect as:
	 * 
	 * <pre>
	 * read(b, 0, b.length)
	 * </pre>
	 */
	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * * Reads up to <code>len</code> bytes of data from the input stream into an
	 * array of bytes. An attempt is made to read as many as <code>len</code> bytes,
	 * but a smaller number may be read. The number of bytes actually read is
	 * returned as an integer.
	 * 
	 * 
	 * <p>
	 * If <code>len</code> is zero, then no bytes are read and <code>0</code> is
	 * returned; otherwise, there is an attempt to read at least one byte. If no
	 * byte is available because the stream is at end of file, the value
	 * <code>-1</code> is returned; otherwise, at least one byte is read and stored
	 * into <code>b</code>.
	 * 
	 * <p>
	 * The first byte read is stored into element <code>b[off]</code>, the next one
	 * into <code>b[off+1]</code>, and so on. The number of bytes read is, at most,
	 * equal to <code>len</code>. Let <i>k</i> be the number of bytes actually read;
	 * these bytes will be stored in elements <code>b[off]</code> through
	 * <code>b[off+</code><i>k</i><code>-1]</code>, leaving elements
	 * <code>b[off+</code><i>k</i><code>]</code> through
	 * <code>b[off+len-1]</code>unaffected.
	 * 
	 * <p>
	 * In every case, elements <code>b[0]</code> through <code>b[off]</code> and
	 * elements <code>b[off+len]</code> through
	 * <code>b[b.length-1]</code>are unaffected.
	 * 
	 * @param b   the buffer into which the data is read.
	 * @param off the start offset in array <code>b</code> at which the data is
	 *            written.
	 * @param len the maximum number of bytes to read.
	 */
	public final int read(byte[] b, int off, int len) throws IOException {
		getBuffer();
		// One OR catches a negative off or len, an int overflow of off+len, and off+len past the
		// end of b.
		if ((off | len | (off + len) | (b.length - (off + len))) < 0)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;

		int l = 0;
		// Later rounds run only while the underlying stream reports data ready, so a call blocks
		// at most once after the first bytes arrive.
		do {
			int n = readOnce(b, off + l, len - l);
			// A failed later round still returns the bytes already copied; -1 is returned only
			// when nothing was read in this call.
			if (n <= 0)
				return l == 0 ? n : l;
			l += n;
			if (l >= len)
				return l;
			// keep reading only while the underlying stream has data ready
		} while (in == null || in.available() > 0);

		return l;
	}

	// Reads once into b; large reads go directly to the underlying stream when no mark is set
	private int readOnce(byte[] b, int off, int len) throws IOException {
		int avail = limit - pos;
		if (avail <= 0) {
			// With an empty buffer, no mark and a request at least as large as the buffer, copying
			// through buf gains nothing, so the read goes straight to the underlying stream.
			if (len >= getBuffer().length && markPos < 0)
				return getInputStream().read(b, off, len);
			fill();
			avail = limit - pos;
			if (avail <= 0)
				return -1;
		}
		int cnt = avail < len ? avail : len;
		System.arraycopy(getBuffer(), pos, b, off, cnt);
		pos += cnt;
		return cnt;
	}

	/**
	 * * Skips over and discards <code>n</code> bytes of data from this input
	 * stream. The <code>skip</code> method may, for a variety of reasons, end up
	 * skipping over some smaller number of bytes, possibly <code>0</code>. The
	 * actual number of bytes skipped is returned.
	 * 
	 * <p>
	 * Bytes already in the internal buffer are skipped first. If the buffer is
	 * empty and no mark is set, the <code>skip</code> method of the contained
	 * InputStream is invoked; otherwise the buffer is refilled and skipped.
	 * 
	 * @param n the number of bytes to be skipped.
	 * @return the actual number of bytes skipped.
	 */
	public final long skip(long n) throws IOException {
		byte[] buf = getBuffer();
		if (n <= 0)
			return 0;
		// Only bytes already buffered are skipped in one call; the rest is left to the caller, as
		// the skip contract allows.
		long av = limit - pos;
		if (av <= 0) {
			// With no mark nothing has to be kept for replay, so the underlying stream can skip
			// without buffering.
			if (markPos < 0)
				return getInputStream().skip(n);
			// With a mark, bytes must pass through buf so that reset() can return to them.
			fill();
			av = limit - pos;
			if (av <= 0)
				return 0;
		}
		long r = av < n ? av : n;
		pos += r;
		return r;
	}

	/**
	 * * Returns an estimate of the number of bytes that can be read without
	 * blocking, obtained by summing the count of available unread bytes in the
	 * internal buffer with the number of subsequently available bytes obtained by
	 * resorting to the <code>available()</code> method of the contained input
	 * stream.
	 */
	public final int available() throws IOException {
		// Throws once closed, because getInputStream() rejects a null stream.
		return getInputStream().available() + (limit - pos);
	}

	/**
	 * * Marks the current position in this input stream. A subsequent call to
	 * <code>reset</code>repositions this stream at the last marked position so that
	 * subsequent reads re-read the same bytes.
	 * 
	 * <p>
	 * The <code>readlimit</code>arguments tells this input stream to allow that
	 * many bytes to be read before the mark position gets invalidated.
	 * 
	 * @param readlimit the maximum limit of bytes that can be read before the mark
	 *                  position becomes invalid.
	 */
	public final void mark(int readlimit) {
		markLimit = readlimit;
		// Marks the buffer index, not a stream offset; fill() shifts bytes and keeps markPos
		// pointing at the same data.
		markPos = pos;
	}

	/**
	 * * Repositions this stream to the position at the time the <code>mark</code>
	 * method was last called on this input stream.
	 */
	public final void reset() throws IOException {
		byte[] buf = getBuffer();
		if (markPos < 0)
			throw new IOException("Resetting to invalid mark");
		pos = markPos;
	}

	/**
	 * * Tests if this input stream supports the <code>mark</code> and
	 * <code>reset</code> methods. This class always returns true.
	 */
	public final boolean markSupported() {
		return true;
	}

	/**
	 * * Closes this input stream and releases any system resources associated with
	 * the stream. Subsequent attempts to <i>read</i> from the stream will throw an
	 * <code>IOException</code>.
	 */
	public final void close() throws IOException {
		// buf is cleared first, so later reads fail through getBuffer() with "Stream closed".
		buf = null;
		if (in != null)
			in.close();
		in = null;
	}
}
