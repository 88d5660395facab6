/*
 * Holds a method body attribute. It is either read from a stream after the inherited header, with
 * the code length checked against the attribute length, or built as a minimal one-byte body.
 * setCode and setExceptions replace the bytecode or the exception table and shift the inherited
 * length by the size change. That keeps the length consistent with what write emits, in the same
 * field order the stream constructor reads.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CodeAttribute extends TaggedRecord
{
    public int maxStack;
    public int maxLocals;
    private int codeLength;
    private int[] code;
    private int exceptionCount;
    private RecordEntry[] exceptions;
    private int attributeCount;
    private Attribute[] attributes;
    
    /**
     * Builds the empty-table state: zero stack and locals, a code length of one, and no exception
     * entries or nested attributes; only code is taken from the arguments.
     */
    private CodeAttribute(final int nameIndex, final int length, final int maxStack, final int maxLocals, final int codeLength, final int[] code, final int exceptionCount, final RecordEntry[] exceptions, final int attributeCount, final Attribute[] attributes) {
        // 13 equals the body write emits for one code byte: 2 + 2 for stack and locals, 4 for the
        // code length, 1 code byte, and 2 + 2 for the two empty counts.
        super(nameIndex, 13);
        this.maxStack = 0;
        this.maxLocals = 0;
        this.codeLength = 1;
        this.code = code;
        this.exceptionCount = 0;
        this.exceptions = null;
        this.attributeCount = 0;
        this.attributes = null;
    }
    
    public CodeAttribute(final int nameIndex) {
        // The default body is the single code byte 177.
        this(nameIndex, 13, 0, 0, 1, new int[] { 177 }, 0, null, 0, null);
    }
    
    CodeAttribute(final DataInputStream dataInputStream, final int nameIndex, final ConstantInfo[] constantPool) throws IOException {
        super(dataInputStream, nameIndex);
        this.maxStack = dataInputStream.readUnsignedShort();
        this.maxLocals = dataInputStream.readUnsignedShort();
        this.codeLength = dataInputStream.readInt();
        // readInt yields a negative value when the top bit is set. Both that and a code length
        // larger than the whole attribute are rejected before the array is allocated.
        if (this.codeLength < 0 || this.codeLength > this.length) {
            throw new IOException("Invalid code length: " + this.codeLength);
        }
        this.code = new int[this.codeLength];
        for (int i = 0; i < this.codeLength; ++i) {
            this.code[i] = dataInputStream.readUnsignedByte();
        }
        this.exceptionCount = dataInputStream.readUnsignedShort();
        this.exceptions = new RecordEntry[this.exceptionCount];
        for (int j = 0; j < this.exceptionCount; ++j) {
            this.exceptions[j] = new RecordEntry(dataInputStream);
        }
        this.attributeCount = dataInputStream.readUnsignedShort();
        this.attributes = new Attribute[this.attributeCount];
        for (int k = 0; k < this.attributeCount; ++k) {
            this.attributes[k] = Attribute.readAttribute(dataInputStream, constantPool);
        }
    }
    
    public final int[] getCode() {
        return this.code;
    }
    
    /**
     * The array must hold at least codeLength entries, because write emits exactly codeLength
     * bytes. E.g. a length of 13 with a one-byte body becomes 17 when a five-byte body is set.
     */
    public final void setCode(final int[] code, final int codeLength) {
        this.code = code;
        this.length += codeLength - this.codeLength;
        this.codeLength = codeLength;
    }
    
    public final RecordEntry[] getExceptions() {
        return this.exceptions;
    }
    
    public final void setExceptions(final RecordEntry[] src, final int exceptionCount) {
        if (src == null) {
            this.exceptions = null;
        }
        else {
            // Copies exactly exceptionCount entries, so src must be at least that long; the stored
            // table is a fresh array, not the caller's.
            this.exceptions = new RecordEntry[exceptionCount];
            System.arraycopy(src, 0, this.exceptions, 0, this.exceptions.length);
        }
        // each exception table entry takes 8 bytes
        this.length += 8 * (exceptionCount - this.exceptionCount);
        this.exceptionCount = exceptionCount;
    }
    
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        super.write(dataOutputStream);
        dataOutputStream.writeShort(this.maxStack);
        dataOutputStream.writeShort(this.maxLocals);
        dataOutputStream.writeInt(this.codeLength);
        for (int i = 0; i < this.codeLength; ++i) {
            dataOutputStream.writeByte(this.code[i]);
        }
        dataOutputStream.writeShort(this.exceptionCount);
        for (int j = 0; j < this.exceptionCount; ++j) {
            final RecordEntry entry = this.exceptions[j];
            dataOutputStream.writeShort(entry.startPc);
            dataOutputStream.writeShort(entry.endPc);
            dataOutputStream.writeShort(entry.handlerPc);
            dataOutputStream.writeShort(entry.catchType);
        }
        dataOutputStream.writeShort(this.attributeCount);
        for (int k = 0; k < this.attributeCount; ++k) {
            this.attributes[k].write(dataOutputStream);
        }
    }
}
