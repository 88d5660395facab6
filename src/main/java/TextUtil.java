/**
 * String helpers of the two code-listing editors. Splitting is the one Node already has.
 */
public final class TextUtil {

    public static String[] split(String str, String delim) {
        return Node.split(str, delim);
    }

    /**
     * Index of the first element equal to value, or -1.
     */
    public static int findIndex(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static String removeCharAt(String text, int index) {
        // An index outside 0 to length - 1 throws. E.g. removeCharAt("abc", 1) gives "ac".
        return text.substring(0, index) + text.substring(index + 1);
    }
}
