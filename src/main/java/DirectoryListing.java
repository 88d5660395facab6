import java.util.Vector;

/**
 * Collects one folder's names and hands them out folders first (the "..." entry, added first,
 * stays on top), in the sort mode AppConfig.wrapMode: 0 as listed, 1 by name, 2 by extension,
 * 3 by size (which needs the panel the names belong to).
 */
public final class DirectoryListing {

    private Vector directories = new Vector();
    private Vector files = new Vector();

    public final void addDirectory(String name) {
        directories.addElement(name);
    }

    public final void addFile(String name) {
        files.addElement(name);
    }

    /**
     * Folders come first in the order they were added, then files in the order they were added.
     */
    private String[] listed() {
        String[] result = new String[directories.size() + files.size()];
        directories.copyInto(result);
        for (int i = 0; i < files.size(); i++) {
            result[directories.size() + i] = (String) files.elementAt(i);
        }
        return result;
    }

    public final String[] toArray() {
        return AppConfig.wrapMode == 0 ? listed() : sort(listed());
    }

    /**
     * Unlike toArray, this always sorts, so with wrapMode 0 it still gives name order.
     */
    public final String[] toArrayFor(FileBrowserModel panel) {
        return sort(listed(), panel);
    }

    public static String[] sort(String[] names) {
        return sort(names, null);
    }

    /**
     * Returns the names sorted by a key made of the group ("..." 0, folders 1, files 2) and then
     * the name, the extension and name, or the size and name, as wrapMode says. The panel gives
     * the sizes: archive entries through its provider, files through a FileConnection.
     */
    public static String[] sort(String[] names, FileBrowserModel panel) {
        String[] keys = new String[names.length];
        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            String lower = name.toLowerCase();
            boolean folder = name.endsWith("/");
            StringBuffer key = new StringBuffer(name.equals("...") ? "0" : folder ? "1" : "2");
            if (!folder && AppConfig.wrapMode == 2) {
                key.append(ByteCodeWriter.getExtension(lower)).append('/');
            } else if (!folder && AppConfig.wrapMode == 3 && panel != null) {
                // Sizes are zero-padded to 19 digits, the width of the largest long, so string
                // order matches numeric order. For example, 1234 becomes "0000000000000001234".
                // sizeOf never returns a negative value, so no minus sign appears.
                String size = "0000000000000000000" + sizeOf(name, panel);
                key.append(size.substring(size.length() - 19)).append('/');
            }
            keys[i] = key.append(lower).toString();
            // Insertion sort, moving the names along with their keys.
            int j = i - 1;
            // Equal keys are never swapped, so names with equal keys keep their input order.
            while (j >= 0 && keys[j].compareTo(keys[j + 1]) > 0) {
                String k = keys[j]; keys[j] = keys[j + 1]; keys[j + 1] = k;
                result[j + 1] = result[j];
                j--;
            }
            result[j + 1] = name;
        }
        return result;
    }

    private static long sizeOf(String name, FileBrowserModel panel) {
        try {
            if (panel.provider != null) {
                return Math.max(0, panel.provider.sizeOf(panel.providerPath + name));
            }
            return Math.max(0, ByteCodeWriter.fileSize(panel.directoryPath + name));
        } catch (Exception e) {
            return 0;
        }
    }
}
