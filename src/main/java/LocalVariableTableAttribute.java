/*
 * Reads a count-prefixed list of LocalVariableEntry records after the inherited header and writes
 * them back in the same order, so a parsed table round-trips unchanged.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LocalVariableTableAttribute extends TaggedRecord
{
    private int count;
    private LocalVariableEntry[] entries;
    
    LocalVariableTableAttribute(final DataInputStream dataInputStream, final int nameIndex) throws IOException {
        super(dataInputStream, nameIndex);
        this.count = dataInputStream.readUnsignedShort();
        this.entries = new LocalVariableEntry[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.entries[i] = new LocalVariableEntry(dataInputStream);
        }
    }
    
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        super.write(dataOutputStream);
        // The count written is the stored field, not the array length, so the two must agree.
        dataOutputStream.writeShort(this.count);
        for (int i = 0; i < this.count; ++i) {
            this.entries[i].write(dataOutputStream);
        }
    }
}
