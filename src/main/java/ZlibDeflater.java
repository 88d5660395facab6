public final class ZlibDeflater
{
    private int level;
    private int state;
    private int bytesRead;
    private int bytesWritten;
    private boolean noWrap;
    private BitBuffer pending;
    private DeflateEngine engine;

    public ZlibDeflater(int compressionLevel, boolean useRawDeflate)
    {
        pending = new BitBuffer(65536);
        engine = new DeflateEngine(pending);
        // The arguments are not used: output is always raw deflate at level 0
        noWrap = true;
        engine.setStrategy(0);
        setLevel(0);
        reset();
    }

    public final void reset()
    {
        // State bits: 1 means a preset dictionary, 4 means flush requested, 8 means finish
        // requested and 16 means the header is already written. With noWrap the state starts at
        // 16, so the header is skipped.
        state = noWrap ? 16 : 0;
        bytesRead = 0;
        bytesWritten = 0;
        pending.reset();
        engine.reset();
    }

    public final int getTotalIn()
    {
        return bytesRead;
    }

    public final int getTotalOut()
    {
        return bytesWritten;
    }
       
    final void requestSync()
    {
        state = state | 4;
    }

    public final void finish()
    {
        state = state | 8 | 4;
    }

    public final boolean finished()
    {
        // The deflater is done only once state reaches 30 and every buffered byte has been drained
        // into the caller's array.
        return (state == 30) && pending.isEmpty();
    }

    public final boolean needsInput()
    {
        return engine.needsInput();
    }

    public final void setInput(byte inputData[], int offset, int count)
    {
        // Counted as read here: the caller deflates until needsInput, which takes all of it.
        bytesRead += count;
        engine.setInput(inputData, offset, count);
    }

    public final void setLevel(int compressionLevel)
    {
        // Passed to the engine only when the level changes, so repeated calls with the same level
        // cost nothing.
        if(level != compressionLevel)
        {
            level = compressionLevel;
            engine.setLevel(compressionLevel);
        }
    }
       
    public final int deflate(byte output[], int offset, int length)
    {
        // Returns the number of bytes written to output. This is 0 when nothing is pending and the
        // engine needs more input.
        int originalLength = length;
        if(state < 16)
        {
            // zlib header: deflate method, level bits, optional dictionary flag, check bits to a multiple of 31
            int header = 30720;
            // The level maps to the two-bit FLEVEL field. Levels outside 1 to 8 give 3. For
            // example, level 0 gives (0-1)>>1 = -1, which becomes 3, so header = 30720|192 =
            // 30912. Then 30912 % 31 = 5, so header = 30912 + 26 = 30938.
            int level = (this.level - 1) >> 1;
            if(level < 0 || level > 3)
                level = 3;
            header |= level << 6;
            if((state & 1) != 0)
                header |= 32;
            int checksum = header % 31;
            header += 31 - checksum;
            pending.writeShort(header);
            if((state & 1) != 0)
            {
                int adler32 = engine.getChecksum();
                engine.resetChecksum();
                pending.writeShort(adler32 >> 16);
                pending.writeShort(adler32 & 0xffff);
            }
            // Keeps only the flush and finish bits and marks the header as written, so the header
            // is emitted once.
            state = (state & 0xc) | 16;
        }
        do
        {
            int bytesCopied = pending.drain(output, offset, length);
            offset += bytesCopied;
            bytesWritten += bytesCopied;
            length -= bytesCopied;
            if(length == 0 || state == 30)
                break;
            // A true return means the engine produced more data, so the loop drains it again before
            // looking at state.
            if(engine.deflate((state & 4) != 0, (state & 8) != 0))
                continue;
            if(state == 16)
                break;
            if(state == 20)
            {
                if(level != 0)
                {
                    // Applies only when level is not 0. It writes 10-bit codes until at least 8
                    // bits plus the padding to the next byte boundary are covered.
                    for(int bits = 8 + (-pending.getBitCount() & 7); bits > 0; bits -= 10)
                        pending.writeBits(2, 10);

                }
                state = 16;
            } else
            if(state == 28)
            {
                // The bit buffer must be byte-aligned before the big-endian Adler-32 trailer is
                // written.
                pending.flushBits();
                if(!noWrap)
                {
                    int adler32 = engine.getChecksum();
                    pending.writeShort(adler32 >> 16);
                    pending.writeShort(adler32 & 0xffff);
                }
                state = 30;
            }
        } while(true);
        return originalLength - length;
    }
}
