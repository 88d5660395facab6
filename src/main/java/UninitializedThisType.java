/**
 * UninitializedThis verification type: the tag alone.
 */
public final class UninitializedThisType extends SimpleType {
  UninitializedThisType(int value) {
    // Adds no bytes after the tag; the type only marks the entry.
    super(value);
  }
}
