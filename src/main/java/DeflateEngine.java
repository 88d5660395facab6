/**
 * Deflate compressor state: a 64 KiB sliding window with hash chains for match search,
 * level-dependent search limits, and an Adler-32 over every byte taken in. Symbols and blocks go
 * to DeflateEncoder, which writes into the shared BitBuffer.
 */
final class DeflateEngine {
    /**
     * The five config tables are indexed by level and must all keep ten entries, 0 to 9; setLevel
     * reads them with no range check, so any other level throws ArrayIndexOutOfBoundsException.
     */
    private static int[] configGoodLength = {
            /*   0 */0,
            /*   1 */4,
            /*   2 */4,
            /*   3 */4,
            /*   4 */4,
            /*   5 */8,
            /*   6 */8,
            /*   7 */8,
            /*   8 */32,
            /*   9 */32
    };

    /**
     * In FAST, the positions covered by a match are hashed only when the match is no longer than
     * this. E.g. at level 1, only matches of up to 4 bytes are hashed.
     */
    private static int[] configMaxLazy = {
            /*   0 */0,
            /*   1 */4,
            /*   2 */5,
            /*   3 */6,
            /*   4 */4,
            /*   5 */16,
            /*   6 */16,
            /*   7 */32,
            /*   8 */128,
            /*   9 */258
    };

    /**
     * longestMatch stops as soon as a match reaches this length; there it is also capped by
     * lookahead.
     */
    private static int[] configNiceLength = {
            /*   0 */0,
            /*   1 */8,
            /*   2 */16,
            /*   3 */32,
            /*   4 */16,
            /*   5 */32,
            /*   6 */128,
            /*   7 */128,
            /*   8 */258,
            /*   9 */258
    };

    /**
     * Most chain candidates that longestMatch tries per call. The budget is quartered once the
     * best match reaches goodMatchLength.
     */
    private static int[] configMaxChain = {
            /*   0 */0,
            /*   1 */4,
            /*   2 */8,
            /*   3 */32,
            /*   4 */16,
            /*   5 */32,
            /*   6 */128,
            /*   7 */256,
            /*   8 */1024,
            /*   9 */4096
    };

    /**
     * Maps each level to its compression function: 0 is STORED, 1 to 4 are FAST and 5 to 9 are
     * SLOW.
     */
    private static int[] configFunc = {
            /*   0 */0,
            /*   1 */1,
            /*   2 */1,
            /*   3 */1,
            /*   4 */1,
            /*   5 */2,
            /*   6 */2,
            /*   7 */2,
            /*   8 */2,
            /*   9 */2
    };

    // =======================================================================
    //
    //  C O N S T A N T   D E F I N I T I O N S
    //
    // =======================================================================

    /**
     * Compression function: stored (for pack level 0 only)
     */
    private static final int STORED = 00;

    /**
     * fast compression without lazy matching
     */
    private static final int FAST = 01;

    /**
     * medium speed (uses lazy matching)
     */
    private static final int SLOW = 02;

    /**
     * half the size of the sliding window in bytes
     */
    private static final int WSIZE = 32768;

    /**
     * mask for positions within WSIZE
     */
    private static final int WMASK = 0x7FFF;

    /**
     * shift used when updating the rolling hash
     */
    private static final int HS_SHIFT = 5;

    /**
     * shortest match that is emitted
     */
    private static final int MIN_MATCH = 3;

    /**
     * longest match that is searched for
     */
    private static final int MAX_MATCH = 258;

    /**
     * largest distance a match may reach back
     */
    private static final int MAX_DIST = 32506;

    /**
     * lookahead needed before a compression step is done
     */
    private static final int MIN_LOOKAHEAD = 262;

    /**
     * largest stored block written at once
     */
    private static final int STORED_BLOCK_SIZE = 65531;

    private static final int STRATEGY_DEFAULT = 0;

    private static final int STRATEGY_FILTERED = 1;

    private static final int STRATEGY_HUFFMAN = 2;

    // ===============================================
    //
    //  I N S T A N C E   V A R I A B L E S
    //
    // ===============================================

    /**
     * The sliding window of 2*WSIZE bytes. Input bytes are appended after
     * strStart + lookahead; when strStart gets near the end, the upper half
     * is moved down to keep a dictionary of WSIZE bytes.
     */
    private byte[] window;

    /**
     * Buffer shared with the encoder
     */
    private BitBuffer pending;

    /**
     * hash chain head, hash=function of the next bytes,
     * value = most recent input position having the same hash function
     * value. The chain is maintained in prev[].
     */
    private short[] head;  // Size: HASH_SIZE(32768)

    /**
     * prev[] maintains a hash chain of positions having the same hash function value,
     * with the most recent first in the chain. This array has size WSIZE.
     * dimension = 32k, access = prev[i & WMASK]
     */
    private short[] prev;  // Size: WSIZE(32768)

    /**
     * hash index of string to be inserted
     */
    private int insHash;

    /**
     * start of matching string in window
     */
    private int matchStart;

    /**
     * length of best match
     */
    private int matchLength;

    /**
     * set if previous match exists
     */
    private boolean prevAvailable;

    /**
     * start of block not yet written
     */
    private int blockStart;

    /**
     * start of input to be compressed (within the sliding window)
     */
    private int strStart;

    /**
     * number of valid bytes ahead of strStart
     */
    private int lookahead;

    /**
     * user-specified compression strategy
     */
    private int strategy;

    /**
     * Encoder is used for encoding huffman codes
     */
    private DeflateEncoder huffman;

    /**
     * Maximum chain length in hashArray. To speed up the search, we put a limit
     * depending on the configuration state.
     */
    private int maxChainLength;

    /**
     * Attempt to find a better match only when a current match is
     * at least this long. We need to do a lot more searching for a smaller,
     * cheaper, match when we already have a good, large, match.
     */
    private int goodMatchLength;

    /**
     * Accept a match immediately without hunting for a better match
     */
    private int niceMatchLength;

    /**
     * Attempt to find a better match only when previous match length is
     * at least this long. (We insert fewer hash entries for
     * a longer match)
     */
    private int maxLazyMatch;

    /**
     * compression function required by configuration level
     */
    private int compressionFunction;

    /**
     * next byte to compress
     */
    private int inputPos;
    /**
     * end of the input data
     */
    private int inputEnd;

    /**
     * Reference to the input data
     */
    private byte[] inputBuffer;

    /**
     * Reference to the checksum calculator
     */
    private Adler32Checksum checksum;

	/* ===============================================
	      C O N S T R U C T O R
		   =============================================== */

    DeflateEngine(BitBuffer pending) {
        this.pending = pending;
        // The encoder writes into the same BitBuffer that deflate's loop watches, so the loop can
        // stop as soon as output appears.
        this.huffman = new DeflateEncoder(this.pending);
        this.checksum = new Adler32Checksum();

        // Twice WSIZE: the lower half is the reachable dictionary and the upper half takes new
        // input until slideWindow moves it down.
        this.window = new byte[65536];
        // head is indexed by a 15-bit hash, so it needs 32768 entries; prev is indexed by position
        // & WMASK.
        this.head = new short[32768];
        this.prev = new short[WSIZE];

        // Position 0 is never inserted into a chain, so a 0 in head or prev can mean "empty
        // chain"; deflate relies on this when it tests matchHead != 0.
        this.strStart = 1;
        this.blockStart = 1;
    }

	/* ===============================================
	      P U B L I C   M E T H O D S
		   =============================================== */


    /**
     * Reset compression so that a new set of input data can
     * be handled - equivalent to creating a new object but reuses
     * existing data structures
     */
    public final void reset() {
        // compressionFunction and the level settings are not touched, so they carry over into the
        // new stream.
        this.strStart = 1;
        this.blockStart = 1;
        // Window bytes are not cleared. With lookahead 0 and empty chains, the old bytes can
        // neither be read as input nor matched.
        this.lookahead = 0;
        this.prevAvailable = false;
        // A length of MIN_MATCH - 1 (2) means "no match yet" to longestMatch and the lazy logic in
        // deflate.
        this.matchLength = MIN_MATCH - 1;

        // Clear the hash table
        for (int i = 32767; i >= 0; i--) {
            // Zero marks an empty chain, matching the strStart = 1 start.
            this.head[i] = this.prev[i] = 0;
        }

        this.huffman.reset();
        // Adler-32 starts from 1, not 0.
        checksum.value = 1;
    }

    /**
     * Reset checksum to calculate Adler32 of a new block - equivalent
     * to creating a new object but reuses existing data structures
     */
    public final void resetChecksum() {
        // Only the checksum restarts; the window, the chains and the unwritten block stay as they
        // are.
        checksum.value = 1;
    }

    /**
     * Returns the checksum value
     *
     * @return The checksum value
     */
    public final int getChecksum() {
        // Covers only the bytes copied into the window so far, not input still waiting in
        // inputBuffer.
        return checksum.value;
    }

    /**
     * Sets the compression strategy. The argument is ignored and the
     * default strategy is always used.
     *
     * @param strategy strategy for compression
     */
    public final void setStrategy(int strategy) {
        // hack -- strategy is not being currently used
        // never assign it anything but default strategy
        this.strategy = STRATEGY_DEFAULT;
    }

    /**
     * Sets the current compression level to the given level.
     * Pending data is written out when the compression function changes.
     *
     * @param level level for compression
     */
    public final void setLevel(int level) {
        // A level outside 0 to 9 throws here, before any state has changed.
        this.goodMatchLength = this.configGoodLength[level];    // Use a faster search when the previous match is long
        this.maxLazyMatch = this.configMaxLazy[level];        // Do not perform lazy search above this length
        this.niceMatchLength = this.configNiceLength[level];    // Quit search above this match length
        this.maxChainLength = this.configMaxChain[level];        // Length reduction for hash chain

        // compressionFunction starts at 0 (STORED), so the first setLevel with a level above 0
        // takes the STORED branch. Pending data must leave in the format of the old function
        // before the switch.
        if (this.configFunc[level] != this.compressionFunction) {
            switch (this.compressionFunction) {
                case STORED:
                    // An empty pending region writes no block.
                    if (this.strStart > this.blockStart) {
                        this.huffman.writeStored(
                                this.window,
                                this.blockStart,
                                this.strStart - this.blockStart,
                                false);
                        this.blockStart = this.strStart;
                    }

                    // Stored mode never updates insHash, so it is reseeded from the bytes at
                    // strStart before a hashing function takes over.
                    this.initHash();
                    break;
                case FAST:
                    // FAST never keeps a literal pending, so writing blockStart up to strStart
                    // leaves nothing behind.
                    if (this.strStart > this.blockStart) {
                        this.huffman.writeBlock(
                                this.window,
                                this.blockStart,
                                this.strStart - this.blockStart,
                                false);
                        this.blockStart = this.strStart;
                    }
                    break;
                case SLOW:
                    // In SLOW mode the byte at strStart - 1 may still be waiting as a literal; it
                    // has to be emitted before the block is closed, or it is lost.
                    if (this.prevAvailable) {
                        this.huffman.addLiteral(this.window[this.strStart - 1] & 0xff);
                    }
                    if (this.strStart > this.blockStart) {
                        this.huffman.writeBlock(
                                this.window,
                                this.blockStart,
                                this.strStart - this.blockStart,
                                false);
                        this.blockStart = this.strStart;
                    }
                    this.prevAvailable = false;
                    // Drops the lazy state so the new function starts with no pending match.
                    this.matchLength = MIN_MATCH - 1;
                    break;
            }
            this.compressionFunction = this.configFunc[level];
        }
    }

    /**
     * Computes the hash of the first two bytes at strStart
     */
    private void initHash() {
        // Seeds the rolling hash with two bytes; insertString folds in the third. It reads
        // window[strStart + 1], so it needs two valid bytes there.
        this.insHash = ((this.window[this.strStart] << 5) ^ (this.window[this.strStart + 1]));
    }

    /**
     * Inserts the string at strStart into the hash chain and
     * updates insHash with its hash value.
     *
     * @return the previous head of the hash chain
     */
    private int insertString() {
        // Hash of the three bytes at strStart, masked to 15 bits so it indexes the 32768-entry
        // head. Callers must make sure strStart + 2 holds input (lookahead >= MIN_MATCH).
        int hash = ((this.insHash << HS_SHIFT) ^ (this.window[this.strStart + (MIN_MATCH - 1)])) & 0x7FFF;

        // Links strStart in front of the old chain head. Positions up to 65535 are kept as short
        // and read back through & 0xffff.
        this.prev[this.strStart & WMASK] = this.head[hash];
        this.head[hash] = (short) this.strStart;

        // The masked hash becomes the rolling state, so each call folds in one new byte. After
        // three shifts of 5, a byte's bits pass bit 15 and are masked off, so the hash depends
        // only on the last three bytes.
        this.insHash = hash;
        // Returns the former head, the nearest earlier position with the same hash, or 0 when the
        // chain was empty.
        return this.prev[this.strStart & WMASK] & 0xffff;
    }

    /**
     * Moves the upper half of the window down by WSIZE bytes and
     * rebases all positions and hash table entries.
     */
    private void slideWindow() {
        // Only bytes at WSIZE and above survive; strStart + lookahead never passes 65536, so all
        // unconsumed input is in the copied half.
        System.arraycopy(/*src*/this.window,
                /*srcOffset*/WSIZE,
                /*dest*/this.window,
                /*destOffset*/0,
                /*count*/WSIZE);
        // Every window position drops by WSIZE, e.g. strStart 65300 becomes 32532.
        this.matchStart -= WSIZE;
        this.strStart -= WSIZE;
        this.blockStart -= WSIZE;

        // Slide the hash table (could be avoided with 32 bit values at the expense
        // of memory usage).
        for (int i = 0; i < WSIZE; i++) {
            int m = this.head[i] & 0xFFFF;
            // Entries below WSIZE would point before the new window and become 0 (empty chain);
            // e.g. 40000 becomes 7232 and 1000 becomes 0.
            this.head[i] = (m >= WSIZE ? (short) (m - WSIZE) : 0);

            m = this.prev[i] & 0xFFFF;
            this.prev[i] = (m >= WSIZE ? (short) (m - WSIZE) : 0);
        }
    }

    /**
     * Finds the longest string in the window matching the string
     * starting at strStart by following the hash chain from matchHead.
     * Sets matchStart and matchLength.
     *
     * @param matchHead first position of the hash chain
     * @return true if a match of at least MIN_MATCH bytes was found
     */
    private boolean longestMatch(int matchHead) {
        // Every candidate tried, the head included, uses up one step of this budget.
        int chainLength = this.maxChainLength;  // max hash chain length
        int niceLen = this.niceMatchLength;
        short[] prev = this.prev;

        int strMin, strEnd, scan, match, intBestLength;

        scan = this.strStart;
        match = matchHead;
        // matchLength enters as the best length so far (2 for none, or the previous match in
        // SLOW), so strEnd is the first byte a longer candidate must also match.
        strEnd = this.strStart + this.matchLength;
        // The best length is at least 2, so a candidate must match at least three bytes to replace
        // it.
        intBestLength = Math.max(this.matchLength, MIN_MATCH - 1);

        // Stop when the chain position drops to strMin or below
        strMin = Math.max(this.strStart - MAX_DIST, 0);
        // scanMax is strStart + 257; it bounds the eight-byte comparison rounds below.
        int scanMax = scan + MAX_MATCH - 1;

        // A candidate can only beat the current best if it matches these two bytes, so checking
        // them first rejects most candidates cheaply.
        byte strEndB = this.window[strEnd - 1];
        byte strEndA = this.window[strEnd];

        // Do not waste too much time if we already have a good match:
        if (intBestLength >= this.goodMatchLength) {
            // E.g. at level 9 the 4096-step chain drops to 1024 once the best is at least 32 bytes
            // long.
            chainLength >>= 2;
        }

        // Do not look for matches beyond the end of the input.
        niceLen = (niceLen <= this.lookahead ? niceLen : this.lookahead);

        do {
            if (this.window[match + intBestLength] == strEndA &&
                    this.window[match + intBestLength - 1] == strEndB &&
                    this.window[match] == this.window[scan] &&
                    this.window[match + 1] == this.window[scan + 1]) {
                // Bytes 0 and 1 were compared above; the scan continues
                // at offset 3, eight bytes per round.
                int p2 = match + 2;
                scan += 2;

                // scan starts at strStart + 2 and gains 8 per round, so a full match stops after
                // 32 rounds at strStart + 258, exactly MAX_MATCH.
                while (this.window[++scan] == this.window[++p2] &&
                        this.window[++scan] == this.window[++p2] &&
                        this.window[++scan] == this.window[++p2] &&
                        this.window[++scan] == this.window[++p2] &&
                        this.window[++scan] == this.window[++p2] &&
                        this.window[++scan] == this.window[++p2] &&
                        this.window[++scan] == this.window[++p2] &&
                        this.window[++scan] == this.window[++p2] &&
                        scan < scanMax) {
                }

                // scan stops on the first mismatching byte or near scanMax, so scan - strStart is
                // the candidate length; e.g. strStart 100 and scan 106 give 6.
                if (scan > strEnd) {
                    this.matchStart = match;
                    strEnd = scan;
                    intBestLength = scan - this.strStart;
                    if (intBestLength >= niceLen) {
                        break;
                    }
                    strEndB = this.window[strEnd - 1];
                    strEndA = this.window[strEnd];

                }
                // The next candidate is compared from strStart again.
                scan = this.strStart;
            }

        }
        // Steps to the next older position with the same hash, read as unsigned. The walk ends on
        // a too-distant position or when the step budget runs out.
        while ((match = prev[match & WMASK] & 0xFFFF) > strMin
                && --chainLength != 0);

        // Bytes past lookahead are old window contents, not input, so a match may not claim them.
        this.matchLength = Math.min(intBestLength, this.lookahead);
        // A candidate that the lookahead cap cuts to two bytes therefore counts as no match.
        return this.matchLength >= MIN_MATCH;
    }

    /**
     * Sets the input data to be compressed.
     *
     * @param buffer the input data
     * @param offset the start of the data in buffer
     * @param length the number of bytes to compress
     */
    final void setInput(byte[] buffer, int offset, int length) {
        // The array is held by reference, and later deflate calls read from it, so the caller must
        // leave it unchanged until needsInput returns true.
        this.inputBuffer = buffer;
        this.inputPos = offset;
        this.inputEnd = offset + length;
    }

    /**
     * Checks whether all input data has been consumed
     *
     * @return true if and only if no input data is left
     */
    final boolean needsInput() {
        // True once every byte passed to setInput has been copied into the window; the window may
        // still hold lookahead that is not yet compressed.
        if (this.inputEnd == this.inputPos) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The core compression routine
     * Compression method: (stored, fast, slow)
     *
     * @param flush  write out pending data once all input is consumed
     * @param finish mark the written block as the last one
     * @return true if more work can be done
     */
    final boolean deflate(boolean flush, boolean finish) {
        boolean processed = false;
        // The loop repeats until the encoder has put output into pending or the function reports
        // no more work, so a call can consume much input without returning.
        do {
            // Slide the window when strStart gets close to its end
            if (this.strStart >= (WSIZE + MAX_DIST)) {
                // Sliding at WSIZE + MAX_DIST (65274) leaves at least MIN_LOOKAHEAD bytes of room:
                // 65536 - 65274 = 262.
                this.slideWindow();
            }

            // The window is topped up to MIN_LOOKAHEAD (262 = MAX_MATCH + MIN_MATCH + 1), enough
            // for a full-length match plus the next hash.
            while (this.lookahead < MIN_LOOKAHEAD && this.inputPos < this.inputEnd) {
                // Free space at the end of the window, capped below by what the caller has left.
                int more = this.window.length - this.lookahead - this.strStart;
                if (more > this.inputEnd - this.inputPos) {
                    more = this.inputEnd - this.inputPos;
                }
                System.arraycopy(/*src*/this.inputBuffer,
                        /*srcOffset*/this.inputPos,
                        /*dest*/this.window,
                        /*destOffset*/this.strStart + this.lookahead,
                        /*count*/more);

                // The checksum covers exactly the bytes copied in, so it is an Adler-32 of the
                // uncompressed input.
                this.checksum.update(this.inputBuffer, this.inputPos, more);
                this.inputPos += more;
                this.lookahead += more;
            }
            // The hash is reseeded from strStart on every round; initHash needs two valid bytes
            // there.
            if (this.lookahead >= MIN_MATCH) {
                this.initHash();
            }

            // A flush takes effect only once all input has been copied into the window.
            boolean canFlush = flush && this.inputPos == this.inputEnd;

            switch (this.compressionFunction) {
                case STORED: {
                    if ((!canFlush || !finish && this.strStart == this.blockStart) && this.lookahead == 0) {
                        // Nothing to store, and no flush requested or nothing new since the last
                        // block; only the finish writes an empty (last) block
                        processed = false;
                    } else {
                        // Stored mode takes all the lookahead at once; no hashing or matching is
                        // done.
                        this.strStart += this.lookahead;
                        this.lookahead = 0;

                        // With blockStart below WSIZE, the block must go out before it reaches
                        // MAX_DIST bytes. Otherwise strStart reaches WSIZE + MAX_DIST, and the
                        // slide drops the block's first bytes.
                        int stored_len = this.strStart - this.blockStart;
                        // Bytes keep collecting while no flush is pending, the block is under
                        // STORED_BLOCK_SIZE, and it stays inside the window.
                        if ((stored_len < STORED_BLOCK_SIZE && (this.blockStart >= WSIZE || stored_len < MAX_DIST) && !canFlush)) {
                            // The block is not full yet and still fits in the window,
                            // so wait for more input.
                            processed = true;
                        } else {
                            boolean lastBlock = finish;
                            // A block never exceeds 65531 bytes; e.g. a 70000-byte run is written
                            // as 65531 now and the remaining 4469 on a later round.
                            if (stored_len > STORED_BLOCK_SIZE) {
                                // Write a full block now; the rest follows later
                                stored_len = STORED_BLOCK_SIZE;
                                lastBlock = false;
                            }
                            this.huffman.writeStored(this.window, this.blockStart, stored_len, lastBlock);
                            this.blockStart += stored_len;
                            // After a non-final block, the loop runs again to write what is left.
                            processed = !lastBlock;
                        }
                    }
                    break;
                }
                case FAST: {
                    // Without a flush, symbols are produced only with full lookahead, so
                    // longestMatch and insertString never read past the input.
                    if (this.lookahead >= MIN_LOOKAHEAD || canFlush) {
                        while (true) {
                            if (this.lookahead < MIN_LOOKAHEAD && !canFlush) {
                                processed = true;
                                break;
                            }
                            if (this.lookahead == 0) {
                                // We are flushing everything
                                this.huffman.writeBlock(this.window, this.blockStart, this.strStart - this.blockStart, finish);
                                this.blockStart = this.strStart;
                                processed = false;
                                break;
                            }

                            if (this.strStart > (WSIZE + MAX_DIST)) {
                                this.slideWindow();
                            }

                            int matchHead;
                            // insertString runs whenever lookahead >= MIN_MATCH, so every position
                            // enters the hash chains even when no match is tried.
                            if (this.lookahead >= MIN_MATCH &&
                                    (matchHead = this.insertString()) != 0 &&
                                    this.strategy != STRATEGY_HUFFMAN &&
                                    (this.strStart - matchHead) <= MAX_DIST &&
                                    this.longestMatch(matchHead)) {

                                // The distance runs back from strStart; e.g. a match at 900 for
                                // strStart 1000 gives 100.
                                this.huffman.addMatch(this.strStart - this.matchStart, this.matchLength);
                                // Update the lookahead and strStart
                                this.lookahead -= this.matchLength;

                                // Insert new strings in the hash table only if the match length
                                // is not too large. This saves time but degrades compression.
                                if (this.matchLength <= this.maxLazyMatch &&
                                        this.lookahead >= MIN_MATCH) {

                                    // Hashes each byte the match covers, then steps past it; e.g.
                                    // length 4 at 100 inserts 101, 102 and 103 and leaves strStart
                                    // at 104.
                                    while (--this.matchLength > 0) {
                                        ++this.strStart;
                                        this.insertString();
                                    }
                                    ++this.strStart;
                                } else {
                                    // Long matches skip insertion, so the rolling hash is reseeded
                                    // at the new position.
                                    this.strStart += this.matchLength;
                                    // initHash reads only two bytes, so MIN_MATCH - 1 bytes of
                                    // lookahead are enough here.
                                    if (this.lookahead >= MIN_MATCH - 1) {
                                        this.initHash();
                                    }
                                }
                                // Resetting to 2 tells the next longestMatch that there is no best
                                // match yet.
                                this.matchLength = MIN_MATCH - 1;
                            } else {
                                // No match found
                                this.huffman.addLiteral(this.window[this.strStart] & 0xff);
                                ++this.strStart;
                                --this.lookahead;
                            }

                            // When the encoder's symbol buffer is full, after a literal or a match,
                            // the block is written. It is the last block only when finishing with
                            // no lookahead left.
                            if (this.huffman.isFull()) {
                                boolean flushFlag = finish && this.lookahead == 0;
                                this.huffman.writeBlock(this.window, this.blockStart, this.strStart - this.blockStart, flushFlag);
                                this.blockStart = this.strStart;
                                processed = !flushFlag;
                                break;
                            }
                        }
                    } else {
                        processed = false;
                    }

                    break;
                }
                case SLOW: {
                    if (this.lookahead >= MIN_LOOKAHEAD || canFlush) {
                        while (true) {
                            if (this.lookahead < MIN_LOOKAHEAD && !canFlush) {
                                processed = true;
                                break;
                            }
                            if (this.lookahead == 0) {
                                if (this.prevAvailable) {
                                    this.huffman.addLiteral(this.window[this.strStart - 1] & 0xff);
                                }
                                this.prevAvailable = false;

                                // We are flushing everything
                                this.huffman.writeBlock(this.window, this.blockStart, this.strStart - this.blockStart, finish);
                                this.blockStart = this.strStart;

                                processed = false;
                                break;
                            }

                            if (this.strStart >= (WSIZE + MAX_DIST)) {
                                this.slideWindow();
                            }

                            // Remember the previous match for lazy evaluation
                            int prevMatchStart = this.matchStart;
                            // A matchLength of 2 here means no match was kept at strStart - 1.
                            int prevMatchLength = this.matchLength;

                            // The lazy scheme tries a match at strStart, then decides whether the
                            // match found at strStart - 1 on the previous round was better.
                            if (this.lookahead >= MIN_MATCH) {
                                int matchHead = this.insertString();

                                if (this.strategy != STRATEGY_HUFFMAN &&
                                        matchHead != 0 && this.strStart - matchHead <= MAX_DIST &&
                                        this.longestMatch(matchHead)) {
                                    // longestMatch sets matchStart and matchLength
                                    // Discard match if too small and too far away
                                    if (this.matchLength <= 5 &&
                                            (this.strategy == STRATEGY_FILTERED || (this.matchLength == MIN_MATCH &&
                                                    this.strStart - this.matchStart > 4096))) {
                                        // With the default strategy, only a 3-byte match more than
                                        // 4096 bytes back is dropped; e.g. distance 5000 is
                                        // dropped and distance 4000 kept.
                                        this.matchLength = MIN_MATCH - 1;
                                    }
                                }
                            }

                            // Previous match was better
                            if ((prevMatchLength >= MIN_MATCH) && (this.matchLength <= prevMatchLength)) {
                                // Ties go to the earlier match. It began at strStart - 1, so its
                                // distance is measured from there.
                                this.huffman.addMatch(this.strStart - 1 - prevMatchStart, prevMatchLength);
                                // strStart already sits one byte into the match, so L - 2 more
                                // bytes are inserted before the final step; e.g. L = 5 from 100:
                                // the loop inserts 102, 103 and 104, then strStart ends at 105.
                                prevMatchLength -= 2;
                                do {
                                    ++this.strStart;
                                    --this.lookahead;
                                    // Insertion stops when fewer than three bytes remain, because
                                    // the hash would read past the input.
                                    if (this.lookahead >= MIN_MATCH) {
                                        this.insertString();
                                    }
                                } while (--prevMatchLength > 0);
                                ++this.strStart;
                                --this.lookahead;
                                // The match consumed the pending byte, so no literal is left
                                // waiting.
                                this.prevAvailable = false;
                                this.matchLength = MIN_MATCH - 1;
                            } else {
                                // The byte at strStart - 1 had no better match, so it goes out as
                                // a literal. The current byte then becomes pending.
                                if (this.prevAvailable) {
                                    this.huffman.addLiteral(this.window[this.strStart - 1] & 0xff);
                                }
                                // The byte now at strStart - 1 waits; the next round decides
                                // whether it starts a match or goes out as a literal.
                                this.prevAvailable = true;
                                ++this.strStart;
                                --this.lookahead;
                            }
                            if (this.huffman.isFull()) {
                                int len = this.strStart - this.blockStart;
                                // The pending byte at strStart - 1 has not been emitted, so it
                                // stays out of this block and opens the next one.
                                if (this.prevAvailable) {
                                    len--;
                                }
                                // The block is final only if nothing is waiting: no lookahead and
                                // no pending literal.
                                boolean lastBlock = (finish && this.lookahead == 0 && !this.prevAvailable);
                                this.huffman.writeBlock(this.window, this.blockStart, len, lastBlock);
                                // blockStart advances by len, so a held-back pending byte falls
                                // inside the next block.
                                this.blockStart += len;
                                processed = !lastBlock;
                                break;
                            }
                        }
                    } else {
                        processed = false;
                    }
                    break;

                }
                default: {
                    break;
                }
            }
        }
        while (this.pending.isEmpty() && processed);

        // True means the caller should call again; false means nothing more can be done without
        // new input, a flush or a finish.
        return processed;
    }
}
