import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a zip file front to back, one local header after another. The file bytes pass through
 * chunk; those from pos to chunkLength are not read yet. An entry whose sizes follow its data
 * (flag 8) is inflated at once to find its end, so its fields are complete when nextEntry
 * returns it.
 */
public final class ZipReader extends FileBufferedInputStream {
    /** The entry readEntries reached last, for the error message. */
    public static String detail = "";
    private int pos;
    private FileEntry entry;
    private byte[] raw;
    private byte[] data;

    public ZipReader(String url) throws IOException {
        super(url, new ZlibInflater(true), 16384);
    }

    /**
     * Skips what is left of the current entry and returns the next one, or null at the central
     * directory.
     */
    public final FileEntry nextEntry() {
        try {
            if (entry != null && raw == null) {
                skipRaw(entry.compressedSize);
                if ((entry.flags & 8) != 0) {
                    readDescriptor();
                }
            }
            entry = null;
            raw = data = null;
            byte[] header = new byte[30];
            readRaw(header, 0, 4);
            int signature = getInt(header, 0);
            if (signature == 33639248 || signature == 101010256) {
                return null;
            } else if (signature != 67324752) {
                throw new IOException("bad local header signature");
            }
            readRaw(header, 4, 26);
            FileEntry e = new FileEntry(null);
            e.flags = getShort(header, 6);
            e.method = (short) getShort(header, 8);
            e.dosTime = getInt(header, 10);
            e.crc = getInt(header, 14);
            e.compressedSize = getInt(header, 18);
            e.size = getInt(header, 22);
            byte[] name = new byte[getShort(header, 26)];
            byte[] extra = new byte[getShort(header, 28)];
            readRaw(name, 0, name.length);
            readRaw(extra, 0, extra.length);
            e.setData(name);
            e.setExtraData(extra.length > 0 ? extra : null);
            entry = e;
            if ((e.flags & 8) != 0) {
                if (e.method != 0) {
                    inflateEntry();
                } else if (e.compressedSize == 0) {
                    throw new IOException("stored entry without sizes: " + e.path);
                }
            }
            return e;
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The current entry's bytes as stored in the archive (still compressed).
     */
    public final byte[] getBytes() {
        if (raw == null) {
            try {
                raw = new byte[entry.compressedSize];
                readRaw(raw, 0, entry.compressedSize);
                if ((entry.flags & 8) != 0) {
                    readDescriptor();
                }
            } catch (IOException ex) {
                throw sneakyThrow(ex);
            }
        }
        return raw;
    }

    /**
     * The current entry's original bytes.
     */
    public final byte[] readData() {
        if (data == null) {
            try {
                data = entry.method == 0 ? getBytes() : ZipArchive.inflate(getBytes(), 0, entry.compressedSize, entry.size);
            } catch (IOException ex) {
                throw sneakyThrow(ex);
            }
        }
        return data;
    }

    /**
     * Inflates the current entry straight from the file, keeping both its stored and its original
     * bytes, then reads the data descriptor behind it. More input is given only when the inflater
     * has stopped for want of it, so the bytes it did not use are the tail of chunk.
     */
    private void inflateEntry() throws IOException {
        ByteBuffer packed = new ByteBuffer(4096);
        ByteBuffer plain = new ByteBuffer(16384);
        byte[] buf = new byte[4096];
        inflater.reset();
        while (!inflater.isFinished()) {
            int n = inflater.inflate(buf, 0, buf.length);
            plain.write(buf, 0, n);
            if (n == 0 && !inflater.isFinished() && inflater.needsInput()) {
                if (pos >= chunkLength) {
                    fill();
                }
                packed.write(chunk, pos, chunkLength - pos);
                inflater.setInput(chunk, pos, chunkLength - pos);
                pos = chunkLength;
            }
        }
        pos = chunkLength - inflater.getRemaining();
        raw = new byte[inflater.getTotalIn()];
        System.arraycopy(packed.getBuffer(), 0, raw, 0, raw.length);
        data = new byte[plain.size()];
        System.arraycopy(plain.getBuffer(), 0, data, 0, data.length);
        readDescriptor();
    }

    /**
     * CRC and both sizes; the descriptor's own signature is optional.
     */
    private void readDescriptor() throws IOException {
        byte[] b = new byte[16];
        readRaw(b, 0, 12);
        int at = 0;
        if (getInt(b, 0) == 134695760) {
            readRaw(b, 12, 4);
            at = 4;
        }
        entry.crc = getInt(b, at);
        entry.compressedSize = getInt(b, at + 4);
        entry.size = getInt(b, at + 8);
    }

    private void fill() throws IOException {
        pos = 0;
        if ((chunkLength = source.read(chunk, 0, chunk.length)) <= 0) {
            chunkLength = 0;
            throw new EOFException();
        }
    }

    private void readRaw(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (pos >= chunkLength) {
                fill();
            }
            int n = Math.min(len, chunkLength - pos);
            System.arraycopy(chunk, pos, b, off, n);
            pos += n;
            off += n;
            len -= n;
        }
    }

    private void skipRaw(int len) throws IOException {
        while (len > 0) {
            if (pos >= chunkLength) {
                fill();
            }
            int n = Math.min(len, chunkLength - pos);
            pos += n;
            len -= n;
        }
    }

    private static int getShort(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static int getInt(byte[] b, int at) {
        return getShort(b, at) | getShort(b, at + 2) << 16;
    }

    /**
     * The entries as a listing: name, original size, compressed size.
     */
    public static ZipResource[] readEntries(String url) throws IOException {
        detail = "";
        ZipReader reader = new ZipReader(url);
        Vector list = new Vector();
        try {
            FileEntry e;
            while ((e = reader.nextEntry()) != null) {
                detail = e.path;
                list.addElement(new ZipResource(e.path, e.size, e.compressedSize));
            }
        } catch (RuntimeException ex) {
            throw new IOException(ex.toString());
        } finally {
            reader.close();
        }
        ZipResource[] entries = new ZipResource[list.size()];
        list.copyInto(entries);
        return entries;
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
