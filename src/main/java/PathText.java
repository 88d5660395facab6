/*
 * Holds a path both as a String and as encoded bytes, with the byte count in length. The
 * constructor and setBytes turn backslashes into forward slashes; setText stores its text as
 * given. setBytes detects the charset of raw bytes, and setText encodes in the current one. The
 * other public fields are not touched here.
 */
import java.io.UnsupportedEncodingException;

public final class PathText {
	private byte[] bytes = null;
	public int length;
	public int dosTime;
	public int size;
	public int compressedSize;
	public int headerOffset;
	public int crc;
	public short method;
	public String path;
	public int flags;
	private String encoding = "UTF-8";

	public PathText(String text) {
		// A null text leaves path and bytes null and length 0.
		if (text == null)
			return;
		try {
			this.path = text.replace('\\', '/');
			this.bytes = this.path.getBytes(this.encoding);
			this.length = this.bytes.length;
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes with the detected charset, or the platform default when none is detected. length
	 * becomes the count of the re-encoded bytes, the ones the writers write.
	 */
	public final void setBytes(byte[] data, int offset, int length) {
		this.length = length;
		try {
			byte[] bytes = new byte[length];

			System.arraycopy(data, offset, bytes, 0, length);
			// detect may return null, which selects the platform-default branch and leaves
			// encoding null.
			this.encoding = CharsetDetector.detect(bytes);
			if (this.encoding != null) {
				this.path = new String(bytes, this.encoding).replace('\\', '/');
				this.bytes = this.path.getBytes(this.encoding);
			} else {
				this.path = new String(bytes).replace('\\', '/');
				this.bytes = this.path.getBytes();
			}
		} catch (UnsupportedEncodingException e) {
			// Reached when the detected charset is unsupported; the original slice is decoded with
			// the platform default.
			this.path = new String(data, offset, length).replace('\\', '/');
			this.bytes = this.path.getBytes();
		}
		this.length = this.bytes.length;
	}

	public final void setText(String text) {
		// encoding is null after a failed detection in setBytes, so setText then falls back to
		// UTF-8.
		if (this.encoding == null)
			this.encoding = "UTF-8";
		try {
			this.bytes = text.getBytes(this.encoding);
		} catch (UnsupportedEncodingException e) {
			this.bytes = text.getBytes();
		}
		this.length = this.bytes.length;
		this.path = text;
	}

	public final byte[] getBytes() {
		return this.bytes;
	}

	public final boolean isDirectory() {
		// A path ending in '/' counts as a directory.
		return this.path.endsWith("/");
	}

	public final String toString() {
		return this.path;
	}
}
