/**
 * Pairs a name with an index; both are fixed at construction.
 */
final class NamedSlot
{
  private String name;
  private int    index;


  public NamedSlot(String name, int index)
  {
    this.name = name;
    this.index = index;
  }

  /**
   * Static accessors take the slot as an argument.
   */
  static String getName(NamedSlot slot)
  {
    return slot.name;
  }

  static int getIndex(NamedSlot slot)
  {
    return slot.index;
  }
}
