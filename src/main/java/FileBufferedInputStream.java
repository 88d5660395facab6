import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * InputStream that reads from a shared ZlibInflater and, when the buffer has nothing to give,
 * refills it from the file in chunks of chunkSize.
 */
public class FileBufferedInputStream extends InputStream {

    // 外部缓冲区，读取时从 source 补充数据
    protected ZlibInflater ringBuffer;
    protected InputStream source;
    protected byte[] chunk;
    protected int chunkLength;

    private int chunkSize;

    public FileBufferedInputStream(String filePath, ZlibInflater buff,
            int chunkSize) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(filePath);
        source = fc.openInputStream();
        chunkLength = 0;

        ringBuffer = buff;
        chunk = new byte[chunkSize];
        this.chunkSize = chunkSize;
        // The connection is closed once the input stream is obtained; only the stream is kept.
        fc.close();
    }

    @Override
    public int available() {
        // Reports 1 whenever the buffer has not ended, not the real byte count.
        if (ringBuffer.isFinished()) {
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
        // Loops until the buffer returns data. If the buffer is full and has no data, this spins
        // without reading.
        while ((res = ringBuffer.inflate(b, off, len)) <= 0) {
            // Both tests are always evaluated because the operator is the non-short-circuit |.
            if (ringBuffer.needsDictionary()|ringBuffer.isFinished()) {
                return -1;
            }
            if (ringBuffer.needsInput()) {
                // The file ending before the stream does is an error, not the end of the data.
                if ((chunkLength = source.read(chunk, 0, chunkSize)) < 0) {
                    throw new EOFException();
                }
                ringBuffer.setInput(chunk, 0, chunkLength);

            }
        }
        return res;
    }
}
