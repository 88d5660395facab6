/*
 * Constant-pool entry with tag 10, Methodref, holding a class index and a name-and-type index,
 * either read from a stream or given directly.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class MethodRefInfo extends IndexPairConstant{
    MethodRefInfo(DataInputStream dis) throws IOException{
        super(dis);
    }

    public MethodRefInfo(int classIndex,int signatureIndex){
        super(classIndex,signatureIndex);
    }

    public int getTag(){
        return 10;
    }

    public String toString(){
        return "MethodRef_Info: class="+getFirstIndex()+" , nameAndType="+getSecondIndex();
    }
}
