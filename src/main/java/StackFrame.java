import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Abstract class representing a stack map frame.
 */
public abstract class StackFrame{
    /**
     * The frame type byte written first by write.
     */
    protected int tag;

    abstract void write(DataOutputStream dos) throws IOException;
}
