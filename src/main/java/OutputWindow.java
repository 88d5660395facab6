/**
 * The inflater's output: a 32 KiB circular window that holds the decoded bytes not yet copied out
 * and, behind them, the history that back-references repeat.
 */
public final class OutputWindow {
    private static final int WINDOW_SIZE = 1 << 15;
    /**
     * The mask wraps positions only because the size is a power of two: 32768 & 32767 = 0.
     */
    private static final int WINDOW_MASK = WINDOW_SIZE - 1;
    private byte[] window = new byte[WINDOW_SIZE];
    private int windowEnd;
    /**
     * Bytes written but not yet copied out. write and repeat do not check free space, so callers
     * keep this at most WINDOW_SIZE.
     */
    private int windowFilled;

    public final void write(int b) {
        window[windowEnd++] = (byte) b;
        windowEnd &= WINDOW_MASK;
        windowFilled++;
    }

    /**
     * Copies length bytes from distance back, one at a time, so a distance shorter than the
     * length repeats the bytes it has just written.
     */
    public final void repeat(int length, int distance) {
        windowFilled += length;
        // Example: distance 1, length 4 repeats the last byte four times.
        int from = (windowEnd - distance) & WINDOW_MASK;
        while (length-- > 0) {
            window[windowEnd++] = window[from++];
            windowEnd &= WINDOW_MASK;
            from &= WINDOW_MASK;
        }
    }

    public final int copyStored(BitReader input, int len) {
        // Caps the copy by the request, the free space and the bytes the input holds.
        len = Math.min(Math.min(len, WINDOW_SIZE - windowFilled), input.getAvailableBytes());
        int copied;
        int tail = WINDOW_SIZE - windowEnd;
        if (len > tail) {
            copied = input.copyBytes(window, windowEnd, tail);
            // The wrapped part is read only if the tail filled completely; a short read ends the
            // copy.
            if (copied == tail) {
                copied += input.copyBytes(window, 0, len - tail);
            }
        } else {
            copied = input.copyBytes(window, windowEnd, len);
        }
        windowEnd = (windowEnd + copied) & WINDOW_MASK;
        windowFilled += copied;
        return copied;
    }

    public final int getFreeSpace() {
        return WINDOW_SIZE - windowFilled;
    }

    public final int getAvailable() {
        return windowFilled;
    }

    /**
     * Moves up to len of the oldest pending bytes to out and returns how many.
     */
    public final int copyOutput(byte[] out, int off, int len) {
        if (len > windowFilled) {
            len = windowFilled;
        }
        // The oldest pending byte lies windowFilled bytes behind the end. With end 10 and 20
        // pending it starts at 32758; 10 bytes come from the tail, the rest from 0.
        int from = (windowEnd - windowFilled) & WINDOW_MASK;
        int first = Math.min(len, WINDOW_SIZE - from);
        System.arraycopy(window, from, out, off, first);
        // Copies 0 bytes when the pending run does not wrap.
        System.arraycopy(window, 0, out, off + first, len - first);
        windowFilled -= len;
        return len;
    }

    public final void reset() {
        windowFilled = windowEnd = 0;
    }
}
