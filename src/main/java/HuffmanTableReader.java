/**
 * Reads the dynamic Huffman table header of a DEFLATE block. It reads the literal and distance
 * code counts, then the code-length code lengths in the fixed permuted order, then the literal and
 * distance code lengths, run-length coded with symbols 16 to 18. readTables is a resumable state
 * machine kept in fields: when peekBits reports too few bits it returns false, and a later call
 * resumes at the saved state and index. Symbols 0 to 15 are lengths; 16 repeats the previous
 * length 3 to 6 times, while 17 and 18 repeat zero 3 to 10 or 11 to 138 times. After readTables
 * returns true, buildLiteralDecoder and buildDistanceDecoder split codeLengths into the two
 * tables.
 */
final class HuffmanTableReader {
  private static final int[] CODE_LENGTH_ORDER = new int[] {
    16, 17, 18,
    0, 8, 7,
    9, 6, 10,
    5, 11, 4,
    12, 3, 13,
    2, 14, 1,
    15
  };

  private byte[] codeLengthLengths;
  private byte[] codeLengths;
  private HuffmanDecoder codeLengthDecoder;
  private int state;
  private int literalCount;
  private int distanceCount;
  private int codeLengthCount;
  private int totalCount;
  private int repeatCode;
  private int index;
  private byte lastLength;

  // Resumable state machine: returns false when more input bits are needed.
  public final boolean readTables(BitReader reader) {
    while (true) {
      switch (state) {
        case 0:
          if ((literalCount = reader.peekBits(5)) < 0) return false;
          literalCount += 257;
          reader.dropBits(5);
          state = 1;
        case 1:
          if ((distanceCount = reader.peekBits(5)) < 0) return false;
          distanceCount += 1;
          reader.dropBits(5);
          totalCount = literalCount + distanceCount;
          codeLengths = new byte[totalCount];
          state = 2;
        case 2:
          if ((codeLengthCount = reader.peekBits(4)) < 0) return false;
          codeLengthCount += 4;
          reader.dropBits(4);
          codeLengthLengths = new byte[19];
          index = 0;
          state = 3;
        case 3:
          while (index < codeLengthCount) {
            int val;
            if ((val = reader.peekBits(3)) < 0) return false;
            reader.dropBits(3);
            codeLengthLengths[CODE_LENGTH_ORDER[index]] = (byte)val;
            index++;
          }
          codeLengthDecoder = new HuffmanDecoder(codeLengthLengths, 19);
          codeLengthLengths = null;
          index = 0;
          state = 4;
        case 4:
          {
            int sym;
            for (; ((sym = codeLengthDecoder.decodeSymbol(reader)) & 0xFFFFFFF0) == 0;) {
              codeLengths[index++] = (lastLength = (byte)sym);
              if (index == totalCount) return true;
            }
            if (sym < 0) return false;
            if (sym >= 17) lastLength = 0;
            repeatCode = sym - 16;
            state = 5;
            break;
          }
        case 5:
          break;
        default:
          continue;
      }
      // Repeat code: read the repeat count and fill in the lengths.
      int bits = repeatCode > 1 ? 7 : repeatCode + 2;
      int val;
      if ((val = reader.peekBits(bits)) < 0) return false;
      reader.dropBits(bits);
      int n;
      for (n = val + (repeatCode > 1 ? 11 : 3); n-- > 0;) codeLengths[index++] = lastLength;
      if (index == totalCount) return true;
      state = 4;
    }
  }

  public final HuffmanDecoder buildLiteralDecoder() {
    byte[] t = new byte[literalCount];
    System.arraycopy(codeLengths, 0, t, 0, literalCount);
    return new HuffmanDecoder(t, literalCount);
  }

  public final HuffmanDecoder buildDistanceDecoder() {
    byte[] t = new byte[distanceCount];
    System.arraycopy(codeLengths, literalCount, t, 0, distanceCount);
    return new HuffmanDecoder(t, distanceCount);
  }
}
