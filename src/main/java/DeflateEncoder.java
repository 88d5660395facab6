/**
 * Low-level DEFLATE encoder. Buffers up to 16384 literal/match tokens and
 * writes them as a deflate block, choosing whichever of stored,
 * fixed-Huffman and dynamic-Huffman encoding costs fewer bits.
 */
final class DeflateEncoder
{
    // Order in which code-length codes are written in dynamic-block headers
    private static final byte[] CODE_LENGTH_ORDER =
        { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4,
          12, 3, 13, 2, 14, 1, 15 };
    private static final byte[] REVERSE_BITS =
        { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
    // Pre-built fixed Huffman code table (codes and lengths)
    private static short[] literalCodes = new short[286];
    private static short[] distanceCodes;
    private static byte[] literalLengths = new byte[286];
    private static byte[] distanceLengths;

    /**
     * Builds the fixed Huffman tables. Each code is placed in the top bits of a 16-bit value and
     * then reversed, so its bits land in the low bits in the order the LSB-first stream sends
     * them. Shifts bind looser than +, so i + 48 << 8 is (i + 48) << 8. For literal 0 that is
     * 0x3000, which reverses to 0x000C: the 8-bit code 00110000 read backwards.
     */
    static
    {
        int i = 0;
        for ( ; i < 144; i++)
        {
            literalCodes[i] = reverse16( i + 48 << 8);
            literalLengths[i] = 8;
        }
        for ( ; i < 256; i++)
        {
            // Symbols 144..255 get 9-bit codes starting at 400 (i + 256 for i = 144), shifted by 7
            // so the 9 bits fill the top of the 16.
            literalCodes[i] = reverse16( i + 256 << 7);
            literalLengths[i] = 9;
        }
        for ( ; i < 280; i++)
        {
            // Symbols 256..279 get 7-bit codes 0..23, shifted by 9.
            literalCodes[i] = reverse16( i - 256 << 9);
            literalLengths[i] = 7;
        }
        for ( ; i < 286; i++)
        {
            // Symbols 280..285 get 8-bit codes starting at 192 (280 - 88).
            literalCodes[i] = reverse16( i - 88 << 8);
            literalLengths[i] = 8;
        }
        distanceCodes = new short[30];
        distanceLengths = new byte[30];
        for (i = 0; i < 30; i++)
        {
            // Each distance symbol uses its own index as a 5-bit code, shifted by 11.
            distanceCodes[i] = reverse16( i << 11);
            distanceLengths[i] = 5;
        }
    }

    static short reverse16( int value)
    {
        // Bit-reverse a 16-bit code (used when writing deflate's MSB-first codes into an LSB-first stream).
        return (short)(REVERSE_BITS[value & 0xf] << 12 |
                       REVERSE_BITS[value >> 4 & 0xf] << 8 |
                       REVERSE_BITS[value >> 8 & 0xf] << 4 |
                       REVERSE_BITS[value >> 12]);
    }

    private BitBuffer output;
    private HuffmanEncoder literalTree;
    private HuffmanEncoder distanceTree;
    private HuffmanEncoder codeLengthTree;
    private short[] distances;
    private byte[] literals;
    private int count;
    private int extraBits;

    private static int lengthCode( int length)
    {
        // Map a match length minus 3 (0..255) to its deflate length symbol (257..285).
        if (length == 255)
            return 285;
        // Offset 255 needs the early return because this loop would map it to 284 along with the
        // other long lengths.
        int code = 257;
        // Each halving adds four, since each group of four symbols covers twice the range of the
        // group before. For example offset 10 (length 13) halves once to 5, giving 261 + 5 = 266.
        while (length >= 8)
        {
            code += 4;
            length >>= 1;
        }
        return code + length;
    }

    private static int distanceCode( int distance)
    {
        // Map a match distance minus 1 to its deflate distance symbol (0..29).
        int code = 0;
        // Distance symbols come in pairs that double in range, so each halving adds two. For
        // example offset 5 (distance 6) halves once to 2, giving 2 + 2 = 4.
        while (distance >= 4)
        {
            code += 2;
            distance >>= 1;
        }
        return code + distance;
    }

    public DeflateEncoder( BitBuffer output )
    {
        this.output = output;
        this.literalTree = new HuffmanEncoder( 286,
            257, 15, this.output);
        this.distanceTree = new HuffmanEncoder( 30, 1,
                                    15, this.output);
        this.codeLengthTree = new HuffmanEncoder( 19, 4, 7,
            this.output);
        // Both token arrays hold 0x4000 entries. addLiteral and addMatch report when the count
        // reaches that size, and the buffer must be written before more tokens are added.
        this.distances = new short[0x4000];
        this.literals = new byte[0x4000];
    }

    public final void reset()
    {
        // Reset buffered token state for the next block.
        count = 0;
        // extraBits and the tree frequencies must restart together, because writeBlock estimates
        // each encoding's cost from both.
        extraBits = 0;
        literalTree.clear();
        distanceTree.clear();
        codeLengthTree.clear();
    }

    private void writeTokens()
    {
        // Emit the buffered token stream to output using the current trees.
        for (int i = 0; i < count; i++)
        {
            // A zero distance marks a literal byte. Otherwise the byte holds the match length
            // minus 3, and & 0xff recovers it as 0..255.
            int val = literals[i] & 0xff;
            short da = distances[i];
            int dist = da - 1;
            if (da != 0)
            {
                int length = lengthCode( val);
                literalTree.writeCode( length);
                int lenExtra;
                // Symbols 265..284 carry (symbol - 261) / 4 extra bits, which is 1..5. For
                // 257..264 the quotient is 0 or -1, and for 285 it is 6, so nothing is written.
                // The value is the low bits of the offset: offset 10 gives symbol 266, 1 bit,
                // value 10 & 1 = 0.
                if ((lenExtra = (length - 261) / 4) > 0 && lenExtra <= 5)
                    output.writeBits(
                        val & (1 << lenExtra) - 1, lenExtra);
                int distCode = distanceCode( dist);
                distanceTree.writeCode( distCode);
                int distExtra;
                // Symbols 4 and up carry symbol / 2 - 1 extra bits from the low bits of distance
                // minus 1. For example distance 5 gives offset 4, symbol 4, and one bit of value
                // 0.
                if ((distExtra = distCode / 2 - 1) > 0)
                    output.writeBits(
                        dist & (1 << distExtra) - 1, distExtra);
            }
            else
                literalTree.writeCode( val);
        }
        // Each block ends with the end-of-block symbol, which writeBlock has already counted.
        literalTree.writeCode( 256);
    }

    public final void writeStored( byte[] buffer, int offset, int length, boolean lastBlock)
    {
        // Write a stored (uncompressed) deflate block.
        output.writeBits(lastBlock ? 1 : 0, 3);
        // Stored data must start on a byte boundary, hence the flush before the length and its
        // ones' complement.
        output.flushBits();
        output.writeShortLE( length);
        output.writeShortLE(~length);
        output.writeBytes(buffer, offset, length);
        // The buffered tokens describe the same bytes just written raw, so they are discarded.
        reset();
    }

    public final void writeBlock( byte[] data, int offset, int length, boolean lastBlock)
    {
        // Choose between stored, fixed-Huffman, and dynamic-Huffman block encodings, whichever costs fewer bits.
        literalTree.frequencies[256]++;
        literalTree.buildTree();
        distanceTree.buildTree();
        // Both trees' code lengths are tallied into codeLengthTree before it is built, since the
        // dynamic header encodes those lengths with it.
        literalTree.countCodeLengths( codeLengthTree);
        distanceTree.countCodeLengths( codeLengthTree);
        codeLengthTree.buildTree();
        int numCodeLengths = 4;
        // Drops trailing zero lengths in CODE_LENGTH_ORDER while keeping at least 4. The first
        // nonzero entry found from the end sets the count to i + 1, which ends the loop.
        for (int i = 18; i > numCodeLengths; i--)
            if (codeLengthTree.codeLengths[ CODE_LENGTH_ORDER[i]]
                > 0)
                numCodeLengths = i + 1;
        // The 14 bits cover the 5-, 5- and 4-bit header counts. Each code-length entry adds 3
        // bits. Extra bits are the same for both Huffman encodings, so both estimates include
        // them.
        int dynamicBits = 14 + numCodeLengths * 3 +
            codeLengthTree.totalBits() + literalTree.totalBits()
            + distanceTree.totalBits() + extraBits;
        int fixedBits = extraBits;
        for (int i = 0; i < 286; i++)
            fixedBits += literalTree.frequencies[i] *
                literalLengths[i];
        for (int i = 0; i < 30; i++)
            fixedBits += distanceTree.frequencies[i] *
                distanceLengths[i];
        // Ties go to the fixed encoding, and dynamicBits then holds the cheaper cost.
        if (dynamicBits >= fixedBits)
            dynamicBits = fixedBits;
        // Stored wins when the raw bytes plus 4 length bytes are fewer than the Huffman cost in
        // whole bytes. For example, 100 bytes against 900 bits gives 104 < 112. A negative offset
        // means there is no raw data, so stored is never chosen.
        if (offset >= 0 && length + 4 < dynamicBits >> 3)
        {
            writeStored( data, offset, length, lastBlock);
            return;
        }
        if (dynamicBits == fixedBits)
        {
            // Bit 0 is the final-block flag and bits 1-2 the block type, so a value of 2 or 3
            // selects fixed codes.
            output.writeBits(2 + (lastBlock ? 1 : 0), 3);
            // The fixed tables replace the built codes, so writeTokens emits fixed codes.
            literalTree.setData( literalCodes,
                                             literalLengths);
            distanceTree.setData(
                distanceCodes, distanceLengths);
            writeTokens();
            reset();
            return;
        }
        // A value of 4 or 5 selects dynamic codes; the codes must be assigned before any header or
        // token is written with them.
        output.writeBits(4 + (lastBlock ? 1 : 0), 3);
        codeLengthTree.assignCodes();
        literalTree.assignCodes();
        distanceTree.assignCodes();
        // The counts are written as offsets from their minimums: literal codes from 257, distance
        // codes from 1, code-length codes from 4.
        output.writeBits(
            literalTree.codeCount - 257, 5);
        output.writeBits(
            distanceTree.codeCount - 1, 5);
        output.writeBits(
            numCodeLengths - 4, 4);
        for (int index = 0; index < numCodeLengths; index++)
            output.writeBits(
                codeLengthTree.codeLengths[
                CODE_LENGTH_ORDER[index ]], 3);
        literalTree.writeCodeLengths(
            codeLengthTree);
        distanceTree.writeCodeLengths(
            codeLengthTree);
        writeTokens();
        reset();
    }

    public final boolean isFull()
    {
        return count == 0x4000;
    }

    /**
     * A zero distance marks a literal token. The result is true once the buffer is full.
     */
    public final boolean addLiteral( int literal)
    {
        distances[count] = 0;
        literals[count++] = (byte) literal;
        literalTree.frequencies[ literal]++;
        return count == 0x4000;
    }

    public final boolean addMatch( int distance, int length)
    {
        distances[count] = (short) distance;
        literals[count++] = (byte)(length - 3);
        int lengthCode = lengthCode( length - 3);
        literalTree.frequencies[ lengthCode]++;
        // These extra-bit counts mirror the ones writeTokens emits, so writeBlock's estimate
        // matches the bits written. For example, length 13 gives symbol 266 and adds 1.
        if (lengthCode >= 265 && lengthCode < 285)
            extraBits += (lengthCode - 261) / 4;
        int distCode = distanceCode( distance - 1);
        distanceTree.frequencies[ distCode]++;
        if (distCode >= 4)
            extraBits += distCode / 2 - 1;
        return count == 0x4000;
    }
}
