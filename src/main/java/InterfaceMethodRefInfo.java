import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class represents a interface method reference descriptor in the constant pool.
 */
public final class InterfaceMethodRefInfo extends MethodRefInfo {
    /**
     * Read a interface method reference descriptor from a file format reader.
     *
     * @param reader instance of the file format reader
     */
    InterfaceMethodRefInfo(DataInputStream reader) throws IOException {
        // All fields are read by MethodRefInfo.
        super(reader);
    }

    /**
     * Builds the entry in memory instead of reading it from a stream.
     */
    public InterfaceMethodRefInfo(int classIndex, int nameAndTypeIndex) {
        super(classIndex, nameAndTypeIndex);
    }

    /**
     * Returns the tag of the constant pool entry.
     * The tag value of the interface method reference is <CODE>11</CODE>.
     *
     * @return the tag value of this descriptor type.
     */
    public final int getTag() {
        return 11;
    }

    /**
     * Returns a string representation of the descriptor
     *
     * @return string representation of the interface method reference descriptor.
     */
    public final String toString() {
        return "InterfaceMethodRef_Info: class=" + getFirstIndex() + " , nameAndType=" + getSecondIndex();
    }
}
