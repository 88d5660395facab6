/*
 * Represents one method entry: access flags, name and descriptor indexes, and attributes, either
 * parsed from a stream against a constant pool or supplied directly. setCode and setExceptions
 * find the first CodeAttribute among the attributes and forward to it. Before forwarding, setCode
 * counts argument slots from the descriptor text fetched through FileStore, so that maxLocals can
 * hold them. write emits the fields in the order the stream constructor reads them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MethodInfo
{
    public int accessFlags;
    public int nameIndex;
    public int descriptorIndex;
    public int attributeCount;
    public Attribute[] attributes;
    RecordEntry[] exceptionTable;
    
    public MethodInfo(final DataInputStream dataInputStream, final ConstantInfo[] constantPool) throws IOException {
        this.exceptionTable = null;
        this.accessFlags = dataInputStream.readUnsignedShort();
        this.nameIndex = dataInputStream.readUnsignedShort();
        this.descriptorIndex = dataInputStream.readUnsignedShort();
        this.attributeCount = dataInputStream.readUnsignedShort();
        this.attributes = new Attribute[this.attributeCount];
        for (int i = 0; i < this.attributeCount; ++i) {
            this.attributes[i] = Attribute.readAttribute(dataInputStream, constantPool);
        }
    }
    
    public MethodInfo(final int accessFlags, final int nameIndex, final int descriptorIndex, final int attributeCount, final Attribute[] attributes) {
        this.exceptionTable = null;
        this.accessFlags = accessFlags;
        this.nameIndex = nameIndex;
        this.descriptorIndex = descriptorIndex;
        this.attributeCount = attributeCount;
        this.attributes = attributes;
    }
    
    /**
     * Walks the descriptor from its start; the opening parenthesis matches no case and is skipped.
     * At ')' the slot count is final: e.g. "(IJLjava/lang/String;)V" gives 1 + 2 + 1 = 4 slots, or
     * 5 for an instance method. If no attribute is a CodeAttribute, nothing changes.
     */
    public final void setCode(final int[] code, final int length, final FileStore fileStore) {
        final String descriptor = fileStore.getUtf8(this.descriptorIndex);
        int slotCount = 0;
        for (int i = 0; i < descriptor.length(); ++i) {
            switch (descriptor.charAt(i)) {
                case ')': {
                    for (int j = 0; j < this.attributeCount; ++j) {
                        if (this.attributes[j] instanceof CodeAttribute) {
                            // The arguments (and this, for an instance method) must fit in the locals.
                            final int argumentSlots = slotCount + ((this.accessFlags & 8) == 0 ? 1 : 0);
                            // maxLocals is only ever raised here, never lowered; access flag bit 8
                            // marks a static method, which needs no receiver slot.
                            if (((CodeAttribute)this.attributes[j]).maxLocals < argumentSlots) {
                                ((CodeAttribute)this.attributes[j]).maxLocals = argumentSlots;
                            }
                            ((CodeAttribute)this.attributes[j]).setCode(code, length);
                            return;
                        }
                    }
                    return;
                }
                case 'Z':
                case 'B':
                case 'C':
                case 'S':
                case 'I':
                case 'F': {
                    ++slotCount;
                    continue;
                }
                // long and double arguments take two local slots each.
                case 'J':
                case 'D': {
                    slotCount += 2;
                    continue;
                }
                // Any array is one reference slot whatever its element type. Extra '[' dimensions
                // are skipped, and for object elements so is the class name up to ';'.
                case '[': {
                    int next;
                    do {
                        ++i;
                        next = descriptor.charAt(i);
                    } while (next == '[');
                    if (next == 'L') {
                        while (descriptor.charAt(++i) != ';') {}
                    }
                    ++slotCount;
                    continue;
                }
                // The class name is skipped up to its terminating ';' so its letters are not
                // counted as types.
                case 'L': {
                    while (descriptor.charAt(++i) != ';') {}
                    ++slotCount;
                    continue;
                }
            }
        }
        // Reached only when the descriptor has no ')'.
        throw new IllegalStateException("Invalid method descriptor");
    }
    
    /**
     * Returns the exception table of the first CodeAttribute, or null when the method has none.
     */
    public final RecordEntry[] getExceptions() {
        for (int i = 0; i < this.attributeCount; ++i) {
            if (this.attributes[i] instanceof CodeAttribute) {
                return ((CodeAttribute)this.attributes[i]).getExceptions();
            }
        }
        return null;
    }
    
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(this.accessFlags);
        dataOutputStream.writeShort(this.nameIndex);
        dataOutputStream.writeShort(this.descriptorIndex);
        dataOutputStream.writeShort(this.attributeCount);
        for (int i = 0; i < this.attributeCount; ++i) {
            this.attributes[i].write(dataOutputStream);
        }
    }
    
    /**
     * Only the first CodeAttribute is updated; with none, the call does nothing.
     */
    public final void setExceptions(final RecordEntry[] exceptions, final int count, final FileStore fileStore) {
        for (int i = 0; i < this.attributeCount; ++i) {
            if (this.attributes[i] instanceof CodeAttribute) {
                ((CodeAttribute)this.attributes[i]).setExceptions(exceptions, count);
                break;
            }
        }
    }
}
