/**
 * One cached row of TextEditor: its visible text and the x offset it is drawn at; both are fixed at
 * construction.
 */
final class NamedSlot
{
  private String text;
  private int    offset;


  public NamedSlot(String text, int offset)
  {
    this.text = text;
    this.offset = offset;
  }

  /**
   * Static accessors take the slot as an argument.
   */
  static String getText(NamedSlot slot)
  {
    return slot.text;
  }

  static int getOffset(NamedSlot slot)
  {
    return slot.offset;
  }
}
