/*
 * Linked-list node carrying an int key and an array of shorts, plus two static string helpers.
 * split cuts a string at each occurrence of a delimiter. replace substitutes each occurrence of a
 * substring.
 */
import java.util.Vector;

public class Node {
	public Node next;
	public int key;
	public short[] data;
	public short count;

	public Node(int key, short[] data) {
		this.key = key;
		this.data = data;
	}

	public Node() {
	}

	public static String[] split(String str, String delim) {
		if (str == null) {
			return null;
		}
		// An empty input or a missing delimiter gives one element, the input itself.
		if (str.equals("") || (delim == null) || (delim.length() == 0)) {
			return new String[] { str };
		}
		Vector v = new Vector();
		int firstIndex = 0;
		int nextIndex = str.indexOf(delim, firstIndex);
		while (nextIndex != -1) {
			v.addElement(str.substring(firstIndex, nextIndex));
			firstIndex = nextIndex + delim.length();
			nextIndex = str.indexOf(delim, firstIndex);
		}
		// The text after the last delimiter is always added. So "a,,b" split on "," gives "a", "",
		// "b", and "a," gives "a", "".
		v.addElement(str.substring(firstIndex));
		String[] res = new String[v.size()];
		v.copyInto(res);
		return res;
	}

	public static String replace(String in, String replace, String with) {
		if ((in == null) || (replace == null) || (with == null)) {
			return null;
		}
		StringBuffer out = new StringBuffer();
		int i;
		// Each search runs only on the text left after the last match, so text inserted from with
		// is not replaced again. Example: replace("aaa", "aa", "b") gives "ba".
		while ((i = in.indexOf(replace)) != -1) {
			out.append(in.substring(0, i));
			out.append(with);
			in = in.substring(i + replace.length());
		}
		out.append(in);
		return out.toString();
	}

}
