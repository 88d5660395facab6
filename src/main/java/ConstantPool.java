import java.util.Vector;

/**
 * The constant pool and whole-class writer of the class rebuild (FileBackup). It hands the work on
 * to asm's ClassWriter: flag 1 recomputes max stack and max locals, flag 2 the stack-map frames.
 * Constants come back as ValueRef entries carrying the pool index and the constant's type number.
 */
final class ConstantPool extends org.objectweb.asm.ClassWriter {

	/** Folder of the class being rebuilt, set by FileBackup. */
	static String folder = "";

	/** Where the program's other classes are found: folder less this class's package. */
	private String root = "";

	ConstantPool(int flags) {
		super(flags);
	}

	public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		String pkg = name.substring(0, name.lastIndexOf('/') + 1);
		// E.g. folder a/b/com/x/ for class com/x/Foo gives root a/b/. If folder does not end in
		// the package, it is used as is.
		root = folder.endsWith(pkg) ? folder.substring(0, folder.length() - pkg.length()) : folder;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	/**
	 * The common superclass of two types for the frames. asm finds it by loading both classes,
	 * which the program's own classes are not, so their superclasses are read from their class
	 * files under root; asm answers for the first platform classes reached.
	 */
	protected final String getCommonSuperClass(String a, String b) {
		Vector supers = new Vector();
		String type = a;
		// Collects a and its superclasses that are found under root. The loop stops at the first
		// type whose class file cannot be read, and type is left on that type.
		for (String up; (up = superOf(type)) != null; type = up)
			supers.addElement(type);
		String other = b;
		// Climbs from b until it meets a collected type or reaches a type whose class file cannot
		// be read.
		for (String up; !supers.contains(other) && (up = superOf(other)) != null; other = up)
			;
		if (supers.contains(other))
			return other;
		// asm is asked about the last type reached on each side; if asm throws, java/lang/Object
		// is used.
		try {
			return super.getCommonSuperClass(type, other);
		} catch (RuntimeException e) {
			return "java/lang/Object";
		}
	}

	private String superOf(String type) {
		try {
			return new org.objectweb.asm.ClassReader(ByteCodeWriter.readAllBytes(root + type + ".class")).getSuperName();
		} catch (Exception e) {
			return null;
		}
	}

	final int addUtf8(String s) {
		return newUTF8(s);
	}

	final ValueRef addConstant(int v) {
		ValueRef ref = new ValueRef(newConst(new Integer(v)));
		ref.setInt(v);
		return ref;
	}

	final ValueRef addConstant(float v) {
		ValueRef ref = new ValueRef(newConst(new Float(v)));
		ref.setFloat(v);
		return ref;
	}

	final ValueRef addConstant(long v) {
		ValueRef ref = new ValueRef(newConst(new Long(v)));
		ref.setLong(v);
		return ref;
	}

	final ValueRef addConstant(double v) {
		ValueRef ref = new ValueRef(newConst(new Double(v)));
		ref.setDouble(v);
		return ref;
	}

	/**
	 * Boxed numbers go to the primitive forms; anything else is taken as a String constant.
	 */
	final ValueRef addConstant(Object v) {
		if (v instanceof Integer)
			return addConstant(((Integer) v).intValue());
		if (v instanceof Float)
			return addConstant(((Float) v).floatValue());
		if (v instanceof Long)
			return addConstant(((Long) v).longValue());
		if (v instanceof Double)
			return addConstant(((Double) v).doubleValue());
		ValueRef ref = new ValueRef(newConst(v));
		// 8 is the CONSTANT_String tag. A value that is not a String throws ClassCastException
		// here, after newConst has run.
		ref.setMemberRef(8, (String) v, null, null);
		return ref;
	}
}
