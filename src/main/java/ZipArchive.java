import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A zip archive read whole into data. entries holds the archive itself at index 0 (callers skip
 * it), then one PathText per central directory record.
 */
public final class ZipArchive {
    public byte[] data;
    public Vector entries;
    private int position;

    public ZipArchive(String url) throws IOException {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
        try {
            // The whole archive is read into memory once; every later read indexes into data.
            data = new byte[(int) file.fileSize()];
            DataInputStream in = file.openDataInputStream();
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
        } finally {
            file.close();
        }
        entries = new Vector();
        entries.addElement(this);
        try {
            // The end record (22 bytes plus a comment) is searched for back from the end.
            int end = data.length - 22;
            // Scanning back one byte at a time passes over a comment of any length. The value
            // checked is the end record's signature, which the exception below names.
            while (end >= 0 && getInt(end) != 101010256) {
                end--;
            }
            if (end < 0) {
                throw new IOException("no zip end record");
            }
            // In the end record, offset 10 holds the total entry count and offset 16 the start of
            // the central directory.
            setPosition(end + 10);
            int count = readShortLE();
            setPosition(getInt(end + 16));
            for (int i = 0; i < count; i++) {
                // Every record must begin with the central directory signature; anything else
                // aborts the whole listing.
                if (getInt(position) != 33639248) {
                    throw new IOException("bad central directory at " + position);
                }
                PathText entry = new PathText(null);
                // signature and the two version fields
                skip(8);
                entry.flags = readShortLE();
                entry.method = (short) readShortLE();
                entry.dosTime = readIntLE();
                entry.crc = readIntLE();
                entry.compressedSize = readIntLE();
                entry.size = readIntLE();
                int nameLength = readShortLE();
                // the extra field and the comment follow the name
                int extraLength = readShortLE() + readShortLE();
                // disk number, internal and external attributes
                skip(8);
                entry.headerOffset = readIntLE();
                // The name bytes are taken at the current position, which the next skip moves
                // past.
                entry.setBytes(data, position, nameLength);
                skip(nameLength + extraLength);
                entries.addElement(entry);
            }
        } catch (RuntimeException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * The entry's original bytes: copied when stored, inflated otherwise.
     */
    public final byte[] readEntryData(PathText entry) throws IOException {
        // Offset 26 of the local header holds its own name and extra lengths, which can differ
        // from the central record's, so they are read again here.
        setPosition(entry.headerOffset + 26);
        skip(readShortLE() + readShortLE());
        if (entry.method == 0) {
            byte[] out = new byte[entry.compressedSize];
            System.arraycopy(data, position, out, 0, out.length);
            return out;
        }
        return inflate(data, position, entry.compressedSize, entry.size);
    }

    /**
     * Inflates len bytes of raw deflate data at off into a new array of size bytes.
     */
    static byte[] inflate(byte[] in, int off, int len, int size) throws IOException {
        byte[] out = new byte[size];
        ZlibInflater inflater = new ZlibInflater(true);
        inflater.setInput(in, off, len);
        for (int n = 0, done = 0; done < size; done += n) {
            // A call that yields nothing before size bytes are out means the input ran out;
            // without this check the loop would never end.
            if ((n = inflater.inflate(out, done, size - done)) == 0) {
                throw new IOException("deflate data ends early");
            }
        }
        return out;
    }

    public final void release() {
        data = null;
        entries = null;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final int getPosition() {
        return position;
    }

    public final void skip(int n) {
        position += n;
    }

    public final int readShortLE() {
        position += 2;
        // Little-endian, e.g. bytes 0x34 0x12 read as 0x1234.
        return (data[position - 2] & 0xff) | (data[position - 1] & 0xff) << 8;
    }

    private int readIntLE() {
        position += 4;
        return getInt(position - 4);
    }

    private int getInt(int at) {
        // The top byte needs no mask, because shifting by 24 pushes out the sign-extended bits.
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | data[at + 3] << 24;
    }

    /**
     * The central directory as a listing: name, original size, compressed size.
     */
    public static ZipResource[] readEntries(String url) throws IOException {
        ZipArchive zip = new ZipArchive(url);
        // One fewer than entries, because index 0 is the archive itself.
        ZipResource[] list = new ZipResource[zip.entries.size() - 1];
        for (int i = 0; i < list.length; i++) {
            PathText entry = (PathText) zip.entries.elementAt(i + 1);
            list[i] = new ZipResource(entry.path, entry.size, entry.compressedSize);
        }
        // Released right away, since only names and sizes are returned.
        zip.release();
        return list;
    }
}
