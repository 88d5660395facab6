/**
 * Disassembles bytecode into a readable listing, one instruction per line.
 */
public final class SourceGenerator
{
  /**
   * Turns constant-pool indices into text for ldc, field, method and class operands.
   */
  private FileStore fs;

  public SourceGenerator(FileStore fs)
  {
    this.fs = fs;
  }

  /**
   * Returns the disassembled form of encoded instructions.
   *
   * @param bytecode encoded instructions
   * @return         the disassembled listing
   */
  public final String disassemble(int[] bytecode)
  {
    // Create the StringBuffer to contain the disassembled instructions.
    StringBuffer buffer = new StringBuffer();

    // Do the disassembling.
    int pos = 0;
    // Elements are expected to be unsigned byte values, since multi-byte operands are rebuilt by
    // shifting and ORing them. Each case moves pos past the opcode and its operands before the
    // loop repeats.
    while (pos < bytecode.length)
    {
      buffer.append("  ");
      // Dispatch on the operand layout of the instruction at pos.
      switch (Opcodes.getLength(bytecode[pos]))
      {
        // One-unit instructions have no operands, so only the mnemonic is printed.
        case 1:
          buffer.append(Opcodes.mnemonic(bytecode[pos++]));
          buffer.append("\n");
          break;
        // Two-unit instructions carry a single operand byte, whose meaning depends on the opcode.
        case 2:
          switch (bytecode[pos])
          {
            // ldc's one-byte operand is a constant-pool index, shown as the constant's text.
            case 18: // ldc
              buffer.append(Opcodes.mnemonic(bytecode[pos++]));
              buffer.append(" ");
              buffer.append(this.fs.constantToString(bytecode[pos++]));
              buffer.append("\n");
              break;
            case 188: // newarray
              buffer.append(Opcodes.mnemonic(bytecode[pos++]));
              buffer.append(" ");
              // The operand is the JVM newarray primitive type code, 4 (boolean) through 11
              // (long).
              switch (bytecode[pos])
              {
                case 4:
                  buffer.append("boolean");
                  pos++;
                  break;
                case 5:
                  buffer.append("char");
                  pos++;
                  break;
                case 6:
                  buffer.append("float");
                  pos++;
                  break;
                case 7:
                  buffer.append("double");
                  pos++;
                  break;
                case 8:
                  buffer.append("byte");
                  pos++;
                  break;
                case 9:
                  buffer.append("short");
                  pos++;
                  break;
                case 10:
                  buffer.append("int");
                  pos++;
                  break;
                case 11:
                  buffer.append("long");
                  pos++;
                  break;
              }
              buffer.append("\n");
              break;
            // Other one-byte operands are printed as plain numbers.
            default:
              buffer.append(Opcodes.mnemonic(bytecode[pos++]));
              buffer.append(" ");
              buffer.append(String.valueOf(bytecode[pos++]));
              buffer.append("\n");
              break;
          }
          break;
        case 3:
          if (bytecode[pos] == 19 ||  // ldc_w
              bytecode[pos] == 20)    // ldc2_w
          {
            buffer.append(Opcodes.mnemonic(bytecode[pos++]));
            buffer.append(" ");
            // Two-byte indices are big-endian: bytes 1 and 44 give (1 << 8) | 44 = 300.
            int index = (bytecode[pos++] << 8) | bytecode[pos++];
            buffer.append(this.fs.constantToString(index));
            buffer.append("\n");
          }
          else if (Opcodes.isFieldAccess(bytecode[pos]))
          {
            buffer.append(Opcodes.mnemonic(bytecode[pos++]));
            buffer.append(" ");
            int index = (bytecode[pos++] << 8) | bytecode[pos++];
            buffer.append(this.fs.fieldRefToString(index));
            buffer.append("\n");
          }
          else if (Opcodes.isMethodInvoke(bytecode[pos]))
          {
            buffer.append(Opcodes.mnemonic(bytecode[pos++]));
            buffer.append(" ");
            int index = (bytecode[pos++] << 8) | bytecode[pos++];
            buffer.append(this.fs.methodRefToString(index));
            buffer.append("\n");
          }
          else if (Opcodes.isBranch(bytecode[pos]) ||
                   bytecode[pos] == 17)  // sipush
          {
            buffer.append(Opcodes.mnemonic(bytecode[pos++]));
            buffer.append(" ");
            // The cast makes the 16-bit value signed: bytes 255 and 254 give (short) 65280 = -256,
            // and ORing in 254 gives -2.
            int branch = (short) (bytecode[pos++] << 8) | bytecode[pos++];
            buffer.append(String.valueOf(branch));
            buffer.append("\n");
          }
          else if (bytecode[pos] == 132)  // iinc
          {
            buffer.append(Opcodes.mnemonic(bytecode[pos++]));
            buffer.append(" ");
            // iinc's two single-byte operands, a local index and an increment, are printed as
            // stored.
            int variableIndex = bytecode[pos++];
            int increment     = bytecode[pos++];
            buffer.append(String.valueOf(variableIndex));
            buffer.append(" ");
            buffer.append(String.valueOf(increment));
            buffer.append("\n");
          }
          else
          {
            // Any remaining three-unit instruction is treated as taking a two-byte class index.
            buffer.append(Opcodes.mnemonic(bytecode[pos++]));
            buffer.append(" ");
            int index = (bytecode[pos++] << 8) | bytecode[pos++];
            buffer.append(this.fs.getClassName(index));
            buffer.append("\n");
          }
          break;
        case 4:
        {
          // Four units: the opcode, a two-byte class index, then one byte printed as a number.
          buffer.append(Opcodes.mnemonic(bytecode[pos++]));
          buffer.append(' ');
          int index = (bytecode[pos++] << 8) | bytecode[pos++];
          buffer.append(this.fs.getClassName(index));
          buffer.append(' ');
          buffer.append(String.valueOf(bytecode[pos++]));
          buffer.append("\n");
          break;
        }
        case 5:
          // Five units: the opcode, a two-byte method reference index, then a count byte and one
          // more byte.
          buffer.append(Opcodes.mnemonic(bytecode[pos++]));
          buffer.append(" ");
          buffer.append(this.fs.methodRefToString((bytecode[pos++] << 8) | bytecode[pos++]));
          buffer.append(" ");
          buffer.append(String.valueOf(bytecode[pos]));
          // Skip the count byte and the trailing zero byte.
          pos += 2;
          buffer.append("\n");
          break;
        case 6:
        {
          // Six units: two opcodes joined by &, then two two-byte values printed as numbers.
          buffer.append(Opcodes.mnemonic(bytecode[pos++]));
          buffer.append("&").append(Opcodes.mnemonic(bytecode[pos++]));
          buffer.append(' ');
          int wideInfo1 = (bytecode[pos++] << 8) | bytecode[pos++];
          buffer.append(String.valueOf(wideInfo1));
          buffer.append(' ');
          int wideInfo2 = (bytecode[pos++] << 8) | bytecode[pos++];
          buffer.append(String.valueOf(wideInfo2));
          buffer.append("\n");
          break;
        }
        // The switch instructions report their own opcode as the length. These cases hand the
        // variable-size operands to helpers, which return how many elements they used.
        case 170: // tableswitch
          buffer.append(Opcodes.mnemonic(bytecode[pos++]));
          buffer.append(' ');
          // pos is already past the opcode, and the helper's count includes padding, so adding it
          // lands on the next instruction.
          pos += appendTableSwitch(buffer, bytecode, pos);
          break;
        case 171: // lookupswitch
          buffer.append(Opcodes.mnemonic(bytecode[pos++]));
          buffer.append(' ');
          pos += appendLookupSwitch(buffer, bytecode, pos);
          break;
      }
    }

    return buffer.toString();
  }


  private static int appendTableSwitch(StringBuffer buffer, int[] bytecode, int pos)
  {
    // Operands start at the next multiple of 4 counted from the array's start, so up to three
    // padding elements are skipped; with the opcode at 5, pos 6 moves to 8. pos must therefore be
    // an offset from the start of the code.
    int startPos = pos;

    // Skip padding.
    while (pos < startPos + 4 && pos % 4 != 0) pos++;

    // Read the default value.
    int defaultValue = bytecode[pos] << 24 |
                       bytecode[pos+1] << 16 |
                       bytecode[pos+2] << 8 |
                       bytecode[pos+3];
    pos += 4;
    // The default jump offset is printed first, as the raw 4-byte big-endian value.
    buffer.append(String.valueOf(defaultValue));
    buffer.append(' ');
    int lowValue = bytecode[pos] << 24 |
                   bytecode[pos+1] << 16 |
                   bytecode[pos+2] << 8 |
                   bytecode[pos+3];
    pos += 4;
    int highValue = bytecode[pos] << 24 |
                    bytecode[pos+1] << 16 |
                    bytecode[pos+2] << 8 |
                    bytecode[pos+3];
    pos += 4;

    // Get each value and target.
    for (int index = 0; index < highValue-lowValue+1; index++)
    {
      // Each jump entry is the offset for key lowValue + index: low 1 and high 3 give three
      // entries, printed as 1:a,2:b,3:c.
      int value = bytecode[pos] << 24 |
                  bytecode[pos+1] << 16 |
                  bytecode[pos+2] << 8 |
                  bytecode[pos+3];
      pos += 4;
      buffer.append(String.valueOf(lowValue + index));
      buffer.append(":");
      buffer.append(String.valueOf(value));
      // Commas go only between entries, never after the last.
      if (index < highValue-lowValue)
      {
        buffer.append(',');
      }
    }

    buffer.append("\n");

    // Return the number of ints consumed.
    return pos - startPos;
  }


  private static int appendLookupSwitch(StringBuffer buffer, int[] bytecode, int pos)
  {
    // Uses the same alignment rule as appendTableSwitch, then reads a default offset and a pair
    // count.
    int startPos = pos;

    // Skip padding.
    while (pos < startPos + 4 && pos % 4 != 0) 
    {
      pos++;
    }

    // Read the default value.
    int defaultValue = (bytecode[pos] << 24) |
                       (bytecode[pos+1] << 16) |
                       (bytecode[pos+2] << 8) |
                       bytecode[pos+3];        
    pos += 4;
    buffer.append(String.valueOf(defaultValue));
    buffer.append(' ');
    // pairCount pairs follow, each a 4-byte match and a 4-byte offset, so every pair uses 8
    // elements. They are printed as match:offset and separated by commas.
    int pairCount = (bytecode[pos] << 24) |
                    (bytecode[pos+1] << 16) |
                    (bytecode[pos+2] << 8) |
                    bytecode[pos+3];        
    pos += 4;

    // Get all (match, value) pairs.
    for (int index = 0; index < pairCount; index++)
    {
      int matchValue = (bytecode[pos] << 24) |
                       (bytecode[pos+1] << 16) |
                       (bytecode[pos+2] << 8) |
                       bytecode[pos+3];
      pos += 4;
      buffer.append(String.valueOf(matchValue));
      buffer.append(':');
      int value = (bytecode[pos] << 24) |
                  (bytecode[pos+1] << 16) |
                  (bytecode[pos+2] << 8) |
                  bytecode[pos+3];
      pos += 4;
      buffer.append(String.valueOf(value));
      if (index < pairCount - 1)
      {
        buffer.append(',');
      }
    }

    buffer.append("\n");

    // Return the number of ints consumed.
    return pos - startPos;
  }
}
