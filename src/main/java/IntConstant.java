public class IntConstant extends TypedValue
{
    /**
     * The given type is stored as the tag, and no value is read or set here.
     */
    IntConstant(int type)
    {
        super();
        tag = type;
    }
}
