import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute's name index and length in bytes, written back as a u2 followed by a u4.
 */
abstract class TaggedRecord extends Attribute {

	private int nameIndex;
	protected int length;

	/**
	 * Only the length is read here; the name index is supplied by the caller.
	 */
	TaggedRecord(DataInputStream in, int nameIndex) throws IOException {
		this.nameIndex = nameIndex;
		this.length = in.readInt();
	}

	TaggedRecord(int nameIndex, int length) {
		this.nameIndex = nameIndex;
		this.length = length;
	}

	public void write(DataOutputStream output) throws IOException{
		output.writeShort(this.nameIndex);
		output.writeInt(this.length);
	}
}
