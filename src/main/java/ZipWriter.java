/*
 * Writes a ZIP archive front to back. putEntry or putRawEntry opens an entry by writing its local
 * header with whatever CRC and sizes it holds. write buffers the data in memory for method 0 or
 * hands it to the base class otherwise, while updating the CRC and the uncompressed byte count.
 * The open entry is finished when the next entry begins or when drainAll runs: its sizes and CRC
 * are patched into the header by seeking back, or else a data descriptor follows. drainAll then
 * writes the central directory and end record; setMethod must come before putEntry, because the
 * entry copies the method.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Sequential ZIP writer with optional deflate compression.
 */
public final class ZipWriter extends BufferedFileOutput {
   /**
    * CRC-32 over the uncompressed bytes of the open entry; beginEntry resets it.
    */
   private Crc32 checksum;
   /**
    * Method copied into each new entry: 0 keeps data in stored until the entry closes, and 8 makes
    * drainBuffer take the compressed size from source.
    */
   private int method;
   private FileEntry current = null;
   /**
    * Byte count of the data copied by putRawEntry, used as that entry's compressed size.
    */
   private int dataSize;
   /**
    * Uncompressed byte count of the open entry; a raw copy sets it to the entry's own size.
    */
   private int entryStart;
   /**
    * Every entry in write order, read back by drainAll for the central directory. It is set to
    * null afterwards, so later drainAll calls return at once.
    */
   private Vector entries = new Vector();
   /**
    * True when the open entry's bytes came from putRawEntry, so its CRC is kept rather than
    * computed.
    */
   private boolean dataWritten = false;
   private ByteBuffer stored = new ByteBuffer();

   public ZipWriter(String path) {
      super(path, new ZlibDeflater(0, true), 51200);
      this.checksum = new Crc32();
   }

   public final void setMethod(int method) {
      this.method = method;
   }

   public final void setLevel(int level) {
      this.source.setLevel(level);
   }

   /**
    * entry.flags is the general-purpose flag, and 8 marks a trailing data descriptor.
    */
   public final void putEntry(String name) {
      FileEntry entry = new FileEntry(name);
      entry.flags = 8;
      entry.method = (short)this.method;
      long now = System.currentTimeMillis();
      Calendar calendar = Calendar.getInstance();
      if (now > 0L) {
         calendar.setTime(new Date(now));
      }

      // MS-DOS date and time
      entry.dosTime = calendar.get(Calendar.YEAR) - 1980 << 25 | calendar.get(Calendar.MONTH) + 1 << 21 | calendar.get(Calendar.DAY_OF_MONTH) << 16 | calendar.get(Calendar.HOUR_OF_DAY) << 11 | calendar.get(Calendar.MINUTE) << 5 | calendar.get(Calendar.SECOND) >> 1;
      this.beginEntry(entry);
   }

   /**
    * Closes any open entry first; headerOffset is kept for the central directory.
    */
   private void beginEntry(FileEntry entry) {
      if (this.current != null) {
         this.drainBuffer();
      }

      this.current = entry;
      this.entries.addElement(entry);
      entry.headerOffset = this.out.getPosition();
      // Signature, then version needed (10 for stored, 20 otherwise), so headerOffset + 6 points
      // at the flags, where drainBuffer rewrites.
      this.out.writeInt(67324752);
      this.out.writeShort(entry.method == 0 ? 10 : 20);
      // CRC and sizes are whatever the entry holds now; for a new entry, drainBuffer fills them in
      // later.
      this.writeLocalHeader(entry);
      this.out.write(this.current.getPathData());
      if (entry.extraLength > 0) {
         this.out.write(entry.getExtraData());
      }

      // Fresh CRC, compressor state and byte count for the new entry.
      this.checksum.reset();
      this.source.reset();
      this.entryStart = 0;
   }

   public final void putRawEntry(FileEntry entry, ZipReader reader) {
      this.beginEntry(entry);
      // The raw bytes go out as they are. entryStart takes the entry's size so drainBuffer writes
      // it back unchanged, and dataWritten keeps the entry's CRC; any later write clears that
      // flag.
      this.entryStart = this.current.size;
      byte[] data = reader.getBytes();
      this.dataSize = data.length;
      this.out.write(data, 0, this.dataSize);
      this.dataWritten = true;
   }

   public final void write(byte[] data) {
      this.write(data, 0, data.length);
   }

   public final void write(int value) {
      this.write(new byte[]{(byte)value}, 0, 1);
   }

   /**
    * Stored data is held until the entry closes. In both cases the CRC and the count cover the
    * uncompressed bytes.
    */
   public final void write(byte[] data, int offset, int length) {
      if (this.method == 0) {
         this.stored.write(data, offset, length);
      } else {
         super.write(data, offset, length);
      }

      this.checksum.update(data, offset, length);
      this.entryStart += length;
      this.dataWritten = false;
   }

   /**
    * Completes the entry's data, fills in its CRC and sizes, records them in the header or a
    * descriptor, then emits any stored bytes.
    */
   private void drainBuffer() {
      if (this.current == null) {
         return;
      }

      if (!this.dataWritten) {
         if (this.method == 8) {
            super.drainAll();
         }
      }

      FileEntry entry = this.current;
      entry.size = this.entryStart;
      // Compressed size is the copied length for a raw entry, source.getTotalOut() for method 8,
      // and the plain byte count for stored data.
      entry.compressedSize = this.dataWritten ? this.dataSize : (this.method == 8 ? this.source.getTotalOut() : this.entryStart);
      if (!this.dataWritten) {
         entry.crc = (int)this.checksum.getValue();
      }

      int position = this.out.getPosition();
      // rewrite the local header in place when possible, otherwise append a data descriptor
      if (this.out.seekTo(entry.headerOffset + 6)) {
         // Flag 8 is cleared because the header now carries the real values; the central directory
         // reuses these same fields.
         entry.flags = 0;
         this.writeLocalHeader(entry);
         // Returns to the end of the written data so the next bytes follow it.
         this.out.setPosition(position);
      } else if ((entry.flags & 8) != 0) {
         // Only when the header announces it (flag 8): a raw copy without it has its sizes there.
         // Data descriptor: signature, CRC, then both size fields in header order.
         this.out.writeInt(134695760);
         this.out.writeInt(entry.crc);
         this.out.writeInt(entry.compressedSize);
         this.out.writeInt(entry.size);
      }

      // Stored data waits in memory until its CRC and size are in the local header, so a stored
      // entry never needs a data descriptor.
      if (this.method == 0 && !this.dataWritten) {
         this.out.write(this.stored.getBuffer(), 0, this.stored.size());
         this.stored = new ByteBuffer();
      }

      this.out.flush();
      this.current = null;
   }

   /**
    * Fields shared by the local and central headers, starting at the flags; the last two shorts
    * are the length fields for the name and extra bytes written after them.
    */
   private void writeLocalHeader(FileEntry entry) {
      this.out.writeShort(entry.flags);
      this.out.writeShort(entry.method);
      this.out.writeInt(entry.dosTime);
      this.out.writeInt(entry.crc);
      this.out.writeInt(entry.compressedSize);
      this.out.writeInt(entry.size);
      this.out.writeShort(entry.dataLength);
      this.out.writeShort(entry.extraLength);
   }

   public final void drainAll() {
      if (this.entries == null) {
         return;
      }

      if (this.current != null) {
         this.drainBuffer();
      }

      int directoryStart = this.out.getPosition();
      int count = 0;
      int directorySize = 0;
      Enumeration elements = this.entries.elements();

      while(elements.hasMoreElements()) {
         FileEntry entry = (FileEntry)elements.nextElement();
         // Central record: signature, two version shorts (the computed one, then 0), the shared
         // fields, then zero comment length, zero disk and attribute fields, and the local header
         // offset. That is 4 + 2 + 2 + 24 + 2 + 4 + 4 + 4 = 46 fixed bytes.
         this.out.writeInt(33639248);
         this.out.writeShort(entry.method == 0 ? 10 : 20);
         this.out.writeShort(0);
         this.writeLocalHeader(entry);
         this.out.writeShort(0);
         this.out.writeInt(0);
         this.out.writeInt(0);
         this.out.writeInt(entry.headerOffset);
         this.out.write(entry.getPathData());
         if (entry.extraLength > 0) {
            this.out.write(entry.getExtraData());
         }

         ++count;
         directorySize += 46 + entry.dataLength + entry.extraLength;
      }

      // End record: signature, zero disk numbers, the entry count twice, the directory size and
      // start offset, and an empty comment.
      this.out.writeInt(101010256);
      this.out.writeInt(0);
      this.out.writeShort(count);
      this.out.writeShort(count);
      this.out.writeInt(directorySize);
      this.out.writeInt(directoryStart);
      this.out.writeShort(0);
      this.out.flush();
      this.entries = null;
   }
}
