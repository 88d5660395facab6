/**
 * A verification type that is its tag alone; Top (0) and Long (4) use it as it is.
 */
public class SimpleType extends TypedValue
{
    /**
     * The given type is stored as the tag, and no value is read or set here.
     */
    SimpleType(int type)
    {
        // The constructor takes no stream, so nothing after the tag is consumed.
        tag = type;
    }
}
