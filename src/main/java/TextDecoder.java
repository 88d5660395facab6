import java.io.UnsupportedEncodingException;

/**
 * Turns file bytes into text with a named charset; a null or unsupported charset falls back to the
 * platform default.
 */
public final class TextDecoder {

    public static String decode(byte[] data, String charset) {
        if (charset != null) {
            try {
                // An unsupported name is swallowed, and decoding falls through to the platform
                // default instead of failing.
                return new String(data, charset);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return new String(data);
    }
}
