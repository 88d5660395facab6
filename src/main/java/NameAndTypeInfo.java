/*
 * Holds one name-and-type constant pool entry: two unsigned 16-bit indexes, one for a name and one
 * for a descriptor, read from or written to a class file stream after tag 12. The hash is computed
 * once in either constructor with the same formula, and equality compares only the two indexes, so
 * equal pairs hash and compare alike.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 从输入流中解析出CONSTANT_NAMEANDTYPE_INFO对象 格式为tag:u1, name_index:u2,
 * descriptor_index:u2
 * */
public final class NameAndTypeInfo extends ConstantInfo {

	private final int nameIndex; /** 成员名字，或领域名字，或方法名字 */

	private final int descriptorIndex; /** 成员的类型，或领域的类型，或方法描述 */

	private final int hash;

	/**
	 * Only the two indexes are read here, so the stream must already sit past the tag byte that
	 * write emits first.
	 */
	NameAndTypeInfo(DataInputStream in) throws IOException {
		nameIndex = in.readUnsignedShort();
		descriptorIndex = in.readUnsignedShort();
		hash = getClass().hashCode() * 31 ^ nameIndex * 37 ^ descriptorIndex * 41;
	}

	public NameAndTypeInfo(int nameIndex, int descriptorIndex) {
		this.nameIndex = nameIndex;
		this.descriptorIndex = descriptorIndex;
		hash = getClass().hashCode() * 31 ^ nameIndex * 37 ^ descriptorIndex * 41;
	}

	public final int getTag() {
		return 12;
	}

	public final int getNameIndex() {
		return nameIndex;
	}

	public final int getDescriptorIndex() {
		return descriptorIndex;
	}

	/**
	 * Emits the tag then both indexes as big-endian shorts, the layout the stream constructor
	 * reads back after its tag.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(12);
		out.writeShort(nameIndex);
		out.writeShort(descriptorIndex);
	}

	public final int hashCode() {
		return hash;
	}

	public final boolean equals(Object o) {
		return o == this ||
				o instanceof NameAndTypeInfo && nameIndex == ((NameAndTypeInfo)o).nameIndex
							&& descriptorIndex == ((NameAndTypeInfo)o).descriptorIndex;
	}

	public final String toString() {
		return new StringBuffer().append("NameAndType_Info: descriptor=").append(
				descriptorIndex).append(" , name=").append(nameIndex)
				.toString();
	}
}
