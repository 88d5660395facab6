import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parses class bytes for the rebuild through asm's ClassReader. The second constructor argument
 * is passed to asm's accept as its parsing flags (0 reads everything).
 */
public final class ClassReader extends org.objectweb.asm.ClassReader {
	public final byte[] bytes;
	private final int flags;

	public ClassReader(byte[] bytes, byte flags) {
		super(bytes);
		this.bytes = bytes;
		this.flags = flags;
	}

	/**
	 * Enters every entry of this class's constant pool into the new pool in the original order,
	 * so constants that no instruction uses are kept too. Long and Double take two slots.
	 */
	final void readConstantPool(ConstantPool pool) throws IOException {
		// Scratch buffer for asm's string reads; the class length bounds any string in it.
		char[] chars = new char[bytes.length];
		int count = readUnsignedShort(8);
		for (int i = 1; i < count; i++) {
			int at = getItem(i);
			// getItem points just past the tag byte, so the tag sits at at - 1.
			switch (bytes[at - 1]) {
			case 1:
				// readUTF reads the two-byte length at at, followed by that many modified-UTF-8
				// bytes.
				pool.newUTF8(new DataInputStream(new ByteArrayInputStream(bytes, at, bytes.length - at)).readUTF());
				break;
			case 5:
			case 6:
				// i++ skips the second slot that a Long or Double takes.
				pool.newConst(readConst(i++, chars));
				break;
			case 3:
			case 4:
			case 8:
				pool.newConst(readConst(i, chars));
				break;
			case 7:
				pool.newClass(readUTF8(at, chars));
				break;
			case 9:
			case 10:
			case 11: {
				int nameType = getItem(readUnsignedShort(at + 2));
				if (bytes[at - 1] == 9)
					pool.newField(readClass(at, chars), readUTF8(nameType, chars), readUTF8(nameType + 2, chars));
				else
					pool.newMethod(readClass(at, chars), readUTF8(nameType, chars), readUTF8(nameType + 2, chars), bytes[at - 1] == 11);
				break;
			}
			case 12:
				pool.newNameType(readUTF8(at, chars), readUTF8(at + 2, chars));
				break;
			}
		}
	}

	/**
	 * Passes the whole class (fields, methods, code, attributes) to the pool's writer.
	 */
	final void readClass(ConstantPool pool) {
		accept(pool, flags);
	}
}
