public final class ExceptionTypeName {
  String text = "";
  boolean enabled = false;

  public ExceptionTypeName(String s, boolean b) {
    text = s;
    enabled = b;
  }

  public ExceptionTypeName(String s) {
    // The single-argument form leaves the flag off.
    this(s, false);
  }
}
