import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * InputStream that reads from a shared ZlibInflater and, when the inflater has nothing to give,
 * refills it from the file in chunks of chunkSize.
 */
public class FileBufferedInputStream extends InputStream {

    // 外部缓冲区，读取时从 source 补充数据
    protected ZlibInflater inflater;
    protected InputStream source;
    protected byte[] chunk;
    protected int chunkLength;

    private int chunkSize;

    public FileBufferedInputStream(String filePath, ZlibInflater inflater,
            int chunkSize) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(filePath);
        source = fc.openInputStream();
        chunkLength = 0;

        this.inflater = inflater;
        chunk = new byte[chunkSize];
        this.chunkSize = chunkSize;
        // The connection is closed once the input stream is obtained; only the stream is kept.
        fc.close();
    }

    @Override
    public int available() {
        // Reports 1 whenever the inflater has not finished, not the real byte count.
        if (inflater.isFinished()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (source != null) {
            source.close();
            source = null;
        }
    }

    @Override
    public int read() {
        return 0;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        int res = 0;
        if (len == 0) {
            return 0;
        }
        // Loops until the inflater returns data. If it gives none and needs no input, this spins
        // without reading.
        while ((res = inflater.inflate(b, off, len)) <= 0) {
            // Both tests are always evaluated because the operator is the non-short-circuit |.
            if (inflater.needsDictionary()|inflater.isFinished()) {
                return -1;
            }
            if (inflater.needsInput()) {
                // The file ending before the stream does is an error, not the end of the data.
                if ((chunkLength = source.read(chunk, 0, chunkSize)) < 0) {
                    throw new EOFException();
                }
                inflater.setInput(chunk, 0, chunkLength);

            }
        }
        return res;
    }
}
