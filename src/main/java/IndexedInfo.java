/**
 * Constant-pool entry holding one int value.
 */
public final class IndexedInfo extends IntConstant{
    IndexedInfo(int value){
        super(value);
    }
}
