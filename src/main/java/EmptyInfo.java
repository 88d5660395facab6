/*
 * A tagged record with no data beyond what the superclass reads and writes.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class EmptyInfo extends TaggedRecord {	
	EmptyInfo(final DataInputStream stream, final int tag) throws IOException {
		super(stream, tag);
	}
}
