/*
 * Holds an attribute whose body is one unsigned 16-bit index, read after the header that
 * TaggedRecord's constructor consumes and written back after the inherited header.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IndexAttribute extends TaggedRecord
{
    private int index;
    
    IndexAttribute(final DataInputStream dataInputStream, final int nameIndex) throws IOException {
        super(dataInputStream, nameIndex);
        this.index = dataInputStream.readUnsignedShort();
    }
    
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        super.write(dataOutputStream);
        dataOutputStream.writeShort(this.index);
    }
}
