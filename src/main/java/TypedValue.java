/*
 * Reads and writes typed verification values: read consumes one tag byte and returns the subclass
 * for it, and the base write emits only the tag byte.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* @brief 带类型的值基类。
* 工厂方法：read(stream) 根据首字节创建对应子类。
**/
public abstract class TypedValue {
    //tag值
    protected int tag;
    static TypedValue read(DataInputStream stream) throws IOException {
        int tag = stream.readUnsignedByte();
        // Tags 0 and 4 both map to SimpleType, only tags 7 and 8 read further data from the
        // stream, and any tag above 8 returns null.
        switch(tag) {
        case 0:
            return new SimpleType(tag);
        case 1:
            return new IntegerType(tag);
        case 2:
            return new FloatType(tag);
        case 3:
            return new DoubleType(tag);
        case 4:
            return new SimpleType(tag);
        case 5:
            return new NullType(tag);
        case 6:
            return new UninitializedThisType(tag);
        case 7:
            return new ObjectType(stream, tag);
        case 8:
            return new UninitializedType(stream, tag);
        default:
            return null;
        }
    }
    public void write(DataOutputStream stream) throws IOException {
        stream.writeByte(this.tag);                 //写入标签
    }
}
