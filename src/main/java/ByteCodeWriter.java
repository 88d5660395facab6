/*
 * Holds two groups of code. Instance methods encode the operands of switch and invoke instructions
 * into a DataOutputStream. The switch methods track the byte position in offset so their padding
 * aligns, and method references are resolved to indices through the FileStore. Static helpers open
 * JSR-75 file connections, read, write, rename and delete files, and format sizes and path parts.
 * offset must hold the instruction's position before a switch method is called.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class ByteCodeWriter {
	FileStore source;

	/**
	 * Running byte position used only to compute switch padding and advanced by the switch
	 * writers.
	 */
	public int offset;
	ByteBuffer buffer;

	public ByteCodeWriter(FileStore source) {
		this.buffer = new ByteBuffer(1024);
		this.source = source;
		this.offset = 0;
	}

	final void writeTableSwitch(DataOutputStream stream, String[] args)
			throws IOException {
		// The bound i + 4 caps padding at three bytes: offset 5 gets three zero bytes and reaches
		// 8, offset 8 gets none.
		int i = this.offset;
		// Pad to a four-byte boundary.
		while ((this.offset < i + 4) && (this.offset % 4 != 0)) {
			stream.writeByte(0);
			this.offset += 1;
		}
		// args[1] is the default target and args[2] a comma list of key:target pairs. Only the
		// first and last keys set the range, so every key between them must be listed in order.
		stream.writeInt(Integer.parseInt(args[1].trim()));

		String[] cases = Node.split(args[2].trim(), ",");
		int li = cases[0].indexOf(':');
		int lowkey = Integer.parseInt(cases[0].substring(0, li));
		int hi = cases[(cases.length - 1)].indexOf(':');
		int hikey = Integer.parseInt(cases[(cases.length - 1)].substring(0, hi));
		stream.writeInt(lowkey);
		stream.writeInt(hikey);
		for (int j = 0; j < cases.length; j++) {
			int icase = cases[j].indexOf(':');
			stream.writeInt(Integer.parseInt(cases[j].substring(icase + 1)));
		}
		// Default, low and high plus hikey - lowkey + 1 targets make hikey - lowkey + 4 ints; keys
		// 0..2 add 24 bytes.
		this.offset += 4 * (hikey - lowkey + 4);
	}

	final void writeLookupSwitch(DataOutputStream stream, String[] args)
			throws IOException {
		int i = this.offset;
		// Pad to a four-byte boundary.
		while ((this.offset < i + 4) && (this.offset % 4 != 0)) {
			stream.writeByte(0);
			this.offset += 1;
		}
		stream.writeInt(Integer.parseInt(args[1]));
		this.offset += 4;
		String[] cases = Node.split(args[2].trim(), ",");
		int casesCount = cases.length;
		stream.writeInt(casesCount);
		this.offset += 4;
		for (int j = 0; j < casesCount; j++) {
			String caseDesc = cases[j];
			int kstart = caseDesc.indexOf(':');
			// Each pair is split at its first colon; "5:40" writes key 5 then target 40.
			int key = Integer.parseInt(caseDesc.substring(0, kstart));
			int address = Integer
					.parseInt(caseDesc.substring(kstart + 1));
			stream.writeInt(key);
			stream.writeInt(address);
			this.offset += 8;
		}
	}

	final void writeMethodRef(DataOutputStream stream, String[] args)
			throws IOException {
		// args[1] holds owner/name(params)return; only the u2 index returned by the FileStore
		// reaches the stream.
		MemberSignature signature = new MemberSignature(args[1].trim());

		TypeName owner = new TypeName(
				signature.getOwner());

		String name = signature.getName();

		TypeName returnType = new TypeName(
				signature.getReturnType());

		String[] params = splitDescriptor(signature.getParamTypes());
		TypeName[] paramTypes = new TypeName[params.length];
		for (int i = 0; i < params.length; i++) {
			paramTypes[i] = new TypeName(params[i]);
		}

		MethodRef methodRef = new MethodRef(owner, returnType,
				name, paramTypes);

		stream.writeShort(this.source.addMethodRef(methodRef));
	}

	/**
	 * Same as writeMethodRef but marks the owner as an interface, then writes the count byte from
	 * args[2] and a trailing zero byte.
	 */
	final void writeInvokeInterface(DataOutputStream stream, String[] args)
			throws IOException {
		MemberSignature signature = new MemberSignature(args[1].trim());

		TypeName owner = new TypeName(
				signature.getOwner(), true);

		String name = signature.getName();

		TypeName returnType = new TypeName(
				signature.getReturnType());

		String[] params = splitDescriptor(signature.getParamTypes());
		TypeName[] paramTypes = new TypeName[params.length];
		for (int i = 0; i < params.length; i++) {
			paramTypes[i] = new TypeName(params[i]);
		}

		MethodRef methodRef = new MethodRef(owner, returnType,
				name, paramTypes);

		stream.writeShort(this.source.addMethodRef(methodRef));
		stream.writeByte(Integer.parseInt(args[2].trim()));
		stream.writeByte(0);
	}

	// Inserts a space after each complete parameter type so the descriptor can be split; the
	// capitals of a class name, from its 'L' to its ';', are not type codes.
	private static String[] splitDescriptor(String descriptor) {
		// For "ILjava/lang/String;[J" this builds "I Ljava/lang/String; [J", which splits into
		// three types.
		StringBuffer result = new StringBuffer();
		boolean inName = false;
		for (int i = 0; i < descriptor.length(); i++) {
			char c0 = descriptor.charAt(i);
			// inName stays true from an 'L' until its ';', and the ';' itself counts as outside
			// the name.
			inName = (c0 == 'L') || (inName && (c0 != ';'));
			if (i < descriptor.length() - 1) {
				char c1 = descriptor.charAt(i + 1);

				if (!inName && ((c0 == ';') || (c0 == 'B') || (c0 == 'I') || (c0 == 'J')
						|| (c0 == 'Z') || (c0 == 'C') || (c0 == 'D')
						|| (c0 == 'S') || (c0 == 'F'))) {
					if ((c1 == 'L') || (c1 == 'B') || (c1 == 'I')
							|| (c1 == 'J') || (c1 == 'Z') || (c1 == 'C')
							|| (c1 == 'D') || (c1 == 'S') || (c1 == 'F')
							|| (c1 == '[')) {
						result.append(c0);
						result.append(' ');
					} else {
						result.append(c0);
					}
				} else {
					result.append(c0);
				}
			} else {
				// The last character never gets a trailing space.
				result.append(c0);
			}
		}
		return Node.split(result.toString(), " ");
	}

	/**
	 * Copies the buffer as unsigned values 0..255, so byte -1 becomes 255; a failing close is
	 * ignored and the values are still returned.
	 */
	public final int[] toIntArray() {
		byte[] bytes = this.buffer.getBuffer();
		int[] values = new int[this.buffer.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = (bytes[i] & 0xFF);
		}
		try {
			this.buffer.close();
			return values;
		} catch (Exception e) {
		}
		return values;
	}

	public ByteCodeWriter() {}

	public static FileConnection openConnection(String path) throws IOException {
		return (FileConnection) Connector.open(new StringBuffer()
				.append("file://").append(path).toString());
	}

	public static FileConnection openForWrite(String path) throws IOException {
		// Opens in READ_WRITE mode, which the delete, create and write callers need.
		return (FileConnection) Connector.open(
				new StringBuffer().append("file://").append(path).toString(),
				Connector.READ_WRITE, true);
	}

	public static boolean exists(String path) throws IOException {
		FileConnection fc = openConnection(path);
		boolean exists = fc.exists();
		fc.close();
		return exists;
	}

	public static byte[] readAllBytes(String path) throws IOException {
		FileConnection fc = openConnection(path);
		DataInputStream input = fc.openDataInputStream();
		try {
			// The array is sized from fileSize, and finally closes both the stream and the
			// connection on success and on failure.
			byte[] data = new byte[(int) fc.fileSize()];
			input.readFully(data);
			return data;
		} finally {
			input.close();
			fc.close();
		}
	}

	public static void writeAllBytes(String path, byte[] data) throws IOException {
		FileConnection fc = openForWrite(path);
		// An existing file is deleted and created again before writing, so the file ends up
		// holding exactly data.
		if (fc.exists()) {
			fc.delete();
		}
		if (fc.exists()) {
			fc.delete();
		}
		if (fc.exists()) {
			fc.delete();
		}
		fc.create();
		DataOutputStream output = fc.openDataOutputStream();
		output.write(data);
		output.close();
		fc.close();
	}

	public static void rename(String path, String newName) throws IOException {
		FileConnection fc = openConnection(path);
		if (fc.exists()) {
			fc.rename(newName);
		}
		fc.close();
	}

	public static void makeDirectories(String dirs) throws IOException {
		FileConnection fc = openConnection(dirs);
		// Throws when the path exists as a file; an existing directory is left as is.
		if (!fc.exists()) {
			fc.mkdir();
		} else if (!fc.isDirectory()) {
			fc.close();
			throw new IOException(new StringBuffer().append("It is a file:")
					.append(dirs).toString());
		}
		fc.close();
	}

	public static void deleteFile(String path) throws IOException {
		FileConnection fc = openForWrite(path);
		if (fc.exists()) {
			fc.delete();
		}
		fc.close();
	}

	public static int fileSize(String path) {
		try {
			FileConnection fc = openForWrite(path);
			try {
				return (int) fc.fileSize();
			} finally {
				fc.close();
			}
		} catch (IOException e) {
			// -1 signals that the connection or the size query failed.
			return -1;
		}
	}

	public static String formatSize(long size) {
		// Limits are inclusive and one decimal is truncated: 1024 gives "1024B", 1536 gives
		// "1.5KB" (1536/1024 = 1, 10*512/1024 = 5).
		if (size <= 1024L)
			return new StringBuffer().append("").append(size).append("B")
					.toString();
		if (size <= 1048576L) {
			int fSize = (int) (size / 1024L);
			return new StringBuffer().append("").append(fSize).append(".")
					.append(10L * (size % 1024L) / 1024L).append("KB")
					.toString();
		}
		if (size <= 1073741824L) {
			int fSize = (int) (size / 1048576L);
			return new StringBuffer().append("").append(fSize).append(".")
					.append(10L * (size % 1048576L) / 1048576L).append("MB")
					.toString();
		}
		int fSize = (int) (size / 1073741824L);
		return new StringBuffer().append("").append(fSize).append(".")
				.append(10L * (size % 1073741824L) / 1073741824L).append("GB")
				.toString();
	}

	public static String getFileName(String path) {
		// Searching from length - 2 keeps a directory's trailing slash: "/a/b/" gives "b/", and
		// "/a/c.txt" gives "c.txt".
		int i = path.lastIndexOf('/', path.length() - 2);
		if (i != -1)
			return path.substring(i + 1, path.length());
		return path;
	}

	public static String getParentPath(String path) {
		// Directory paths are returned unchanged; "/a/c.txt" gives "/a/", and a path without a
		// slash gives "".
		if (path.endsWith("/"))
			return path;
		int i = path.lastIndexOf('/');
		if (i != -1)
			return path.substring(0, i + 1);
		return "";
	}

	public static String getExtension(String path) {
		// Directories give "/". Otherwise the last dot wins ("x.tar.gz" gives ".gz"), then the
		// last underscore ("read_me" gives "_me"), else ".".
		String ext = "/";
		if (path.endsWith("/"))
			return ext;
		String fileName = getFileName(path);
		int i = fileName.lastIndexOf('.');
		if (i != -1)
			return fileName.substring(i, fileName.length());
		i = fileName.lastIndexOf('_');
		if (i != -1)
			return fileName.substring(i, fileName.length());
		return ".";
	}
}
