/*
 * Reads a tagged record whose body is an unsigned 16-bit count followed by that many entries. It
 * writes the record back in the same order: the superclass header, then the count, then each
 * entry.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Record holding a counted table of entries
 */
public final class EntryTable extends TaggedRecord
{
   private int count;
   private RecordEntry[] entries;

   EntryTable(DataInputStream in, int tag) throws IOException
   {
      super(in, tag);
      count = in.readUnsignedShort();
      entries = new RecordEntry[count];
      for(int i=0; i<count; i++) entries[i] = new RecordEntry(in);
   }

   final public void write(DataOutputStream out) throws IOException
   {
      super.write(out);
      out.writeShort(count);
      for(int i=0; i<count; i++) entries[i].write(out);
   }
}
