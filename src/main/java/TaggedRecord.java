import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Record holding a kind and one int value, written back as a short kind followed by the int.
 */
abstract class TaggedRecord extends Attribute {

	private int kind;
	protected int value;

	/**
	 * Only the value is read here; the kind is supplied by the caller.
	 */
	TaggedRecord(DataInputStream in, int kind) throws IOException {
		this.kind = kind;
		this.value = in.readInt();
	}

	TaggedRecord(int kind, int value) {
		this.kind = kind;
		this.value = value;
	}

	public void write(DataOutputStream output) throws IOException{
		output.writeShort(this.kind);
		output.writeInt(this.value);
	}
}
