/**
 * Adler-32 (RFC 1950) kept in one int, s2 << 16 | s1. A new sum starts from 1.
 */
public final class Adler32Checksum {
    public int value = 1;

    public final void update(byte[] buf, int off, int len) {
        int s1 = value & 0xffff;
        int s2 = value >>> 16;
        while (len > 0) {
            // 3800 bytes cannot overflow the sums before they are reduced.
            int n = len < 3800 ? len : 3800;
            len -= n;
            while (--n >= 0) {
                s1 += buf[off++] & 0xff;
                s2 += s1;
            }
            // Reducing by 65521, the largest prime below 65536, keeps both sums under 16 bits so
            // they pack into one int.
            s1 %= 65521;
            s2 %= 65521;
        }
        value = s2 << 16 | s1;
    }
}
