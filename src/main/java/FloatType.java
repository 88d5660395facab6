/**
 * Subclass of SimpleType that passes its int to super and adds nothing.
 */
public final class FloatType extends SimpleType
{
    FloatType(final int n) {
        super(n);
    }
}
