/**
 * An index of archive entry names, used to list the files and directories below a path prefix.
 */
public final class CompletionIndex {

    public final int sizeOf(final String nameRef) {
        // Tries the last hit first. A failed search leaves lastIndex equal to entries.length,
        // hence the bounds check. sizeOf and compressedSizeOf both return -1 when nothing
        // matches.
        if (lastIndex < entries.length && entries[lastIndex].name.equals(nameRef)) {
            return entries[lastIndex].size;
        }
        for (lastIndex = 0; lastIndex < entries.length; ++lastIndex) {
            if (entries[lastIndex].name.equals(nameRef)) {
                return entries[lastIndex].size;
            }
        }
        return -1;
    }

    public final int compressedSizeOf(final String nameRef) {
        if (lastIndex < entries.length && entries[lastIndex].name.equals(nameRef)) {
            return entries[lastIndex].compressedSize;
        }
        for (lastIndex = 0; lastIndex < entries.length; ++lastIndex) {
            if (entries[lastIndex].name.equals(nameRef)) {
                return entries[lastIndex].compressedSize;
            }
        }
        return -1;
    }

    /**
     * The indexed entries.
     */
    private ZipResource[] entries;

    /**
     * The number of entries.
     */
    private int entryCount;

    /**
     * The index of the last entry found.
     */
    private int lastIndex;

    /**
     * Creates a new `CompletionIndex' instance.
     * 
     * @param values The entries to index.
     */
    public CompletionIndex(final ZipResource[] values) {
        this.entries = values;
        this.entryCount = values.length;
    }

    /**
     * Lists the entry names that start with `prefix', with the prefix removed.
     * 
     * @param prefix The prefix to match.
     * @return The matching files and directories.
     */
    public final String[] getCompletions(final String prefix) {
        // An empty prefix lists every entry name as it is.
        if (prefix.length() == 0) {
            return this.buildMenu(namesOf(entries)).toArray();
        }
        // Collect the entry names starting with `prefix'.
        final StringList matches = new StringList();
        final int l = prefix.length();
        for (int i = 0; i < entryCount; ++i) {
            final String key = entries[i].name;
            if (key.startsWith(prefix)) {
                matches.add(key.substring(l, key.length()));
            }
        }
        return buildMenu(matches).toArray();
    }

    /**
     * Lists the entry names that start with `beginWith', with the prefix removed, for the given panel.
     * 
     * @param beginWith The prefix of all items to return, minus this prefix.
     * @param home      The panel the listing is made for.
     * @return The matching files and directories.
     */
    public final String[] completeInto(final String beginWith, final FileBrowserModel home) {
        if (beginWith.length() == 0) {
            return this.buildMenu(namesOf(entries)).toArrayFor(home);
        }
        // Collect the entry names starting with `beginWith'.
        final StringList matches = new StringList();
        final int prefixLength = beginWith.length();
        for (int i = 0; i < entryCount; ++i) {
            final String key = entries[i].name;
            if (key.startsWith(beginWith)) {
                matches.add(key.substring(prefixLength, key.length()));
            }
        }
        return buildMenu(matches).toArrayFor(home);
    }

    private DirectoryListing buildMenu(final StringList items) {
        final DirectoryListing ret = new DirectoryListing();
        ret.addDirectory("...");
        // Directory names already added, each enclosed in '*'.
        String buffer = "*";
        final int count = items.items.size();
        for (int i = 0; i < count; ++i) {
            final String ref = items.get(i);
            if (ref.indexOf("/") < 0) {
                // An empty remainder, meaning the entry name equals the prefix, is skipped.
                if (ref.length() > 0) {
                    // Add a filename to the result.
                    ret.addFile(ref);
                }
            }
            else {
                // Isolate the first directory name and add it once.
                final String dName = ref.substring(0, ref.indexOf("/") + 1);
                if (buffer.indexOf("*" + dName + "*") < 0) {
                    ret.addDirectory(dName);
                    buffer = buffer + dName + "*";
                }
            }
        }
        return ret;
    }

    private static StringList namesOf(final ZipResource[] toConvert) {
        final StringList list = new StringList();
        for (int i = 0; i < toConvert.length; ++i) {
            list.add(toConvert[i].name);
        }
        return list;
    }
}
