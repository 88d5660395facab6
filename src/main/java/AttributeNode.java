/**
 * An attribute kept as its name and raw bytes; next links the attributes of one class, field or
 * method into a chain.
 */
public final class AttributeNode {
  public final String name;
  private byte[] info;
  AttributeNode next;

  protected AttributeNode(String name) {
    this.name = name;
  }

  /**
   * Builds a new, unlinked node with this node's name and its own copy of length bytes of
   * cls.bytes starting at start; the receiver is left unchanged.
   */
  protected final AttributeNode copyFrom(ClassReader cls, int start, int length) {
    AttributeNode attr = new AttributeNode(name);
    attr.info = new byte[length];
    System.arraycopy(cls.bytes, start, attr.info, 0, length);
    return attr;
  }

  private ByteWriter toBuffer() {
    ByteWriter w = new ByteWriter();
    w.buf = info;
    w.len = info.length;
    return w;
  }

  final int count() {
    int total = 0;
    for (AttributeNode b = this; b != null; b = b.next) ++total;
    return total;
  }

  /**
   * Each attribute in the chain costs 6 header bytes plus its info, so a 10-byte info adds 16.
   * Each name is also registered in the pool here, ahead of writeTo.
   */
  final int computeSize(ConstantPool pool) {
    int total = 0;
    for (AttributeNode b = this; b != null; b = b.next) {
      pool.addUtf8(b.name);
      ByteWriter w = b.toBuffer();
      total += w.len + 6;
    }
    return total;
  }

  final void writeTo(ConstantPool pool, ByteWriter out) {
    for (AttributeNode b = this; b != null; b = b.next) {
      ByteWriter w = b.toBuffer();
      out.writeShort(pool.addUtf8(b.name)).writeInt(w.len);
      out.writeBytes(w.buf, 0, w.len);
    }
  }
}
