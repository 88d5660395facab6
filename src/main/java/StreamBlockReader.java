/*
 * Adds nothing to TaggedRecord; the constructor passes the stream and length on.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StreamBlockReader extends TaggedRecord {
  StreamBlockReader(DataInputStream in, int len) throws IOException {
    super(in, len);
  }
}
