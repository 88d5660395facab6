/**
 * String helpers of the two code-listing editors and the batch renamer. Splitting and replacing
 * are the ones Node already has.
 */
public final class TextUtil {

    public static String[] split(String str, String delim) {
        return Node.split(str, delim);
    }

    /**
     * Argument order is (what, with, in), e.g. replace("[Q]", "a", "[Q].txt") gives "a.txt".
     */
    public static String replace(String what, String with, String in) {
        return Node.replace(in, what, with);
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
        return text.substring(0, index) + text.substring(index + 1);
    }
}
