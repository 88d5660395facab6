public final class ByteValue extends IntConstant
{
    ByteValue(final int n) {
        super(n);
    }
}
