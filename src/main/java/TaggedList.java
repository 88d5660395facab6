/*
 * Reads and writes a tagged record holding stack map frames: after the TaggedRecord header comes
 * an unsigned 16-bit count, then one frame per entry, chosen by its leading type byte.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* @brief 标记列表，含多个条目记录。
**/
public final class TaggedList extends TaggedRecord {
    private int count;              // 条目数
    private StackFrame[] items;     // 条目数组

    TaggedList(DataInputStream stream, int tag) throws IOException {
        super(stream, tag);
        this.count = stream.readUnsignedShort();
        this.items = new StackFrame[this.count];

        for(int index = 0; index < this.count; ++index) {
            int frameType = stream.readUnsignedByte();
            // The type-byte range picks the frame class. Bytes 0–63 need no further input, other
            // known ranges read the rest of their frame from the stream, and bytes 128–246 leave
            // the slot null.
            this.items[index] = frameType >= 0 && frameType <= 63?new SameFrame(frameType):(frameType >= 64 && frameType <= 127?new SameLocals1StackItemFrame(stream, frameType):(frameType == 247?new SameLocals1StackItemFrameExtended(stream, frameType):(frameType >= 248 && frameType <= 250?new ChopFrame(stream, frameType):(frameType == 251?new SameFrameExtended(stream, frameType):(frameType >= 252 && frameType <= 254?new AppendFrame(stream, frameType):(frameType == 255?new FullFrame(stream, frameType):null))))));
        }

    }

    /**
     * Writes the header, then the count as 16 bits, then each frame in stored order.
     */
    public final void write(DataOutputStream stream) throws IOException {
        super.write(stream);
        stream.writeShort(this.count);

        for(int index = 0; index < this.count; ++index) {
            this.items[index].write(stream);
        }

    }
}
