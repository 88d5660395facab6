/*
 * Reads and writes one full stack map frame. After a tag byte supplied by the caller come a
 * two-byte offset delta, then a counted list of local entries, then a counted list of stack
 * entries, each count an unsigned short.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class representing a full stack map frame.
 */
public final class FullFrame extends StackFrame{
    private int offsetDelta;
    private int localCount;
    private TypedValue[] locals;
    private int stackCount;
    private TypedValue[] stack;

    /**
     * The tag is already consumed and passed in. Entries are read in order, locals before stack.
     */
    FullFrame(DataInputStream dis,int tag) throws IOException{
        this.tag=tag;
        this.offsetDelta=dis.readUnsignedShort();
        this.localCount=dis.readUnsignedShort();
        this.locals=new TypedValue[this.localCount];
        for(int i=0;i<this.localCount;i++)
            this.locals[i]=TypedValue.read(dis);
        this.stackCount=dis.readUnsignedShort();
        this.stack=new TypedValue[this.stackCount];
        for(int i=0;i<this.stackCount;i++)
            this.stack[i]=TypedValue.read(dis);
    }

    /**
     * Writes the fields in the order the constructor read them, using the stored counts.
     */
    final void write(DataOutputStream dos) throws IOException{
        dos.writeByte(this.tag);
        dos.writeShort(this.offsetDelta);
        dos.writeShort(this.localCount);
        for(int i=0;i<this.localCount;i++)
            this.locals[i].write(dos);
        dos.writeShort(this.stackCount);
        for(int i=0;i<this.stackCount;i++)
            this.stack[i].write(dos);
    }
}
