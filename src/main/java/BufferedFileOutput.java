/*
 * Compresses bytes through a ZlibDeflater and writes the result to a file through a
 * BufferedOutput, deleting any existing file at that URL first. Each write feeds the deflater and
 * drains what it produces through a 50 KB buffer. flush asks the deflater for a sync before
 * draining. close calls finish, drains everything and then closes the output, even when draining
 * fails. Checked failures are rethrown unchecked.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class BufferedFileOutput extends java.io.OutputStream {
	protected ZlibDeflater source;
	protected BufferedOutput out;
	private byte[] buffer;
	private int bufferSize;

	private void drainBuffer() {
		int n;
		// Loops while the deflater still holds input and a deflate call yields bytes; it stops as
		// soon as a call returns 0.
		while (!source.needsInput()
				&& (n = this.source.deflate(buffer, 0, this.bufferSize)) > 0)
			this.out.write(buffer, 0, n);
	}

	public BufferedFileOutput(String fileURL, ZlibDeflater w, int pos) {
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open(fileURL);
			if (file.exists())
				file.delete();

			file.create();
			// The output stream opened here is kept in out and used for every later write.
			this.out = new BufferedOutput(file.openOutputStream());
			this.buffer = new byte[50 * 1024];
			this.source = w;
			this.bufferSize = 50 * 1024;
			file.close();
		} catch (Throwable t) {
			try {
				if (file != null)
					file.close();
			} catch (IOException ignored) {
			}
			throw sneakyThrow(t);
		}
	}

	public void flush() {
		source.requestSync();
		drainBuffer();
	}

	public void drainAll() {
		int n;
		source.finish();
		// Unlike drainBuffer, this loops until the deflater reports finished, so the output
		// produced after finish() is written.
		while (!source.finished()
				&& (n = this.source.deflate(buffer, 0, this.bufferSize)) > 0)
			this.out.write(buffer, 0, n);
	}

	public void write(byte[] data) {
        
        this.write(data, 0, data.length);
    }

	/**
	 * Drains the remaining compressed data, then closes the file, also when the drain fails; a
	 * failure in either step is passed on.
	 */
	public void close() {
		try {
			this.drainAll();
		} finally {
			try {
				this.out.close();
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
		}
	}

	public void write(byte[] data, int offset, int length) {
        this.source.setInput(data, offset, length);
		this.drainBuffer();
	}

	public void write(int data) {
        // A one-byte array lets single bytes use the same path as array writes.
        byte[] single = new byte[] { (byte) data };
		this.write(single, 0, 1);
    }

	/** Rethrows any throwable, checked or not, without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
