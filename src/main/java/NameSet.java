import java.util.Hashtable;

/**
 * A set of names (extensions such as ".txt", or whole entry paths) kept as one text joined by the
 * delimiter given to the constructor. The text is set whole (setPatterns, then parse), or the set
 * is built item by item (add, then build).
 */
public final class NameSet {

    /**
     * The items joined by the delimiter; this is what the settings store keeps.
     */
    public String patternText = "";
    private String delimiter;
    /**
     * Each name maps to itself; only the keys matter for matches.
     */
    private Hashtable names = new Hashtable();
    private StringBuffer added = new StringBuffer();

    public NameSet(String delimiter) {
        this.delimiter = delimiter;
    }

    public final void setPatterns(String text) {
        patternText = text;
    }

    /**
     * matches sees the name at once, before build. A duplicate appears once in the table but twice
     * in the joined text.
     */
    public final void add(String name) {
        names.put(name, name);
        added.append(name).append(delimiter);
    }

    public final void parse() {
        // The table is rebuilt from patternText alone; names added earlier but not in that text
        // are dropped.
        names.clear();
        StringList list = new StringList(patternText, delimiter);
        for (int i = 0; i < list.items.size(); i++) {
            // Empty pieces come from doubled or trailing delimiters.
            if (list.get(i).length() > 0) {
                names.put(list.get(i), list.get(i));
            }
        }
    }

    /**
     * Ends a set built with add: its items become the pattern text.
     */
    public final void build() {
        // Each add leaves a delimiter after its item, so with ";" the text is ".txt;.jpg;". parse
        // drops the empty last piece.
        patternText = added.toString();
    }

    public final boolean matches(String name) {
        return names.containsKey(name);
    }

    /**
     * Sorts ascending in place (insertion sort; the arrays are short).
     */
    public static void sort(int[] values) {
        // Example: {5, 2, 9, 1} becomes {1, 2, 5, 9}. Equal values keep their order.
        for (int i = 1; i < values.length; i++) {
            int v = values[i];
            int j = i - 1;
            while (j >= 0 && values[j] > v) {
                values[j + 1] = values[j];
                j--;
            }
            values[j + 1] = v;
        }
    }
}
