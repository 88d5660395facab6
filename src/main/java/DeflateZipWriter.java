/*
 * Writes a zip archive to a file opened through the Connector file API. It deflates each entry
 * with its own encoder or stores it, and it can copy an already compressed entry from another
 * archive. Callers open an entry, write its bytes and close it; openEntry and addRawEntry close
 * any open entry first, and finish writes the central directory from the collected entries and
 * closes the file. Entry bytes pass through CRC-32 into a 1324-byte input buffer, where compress
 * finds matches against a 32 KB sliding window indexed by four hash chains and records literals
 * and matches in a symbol buffer. flushBlock turns that buffer into a deflate block with Huffman
 * tables built from the counted frequencies. All output passes through one 32 KB buffer whose
 * running total gives every header offset, and I/O errors reach the caller as unchecked rethrows
 * of the original exception.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * One instance writes one archive; after finish it drops its buffers and cannot be used again.
 */
public final class DeflateZipWriter {
    // CRC-32 lookup table
    private static final int[] crcTable = new int[256];

    static {
        // Entry i is the value left after shifting i right eight times, xoring in the constant
        // whenever the bit shifted out is one, so updateCrc can process a whole byte per lookup.
        for(int i = 0; i < 256; i++) {
            int c = i;
            int k = 8;

            while(--k >= 0) {
                if ((c & 1) != 0) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }

            crcTable[i] = c;
        }

    }

    /**
     * Continues a CRC-32 over len bytes of buf from off. The value is inverted on entry and exit,
     * so a caller starts from 0 and passes each result back in: updating with "ab" and then "c"
     * gives the same value as one call over "abc".
     */
    private static int updateCrc(int crc, byte[] buf, int off, int len) {
        int c = ~crc;
        int[] table = crcTable;

        while(--len >= 0) {
            c = table[(c ^ buf[off++]) & 255] ^ c >>> 8;
        }

        return ~c;
    }

    /**
     * Set true by the constructor; when false, closeEntry ends the stream with the CRC and size
     * and calls finish instead of writing zip records.
     */
    private boolean writeCentralDir;
    private FileConnection file;
    private OutputStream out;
    private byte[] outBuf;
    /**
     * outCount counts bytes waiting in outBuf; bytesOut counts every byte written since the start,
     * flushed or not, and is the offset recorded in headers.
     */
    private int outCount;
    private int bytesOut;
    private Vector entries;
    private PathText currentEntry;
    /**
     * Running CRC-32 of the current entry's uncompressed bytes, restarted at 0 by openEntry.
     */
    private int crc;
    private int method;
    private int uncompressedSize;
    /**
     * Value of bytesOut just after the local header, so the compressed size is bytesOut minus this
     * at close.
     */
    private int entryStart;
    /**
     * Element 0 holds pending output bits, lowest first; element 1 counts them and stays below 8
     * between writeBits calls.
     */
    private int[] bitBuf;
    /**
     * Uncompressed bytes from write; inputStart marks the first byte compress has not consumed and
     * inputCount the end of valid data.
     */
    private byte[] inputBuf;
    private int inputCount;
    private int inputStart;
    /**
     * Bit-reversed codes and lengths of the current block, set by flushBlock; they are still
     * needed to write that block's end-of-block symbol when the next block starts or the entry
     * closes.
     */
    private int[] litLenCodes;
    private byte[] litLenLengths;
    private int[] distCodes;
    private byte[] distCodeLengths;
    /**
     * Zero until the first block header of an entry is written; reset clears it so the first
     * flushBlock writes no end-of-block.
     */
    private int blockOpen;
    private boolean finalBlock;
    /**
     * Deflate block type written in each header: 1 selects the fixed tables, 2 dynamic tables
     * built from the frequencies.
     */
    private int strategy;
    private int[] litLenFreq;
    private int[] distFreq;
    /**
     * Encoded literals and matches of the open block, replayed by flushBlock once its tables are
     * known; symbolCount is the next free slot.
     */
    private byte[] symbolBuf;
    private int symbolCount;
    private boolean matchEnabled;
    /**
     * Chain i indexes positions in quarter i of window by the three bytes starting there; reset
     * fills four of the five slots.
     */
    private HashChain[] hashChains = new HashChain[5];
    /**
     * The last 32768 consumed input bytes, written circularly at windowPos.
     */
    private byte[] window;
    private int windowPos;
    // pairs of (extra bits, base length) per length code
    static final int[] lengthTable = new int[]{0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2, 31, 3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115, 5, 131, 5, 163, 5, 195, 5, 227, 0, 258};
    // pairs of (extra bits, base distance) per distance code
    static final int[] distanceTable;

    static {
        int[] table = new int[60];

        table[0] = 0;
        table[1] = 1;
        table[2] = 0;
        table[3] = 2;
        table[4] = 0;
        table[5] = 3;
        table[6] = 0;
        table[7] = 4;
        table[8] = 1;
        table[9] = 5;
        table[10] = 1;
        table[11] = 7;
        table[12] = 2;
        table[13] = 9;
        table[14] = 2;
        table[15] = 13;
        table[16] = 3;
        table[17] = 17;
        table[18] = 3;
        table[19] = 25;
        table[20] = 4;
        table[21] = 33;
        table[22] = 4;
        table[23] = 49;
        table[24] = 5;
        table[25] = 65;
        table[26] = 5;
        table[27] = 97;
        table[28] = 6;
        table[29] = 129;
        table[30] = 6;
        table[31] = 193;
        table[32] = 7;
        table[33] = 257;
        table[34] = 7;
        table[35] = 385;
        table[36] = 8;
        table[37] = 513;
        table[38] = 8;
        table[39] = 769;
        table[40] = 9;
        table[41] = 1025;
        table[42] = 9;
        table[43] = 1537;
        table[44] = 10;
        table[45] = 2049;
        table[46] = 10;
        table[47] = 3073;
        table[48] = 11;
        table[49] = 4097;
        table[50] = 11;
        table[51] = 6145;
        table[52] = 12;
        table[53] = 8193;
        table[54] = 12;
        table[55] = 12289;
        table[56] = 13;
        table[57] = 16385;
        table[58] = 13;
        table[59] = 24577;
        // Bases ascend, which searchCode relies on when it scans for the last base not above a
        // value.
        distanceTable = table;
    }

    /**
     * Opens filename for writing and empties it, creating it when truncation throws. Any failure
     * closes the connection and ends in an IOException, so a constructed writer always holds an
     * open output stream. Method 8 selects deflate for entries added through openEntry.
     */
    public DeflateZipWriter(String filename) throws IOException {
        FileConnection file = null;
        boolean ready = false;

        try {
            if ((file = (FileConnection) Connector.open(filename, Connector.WRITE)) != null) {
                try {
                    // Cuts an existing file to zero length so no old bytes follow the archive.
                    file.truncate(0L);
                    ready = true;
                } catch (Throwable e) {
                    try {
                        // Reached when truncation throws, for example on a file that does not
                        // exist yet.
                        file.create();
                        ready = true;
                    } catch (Throwable ignored) {
                    }
                }

                if (ready) {
                    this.file = file;
                    out = file.openOutputStream();
                    this.outBuf = new byte[32768];
                    outCount = 0;
                    bytesOut = 0;
                    this.method = 8;
                    this.writeCentralDir = true;
                    this.entries = new Vector();
                    this.currentEntry = null;
                    this.bitBuf = new int[2];
                    this.inputBuf = new byte[1324];
                    this.litLenFreq = new int[286];
                    this.distFreq = new int[30];
                    this.window = new byte[32768];
                    this.matchEnabled = true;
                    this.symbolBuf = new byte[8192];
                    this.reset();
                } else {
                    file.close();
                }
            }
        } catch (Throwable e) {
            ready = false;
            if (file != null) {
                try {
                    file.close();
                } catch (Throwable ignored) {
                }
            }
        }

        if (!ready) {
            throw new IOException();
        }
    }

    /**
     * Prepares the compressor for a new entry. Blocks become dynamic and no block header has been
     * written yet. The four hash chains are replaced by empty ones of 2048, so no match can point
     * into earlier data.
     */
    private void reset() {
        this.strategy = 2;
        this.blockOpen = 0;

        for(int i = 0; i < 4; i++) {
            this.hashChains[i] = new HashChain(2048);
        }

        this.finalBlock = false;
    }

    /**
     * Turns input bytes into literals and matches. Without isFinal it stops 300 bytes short of
     * inputCount, leaving room ahead for a match of up to 258 bytes plus the three bytes hashed at
     * each position. inputStart then marks where the next call resumes, which can lie past the
     * stop point by up to one match.
     */
    private void compress(boolean isFinal) {
        // Moves the unconsumed tail to the front so write can append new data after it.
        if (this.inputStart != 0) {
            System.arraycopy(this.inputBuf, this.inputStart, this.inputBuf, 0, this.inputCount - this.inputStart);
            this.inputCount -= this.inputStart;
            this.inputStart = 0;
        }

        int limit;
        if (isFinal) {
            limit = this.inputCount;
        } else {
            limit = this.inputCount - 300;
        }

        int inputPos = 0;
        int[] best = new int[2];
        // longest match kept from earlier positions; a longer new match is stored here and a literal is emitted
        int[] candidate = new int[2];
        int matchLen;

        for(; inputPos < limit; inputPos += matchLen) {
            matchLen = 1;
            int distance = 0;
            // A match needs three bytes at the position to form the hash key.
            if (this.matchEnabled && inputPos < limit - 2) {
                int pos = inputPos;
                int[] chainMatch = new int[2];
                best[1] = 0;

                // All four quarters of the window are searched, and the longest match over all of
                // them is kept in best.
                for(int i = 0; i < 4; i++) {
                    Node node;
                    // The key packs the three bytes into 24 bits, each shifted from signed to
                    // 0..255 by adding 128.
                    if ((node = hashChains[i].get(128 + this.inputBuf[pos] << 16 | 128 + this.inputBuf[pos + 1] << 8 | 128 + this.inputBuf[pos + 2])) != null && node.count != 0) {
                        int bestLen = 0;
                        int offset = pos;
                        int possibleBest = 0;

                        // Walks the chain from the last stored position back, stopping early on a
                        // full 258-byte match.
                        for(int j = node.count - 1; j >= 0; --j) {
                            // the first three bytes match through the hash key
                            int len = 3;

                            int dataIdx;
                            for(; len < 258 && offset + len < this.inputBuf.length; ++len) {
                                // Byte len of the match is read at start plus len modulo the
                                // distance, so a match longer than its distance repeats the last
                                // distance bytes. With distance 1, every compared byte is the one
                                // just before windowPos. The second branch handles a start that
                                // lies after windowPos because the window wrapped.
                                if (node.data[j] < this.windowPos) {
                                    dataIdx = (node.data[j] + len % (this.windowPos - node.data[j])) % this.window.length;
                                } else {
                                    dataIdx = (node.data[j] + len % (this.windowPos + this.window.length - node.data[j])) % this.window.length;
                                }

                                if (this.inputBuf[offset + len] != this.window[dataIdx]) {
                                    break;
                                }
                            }

                            if (len > bestLen) {
                                bestLen = len;
                                possibleBest = j;
                                if (len == 258) {
                                    break;
                                }
                            }
                        }

                        // Distance back from windowPos with wraparound: windowPos 5 and stored
                        // position 32760 give (5 - 32760 + 32768) % 32768 = 13.
                        chainMatch[0] = (this.windowPos - node.data[possibleBest] + this.window.length) % this.window.length;
                        chainMatch[1] = bestLen;
                        if (chainMatch[1] > best[1]) {
                            best[0] = chainMatch[0];
                            best[1] = chainMatch[1];
                        }
                    }
                }

                if (best[1] != 0) {
                    if (best[1] > candidate[1]) {
                        candidate[0] = best[0];
                        candidate[1] = best[1];
                    } else {
                        distance = best[0];
                        matchLen = best[1];
                    }
                }
            }

            if (isFinal && limit - inputPos < matchLen) {
                matchLen = limit - inputPos;
            }

            // Runs shorter than three bytes are coded as a literal. matchLen 20 maps to length
            // code 12 (base 19), symbol 269 and extra value 1 in two bits.
            if (matchLen > 2) {
                int lengthCode = searchCode(lengthTable, matchLen);
                int lenSymbol = 257 + lengthCode;
                byte lenExtra = (byte)(matchLen - lengthTable[(lengthCode << 1) + 1]);
                // Distance 100 maps to code 13 with base 97 and extra value 3 in five bits.
                int distCode = searchCode(distanceTable, distance);
                int distExtra = distance - distanceTable[(distCode << 1) + 1];
                // With a symbol buffer the match is recorded and counted for the block's tables;
                // otherwise it is written at once with the current codes.
                if (this.symbolBuf.length != 0) {
                    // a match is stored as 0xFF, length symbol - 255, length extra, distance code, 3 bytes distance extra
                    this.symbolBuf[this.symbolCount] = -1;
                    this.symbolBuf[this.symbolCount + 1] = (byte)(lenSymbol - 255);
                    this.symbolBuf[this.symbolCount + 2] = lenExtra;
                    this.symbolBuf[this.symbolCount + 3] = (byte)distCode;
                    this.symbolBuf[this.symbolCount + 4] = (byte)distExtra;
                    this.symbolBuf[this.symbolCount + 5] = (byte)(distExtra >> 8);
                    this.symbolBuf[this.symbolCount + 6] = (byte)(distExtra >> 16);
                    // Six here plus the shared increment below make each match record seven bytes.
                    this.symbolCount += 6;
                    ++this.litLenFreq[lenSymbol];
                    ++this.distFreq[distCode];
                } else {
                    this.writeBits(this.litLenCodes[lenSymbol], this.litLenLengths[lenSymbol]);
                    this.writeBits(lenExtra, (byte)lengthTable[2 * (lenSymbol - 257)]);
                    this.writeBits(this.distCodes[distCode], this.distCodeLengths[distCode]);
                    this.writeBits(distExtra, (byte)distanceTable[distCode << 1]);
                }
            } else {
                // Adding 256 and masking turns the signed byte into 0..255.
                int literal = this.inputBuf[inputPos] + 256 & 255;
                if (this.symbolBuf.length != 0) {
                    ++this.litLenFreq[literal];
                    this.symbolBuf[this.symbolCount] = (byte)literal;
                    // a literal 0xFF is escaped by a following zero
                    if (literal == 255) {
                        ++this.symbolCount;
                        this.symbolBuf[this.symbolCount] = 0;
                    }
                } else {
                    this.writeBits(this.litLenCodes[literal], this.litLenLengths[literal]);
                }
            }

            if (this.symbolBuf.length != 0) {
                ++this.symbolCount;
                // Keeps room for one more seven-byte match record before the next symbol is
                // stored.
                if (this.symbolCount + 8 > this.symbolBuf.length) {
                    this.flushBlock();
                }
            }

            // Each consumed byte enters the window and the chain for its quarter, keyed by it and
            // the next two input bytes; positions run up to 32767, so they fit in a short.
            if (this.matchEnabled) {
                for(int offset = 0; offset < matchLen; ++offset) {
                    window[windowPos] = this.inputBuf[inputPos + offset];
                    hashChains[windowPos / (window.length / 4)].put(128 + this.inputBuf[inputPos + offset] << 16 | 128 + this.inputBuf[inputPos + offset + 1] << 8 | 128 + this.inputBuf[inputPos + offset + 2], (short)this.windowPos);
                    ++this.windowPos;
                    // each chain covers a quarter of the window; the next quarter is cleared before reuse
                    if (this.windowPos % (this.window.length / 4) == 0) {
                        // When windowPos reaches 8192, chain 1 is emptied; at 32768 it wraps to 0
                        // and chain 0 is emptied.
                        if (this.windowPos == this.window.length) {
                            this.windowPos = 0;
                        }

                        this.hashChains[this.windowPos / (this.window.length / 4) % 4].clear();
                    }
                }
            }
        }

        // May exceed limit when the last match ran past it; the next call shifts from here.
        this.inputStart = inputPos;
    }

    /**
     * Ends the previous block and writes the header and symbols of the next one from symbolBuf.
     * The previous end-of-block must use that block's codes, so it goes out before the tables are
     * replaced. For dynamic blocks it builds literal/length and distance tables from the counts
     * and sends them run-length coded under a third table of code-length codes. It then clears the
     * counts, and the new block's own end-of-block comes from the next call or from closeEntry.
     */
    private void flushBlock() {
        if (this.blockOpen == 0) {
            this.blockOpen = 4;
        } else {
            this.writeBits(this.litLenCodes[256], this.litLenLengths[256]);
        }

        // One header bit marks the last block, then two bits give the block type.
        if (this.finalBlock) {
            this.writeBits(1, (byte)1);
        } else {
            this.writeBits(0, (byte)1);
        }

        this.writeBits(this.strategy, (byte)2);
        this.litLenCodes = new int[286];
        this.litLenLengths = new byte[286];
        this.distCodes = new int[30];
        this.distCodeLengths = new byte[30];
        int i;
        if (this.strategy == 1) {
            initFixedTrees(this.litLenCodes, this.litLenLengths, this.distCodes, this.distCodeLengths);
        } else if (this.strategy == 2) {
            // At least two distance codes get a length, since buildLengths leaves a single used
            // symbol at length 0.
            for(i = 0; i < 2; ++i) {
                if (this.distFreq[i] == 0) {
                    this.distFreq[i] = 1;
                }
            }

            // End-of-block needs a code in every block.
            this.litLenFreq[256] = 1;
            buildLengths(this.litLenFreq, this.litLenLengths, 15);
            canonicalCodes(this.litLenCodes, this.litLenLengths);
            // Reversed because writeBits sends the lowest bit first while Huffman codes start with
            // their highest bit.
            reverseCodes(this.litLenCodes, this.litLenLengths);
            buildLengths(this.distFreq, this.distCodeLengths, 15);
            canonicalCodes(this.distCodes, this.distCodeLengths);
            reverseCodes(this.distCodes, this.distCodeLengths);
            int hlit;
            // Trailing unused lengths are dropped; the header stores hlit - 257 and hdist - 1.
            for(hlit = this.litLenLengths.length - 1; this.litLenLengths[hlit] == 0 && hlit > 29; --hlit) {
            }

            ++hlit;

            int hdist;
            for(hdist = this.distCodeLengths.length - 1; this.distCodeLengths[hdist] == 0 && hdist > 0; --hdist) {
            }

            ++hdist;
            // Both length lists are run-length coded as one sequence.
            byte[] codeLengths = new byte[hlit + hdist];
            int index = 0;

            for(i = 0; i < hlit; ++i) {
                codeLengths[index] = this.litLenLengths[i];
                ++index;
            }

            for(i = 0; i < hdist; ++i) {
                codeLengths[index] = this.distCodeLengths[i];
                ++index;
            }

            // Order in which the code-length code lengths are sent, fixed by the deflate format.
            int[] codeLengthOrder = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
            byte[] rle = new byte[hlit + hdist];
            int rleIdx = 0;
            int[] freq = new int[19];

            int j;
            for(i = 0; i < codeLengths.length; ++i) {
                // A run needs four equal lengths: the first is sent as itself and the rest by a
                // repeat code.
                if (i + 3 < codeLengths.length && codeLengths[i] == codeLengths[i + 1] && codeLengths[i] == codeLengths[i + 2] && codeLengths[i] == codeLengths[i + 3]) {
                    if (codeLengths[i] == 0) {
                        rle[rleIdx] = 0;

                        // j counts the whole run, capped at 138. Code 17 repeats zero 3 to 10
                        // times (extra j - 4) and code 18 repeats it 11 to 138 times (extra j -
                        // 12). A run of five zeros becomes 0, then 17 with extra 1 for four more.
                        for(j = 4; i + j < codeLengths.length && codeLengths[i] == codeLengths[i + j] && j < 139; ++j) {
                        }

                        if (j < 12) {
                            rle[rleIdx + 1] = 17;
                            rle[rleIdx + 2] = (byte)(j - 3 - 1);
                        } else {
                            rle[rleIdx + 1] = 18;
                            rle[rleIdx + 2] = (byte)(j - 11 - 1);
                        }

                        i += j - 1;
                    } else {
                        // Code 16 repeats the previous length 3 to 6 times, so the run is capped
                        // at 7 with extra j - 4: seven 8s become 8, then 16 with extra 3.
                        rle[rleIdx] = codeLengths[i];
                        rle[rleIdx + 1] = 16;

                        for(j = 4; i + j < codeLengths.length && codeLengths[i] == codeLengths[i + j] && j < 7; ++j) {
                        }

                        rle[rleIdx + 2] = (byte)(j - 4);
                        i += j - 1;
                    }

                    // A run takes three rle slots: the value, the repeat code and its extra. Only
                    // the first two are codes and are counted.
                    ++freq[rle[rleIdx]];
                    ++freq[rle[rleIdx + 1]];
                    rleIdx += 2;
                } else {
                    rle[rleIdx] = codeLengths[i];
                    ++freq[rle[rleIdx]];
                }

                ++rleIdx;
            }

            byte[] lengthCode = new byte[19];
            int[] code = new int[19];
            // Code-length codes are limited to 7 bits because their lengths are sent in three bits
            // each.
            buildLengths(freq, lengthCode, 7);
            canonicalCodes(code, lengthCode);
            reverseCodes(code, lengthCode);
            this.writeBits(hlit - 257, (byte)5);
            this.writeBits(hdist - 1, (byte)5);

            // Trailing zero lengths in send order are dropped; the count kept, minus 4, fills four
            // bits.
            for(i = 18; lengthCode[codeLengthOrder[i]] == 0 && i > 0; --i) {
            }

            ++i;
            this.writeBits(i - 4, (byte)4);

            for(j = 0; j < i; ++j) {
                this.writeBits(lengthCode[codeLengthOrder[j]], (byte)3);
            }

            // Each repeat code above 15 is followed by its extra value in 2, 3 or 7 bits, read
            // from the next rle slot, which is then skipped.
            for(i = 0; i < rleIdx; ++i) {
                this.writeBits(code[rle[i]], lengthCode[rle[i]]);
                if (rle[i] > 15) {
                    switch(rle[i]) {
                        default:
                            this.writeBits(rle[i + 1], (byte)7);
                            ++i;
                            break;
                        case 17:
                            this.writeBits(rle[i + 1], (byte)3);
                            ++i;
                            break;
                        case 16:
                            this.writeBits(rle[i + 1], (byte)2);
                            ++i;
                    }
                }
            }

            // Counts start from zero for the next block.
            for(i = 0; i < 286; ++i) {
                this.litLenFreq[i] = 0;
            }

            for(i = 0; i < 30; ++i) {
                this.distFreq[i] = 0;
            }
        }

        // Replays the stored symbols with the new codes, decoding the 0xFF escape.
        for(i = 0; i < this.symbolCount; ++i) {
            int symbol = this.symbolBuf[i];
            if (symbol < 0) {
                symbol += 256;
            }

            if (symbol != 255) {
                this.writeBits(this.litLenCodes[symbol], this.litLenLengths[symbol]);
            } else if (symbol == 255) {
                ++i;
                if (this.symbolBuf[i] == 0) {
                    this.writeBits(this.litLenCodes[255], this.litLenLengths[255]);
                } else {
                    if (this.symbolBuf[i] <= 0) {
                        throw sneakyThrow(new IOException("illegal code decoded"));
                    }

                    // Stored as length symbol minus 255, so a stored 14 is symbol 269.
                    int l = 255 + this.symbolBuf[i];
                    ++i;
                    byte lExtra = this.symbolBuf[i];
                    ++i;
                    byte d = this.symbolBuf[i];
                    ++i;
                    int dExtra = this.symbolBuf[i] + 256 & 255 | (this.symbolBuf[i + 1] + 256 & 255) << 8 | (this.symbolBuf[i + 2] + 256 & 255) << 16;
                    // The seven-byte record ends here; the decrement offsets the loop increment so
                    // the next record starts on its first byte.
                    i += 3;
                    this.writeBits(this.litLenCodes[l], this.litLenLengths[l]);
                    this.writeBits(lExtra, (byte)lengthTable[2 * (l - 257)]);
                    this.writeBits(this.distCodes[d], this.distCodeLengths[d]);
                    this.writeBits(dExtra, (byte)distanceTable[d << 1]);
                    --i;
                }
            }
        }

        this.symbolCount = 0;
    }

    /**
     * Appends the low nBits of data after the pending bits and emits every completed byte, low
     * bits first. Writing 3 bits with 6 pending gives 9 bits: one byte goes out and 1 bit stays
     * pending.
     */
    private void writeBits(int data, byte nBits) {
        int bits = this.bitBuf[0];
        int nb = this.bitBuf[1];
        // Clears the slot for the new bits before they are merged in.
        bits &= ~((1 << nBits) - 1 << nb);
        bits |= data << nb;

        for(nb += nBits; nb >= 8; nb -= 8) {
            if (this.outBuf.length < this.outCount + 1) {
                this.flushOutput();
            }

            ++this.bytesOut;
            this.outBuf[this.outCount++] = (byte)bits;
            bits >>>= 8;
        }

        this.bitBuf[0] = bits;
        this.bitBuf[1] = nb;
    }

    /**
     * Returns the index of the last (extra, base) pair whose base is not above number, scanning
     * from the smallest; a number below the first base gives -1.
     */
    private static int searchCode(int[] table, int number) {
        int i;
        for(i = 0; i < table.length >> 1 && number >= table[(i << 1) + 1]; ++i) {
        }

        return i - 1;
    }

    /**
     * Assigns canonical Huffman codes from lengths. Codes of one length are consecutive in symbol
     * order, and each length starts after the codes of the shorter lengths, doubled. Lengths 2, 1,
     * 3, 3 give codes 10, 0, 110, 111, and a length of 0 leaves the symbol's code untouched.
     */
    static void canonicalCodes(int[] codes, byte[] codeLengths) {
        int maxBits = 0;

        for(int i = 0; i < codeLengths.length; ++i) {
            byte length = codeLengths[i];
            maxBits = maxBits > length ? maxBits : length;
        }

        ++maxBits;
        short[] bitLengthCount = new short[maxBits];

        for(int i = 0; i < codeLengths.length; ++i) {
            ++bitLengthCount[codeLengths[i]];
        }

        int code = 0;
        int[] nextCode = new int[maxBits];
        // Unused symbols must not take code space.
        bitLengthCount[0] = 0;

        for(int bits = 1; bits < maxBits; ++bits) {
            code = (code + bitLengthCount[bits - 1]) << 1;
            nextCode[bits] = code;
        }

        for(int i = 0; i < codes.length; ++i) {
            byte length;
            if ((length = codeLengths[i]) != 0) {
                codes[i] = nextCode[length];
                ++nextCode[length];
            }
        }

    }

    /**
     * Reverses the low codelens[i] bits of each code, so 110 of length 3 becomes 011; a length of
     * 0 yields 0.
     */
    static void reverseCodes(int[] codes, byte[] codelens) {
        for(int i = 0; i < codes.length; ++i) {
            int code = codes[i];
            int revCode = 0;

            for(int j = 0; j < codelens[i]; ++j) {
                revCode = (revCode | code >>> j & 1) << 1;
            }

            codes[i] = revCode >>> 1;
        }

    }

    /**
     * Fills the fixed deflate tables. Literals 0 to 143 get 8-bit codes from 48, 144 to 255 9-bit
     * codes from 400, 256 to 279 7-bit codes from 0, and 280 to 285 8-bit codes from 192. Every
     * distance code is its own value in 5 bits, and all codes are reversed for writeBits.
     */
    static void initFixedTrees(int[] ltCodes, byte[] ltlens, int[] dstCodes, byte[] dstLens) {
        int i;
        for(i = 0; i <= 143; ++i) {
            ltCodes[i] = 48 + i;
            ltlens[i] = 8;
        }

        for(i = 144; i <= 255; ++i) {
            ltCodes[i] = 400 + i - 144;
            ltlens[i] = 9;
        }

        for(i = 256; i <= 279; ++i) {
            ltCodes[i] = i - 256;
            ltlens[i] = 7;
        }

        for(i = 280; i < 286; ++i) {
            ltCodes[i] = 192 + i - 280;
            ltlens[i] = 8;
        }

        reverseCodes(ltCodes, ltlens);

        for(i = 0; i < dstCodes.length; ++i) {
            dstCodes[i] = i;
            dstLens[i] = 5;
        }

        reverseCodes(dstCodes, dstLens);
    }

    /**
     * Computes Huffman code lengths by repeated merging, then limits them to maxBits. codeLengths
     * must be all zero on entry, since lengths are only incremented. Symbols with zero frequency
     * get weight Integer.MAX_VALUE, are never merged and keep length 0, and a table with one used
     * symbol also leaves it at 0.
     */
    private static void buildLengths(int[] frequency, byte[] codeLengths, int maxBits) {
        int[] weights = new int[frequency.length];
        int[] families = new int[frequency.length];

        short i;
        for(i = 0; i < frequency.length; ++i) {
            if (frequency[i] != 0) {
                weights[i] = frequency[i];
            } else {
                weights[i] = Integer.MAX_VALUE;
            }

            families[i] = i;
        }

        int[] topTwo = new int[2];

        // Each pass finds the two smallest weights by a linear scan and merges the second group
        // into the first, moving every symbol of both groups one level deeper. Frequencies 5, 1, 1
        // first merge symbols 1 and 2 (lengths 0, 1, 1), then symbol 0 with them, ending at 1, 2,
        // 2.
        while(true) {
            if (weights[0] < weights[1]) {
                topTwo[0] = 0;
                topTwo[1] = 1;
            } else {
                topTwo[0] = 1;
                topTwo[1] = 0;
            }

            for(i = 2; i < frequency.length; ++i) {
                if (weights[i] < weights[topTwo[0]]) {
                    topTwo[1] = topTwo[0];
                    topTwo[0] = i;
                } else if (weights[i] < weights[topTwo[1]]) {
                    topTwo[1] = i;
                }
            }

            // Stops once only one group has a real weight.
            if (weights[topTwo[1]] == Integer.MAX_VALUE) {
                break;
            }

            weights[topTwo[0]] += weights[topTwo[1]];
            int secondFamily = families[topTwo[1]];
            weights[topTwo[1]] = Integer.MAX_VALUE;

            for(i = 0; i < frequency.length; ++i) {
                if (families[i] == secondFamily) {
                    families[i] = families[topTwo[0]];
                    ++codeLengths[i];
                } else if (families[i] == families[topTwo[0]]) {
                    ++codeLengths[i];
                }
            }
        }

        int nCodes = 0;

        int index;
        for(index = 0; index < codeLengths.length; ++index) {
            if (codeLengths[index] > maxBits) {
                ++nCodes;
            }
        }

        // shorten codes that exceed maxBits
        if (nCodes != 0) {
            short[] longCodes = new short[nCodes];
            int idx = 0;

            for(i = 0; i < codeLengths.length; ++i) {
                if (codeLengths[i] > maxBits) {
                    longCodes[idx++] = i;
                }
            }

            int smallestCode = 0;

            for(index = 0; index < codeLengths.length; ++index) {
                if (codeLengths[index] != 0 && codeLengths[smallestCode] > codeLengths[index]) {
                    smallestCode = index;
                }
            }

            // Each round lengthens the longest code still below maxBits by one and gives that new
            // length to the deepest overlong code. Another overlong code of the same depth moves
            // up one level. idx counts overlong codes left and drops by two when that partner
            // reaches maxBits.
            while(idx != 0) {
                int splitSymbol = smallestCode;

                for(index = 0; index < codeLengths.length; ++index) {
                    if (codeLengths[index] < maxBits && codeLengths[splitSymbol] < codeLengths[index]) {
                        splitSymbol = index;
                    }
                }

                int deepestSymbol = 0;
                int partnerSymbol = 0;

                for(index = 0; index < longCodes.length; ++index) {
                    if (codeLengths[longCodes[index]] > codeLengths[deepestSymbol]) {
                        deepestSymbol = longCodes[index];
                    } else if (codeLengths[longCodes[index]] == codeLengths[deepestSymbol]) {
                        partnerSymbol = longCodes[index];
                    }
                }

                ++codeLengths[splitSymbol];
                codeLengths[deepestSymbol] = codeLengths[splitSymbol];
                --codeLengths[partnerSymbol];
                --idx;
                if (codeLengths[partnerSymbol] == maxBits) {
                    --idx;
                }
            }

        }
    }

    /**
     * Builds a decoding tree for reversed codes, two shorts per node: entries 2n and 2n+1 hold the
     * child for bit 0 and bit 1. A 0 entry means no child yet, which works because the root 0 is
     * never a child. Bits are taken lowest first to match reverseCodes, a leaf holds -1 and then
     * the value from codeValues, and tree must have two entries for every node created.
     */
    static void buildDecodeTree(int[] codes, byte[] codeLengths, int[] codeValues, short[] tree) {
        for(int i = 0; i < tree.length; ++i) {
            tree[i] = 0;
        }

        short numNodes = 1;

        for(short i = 0; i < codes.length; ++i) {
            if (codeLengths[i] != 0) {
                short node = 0;

                for(short j = 0; j < codeLengths[i]; ++j) {
                    if (tree[node << 1] == 0) {
                        tree[node << 1] = numNodes;
                        ++numNodes;
                        tree[(node << 1) + 1] = numNodes;
                        ++numNodes;
                    }

                    node = tree[(node << 1) + (codes[i] >>> j & 1)];
                }

                // leaf: marker -1 followed by the symbol value
                tree[node << 1] = -1;
                tree[(node << 1) + 1] = (short)codeValues[i];
            }
        }

    }

    /**
     * Walks the tree with bits from bitBuf[0], lowest first, shifting each one out and
     * decrementing the count in bitBuf[1] until it reaches a leaf. Reaching an unset child 0 means
     * the bits form no code and throws. The caller must have loaded enough bits.
     */
    static int decodeSymbol(long[] bitBuf, short[] decodeTree) throws IOException {
        short node = 0;

        while(decodeTree[node << 1] != -1) {
            node = decodeTree[(node << 1) + (int)(bitBuf[0] & 1L)];
            bitBuf[0] >>>= 1;
            --bitBuf[1];
            if (node == 0) {
                throw new IOException("5");
            }
        }

        return decodeTree[(node << 1) + 1];
    }

    /**
     * Starts a new entry: closes any open one, records the new one for the central directory and
     * writes its local header at the current offset. Sizes and CRC are not known yet, so flags 8
     * announces them after the data. closeEntry later overwrites the header or appends a data
     * descriptor. The compressor is reset and entryStart set after the name, where the entry data
     * begins.
     */
    public final void openEntry(String name) {
        PathText currentEntry = new PathText(name);
        long entryTime = System.currentTimeMillis();
        // Feeds the packed DOS stamp below: year minus 1980 from bit 25, month 1 to 12 from bit
        // 21, day from bit 16, hour from bit 11, minute from bit 5, and seconds halved. A time of
        // 14:30:46 stores hour 14, minute 30 and second field 23.
        Calendar calendar = Calendar.getInstance();
        // When the clock gives no positive time, the calendar keeps the time it was created with.
        if (entryTime > 0L) {
            calendar.setTime(new Date(entryTime));
        }

        // MS-DOS date and time
        currentEntry.dosTime = calendar.get(Calendar.YEAR) - 1980 << 25 | calendar.get(Calendar.MONTH) + 1 << 21 | calendar.get(Calendar.DAY_OF_MONTH) << 16 | calendar.get(Calendar.HOUR_OF_DAY) << 11 | calendar.get(Calendar.MINUTE) << 5 | calendar.get(Calendar.SECOND) >> 1;
        if (this.currentEntry != null) {
            this.closeEntry();
        }

        currentEntry.flags = 8;
        currentEntry.method = (short)this.method;
        this.currentEntry = currentEntry;
        this.entries.addElement(currentEntry);
        currentEntry.headerOffset = this.bytesOut;
        // local file header
        this.writeInt(67324752);
        // Version needed to extract: 10 for stored entries, 20 for deflated ones.
        this.writeShort(currentEntry.method == 0 ? 10 : 20);
        this.writeEntryFields(currentEntry);
        this.writeBytes(currentEntry.getBytes());
        this.uncompressedSize = 0;
        this.crc = 0;
        this.reset();
        this.entryStart = this.bytesOut;
    }

    /**
     * Copies an entry's compressed bytes unchanged. entry.headerOffset must be its local header
     * offset in zip. On return, it holds the new offset in this archive.
     */
    public final void addRawEntry(PathText entry, ZipArchive zip) {
        if (this.currentEntry != null) {
            this.closeEntry();
        }

        // skip the source local header up to the entry data
        zip.setPosition(entry.headerOffset + 26);
        // Offsets 26 and 28 of a local header hold the name and extra lengths; skipping both
        // leaves the position at the first data byte.
        zip.skip(zip.readShortLE() + zip.readShortLE());
        // Sizes and CRC are already known, so the data descriptor flag is cleared.
        entry.flags = 0;
        this.entries.addElement(entry);
        entry.headerOffset = this.bytesOut;
        this.writeInt(67324752);
        this.writeShort(entry.isDirectory() ? 10 : 20);
        this.writeEntryFields(entry);
        this.writeBytes(entry.getBytes());
        // Copies compressedSize bytes unchanged; the entry keeps its compression method and CRC.
        this.writeRange(zip.data, zip.getPosition(), entry.compressedSize);
    }

    /**
     * Adds uncompressed data to the current entry, with CRC and size covering the raw bytes. For
     * deflate, data is copied into inputBuf in pieces as large as the free room, and compress runs
     * after each piece. Called on a full 1324-byte buffer, compress leaves at most 300 bytes
     * unconsumed, so each round frees room and the loop ends.
     */
    public final void write(byte[] data) {
        int len = data.length;
        // Stored entries go straight to the output.
        if (this.method == 0) {
            this.writeRange(data, 0, len);
            this.crc = updateCrc(this.crc, data, 0, len);
        } else {
            this.crc = updateCrc(this.crc, data, 0, len);

            int n = 0;
            while (n != len) {
                if (this.inputBuf.length - this.inputCount >= len - n) {
                    System.arraycopy(data, n, this.inputBuf, this.inputCount, len - n);
                    this.inputCount += len - n;
                    n = len;
                } else {
                    System.arraycopy(data, n, this.inputBuf, this.inputCount, this.inputBuf.length - this.inputCount);
                    n += this.inputBuf.length - this.inputCount;
                    this.inputCount = this.inputBuf.length;
                }

                this.compress(false);
            }
        }

        this.uncompressedSize += len;
    }

    /**
     * Finishes the open entry. It flushes the compressor, ends the deflate stream on a byte
     * boundary and records size, compressed size and CRC. These go into the local header when it
     * is still in outBuf, otherwise into a data descriptor after the data. Does nothing when no
     * entry is open.
     */
    public final void closeEntry() {
        if (this.currentEntry == null) {
            return;
        }

        if (this.method == 8) {
            this.compress(false);
            if (this.strategy == 2) {
                // Flushes early unless the remaining input fits the symbol buffer at 8/3 slots per
                // input byte, above the 2 of an escaped literal and the 7/3 of a shortest match.
                // Example: 300 bytes left need up to 800 slots.
                if (this.symbolCount + 8 + (this.inputCount - this.inputStart) * 8 / 3 > this.symbolBuf.length) {
                    this.flushBlock();
                }

                this.compress(true);
                this.finalBlock = true;
                // An empty entry has only end-of-block, and one used symbol gets no dynamic code,
                // so its single block uses the fixed tables.
                if (this.uncompressedSize == 0) {
                    this.strategy = 1;
                }
                this.flushBlock();
            } else {
                this.compress(true);
            }

            // End-of-block of the final block, then zero bits up to the next byte boundary: with 5
            // pending bits, three are added.
            this.writeBits(this.litLenCodes[256], this.litLenLengths[256]);
            if ((this.bitBuf[1] & 7) != 0) {
                this.writeBits(0, (byte)(8 - (this.bitBuf[1] & 7)));
            }

            if (!this.writeCentralDir) {
                this.writeInt(this.crc);
                this.writeInt(this.uncompressedSize);
                this.flushOutput();
                this.finish();
            }
        }

        this.currentEntry.size = this.uncompressedSize;
        int end = this.bytesOut;
        this.currentEntry.compressedSize = end - this.entryStart;
        this.currentEntry.crc = this.crc;
        // Offset of the flags field, after the 4-byte signature and the 2-byte version.
        int d = this.currentEntry.headerOffset + 6;
        int back = this.bytesOut - d;
        boolean backpatchPossible;
        // the local header is still buffered: rewrite its fields in place
        if (back <= this.outCount) {
            this.outCount -= back;
            this.bytesOut = d;
            backpatchPossible = true;
        } else {
            backpatchPossible = false;
        }

        if (!backpatchPossible) {
            // data descriptor
            this.writeInt(134695760);
            // The entry keeps flags 8, so its central record also announces the descriptor.
            this.writeInt(this.currentEntry.crc);
            this.writeInt(this.currentEntry.compressedSize);
            this.writeInt(this.currentEntry.size);
        } else {
            // Clearing the flag tells readers the header itself holds the sizes.
            this.currentEntry.flags = 0;
            this.writeEntryFields(this.currentEntry);
            // writeEntryFields rewrote 24 bytes; the counters move forward past the name and data
            // again, so the buffer ends where it did before the patch.
            this.outCount += end - this.bytesOut;
            this.bytesOut = end;
        }

        // The entry ends with an empty buffer, so the next local header starts in outBuf and can
        // be patched.
        this.flushOutput();
        this.currentEntry = null;
    }

    /**
     * Writes the 24 fields shared by local and central headers, from flags to extra length; length
     * is written as the name length and the extra length is 0.
     */
    private void writeEntryFields(PathText entry) {
        this.writeShort(entry.flags);
        this.writeShort(entry.method);
        this.writeInt(entry.dosTime);
        this.writeInt(entry.crc);
        this.writeInt(entry.compressedSize);
        this.writeInt(entry.size);
        this.writeShort(entry.length);
        this.writeShort(0);
    }

    /**
     * Writes the central directory and end record, then closes the stream and file, also when the
     * writing fails. A failure is passed on to the caller.
     */
    public final void finish() {
        try {
            if (this.writeCentralDir && this.entries != null) {
                if (this.currentEntry != null) {
                    this.closeEntry();
                }

                // Offset of the first central record, stored in the end record.
                int start = this.bytesOut;
                int size = 0;

                int n = this.entries.size();
                for(int i = 0; i < n; i++) {
                    PathText entry = (PathText)this.entries.elementAt(i);
                    // central directory file header
                    this.writeInt(33639248);
                    // Version made by, then version needed as in the local header.
                    this.writeShort(20);
                    this.writeShort(entry.isDirectory() ? 10 : 20);
                    this.writeEntryFields(entry);
                    // Comment length, disk number and internal attributes are zero.
                    this.writeShort(0);
                    this.writeShort(0);
                    this.writeShort(0);
                    this.writeInt(entry.isDirectory() ? 1103101968 : -2122317792);
                    this.writeInt(entry.headerOffset);
                    this.writeBytes(entry.getBytes());
                    // 46 fixed bytes plus the name for each record.
                    size += 46 + entry.length;
                }

                // end of central directory record
                this.writeInt(101010256);
                // Both disk numbers are written as 0.
                this.writeInt(0);
                this.writeShort(n);
                this.writeShort(n);
                this.writeInt(size);
                this.writeInt(start);
                this.writeShort(0);
                this.flushOutput();
                // Nulling entries makes a later call skip the directory.
                this.entries = null;
            } else {
                this.flushOutput();
            }

            this.outBuf = null;
        } finally {
            try {
                this.out.close();
                if (this.file != null) {
                    this.file.close();
                }
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        // Drops the compression buffers; the writer cannot be used after this.
        this.symbolBuf = null;
        this.inputBuf = null;
        this.litLenFreq = null;
    }

    /**
     * Sends pending bytes to the stream; bytesOut stays the same because it already counts them.
     */
    private void flushOutput() {
        try {
            if (this.outCount > 0) {
                this.out.write(this.outBuf, 0, this.outCount);
                this.outCount = 0;
            }

        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Buffers n bytes when they fit with room to spare; otherwise it flushes and writes them
     * directly, so large copies skip the buffer. bytesOut grows either way.
     */
    private void writeRange(byte[] arr, int p, int n) {
        try {
            if (n <= 0) {
                return;
            }

            if (n < this.outBuf.length - this.outCount) {
                System.arraycopy(arr, p, this.outBuf, this.outCount, n);
                this.outCount += n;
            } else {
                this.flushOutput();
                this.out.write(arr, p, n);
            }

            this.bytesOut += n;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void writeBytes(byte[] arr) {
        this.writeRange(arr, 0, arr.length);
    }

    /**
     * Little-endian, as zip fields are; flushes first when fewer than two bytes are free.
     */
    private void writeShort(int s) {
        if (this.outBuf.length < this.outCount + 2) {
            this.flushOutput();
        }

        this.bytesOut += 2;
        this.outBuf[this.outCount++] = (byte)s;
        this.outBuf[this.outCount++] = (byte)(s >> 8);
    }

    /**
     * Little-endian; flushes first when fewer than four bytes are free.
     */
    private void writeInt(int i) {
        if (this.outBuf.length < this.outCount + 4) {
            this.flushOutput();
        }

        this.bytesOut += 4;
        this.outBuf[this.outCount++] = (byte)i;
        this.outBuf[this.outCount++] = (byte)(i >> 8);
        this.outBuf[this.outCount++] = (byte)(i >> 16);
        this.outBuf[this.outCount++] = (byte)(i >> 24);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the cast goes unchecked and the
        // original exception is thrown. The declared return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
