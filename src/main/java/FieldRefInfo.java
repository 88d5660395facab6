/*
 * Represents a constant-pool field reference with tag 9, holding a class index and a name-and-type
 * index. The pair is read from a stream by the superclass or given directly, and toString prints
 * them in that order.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FieldRefInfo extends IndexPairConstant
{
    FieldRefInfo(DataInputStream input)
        throws IOException
    {
        super(input);
    }

    public FieldRefInfo( int firstIndex, int secondIndex )
    {
        super(firstIndex, secondIndex);
    }

    public final int getTag()
    {
        return 9;
    }

    public final String toString()
    {
        return "FieldRef_Info: class=" + getFirstIndex() + " , nameAndType=" +
            getSecondIndex();
    }
}
