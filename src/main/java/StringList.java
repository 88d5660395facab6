/*
 * Keeps an ordered list of strings in a public Vector, with index-based insert, remove, get, set
 * and array copy, plus a constructor that splits text on a delimiter.
 */
import java.util.Vector;

public final class StringList
{
    public Vector items;

    public StringList()
    {
        super();
        items = new Vector();
    }

    public StringList( String text, String delimiter)
    {
        super();
        items = new Vector();
        // Text without the delimiter, including empty text, becomes a single item.
        if (text.indexOf(delimiter) == -1)
        {
            add(text);
            return;
        }
        int length = delimiter.length();
        int pos = 0;
        // The appended delimiter makes the last piece end at a delimiter, so the loop emits it.
        // Empty pieces are kept, so "a,,b" split on "," gives a, an empty string, and b.
        String augmented = text + delimiter;
        for (int end = augmented.indexOf(delimiter); end != -1;
             end = augmented.indexOf(delimiter, pos = end + length))
            add(augmented.substring(pos, end));
    }

    public final void clear()
    {
        items.removeAllElements();
        // Also releases the Vector's spare capacity after emptying it.
        items.trimToSize();
    }

    public final void insertAt( String text, int index)
    {
        items.insertElementAt(text, index);
    }

    public final void add( String text)
    {
        insertAt( text, items.size());
    }

    public final void removeAt( int index)
    {
        items.removeElementAt( index);
    }

    public final String get(int index)
    {
        return (String) items.elementAt( index);
    }

    public final void set( String text, int index)
    {
        items.setElementAt( text, index );
    }

    public final String[] toArray()
    {
        String[] result = new String[items.size()];
        items.copyInto( result );
        return result;
    }
}
