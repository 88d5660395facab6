/*
 * Holds two unsigned 16-bit values read from a stream and writes them back in the same order.
 * writeShort keeps the low 16 bits, so values 0..65535 round-trip unchanged.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MemberEntry
{
    private int first;
    private int second;

    MemberEntry(DataInputStream input)
        throws IOException
    {
        super();
        first = input.readUnsignedShort();
        second = input.readUnsignedShort();
    }

    public final void writeTo(DataOutputStream output)
        throws IOException
    {
        output.writeShort(first);
        output.writeShort(second);
    }
}
