/**
 * The text encodings the editor offers (AppConfig.optionFlags[i] turns entry i on) and detection
 * of the encoding of file bytes or zip entry names.
 */
public final class CharsetDetector {
    private static final String[] names = {"UTF-8", "GBK", "Big5", "Shift_JIS", "EUC-KR",
            "ISO-8859-1", "UTF-16LE", "UTF-16BE", "windows-1251"};

    /**
     * index must be 0 to 8, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getName(int index) {
        return names[index];
    }

    /**
     * A byte order mark names its encoding, then UTF-16 is told by its zero bytes; otherwise bytes
     * that hold multi-byte UTF-8 sequences and nothing malformed are UTF-8; other bytes whose high
     * bytes all come in GB2312/GBK pairs are GBK. Anything else gives null (the platform default).
     */
    public static String detect(byte[] data) {
        if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        // Without a mark, zero bytes on one side only are the high bytes of UTF-16 text.
        int zeroEven = 0;
        int zeroOdd = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                if ((i & 1) == 0) {
                    zeroEven++;
                } else {
                    zeroOdd++;
                }
            }
        }
        // Both UTF-16 tests need an even length and zeros at exactly one parity. Text with no zero
        // bytes falls through to the UTF-8 test.
        if (data.length % 2 == 0 && zeroOdd > 0 && zeroEven == 0) {
            return "UTF-16LE";
        }
        if (data.length % 2 == 0 && zeroEven > 0 && zeroOdd == 0) {
            return "UTF-16BE";
        }
        boolean multiByte = false;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            int more;
            if (b < 0x80) {
                continue;
            } else if (b >= 0xc2 && b <= 0xdf) {
                more = 1;
            } else if (b >= 0xe0 && b <= 0xef) {
                more = 2;
            } else if (b >= 0xf0 && b <= 0xf4) {
                more = 3;
            } else {
                return pairsOfHighBytes(data) ? "GBK" : null;
            }
            for (; more > 0; more--) {
                // A sequence cut off by the end of the data counts as malformed.
                if (++i >= data.length || (data[i] & 0xc0) != 0x80) {
                    return pairsOfHighBytes(data) ? "GBK" : null;
                }
            }
            multiByte = true;
        }
        // Pure ASCII gives null, not UTF-8.
        return multiByte ? "UTF-8" : null;
    }

    /**
     * Every byte from 0x80 up is a GBK lead byte (0x81-0xFE) followed by a high trail byte.
     */
    private static boolean pairsOfHighBytes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            if (b < 0x80) {
                continue;
            }
            if (b == 0x80 || b == 0xff || ++i >= data.length || (data[i] & 0xff) < 0x80 || (data[i] & 0xff) == 0xff) {
                return false;
            }
        }
        return true;
    }
}
