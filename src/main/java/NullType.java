/**
 * Null verification type: the tag alone.
 */
public final class NullType extends SimpleType{
    /**
     * The tag passed is the whole state; nothing else is read.
     */
    NullType(int value){
        super(value);
    }
}
