import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Constant pool entry with tag 3, holding a 4-byte integer.
 */
public final class IntegerInfo extends ConstantInfo {

	private int hash;

	public final int getTag() {
		return 3;
	}

	// 方法: public final int getValue()
	// 描述: 返回当前4字节常量实例的整数值。
	//
	// 方法: public final void setValue(int newValue)
	// 描述: 设置当前4字节常量实例的整数值。
	//
	private int value;

	// 方法: public final void write(DataOutputStream w) throws IOException
	// 描述: 该方法用来写入常量数据到目标输出流w中。
	//
	// 方法: public final int hashCode()
	// 描述: 获取该对象的哈希码。
	//
	// 方法: public final boolean equals(Object O)
	// 描述: 对比该对象是否与参数O相等。
	//
	// 方法: public final String toString()
	// 描述: 获取该对象的字符串表示。
	//

	public final int getValue() {
		return value;
	}

	public final void setValue(int newValue) {
		value = newValue;
		this.hash = this.getClass().hashCode() * 31 ^ (this.value * 37);
	}

	public final void write(DataOutputStream w) throws IOException {
		// Writes the tag byte, then the big-endian int: five bytes in all.
		w.writeByte(3);
		w.writeInt(value);
	}

	public final int hashCode() {
		return hash;
	}

	public final boolean equals(Object O) {
		if (O == this)
			return true;
		if (!(O instanceof IntegerInfo))
			return false;
		if (this.value == ((IntegerInfo) O).value)
			return true;
		else
			return false;
	}

	public final String toString() {
		return "Integer_Info: " + value;
	}

	IntegerInfo(DataInputStream in) throws IOException {
		this.value = in.readInt();
		// The class hash times 31 is XORed with value*37. Multiplication binds tighter than ^.
		this.hash = this.getClass().hashCode() * 31 ^ (this.value * 37);
	}

	public IntegerInfo(int newValue) {
		this.value = newValue;
		this.hash = this.getClass().hashCode() * 31 ^ (this.value * 37);
	}
}
