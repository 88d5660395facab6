/**
 * Path entry descriptor
 */
public final class FileEntry
{
   public int dosTime, size;
   public int compressedSize, headerOffset;
   public int crc;
   public short method;
   public String path;     // Path name
   public int flags;
   public byte data[] = null; // File data

   private byte extraData[] = null;
   private byte[] pathData = null;
   public int extraLength, dataLength;
   private String charset = "UTF-8";

   /**
    * Creates a FileEntry object
    * @param path Path string
    */
   public FileEntry(String path)
   {
      if(path!=null)
      try
      {
         // Backslashes are turned into '/' so paths always use forward slashes.
         this.path = path.replace('\\', '/');
         pathData = this.path.getBytes(charset);
         // dataLength is the encoded byte length, not the character count.
         dataLength = pathData.length;
      }
      catch(Exception ex){}
   }

   /**
    * Sets the path from raw name bytes, detecting their charset
    * @param data Path bytes
    */
   public final void setData(byte[] data)
   {
      if(data==null) return;

      pathData = data;
      // dataLength follows pathData once it is re-encoded below, so a header written from both
      // stays consistent.
      dataLength = data.length;

      try
      {
         // If the detector returns null, charset stays null for this entry.
         if((charset=CharsetDetector.detect(data))!=null)
         {
            path = new String(data, charset).replace('\\', '/');
            pathData = path.getBytes(charset);
         }
         else
         {
            // Fall back to the platform default charset
            path = new String(data).replace('\\', '/');
            // Re-encoding after the separator swap keeps pathData consistent with path.
            pathData = path.getBytes();
         }
         dataLength = pathData.length;
      }
      catch(Exception ex){}
   }

   /**
    * Sets the file entry path
    * @param path Path string
    */
   public final void setPath(String path)
   {
      if(path!=null)
      try
      {
         this.path = path.replace('\\', '/');
         pathData = charset != null ? this.path.getBytes(charset) : this.path.getBytes();
         dataLength = pathData.length;
      }
      catch(Exception ex){}
   }

   /**
    * Gets path bytes
    * @return Path bytes
    */
   public final byte[] getPathData()
   {
      return pathData;
   }

   public final void setExtraData(byte[] data)
   {
      if(data==null)
      {
         // A null input clears the extra data and resets its length to 0.
         extraData = null;
         extraLength = 0;
         return;
      }

      extraData = data;
      extraLength = extraData.length;
   }

   public final byte[] getExtraData()
   {
      return extraData;
   }

   /**
    * Gets the item path
    * @return The item path
    */
   public final String toString()
   {
      return path;
   }

}
