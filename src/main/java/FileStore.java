/*
 * Reads a class file from a stream into the version, the constant pool, the class header, the
 * fields, the methods and the class attributes, and write emits them again in the same order. read
 * sets every field, so it must run before any other method. The editing methods work on these same
 * vectors and arrays in place. Lookups such as getUtf8, getClassName and the ToString helpers
 * resolve pool indexes through casts to the expected entry type. The add methods append pool
 * entries, reusing an equal entry when one exists.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The class file being edited: constant pool, fields, methods and class attributes, read from and
 * written back to a stream. Pool index i is element i of the pool vector; slot 0 and the slot
 * after each Long or Double entry hold null.
 */
public final class FileStore {
    private int minorVersion;
    private int majorVersion;
    private Vector pool;
    private int accessFlags;
    private int thisClass;
    private int superClass;
    private int[] interfaces;
    private Vector fields;
    private Vector methods;
    private Attribute[] attributes;

    public final void read(DataInputStream in) throws IOException {
        // The first four bytes must be the class-file magic number, or reading stops before any
        // field is set.
        if (in.readInt() != 0xCAFEBABE)
            throw new IOException("Not a class file");
        minorVersion = in.readUnsignedShort();
        majorVersion = in.readUnsignedShort();
        // The stored count is one more than the number of slots used, and the loop starts at 1, so
        // slot 0 is never filled and stays null.
        ConstantInfo[] constants = new ConstantInfo[in.readUnsignedShort()];
        for (int i = 1; i < constants.length; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
            case 1: constants[i] = new Utf8Entry(in); break;
            case 3: constants[i] = new IntegerInfo(in); break;
            case 4: constants[i] = new FloatInfo(in); break;
            // A long or double takes two slots: the extra i++ leaves the following slot null. For
            // example, a long read at slot 5 puts the next entry at slot 7.
            case 5: constants[i++] = new LongInfo(in); break;
            case 6: constants[i++] = new DoubleConstant(in); break;
            case 7: constants[i] = new ClassInfo(in); break;
            case 8: constants[i] = new ConstantStringInfo(in); break;
            case 9: constants[i] = new FieldRefInfo(in); break;
            case 10: constants[i] = new MethodRefInfo(in); break;
            case 11: constants[i] = new InterfaceMethodRefInfo(in); break;
            case 12: constants[i] = new NameAndTypeInfo(in); break;
            // An unknown tag ends the read. The version fields are already overwritten, but pool
            // keeps its old value because it is assigned only after this loop.
            default: throw new IOException("Unknown constant tag " + tag + " at " + i);
            }
        }
        // Every array slot is copied, nulls included, so a vector position equals its pool index.
        pool = new Vector();
        for (int i = 0; i < constants.length; i++)
            pool.addElement(constants[i]);
        accessFlags = in.readUnsignedShort();
        thisClass = in.readUnsignedShort();
        superClass = in.readUnsignedShort();
        interfaces = new int[in.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++)
            interfaces[i] = in.readUnsignedShort();
        fields = new Vector();
        for (int n = in.readUnsignedShort(); n > 0; n--)
            fields.addElement(new MemberInfo(in, constants));
        methods = new Vector();
        for (int n = in.readUnsignedShort(); n > 0; n--)
            methods.addElement(new MethodInfo(in, constants));
        attributes = new Attribute[in.readUnsignedShort()];
        for (int i = 0; i < attributes.length; i++) {
            // A null from readAttribute counts as an unknown attribute name and ends the read.
            attributes[i] = Attribute.readAttribute(in, constants);
            if (attributes[i] == null)
                throw new IOException("Bad attribute name");
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(0xCAFEBABE);
        out.writeShort(minorVersion);
        out.writeShort(majorVersion);
        // pool.size() counts slot 0 and the null halves of longs and doubles, which matches the
        // count that read consumed. Entries appended by addConstant raise it.
        out.writeShort(pool.size());
        // Null slots write nothing, so slot 0 and the second slot of each long or double produce
        // no bytes.
        for (int i = 1; i < pool.size(); i++)
            if (pool.elementAt(i) != null)
                ((ConstantInfo) pool.elementAt(i)).write(out);
        out.writeShort(accessFlags);
        out.writeShort(thisClass);
        out.writeShort(superClass);
        out.writeShort(interfaces.length);
        for (int i = 0; i < interfaces.length; i++)
            out.writeShort(interfaces[i]);
        out.writeShort(fields.size());
        for (int i = 0; i < fields.size(); i++)
            ((MemberInfo) fields.elementAt(i)).write(out);
        out.writeShort(methods.size());
        for (int i = 0; i < methods.size(); i++)
            ((MethodInfo) methods.elementAt(i)).write(out);
        out.writeShort(attributes.length);
        for (int i = 0; i < attributes.length; i++)
            attributes[i].write(out);
    }

    private ConstantInfo constant(int index) {
        // Returns null for slot 0 and for the slot after a long or double.
        return (ConstantInfo) pool.elementAt(index);
    }

    private MemberInfo field(int index) {
        return (MemberInfo) fields.elementAt(index);
    }

    private MethodInfo method(int index) {
        return (MethodInfo) methods.elementAt(index);
    }

    public final String getUtf8(int index) {
        // The entry at index must be a Utf8Entry, or the cast throws ClassCastException.
        return ((Utf8Entry) constant(index)).getValue();
    }

    /** Access flags (hex), name, superclass, interfaces and version, for the class screen. */
    public final String[] getClassInfo() {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < interfaces.length; i++)
            names.append(getClassName(interfaces[i])).append(' ');
        // A superClass of 0 gives an empty name. The version is printed as major.minor, so major
        // 45 with minor 3 gives "45.3".
        return new String[] {
            "0x" + Integer.toHexString(accessFlags), getClassName(),
            superClass == 0 ? "" : getClassName(superClass), names.toString().trim(),
            majorVersion + "." + minorVersion
        };
    }

    public final String getClassName() {
        return getClassName(thisClass);
    }

    public final String getClassName(int index) {
        // Takes two steps: the Class entry at index holds a Utf8 index, and that entry holds the
        // name.
        return getUtf8(((ClassInfo) constant(index)).getValue());
    }

    /** The field names, in field order. */
    public final String[] getFieldNames() {
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = getFieldName(i);
        return names;
    }

    /** The method names, in method order. */
    public final String[] getMethodNames() {
        String[] names = new String[methods.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = getMethodName(i);
        return names;
    }

    public final String getFieldName(int index) {
        return getUtf8(field(index).nameIndex);
    }

    public final String getFieldDescriptor(int index) {
        return getUtf8(field(index).descriptorIndex);
    }

    public final String getMethodName(int index) {
        return getUtf8(method(index).nameIndex);
    }

    public final String getMethodDescriptor(int index) {
        return getUtf8(method(index).descriptorIndex);
    }

    /**
     * Tests each mask in turn. For example, access 0x9 against {0x1, 0x2, 0x4, 0x8} gives true,
     * false, false, true.
     */
    private static boolean[] flags(int access, int[] bits) {
        boolean[] set = new boolean[bits.length];
        for (int i = 0; i < bits.length; i++)
            set[i] = (access & bits[i]) != 0;
        return set;
    }

    /** In FieldEditForm's choice order: public private protected static final volatile transient. */
    public final boolean[] getFieldAccess(int index) {
        return flags(field(index).accessFlags, new int[] { 0x1, 0x2, 0x4, 0x8, 0x10, 0x40, 0x80 });
    }

    /** In MethodEditForm's order: public private protected static final synchronized native abstract. */
    public final boolean[] getMethodAccess(int index) {
        return flags(method(index).accessFlags, new int[] { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x100, 0x400 });
    }

    public final void removeField(int index) {
        // Later fields move down one index. The field's pool entries remain in the pool.
        fields.removeElementAt(index);
    }

    public final void removeMethod(int index) {
        methods.removeElementAt(index);
    }

    /**
     * The new indexes are stored without checking that they point to Utf8 entries.
     */
    public final void updateField(int index, int access, int nameIndex, int descriptorIndex) {
        MemberInfo member = field(index);
        member.accessFlags = access;
        member.nameIndex = nameIndex;
        member.descriptorIndex = descriptorIndex;
    }

    public final void updateMethod(int index, int access, int nameIndex, int descriptorIndex) {
        MethodInfo member = method(index);
        member.accessFlags = access;
        member.nameIndex = nameIndex;
        member.descriptorIndex = descriptorIndex;
    }

    public final void addField(MemberInfo member) {
        fields.addElement(member);
    }

    public final void addMethod(MethodInfo member) {
        methods.addElement(member);
    }

    /** The index of an equal entry, or of the entry appended. */
    public final int addConstant(ConstantInfo entry) {
        // Vector.indexOf calls entry.equals, so entries are matched by value. The null slot 0 can
        // never match, so a result above 0 means found and -1 means append.
        int index = pool.indexOf(entry);
        if (index > 0)
            return index;
        pool.addElement(entry);
        index = pool.size() - 1;
        // A long or double gets a null placeholder after it, keeping the two-slot layout that read
        // and write expect.
        if (entry instanceof LongInfo || entry instanceof DoubleConstant)
            pool.addElement(null);
        return index;
    }

    public final int addClass(TypeName className) {
        // The Utf8 name is added or reused first, then a Class entry pointing to it. Each step
        // reuses an equal entry, so repeated calls add nothing.
        return addConstant(new ClassInfo(addConstant(new Utf8Entry(className.text))));
    }

    public final int addString(String value) {
        return addConstant(new ConstantStringInfo(addConstant(new Utf8Entry(value))));
    }

    public final int addInteger(Integer value) {
        return addConstant(new IntegerInfo(value.intValue()));
    }

    public final int addFloat(Float value) {
        return addConstant(new FloatInfo(value.floatValue()));
    }

    public final int addLong(Long value) {
        return addConstant(new LongInfo(value.longValue()));
    }

    public final int addDouble(Double value) {
        return addConstant(new DoubleConstant(value.doubleValue()));
    }

    private int addNameAndType(String name, String descriptor) {
        // The name and the descriptor are each reused if already pooled, then the pair entry is
        // reused the same way.
        return addConstant(new NameAndTypeInfo(addConstant(new Utf8Entry(name)), addConstant(new Utf8Entry(descriptor))));
    }

    /** A field reference from (descriptor, name, owner). */
    public final int addFieldRef(MemberReference ref) {
        int owner = addClass(ref.owner);
        return addConstant(new FieldRefInfo(owner, addNameAndType(ref.name, ref.descriptor.text)));
    }

    /** A method reference; an owner marked as an interface gives an InterfaceMethodref. */
    public final int addMethodRef(MethodRef ref) {
        StringBuffer descriptor = new StringBuffer("(");
        for (int i = 0; i < ref.paramTypes.length; i++)
            descriptor.append(ref.paramTypes[i].text);
        descriptor.append(')').append(ref.returnType.text);
        int owner = addClass(ref.owner);
        int nameAndType = addNameAndType(ref.name, descriptor.toString());
        // The owner's isInterface flag alone chooses the entry type. Both types share the same
        // owner and name-and-type indexes.
        return addConstant(ref.owner.isInterface ? new InterfaceMethodRefInfo(owner, nameAndType)
                : new MethodRefInfo(owner, nameAndType));
    }

    private CodeAttribute codeOf(int index) {
        // A method whose attributes are null, or that has no CodeAttribute, gives null. Callers
        // then report null code and 0 for the stack and local sizes.
        Attribute[] list = method(index).attributes;
        for (int i = 0; list != null && i < list.length; i++)
            if (list[i] instanceof CodeAttribute)
                return (CodeAttribute) list[i];
        return null;
    }

    public final int[] getCode(int index) {
        CodeAttribute code = codeOf(index);
        return code == null ? null : code.getCode();
    }

    public final void setCode(int index, int[] code) {
        method(index).setCode(code, code.length, this);
    }

    public final int getMaxStack(int index) {
        CodeAttribute code = codeOf(index);
        return code == null ? 0 : code.maxStack;
    }

    public final int getMaxLocals(int index) {
        CodeAttribute code = codeOf(index);
        return code == null ? 0 : code.maxLocals;
    }

    public final void setMaxStack(int index, int value) {
        // The method must have a Code attribute, or the null from codeOf makes this throw
        // NullPointerException.
        codeOf(index).maxStack = value;
    }

    public final void setMaxLocals(int index, int value) {
        codeOf(index).maxLocals = value;
    }

    /** The live handler table (edited in place by ExceptionHandlerForm), or null. */
    public final RecordEntry[] getExceptionTable(int index) {
        return method(index).getExceptions();
    }

    public final void insertHandler(int index, RecordEntry entry) {
        // Copies the old rows into an array one longer and puts the new entry last. For example,
        // two handlers become three, with the new one at index 2.
        RecordEntry[] old = getExceptionTable(index);
        int count = old == null ? 0 : old.length;
        RecordEntry[] table = new RecordEntry[count + 1];
        if (old != null)
            System.arraycopy(old, 0, table, 0, count);
        table[count] = entry;
        method(index).setExceptions(table, count + 1, this);
    }

    /** An ldc operand as the assembler reads it back: quoted strings with "^n" for a newline. */
    public final String constantToString(int index) {
        ConstantInfo entry = constant(index);
        // Tags 3 to 6 print their numbers, 7 the class name and 8 a quoted string. Any other tag
        // falls back to the entry's toString.
        switch (entry.getTag()) {
        case 3: return String.valueOf(((IntegerInfo) entry).getValue());
        case 4: return String.valueOf(((FloatInfo) entry).getValue());
        case 5: return String.valueOf(((LongInfo) entry).getValue());
        case 6: return String.valueOf(((DoubleConstant) entry).getValue());
        case 7: return getClassName(index);
        case 8: return "\"" + Node.replace(getUtf8(((ConstantStringInfo) entry).getStringIndex()), "\n", "^n") + "\"";
        }
        return entry.toString();
    }

    private String memberOf(int index, String separator) {
        // The first index is read as the owner's Class entry and the second as a NameAndType
        // entry.
        IndexPairConstant ref = (IndexPairConstant) constant(index);
        NameAndTypeInfo nameAndType = (NameAndTypeInfo) constant(ref.getSecondIndex());
        return getClassName(ref.getFirstIndex()) + "/" + getUtf8(nameAndType.getNameIndex()) + separator
                + getUtf8(nameAndType.getDescriptorIndex());
    }

    /** "owner/name descriptor". */
    public final String fieldRefToString(int index) {
        // Gives text such as "Foo/count I".
        return memberOf(index, " ");
    }

    /** "owner/name(params)ret". */
    public final String methodRefToString(int index) {
        // With no separator, the descriptor follows the name directly, as in "Foo/run()V".
        return memberOf(index, "");
    }
}
