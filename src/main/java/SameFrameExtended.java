import java.io.DataInputStream;
import java.io.IOException;

public final class SameFrameExtended extends ChopFrame { 
	/**
	 * Adds nothing to ChopFrame; the type only marks the entry.
	 */
	SameFrameExtended(final DataInputStream stream, final int tag) throws IOException {
		// Reading and writing come from ChopFrame, so the bytes match its layout.
		super(stream, tag);
	}
}
