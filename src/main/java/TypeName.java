/**
 * Pairs a name string with a boolean flag that defaults to false.
 */
public final class TypeName {
  String text = "";
  boolean isInterface = false;

  public TypeName(String s, boolean b) {
    text = s;
    isInterface = b;
  }

  public TypeName(String s) {
    this(s, false);
  }
}
