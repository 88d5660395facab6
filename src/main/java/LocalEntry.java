import java.io.DataInputStream;
import java.io.IOException;

public final class LocalEntry extends LocalBase { 
	/**
	 * Adds nothing to LocalBase; the type only marks the entry.
	 */
	LocalEntry(final DataInputStream stream, final int tag) throws IOException {
		super(stream, tag);
	}
}
