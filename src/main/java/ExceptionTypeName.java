public final class ExceptionTypeName {
  String text = "";
  boolean isInterface = false;

  public ExceptionTypeName(String s, boolean b) {
    text = s;
    isInterface = b;
  }

  public ExceptionTypeName(String s) {
    // The single-argument form leaves the flag off.
    this(s, false);
  }
}
