/**
 * Input bits of a deflate stream, least significant bit first. Bytes move from the input array
 * into a small bit buffer only when peekBits needs them.
 */
public final class BitReader {
    private byte[] input;
    private int start;
    private int end;
    private int buffer;
    private int bitCount;

    /**
     * Returns the next n bits (n <= 16) without consuming them, or -1 when fewer are left.
     */
    public final int peekBits(int n) {
        while (bitCount < n) {
            if (start == end) {
                return -1;
            }
            // Each new byte goes above the bits already held, keeping least-significant-first
            // order. With n at most 16, no more than 23 bits are held, so the int cannot overflow.
            buffer |= (input[start++] & 0xff) << bitCount;
            bitCount += 8;
        }
        return buffer & ((1 << n) - 1);
    }

    /**
     * n must not exceed the bits the last peekBits made available, or bitCount goes negative.
     */
    public final void dropBits(int n) {
        buffer >>>= n;
        bitCount -= n;
    }

    public final int availableBits() {
        return bitCount + ((end - start) << 3);
    }

    /**
     * Unconsumed input bytes, whole bytes still in the bit buffer included.
     */
    public final int getAvailableBytes() {
        return end - start + (bitCount >> 3);
    }

    public final void skipToByteBoundary() {
        // Drops the 0 to 7 bits left over from a partly read byte; e.g. a bitCount of 13 becomes
        // 8.
        buffer >>>= bitCount & 7;
        bitCount &= ~7;
    }

    /**
     * True when the input array is used up; bits may still wait in the bit buffer.
     */
    public final boolean needsInput() {
        return start == end;
    }

    /**
     * Copies up to len raw bytes for a stored block, those in the bit buffer first. The reader
     * must be at a byte boundary.
     */
    public final int copyBytes(byte[] out, int off, int len) {
        int count = 0;
        while (bitCount > 0 && count < len) {
            out[off + count++] = (byte) buffer;
            buffer >>>= 8;
            bitCount -= 8;
        }
        // Returns fewer than len bytes when the input array runs out; the rest needs another
        // setInput.
        int n = len - count;
        if (n > end - start) {
            n = end - start;
        }
        System.arraycopy(input, start, out, off + count, n);
        start += n;
        return count + n;
    }

    public final void reset() {
        buffer = bitCount = start = end = 0;
    }

    /**
     * Only when the previous input is used up (needsInput).
     */
    public final void setInput(byte[] buf, int off, int len) {
        input = buf;
        start = off;
        end = off + len;
    }
}
