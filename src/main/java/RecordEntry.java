/*
 * Holds one exception-table row of four unsigned 16-bit values, built directly or read from a
 * stream, and written back in the same start, end, handler, catch-type order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordEntry
{
    int startPc;
    int endPc;
    int handlerPc;
    int catchType;
    
    RecordEntry(final int startPc, final int endPc, final int handlerPc, final int catchType) {
        this.startPc = startPc;
        this.endPc = endPc;
        this.handlerPc = handlerPc;
        this.catchType = catchType;
    }

    RecordEntry(final DataInputStream dataInputStream) throws IOException {
        this.startPc = dataInputStream.readUnsignedShort();
        this.endPc = dataInputStream.readUnsignedShort();
        this.handlerPc = dataInputStream.readUnsignedShort();
        this.catchType = dataInputStream.readUnsignedShort();
    }
    
    /**
     * writeShort keeps only the low 16 bits, so values above 65535 do not round-trip.
     */
    final void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(this.startPc);
        dataOutputStream.writeShort(this.endPc);
        dataOutputStream.writeShort(this.handlerPc);
        dataOutputStream.writeShort(this.catchType);
    }
}
