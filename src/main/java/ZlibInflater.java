/**
 * Decodes DEFLATE data, optionally wrapped in a zlib header and trailer, as a resumable state
 * machine. setInput hands compressed bytes to a BitReader. Each inflate call first drains decoded
 * bytes from the OutputWindow into the caller's buffer, updating the running Adler-32. It then
 * advances the mode until the buffer is full or no progress is possible without more input.
 * Callers feed input when needsInput is true and call inflate until isFinished.
 */
public final class ZlibInflater
{
    // Decoder state: 0 header, 1 dictionary, 2 block header, 3-5 stored block,
    // 6 dynamic tables, 7-10 Huffman data, 11 checksum, 12 finished
    private OutputWindow outputWindow;
    private int mode;
    private BitReader input;
    /**
     * When true there is no zlib header or trailer: decoding starts at the block header and ends
     * right after the last block.
     */
    private boolean noHeader = true;
    /**
     * Shared counter: bits of dictionary id or checksum still to read, or extra bits of the
     * current length or distance code.
     */
    private int neededBits;
    private int readAdler;
    private boolean isLastBlock;
    /**
     * Bytes still to copy from the current stored block.
     */
    private int uncomprLen;
    /**
     * Counts bytes handed to callers, not bytes decoded into the window.
     */
    private int totalOut;
    private Adler32Checksum adler = new Adler32Checksum();
    private int totalIn;
    private HuffmanDecoder litlenTree;
    private HuffmanDecoder distTree;
    private HuffmanTableReader dynHeader;
    /**
     * Kept in fields so a back-reference cut short by missing input resumes at the same step on
     * the next call.
     */
    private int repLength;
    private int repDist;
    /**
     * Indexed by length symbol minus 257: e.g. symbol 266 gives base 13 with 1 extra bit, so
     * lengths 13 to 14, and symbol 285 is exactly 258.
     */
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    
    /**
     * Indexed by distance symbol: e.g. symbol 4 gives base 5 with 1 extra bit, so distances 5 to
     * 6.
     */
    private static final int[] DISTANCE_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    
    private static final int[] DISTANCE_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    
    public ZlibInflater(boolean noHeaderFlag) {
        this.input = new BitReader();
        this.outputWindow = new OutputWindow();
        this.noHeader = noHeaderFlag;
        this.mode = (this.noHeader ? 2 : 0);
    }
    
    public final boolean isFinished() {
        // Reaching the end is not enough; every decoded byte must also have been taken by the
        // caller.
        return this.mode == 12 && this.outputWindow.getAvailable() == 0;
    }
    
    public final int getRemaining() {
        return this.input.getAvailableBytes();
    }
    
    public final int getTotalIn() {
        // Bytes given to setInput minus those the reader still holds unconsumed.
        return this.totalIn - this.input.getAvailableBytes();
    }
    
    public final int getTotalOut() {
        return this.totalOut;
    }
    
    public final int inflate(byte[] out, int off, int len) {
        // A zero or negative length returns at once without touching any state.
        if (len <= 0) {
            return 0;
        }
        int produced = 0;
        int more;
        decodeLoop:
        do {
            // Pending window bytes go out first; if they alone fill the request, the call returns
            // with the mode unchanged. This step is skipped while the checksum is read.
            if (this.mode != 11) {
                int copied = this.outputWindow.copyOutput(out, off, len);
                this.adler.update(out, off, copied);
                off += copied;
                produced += copied;
                this.totalOut += copied;
                if ((len -= copied) == 0) {
                    return produced;
                }
            }
            switch (this.mode) {
                case 0: {
                    int header;
                    // A negative peek means too few bits are buffered; more = 0 ends the call so
                    // the caller can add input.
                    if ((header = this.input.peekBits(16)) < 0) {
                        more = 0;
                        break;
                    }
                    this.input.dropBits(16);
                    // The peeked value is byte-swapped, putting the flag byte low; its bit 0x20,
                    // the zlib preset-dictionary flag, routes to reading a 32-bit dictionary id.
                    // E.g. a peeked 0x9C78 becomes 0x789C, whose bit 0x20 is clear, so blocks
                    // follow directly.
                    final int flags = ((header << 8 | header >> 8) & 0xFFFF);
                    if ((flags & 0x20) == 0x0) {
                        this.mode = 2;
                    }
                    else {
                        this.mode = 1;
                        this.neededBits = 32;
                    }
                    more = 1;
                    break;
                }
                case 1: {
                    int value;
                    // Collects the four dictionary-id bytes big-endian into readAdler; once done,
                    // needsDictionary reports true and this mode makes no further progress.
                    while (this.neededBits > 0 && (value = this.input.peekBits(8)) >= 0) {
                        this.input.dropBits(8);
                        this.readAdler = (this.readAdler << 8 | value);
                        this.neededBits -= 8;
                    }
                    more = 0;
                    break;
                }
                case 2: {
                    // After the final block a raw stream is done, while a zlib stream skips to a
                    // byte boundary and reads its 32-bit trailer.
                    if (this.isLastBlock) {
                        if (this.noHeader) {
                            this.mode = 12;
                            more = 0;
                            break;
                        }
                        this.input.skipToByteBoundary();
                        this.neededBits = 32;
                        this.mode = 11;
                        more = 1;
                        break;
                    }
                    else {
                        int blockType;
                        // Three header bits: the lowest marks the final block and the upper two
                        // give the type, 0 stored, 1 fixed Huffman, 2 dynamic.
                        if ((blockType = this.input.peekBits(3)) < 0) {
                            more = 0;
                            break;
                        }
                        this.input.dropBits(3);
                        if ((blockType & 0x1) != 0x0) {
                            this.isLastBlock = true;
                        }
                        switch (blockType >> 1) {
                            case 0: {
                                this.input.skipToByteBoundary();
                                this.mode = 3;
                                break;
                            }
                            case 1: {
                                this.litlenTree = HuffmanDecoder.fixedLiteralTable;
                                this.distTree = HuffmanDecoder.fixedDistanceTable;
                                this.mode = 7;
                                break;
                            }
                            case 2: {
                                this.dynHeader = new HuffmanTableReader();
                                this.mode = 6;
                                break;
                            }
                        }
                        more = 1;
                        break;
                    }
                }
                case 3: {
                    // A stored block starts with a 16-bit length, then a second 16-bit field that
                    // mode 4 consumes. The cases fall through so a block with enough input
                    // proceeds in one pass, while mode records where to resume.
                    this.uncomprLen = this.input.peekBits(16);
                    if (this.uncomprLen < 0) {
                        more = 0;
                        break;
                    }
                    this.input.dropBits(16);
                    this.mode = 4;
                }
                case 4: {
                    int nlen;
                    if ((nlen = this.input.peekBits(16)) < 0) {
                        more = 0;
                        break;
                    }
                    this.input.dropBits(16);
                    this.mode = 5;
                }
                case 5: {
                    // copyStored returns how many bytes it moved, which are subtracted; when none
                    // remain, the next block header follows.
                    final int stored = this.outputWindow.copyStored(this.input, this.uncomprLen);
                    this.uncomprLen -= stored;
                    if (this.uncomprLen == 0) {
                        this.mode = 2;
                        more = 1;
                        break;
                    }
                    // With input left, the loop continues, draining the window before copying
                    // more; with none left it stops for more input.
                    more = (this.input.needsInput() ? 0 : 1);
                    break;
                }
                case 6: {
                    if (!this.dynHeader.readTables(this.input)) {
                        more = 0;
                        break;
                    }
                    this.litlenTree = this.dynHeader.buildLiteralDecoder();
                    this.distTree = this.dynHeader.buildDistanceDecoder();
                    this.mode = 7;
                    // tables are ready, continue with Huffman decoding
                }
                case 7:
                case 8:
                case 9:
                case 10: {
                    // 258 is the longest possible match, so while that much space is free any one
                    // literal or copy fits; below it the window is drained first.
                    int avail = this.outputWindow.getFreeSpace();
                    while (avail >= 258) {
                        switch (this.mode) {
                            case 7: {
                                int sym;
                                // Literals 0 to 255 have no bits above the low byte; end-of-block,
                                // length codes and a negative shortage result all leave this loop.
                                while (((sym = this.litlenTree.decodeSymbol(this.input)) & 0xFFFFFF00) == 0x0) {
                                    this.outputWindow.write(sym);
                                    --avail;
                                    if (avail < 258) {
                                        more = 1;
                                        continue decodeLoop;
                                    }
                                }
                                // Symbol 256 ends the block: the trees are released and the next
                                // block header is read.
                                if (sym < 257) {
                                    if (sym < 0) {
                                        more = 0;
                                        continue decodeLoop;
                                    }
                                    this.distTree = null;
                                    this.litlenTree = null;
                                    this.mode = 2;
                                    more = 1;
                                    continue decodeLoop;
                                }
                                this.repLength = LENGTH_BASE[sym - 257];
                                this.neededBits = LENGTH_EXTRA[sym - 257];
                            }
                            case 8: {
                                if (this.neededBits > 0) {
                                    // mode is recorded before peeking so a shortage resumes at
                                    // this extra-bits step with repLength intact.
                                    this.mode = 8;
                                    int lenExtra;
                                    if ((lenExtra = this.input.peekBits(this.neededBits)) < 0) {
                                        more = 0;
                                        continue decodeLoop;
                                    }
                                    this.input.dropBits(this.neededBits);
                                    this.repLength += lenExtra;
                                }
                                this.mode = 9;
                            }
                            case 9: {
                                int distSym;
                                // A negative result means the distance code is not fully buffered
                                // yet; mode is already 9, so this step is retried on the next
                                // call.
                                if ((distSym = this.distTree.decodeSymbol(this.input)) < 0) {
                                    more = 0;
                                    continue decodeLoop;
                                }
                                this.repDist = DISTANCE_BASE[distSym];
                                this.neededBits = DISTANCE_EXTRA[distSym];
                            }
                            case 10: {
                                if (this.neededBits > 0) {
                                    this.mode = 10;
                                    int distExtra;
                                    if ((distExtra = this.input.peekBits(this.neededBits)) < 0) {
                                        more = 0;
                                        continue decodeLoop;
                                    }
                                    this.input.dropBits(this.neededBits);
                                    this.repDist += distExtra;
                                }
                                // Copies repLength bytes starting repDist back in the window, then
                                // the free-space count drops by that length.
                                this.outputWindow.repeat(this.repLength, this.repDist);
                                avail -= this.repLength;
                                this.mode = 7;
                                break;
                            }
                        }
                    }
                    // Fewer than 258 bytes are free, so another pass drains the window before
                    // decoding resumes.
                    more = 1;
                    break;
                }
                case 11: {
                    // Reads the four trailer bytes big-endian into readAdler, resuming byte by
                    // byte across calls.
                    while (this.neededBits > 0) {
                        int value;
                        if ((value = this.input.peekBits(8)) < 0) {
                            more = 0;
                            continue decodeLoop;
                        }
                        this.input.dropBits(8);
                        this.readAdler = (this.readAdler << 8 | value);
                        this.neededBits -= 8;
                    }
                    this.mode = 12;
                    more = 0;
                    break;
                }
                case 12: {
                    more = 0;
                    break;
                }
                default: {
                    more = 0;
                    break;
                }
            }
        } while (more != 0 || (this.outputWindow.getAvailable() > 0 && this.mode != 11));
        return produced;
    }
    
    public final boolean needsDictionary() {
        // True only once all four dictionary-id bytes have been read.
        return this.mode == 1 && this.neededBits == 0;
    }
    
    public final boolean needsInput() {
        return this.input.needsInput();
    }
    
    public final void reset() {
        this.mode = (this.noHeader ? 2 : 0);
        this.totalOut = 0;
        this.totalIn = 0;
        this.input.reset();
        this.outputWindow.reset();
        this.dynHeader = null;
        this.litlenTree = null;
        this.distTree = null;
        this.isLastBlock = false;
        // Adler-32 starts from 1; tables and the last-block flag are cleared so the next stream
        // starts afresh.
        this.adler.value = 1;
    }
    
    public final void setInput(byte[] buffer, final int offset, final int length) {
        this.input.setInput(buffer, offset, length);
        // totalIn counts every byte given, consumed or not.
        this.totalIn += length;
    }
}
