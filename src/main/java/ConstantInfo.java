/*
 * Base type for constant-pool entries, each of which gives its tag byte and writes itself to a
 * stream.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ConstantInfo {
	public abstract int getTag();

	public abstract void write(DataOutputStream stream) throws IOException;
}
