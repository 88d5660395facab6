import java.io.UnsupportedEncodingException;

/**
 * Byte-level filters over class files: UnpackDialog keeps the classes whose bytes hold the terms,
 * JarRemapper rewrites package prefixes inside the constant pool.
 */
public final class ClassFilter {

  /** True when every term occurs in the class bytes. */
  public static boolean acceptAll(byte[] data, String[] terms) {
    for (int i = 0; i < terms.length; i++) {
      // Terms are matched as raw UTF-8 bytes anywhere in the file, not only in names. An empty
      // term matches at offset 0, so it always passes.
      if (indexOf(data, toBytes(terms[i]), 0, data.length) < 0) return false;
    }
    return true;
  }

  /** True when any term occurs in the class bytes. */
  public static boolean acceptAny(byte[] data, String[] terms) {
    for (int i = 0; i < terms.length; i++) {
      if (indexOf(data, toBytes(terms[i]), 0, data.length) >= 0) return true;
    }
    return false;
  }

  /**
   * Replaces from with to inside every CONSTANT_Utf8 entry and rewrites the entry lengths, so the
   * two strings may differ in length. Bytes that are not a class file come back unchanged.
   */
  public static byte[] replaceBytes(byte[] data, String from, String to) {
    byte[] f = toBytes(from);
    byte[] t = toBytes(to);
    // The first 10 bytes hold the magic, the version and the pool count; only the first two magic
    // bytes are checked.
    if (f.length == 0 || data.length < 10 || (data[0] & 0xFF) != 0xCA || (data[1] & 0xFF) != 0xFE) return data;
    ByteBuffer out = new ByteBuffer(data.length + 256);
    out.write(data, 0, 10);
    // The pool count is one more than the number of slots used, so entries run from index 1 to
    // count - 1.
    int count = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
    int p = 10;
    try {
      for (int i = 1; i < count; i++) {
        int tag = data[p] & 0xFF;
        int len;
        switch (tag) {
          case 1: {
            int n = ((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF);
            ByteBuffer s = new ByteBuffer(n + 16);
            int q = p + 3, end = q + n, hit;
            // Matches do not overlap, because the search resumes just after each replaced
            // occurrence.
            while ((hit = indexOf(data, f, q, end)) >= 0) {
              s.write(data, q, hit - q);
              s.write(t, 0, t.length);
              q = hit + f.length;
            }
            s.write(data, q, end - q);
            out.write(1);
            // The length is rewritten from the replaced string, so the offsets of later entries
            // stay in step.
            out.write(s.size() >> 8);
            out.write(s.size());
            out.write(s.getBuffer(), 0, s.size());
            p = end;
            continue;
          }
          case 7: case 8: case 16: case 19: case 20: len = 3; break;
          case 15: len = 4; break;
          case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: len = 5; break;
          // Long and Double take two pool slots, so i advances once more.
          case 5: case 6: len = 9; i++; break;
          // An unknown tag means the layout can no longer be followed, so the input is returned
          // unchanged.
          default: return data;
        }
        out.write(data, p, len);
        p += len;
      }
    } catch (IndexOutOfBoundsException e) {
      return data;
    }
    // Everything after the pool is copied unchanged; only Utf8 entries are rewritten.
    out.write(data, p, data.length - p);
    byte[] result = new byte[out.size()];
    System.arraycopy(out.getBuffer(), 0, result, 0, result.length);
    return result;
  }

  private static int indexOf(byte[] data, byte[] term, int from, int end) {
    outer:
    for (int i = from; i <= end - term.length; i++) {
      for (int j = 0; j < term.length; j++) {
        if (data[i + j] != term[j]) continue outer;
      }
      return i;
    }
    return -1;
  }

  private static byte[] toBytes(String s) {
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return s.getBytes();
    }
  }
}
