/** Byte buffer that is written in bytes, shorts and bit groups, then drained. </br>
 * bit--位,byte--字节,short--短整型 */
final class BitBuffer {
	private final static int BUF_SIZE = 65536;
	private byte[] buf = new byte[BUF_SIZE];
	/**
	 * readPos is the next byte drain hands out and writePos the next free slot, so writePos -
	 * readPos bytes are waiting.
	 */
	private int readPos;
	private int writePos;
	/**
	 * bitBuf holds bits not yet written as bytes, lowest bit first; bitCount says how many of them
	 * are valid.
	 */
	private int bitBuf;
    private int bitCount;

	public BitBuffer(int initialSize) {
	}
	public final void reset() {
		bitBuf = bitCount = readPos = writePos = 0;
	}
    public final void writeShort(int v) {
		buf[writePos++] = (byte) (v >> 8);
		buf[writePos++] = (byte) v;
	}
	public final boolean isEmpty() {
		return writePos == 0;
	}
    public final void writeShortLE(int v) {
		buf[writePos++] = (byte) v;
		buf[writePos++] = (byte) (v >> 8);
	}
	public final void writeBytes(byte[] b, int off, int len) {
		System.arraycopy(b, off, buf, writePos, len);
		writePos += len;
	}
	public final int getBitCount() {
		return bitCount;
	}
	/**
	 * Pads the partial group with zero bits, to one byte if at most 8 bits wait, otherwise to two.
	 */
	public final void flushBits() {
		if (bitCount > 0) {
			buf[writePos++] = (byte) bitBuf;
			if (bitCount > 8)
				buf[writePos++] = (byte) (bitBuf >> 8);
		}
		bitCount = bitBuf = 0;
    }
    /**
     * New bits go above the bitCount pending ones and are not masked, so bits must have nothing
     * set above numBits. At 16 bits the low byte goes out first: 12 pending plus 6 new writes two
     * bytes and keeps 2 bits.
     */
    public final void writeBits(int bits, int numBits) {
		bitBuf |= bits << bitCount;
		bitCount += numBits;
		if (bitCount >= 16) {
			buf[writePos++] = (byte) bitBuf;
			buf[writePos++] = (byte) (bitBuf >> 8);
			bitBuf = bitBuf >> 16 & 0xffff;
			bitCount -= 16;
		}
	}
    /**
     * One whole byte is moved out of the bit accumulator first. When len exceeds what is waiting,
     * say 6 left and 20 asked, all 6 are copied and both positions rewind to 0 so the array is
     * reused.
     */
    public final int drain(byte[] b, int off, int len) {
		if (bitCount >= 8) {
			buf[writePos++] = (byte) bitBuf;
			bitBuf = bitBuf >> 8 & 0xffffff; bitCount -= 8;
		}
		if (len > writePos - readPos) {
			len = writePos - readPos;
			System.arraycopy(buf, readPos, b, off, len);
			writePos = readPos = 0;
		} else {
			System.arraycopy(buf, readPos, b, off, len);
			readPos += len;
		}
		return len;
	}
}
