import java.io.OutputStream;

/**
 * Contains basic method to write to a dynamically sized ByteArray buffer
 *
 */
public final class ByteBuffer
        extends OutputStream {
    /**
     * Indicate when the buffer is closed
     */
    private boolean closed;

    private void checkOpen() {
        if (this.closed) {
            throw new RuntimeException("Writing to closed ByteArrayOutputStream");
        }
    }

    public ByteBuffer() {
        this(32);
    }

    public ByteBuffer(int length) {
        this.closed = false;
        if (length < 0) {
            throw new IllegalArgumentException("Negative initial size: " + length);
        }
        this.buffer = new byte[length];
    }

    /**
     * The buffer that holds the data.
     */
    private byte[] buffer;

    /**
     * How much content this.buffer holds.
     */
    private int count;

    /**
     * Writes the specified byte to this output stream
     *
     * @param element value to be appended to the buffer.
     */
    public final void write(int element) {
        checkOpen();
        int newCount = this.count + 1;
        if (newCount > this.buffer.length) {
            // Doubles the array, or grows it to exactly what is needed when doubling is not
            // enough.
            byte newBuf[] = new byte[Math.max(this.buffer.length << 1, newCount)];
            System.arraycopy(this.buffer, 0, newBuf, 0, this.count);
            this.buffer = newBuf;
        }
        // Only the low 8 bits of element are kept.
        this.buffer[this.count] = (byte) element;
        this.count = newCount;
    }

    /**
     * Writes the specified elements from an array to this buffer
     *
     * @param elements the source array
     * @param offset   the first element to write
     * @param length   the number of elements to write
     */
    public final void write(byte[] elements, int offset, int length) {
        checkOpen();
        if ((offset < 0)
                || (offset > elements.length)
                || (length < 0)
                || ((offset + length) > elements.length)
                || ((offset + length) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            // A zero-length write changes nothing, but still fails on a closed buffer.
            return;
        }
        int newCount = this.count + length;
        if (newCount > this.buffer.length) {
            byte newBuf[] = new byte[Math.max(this.buffer.length << 1, newCount)];
            System.arraycopy(this.buffer, 0, newBuf, 0, this.count);
            this.buffer = newBuf;
        }
        System.arraycopy(elements, offset, this.buffer, this.count, length);
        this.count = newCount;
    }

    /**
     * Returns the underlying buffer
     *
     * @return the underlying buffer
     */
    public final byte[] getBuffer() {
        // The internal array itself; it may be longer than size(), and a later growing write
        // replaces it.
        return this.buffer;
    }

    /**
     * Returns the amount of valid bytes
     *
     * @return the number of valid bytes
     */
    public final int size() {
        return this.count;
    }

    /**
     * Returns the valid bytes decoded with the platform default charset.
     */
    public final String toString() {
        return new String(this.buffer, 0, this.count);
    }

    /**
     * Close this buffer. No further data may be written.
     */
    public final void close() {
        // Only writes are blocked; getBuffer, size and toString keep working after close.
        this.closed = true;
    }
}
