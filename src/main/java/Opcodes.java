import java.util.Hashtable;

/**
 * The instruction tables of the JVM specification (chapter 6): the mnemonic of each opcode and the
 * operand-layout code that the disassembler and the assembler switch on. The layout code is the
 * instruction length for the fixed forms: 1 no operand, 2 one operand byte, 3 two operand bytes,
 * 4 multianewarray, 5 invokeinterface/invokedynamic, 6 wide iinc; 170 and 171 are tableswitch and
 * lookupswitch. An unknown mnemonic gives opcode -1 and layout 0, so its line takes no bytes.
 */
public final class Opcodes {
    /**
     * The array position is the opcode: "nop" is 0 and "breakpoint" is 202. Inserting or removing
     * a name shifts every later opcode.
     */
    private static final String[] MNEMONICS = {
        "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3",
        "iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2",
        "dconst_0", "dconst_1", "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload",
        "fload", "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0",
        "lload_1", "lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0",
        "dload_1", "dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload",
        "laload", "faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore",
        "fstore", "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0",
        "lstore_1", "lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3",
        "dstore_0", "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2",
        "astore_3", "iastore", "lastore", "fastore", "dastore", "aastore", "bastore", "castore",
        "sastore", "pop", "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
        "iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub", "imul", "lmul", "fmul",
        "dmul", "idiv", "ldiv", "fdiv", "ddiv", "irem", "lrem", "frem", "drem", "ineg", "lneg",
        "fneg", "dneg", "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land", "ior",
        "lor", "ixor", "lxor", "iinc", "i2l", "i2f", "i2d", "l2i", "l2f", "l2d", "f2i", "f2l",
        "f2d", "d2i", "d2l", "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl",
        "dcmpg", "ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq", "if_icmpne",
        "if_icmplt", "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto",
        "jsr", "ret", "tableswitch", "lookupswitch", "ireturn", "lreturn", "freturn", "dreturn",
        "areturn", "return", "getstatic", "putstatic", "getfield", "putfield", "invokevirtual",
        "invokespecial", "invokestatic", "invokeinterface", "invokedynamic", "new", "newarray",
        "anewarray", "arraylength", "athrow", "checkcast", "instanceof", "monitorenter",
        "monitorexit", "wide", "multianewarray", "ifnull", "ifnonnull", "goto_w", "jsr_w",
        "breakpoint"

    };

    private static int[] lengths;
    private static Hashtable codes;

    public static void init() {
        // Tables are built once. lookup and getLength call this first; mnemonic needs only the
        // constant array.
        if (codes != null)
            return;
        lengths = new int[256];
        codes = new Hashtable();
        for (int i = 0; i < 256; i++) {
            // Any opcode not set below, including 203 to 255, counts as one byte.
            lengths[i] = 1;
            if (i < MNEMONICS.length)
                codes.put(MNEMONICS[i], new Integer(i));
        }
        // Second key for opcode 196. The iinc form takes 6 bytes: wide, iinc, a two-byte index and
        // a two-byte constant.
        codes.put("wide&iinc", new Integer(196));
        lengths[16] = 2; // bipush
        lengths[17] = 3; // sipush
        lengths[18] = 2; // ldc
        lengths[19] = 3; // ldc_w
        lengths[20] = 3; // ldc2_w
        for (int i = 21; i <= 25; i++)
            lengths[i] = 2; // iload..aload
        for (int i = 54; i <= 58; i++)
            lengths[i] = 2; // istore..astore
        lengths[132] = 3; // iinc
        for (int i = 153; i <= 168; i++)
            lengths[i] = 3; // if<cond>, goto, jsr
        lengths[169] = 2; // ret
        // These two are markers, not byte counts. The real length depends on alignment padding and
        // the case count.
        lengths[170] = 170;
        lengths[171] = 171;
        for (int i = 178; i <= 184; i++)
            lengths[i] = 3; // field access, invokevirtual/special/static
        // Opcode, two-byte index, then two more bytes: 1 + 2 + 2 = 5.
        lengths[185] = 5; // invokeinterface
        lengths[186] = 5; // invokedynamic
        lengths[187] = 3; // new
        lengths[188] = 2; // newarray
        lengths[189] = 3; // anewarray
        lengths[192] = 3; // checkcast
        lengths[193] = 3; // instanceof
        lengths[196] = 6; // wide (the iinc form)
        // Opcode, two-byte class index, one dimension byte: 4.
        lengths[197] = 4; // multianewarray
        lengths[198] = 3; // ifnull
        lengths[199] = 3; // ifnonnull
    }

    /** Mnemonic to opcode; -1 for anything that is not a mnemonic (labels, typing errors). */
    public static int lookup(String mnemonic) {
        init();
        Object code = codes.get(mnemonic);
        return code == null ? -1 : ((Integer) code).intValue();
    }

    public static int getLength(int opcode) {
        init();
        // Opcode -1 from lookup, and any out-of-range value, gives 0 bytes.
        return opcode < 0 || opcode > 255 ? 0 : lengths[opcode];
    }

    public static String mnemonic(int opcode) {
        // An opcode without a name comes back as its decimal number, e.g. 230 gives "230".
        return opcode >= 0 && opcode < MNEMONICS.length ? MNEMONICS[opcode] : String.valueOf(opcode);
    }

    public static boolean isFieldAccess(int opcode) {
        return opcode >= 178 && opcode <= 181;
    }

    public static boolean isMethodInvoke(int opcode) {
        // Stops at 184, so invokeinterface (185) and invokedynamic (186), which have 5-byte forms,
        // are excluded.
        return opcode >= 182 && opcode <= 184;
    }

    /** The instructions with a 16-bit relative branch offset. */
    public static boolean isBranch(int opcode) {
        // goto_w and jsr_w (200, 201) are left out; their offsets are 32-bit.
        return (opcode >= 153 && opcode <= 168) || opcode == 198 || opcode == 199;
    }
}
