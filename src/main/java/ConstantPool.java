/**
 * The constant pool and whole-class writer of the class rebuild (FileBackup). It hands the work on
 * to asm's ClassWriter: flag 1 recomputes max stack and max locals, flag 2 the stack-map frames.
 * Constants come back as ValueRef entries carrying the pool index and the constant's type number.
 */
final class ConstantPool extends org.objectweb.asm.ClassWriter {

	ConstantPool(int flags) {
		super(flags);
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
		ref.setMemberRef(8, (String) v, null, null);
		return ref;
	}
}
