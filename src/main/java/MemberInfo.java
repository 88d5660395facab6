/*
 * Holds one class-file field or method entry: access flags, name and descriptor pool indexes, and
 * its attributes. The entry is either read from a stream or given directly, and is written back in
 * the same layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MemberInfo {
  public int accessFlags;
  public int nameIndex;
  public int descriptorIndex;
  private int attributeCount;
  private Attribute[] attributes;

  public MemberInfo(DataInputStream in, ConstantInfo[] pool) throws IOException {
    accessFlags = in.readUnsignedShort();
    nameIndex = in.readUnsignedShort();
    descriptorIndex = in.readUnsignedShort();
    attributeCount = in.readUnsignedShort();
    attributes = new Attribute[attributeCount];
    for (int i = 0; i < attributeCount; i++) attributes[i] = Attribute.readAttribute(in, pool);
  }

  public MemberInfo(
    int access,
    int nameIdx,
    int descIdx,
    int attrCount,
    Attribute[] attrList)
  {
    accessFlags = access;
    nameIndex = nameIdx;
    descriptorIndex = descIdx;
    attributeCount = attrCount;
    attributes = attrList;
  }

  public final void write(DataOutputStream out) throws IOException {
    out.writeShort(accessFlags);
    out.writeShort(nameIndex);
    out.writeShort(descriptorIndex);
    // Writes attributeCount entries, so an array given to the second constructor must hold at
    // least that many.
    out.writeShort(attributeCount);
    for (int i = 0; i < attributeCount; i++) attributes[i].write(out);
  }
}
