/**
 * Huffman decoder.
 */
public final class HuffmanDecoder {
  /**
   * The first 512 entries are indexed by the next 9 input bits. A non-negative entry holds symbol
   * << 4 | code length. A negative entry holds -(subtable offset) << 4 | the longest length in
   * that subtable.
   */
  private short[] codeTable;
  public static HuffmanDecoder fixedLiteralTable;
  public static HuffmanDecoder fixedDistanceTable;

  static {
    // These are the fixed code lengths from DEFLATE: literals 0 to 143 use 8 bits, 144 to 255 use
    // 9, 256 to 279 use 7 and 280 to 287 use 8. All 32 distances use 5 bits.
    byte[] length = new byte[288];
    int i = 0;
    while (i < 144) length[i++] = 8;
    while (i < 256) length[i++] = 9;
    while (i < 280) length[i++] = 7;
    while (i < 288) length[i++] = 8;
    fixedLiteralTable = new HuffmanDecoder(length, 288);
    length = new byte[32];
    i = 0;
    while (i < 32) length[i++] = 5;
    fixedDistanceTable = new HuffmanDecoder(length, 32);
  }

  public HuffmanDecoder(byte[] codeLength, int codeCount) {
    buildTable(codeLength, codeCount);
  }

  private void buildTable(byte[] codeLength, int codeCount) {
    int[] lengthCounts = new int[16];
    int[] nextCode = new int[16];

    // Count the code length.
    for (int i = 0; i < codeCount; i++) {
      byte bits;
      if ((bits = codeLength[i]) > 0) {
        lengthCounts[bits]++;
      }
    }

    // Compute the table.
    int code = 0;
    int size = 512;
    for (int bits = 1; bits <= 15; bits++) {
      nextCode[bits] = code;
      // Codes are counted left-aligned in 16 bits, so a complete code adds up to exactly 65536.
      // For example, two 1-bit codes each add 1 << 15.
      code += lengthCounts[bits] << (16 - bits);
      if (bits >= 10) {
        // Last occurrence of the prefixes [bits-9..bits]
        int prev = nextCode[bits] & 0x1ff80;
        int curr = code & 0x1ff80;
        size += (curr - prev) >> (16 - bits);
      }
    }
    if (code != 65536) {
      throw new RuntimeException("Code lengths don't add up properly.");
    }

    // Build the table code.
    codeTable = new short[size];

    // Entries for codes longer than 9 bits point to secondary tables
    int offs = 512;
    for (int bits = 15; bits >= 10; bits--) {
      int last = code & 0x1ff80; // Last occurrence of the prefixes [bits:bits-9]
      code -= lengthCounts[bits] << (16 - bits);
      int first = code & 0x1ff80;
      for (int i = first; i < last; i += 128) {
        // Indexes are bit-reversed so the table can be looked up directly with the bits that
        // peekBits returns.
        codeTable[DeflateEncoder.reverse16(i)] = (short) (-offs << 4 | bits);
        offs += 1 << (bits - 9);
      }
    }

    // Now fill all the fields
    for (int is = 0; is < codeCount; is++) {
      byte bits;
      if ((bits = codeLength[is]) != 0) {
        int tcode = nextCode[bits];
        int si = DeflateEncoder.reverse16(tcode);
        if (bits <= 9) {
          do {
            // A short code fills every slot whose low bits match it. For example, a 7-bit code
            // fills 512 / 128 = 4 slots.
            codeTable[si] = (short) (is << 4 | bits);
          } while ((si += 1 << bits) < 512);
        } else {
          short s = codeTable[si & 0x1ff];
          int len = 1 << (s & 0xf); // Number of entries of third table
          int offset = -(s >> 4);
          do {
            codeTable[offset | (si >> 9)] = (short) (is << 4 | bits);
          } while ((si += 1 << bits) < len);
        }
        // Gives the next canonical code of the same length.
        nextCode[bits] = tcode + (1 << (16 - bits));
      }
    }
  }

  public final int decodeSymbol(BitReader input) {
    // A negative result means fewer than 9 bits are left, which sends decoding to the slow path at
    // the end.
    int si = input.peekBits(9);
    if (si >= 0) {
      short s = codeTable[si];
      if (s >= 0) {
        input.dropBits(s & 0xf);
        return s >> 4;
      }
      int offset = -(s >> 4);
      int length;
      if ((length = input.peekBits(s & 0xf)) >= 0) {
        s = codeTable[offset | (length >> 9)];
        input.dropBits(s & 0xf);
        return s >> 4;
      }

      // This is a slow path.
      length = input.availableBits();
      si = input.peekBits(length);
      s = codeTable[offset | (si >> 9)];
      if ((s & 0xf) <= length) {
        input.dropBits(s & 0xf);
        return s >> 4;
      }
    } else {
      int length = input.availableBits();
      si = input.peekBits(length);
      short s = codeTable[si];
      if (s >= 0 && (s & 0xf) <= length) {
        input.dropBits(s & 0xf);
        return s >> 4;
      }
    }

    // Returned when the remaining bits don't hold a complete code.
    return -1;
  }
}
