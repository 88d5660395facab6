/*
 * Represents a string constant-pool entry that stores only the two-byte index of the entry holding
 * its text. It reads that index from a stream and writes it back after tag 8. equals and hashCode
 * depend only on the index, so entries with equal indexes match as hash keys.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 'String' constant

public final class ConstantStringInfo extends ConstantInfo {

   private final int stringIndex;
   private final int hash;

   /**
    * The stream must already be past the tag byte, since only the index is read here.
    */
   ConstantStringInfo(final DataInputStream stream) throws IOException {
      stringIndex = stream.readUnsignedShort();
      // Computed once, which holds because stringIndex is final.
      hash = getClass().hashCode() * 31 ^ (37 * stringIndex);
   }

   public ConstantStringInfo(final int stringIndex) {
      this.stringIndex = stringIndex;
      hash = getClass().hashCode() * 31 ^ (37 * this.stringIndex);
   }

   public final int getTag() {
      return 8;
   }

   public final int getStringIndex() {
      return stringIndex;
   }

   public final void write(final DataOutputStream stream) throws IOException {

      stream.writeByte(8);
      stream.writeShort(stringIndex);
   }

   public final int hashCode() {
      return hash;
   }

   public final boolean equals(final Object object) {
      if (object == this) {
         return true;
      } else if (!(object instanceof ConstantStringInfo)) {
         return false;
      } else if (stringIndex == ((ConstantStringInfo) object).stringIndex) {
         return true;
      } else {
         return false;
      }
   }

   public final String toString() {
      return new StringBuffer().append("String_Info: string=")
              .append(stringIndex).toString();
   }
}
