import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordEntry
{
    private int startPc;
    private int endPc;
    private int handlerPc;
    private int catchType;
    
    RecordEntry(final DataInputStream dataInputStream) throws IOException {
        this.startPc = dataInputStream.readUnsignedShort();
        this.endPc = dataInputStream.readUnsignedShort();
        this.handlerPc = dataInputStream.readUnsignedShort();
        this.catchType = dataInputStream.readUnsignedShort();
    }
    
    final void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(this.startPc);
        dataOutputStream.writeShort(this.endPc);
        dataOutputStream.writeShort(this.handlerPc);
        dataOutputStream.writeShort(this.catchType);
    }
}
