/**
 * Class for calculating CRC32 checksums.
 */
public final class Crc32 {
	/**
	 * Computes a table-driven CRC-32; the first constructor call builds the shared 256-entry
	 * table, update folds in any number of chunks and getValue returns the running sum as an
	 * unsigned value.
	 */
	private int crc = 0;
	
	private static int[] crcTable = null;
	
	private static int[] buildCrcTable() {
		int[] crcTab = new int[256];
		for (int i = 0; i < 256; i++) {
			int crc = i;
			int j = 8;
			while (--j >= 0) {
				if ((crc & 1) != 0) {
					crc = (crc >>> 1) ^ 0xedb88320;
				} else {
					crc >>>= 1;
				}
			}
			crcTab[i] = crc;
		}
		return crcTab;
	}
	
	/** Creates a new instance of Crc32 */
	public Crc32() {
		if (crcTable == null) {
			crcTable = buildCrcTable();
		}
	}
	public final long getValue() {
		return crc & 0xffffffffL;
	}

	public final void reset() {
		crc = 0;
	}

	public final void update(byte[] buf, int off, int len) {
		// Inverting on entry and on exit keeps crc at 0 after reset and still lets chunked updates
		// chain.
		int c = ~crc;
		while (--len >= 0) {
			c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
		}
		crc = ~c;
	}
}
