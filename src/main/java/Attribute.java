/*
 * Base type for class-file attributes. Each subclass writes itself back out through write, and
 * readAttribute chooses which subclass to build by reading the attribute's name index and looking
 * that name up in the constant pool.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Abstract class representing an attribute of a class, field or method.
 *
 */
public abstract class Attribute {
    public abstract void write(DataOutputStream dos) throws IOException;

    /**
     * The two-byte name index is read first, and the same stream is then passed to the chosen
     * constructor, positioned just after that index. The index must point at a UTF-8 constant,
     * which has tag 1.
     */
    public static Attribute readAttribute(DataInputStream dis,ConstantInfo[] constPool) throws IOException{
        int index=dis.readUnsignedShort();
        ConstantInfo constant=constPool[index];
        int tag=constant.getTag();
        // Only a UTF-8 constant can carry an attribute name. Any other tag sends control to the
        // null return below.
        if(tag==1){
            String str=((Utf8Entry)constPool[index]).getValue();
            if(str.equals("SourceFile")){
                return new ShortRecord(dis,index);
            }
            if(str.equals("ConstantValue")){
                return new SingleShortInfo(dis,index);
            }
            if(str.equals("Code")){
                return new CodeAttribute(dis,index,constPool);
            }
            if(str.equals("StackMapTable")){
                return new TaggedList(dis,index);
            }
            if(str.equals("Exceptions")){
                return new ShortArrayBlock(dis,index);
            }
            if(str.equals("InnerClasses")){
                return new EntryTable(dis,index);
            }
            if(str.equals("EnclosingMethod")){
                return new EnclosingMethodAttribute(dis,index);
            }
            if(str.equals("Synthetic")){
                return new StreamBlockReader(dis,index);
            }
            if(str.equals("Signature")){
                return new IndexAttribute(dis,index);
            }
            if(str.equals("LineNumberTable")){
                return new ArrayInfo(dis,index);
            }
            if(str.equals("LocalVariableTable")){
                return new LocalVariableTableAttribute(dis,index);
            }
            if(str.equals("Deprecated")){
                return new EmptyInfo(dis,index);
            }
            // Any name not matched above still yields an object, so attributes of unknown kinds
            // are kept.
            return new RawAttribute(dis,index);
        }
        else{
            return null;//Malformed class file.
        }
    }
}
