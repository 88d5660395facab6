import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EntryTableAttribute extends TaggedRecord
{
    private int count;
    private RecordBounds[] entries;
    
    EntryTableAttribute(final DataInputStream dataInputStream, final int nameIndex) throws IOException {
        super(dataInputStream, nameIndex);
        this.count = dataInputStream.readUnsignedShort();
        this.entries = new RecordBounds[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.entries[i] = new RecordBounds(dataInputStream);
        }
    }
    
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        super.write(dataOutputStream);
        dataOutputStream.writeShort(this.count);
        for (int i = 0; i < this.count; ++i) {
            this.entries[i].write(dataOutputStream);
        }
    }
}
