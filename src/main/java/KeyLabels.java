/**
 * Multi-tap letters of keys 1 to 9 for EditorScreen: entries 0 to 8 lowercase, 9 to 17 uppercase,
 * taken from TextEditor.keyChars.
 */
public final class KeyLabels {
    /**
     * Key k's letters are at k-1 in lowercase and k+8 in uppercase. For example, uppercase key 2
     * is entry 10.
     */
    public static String[] labels = new String[18];

    static {
        for (int i = 0; i < 9; i++) {
            labels[i] = TextEditor.keyChars[i].toLowerCase();
            labels[i + 9] = TextEditor.keyChars[i];
        }
        // Key 1 starts with a space and the line break that EditorScreen puts at its second tap.
        labels[0] = " \n" + labels[0];
        labels[9] = " \n" + labels[9];
    }
}
