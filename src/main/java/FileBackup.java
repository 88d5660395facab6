/**
 * Reads a class file, parses its constant pool and class into a new ConstantPool, serializes that
 * pool again and writes the result to a "prev/" folder beside the original under the same name.
 * ConstantPool.folder is set to the source folder before parsing. Any Throwable returns false and
 * keeps its text in lastError.
 */
public final class FileBackup
{
  static String lastError;
  
  public static boolean backupFile(String path)
  {
    try
    {
      byte[] classBytes = ByteCodeWriter.readAllBytes(path);
      ClassReader reader = new ClassReader(classBytes, (byte) 0);
      ConstantPool.folder = ByteCodeWriter.getParentPath(path);
      ConstantPool pool = new ConstantPool(3);
      reader.readConstantPool(pool);
      reader.readClass(pool);
      byte[] output = pool.toByteArray();
      String backupPath = new StringBuffer().append(ByteCodeWriter.getParentPath(path)).append("prev/").append(ByteCodeWriter.getFileName(path)).toString();
      ByteCodeWriter.writeAllBytes(backupPath, output);
      return true;
    }
    catch (Throwable e)
    {
      lastError = e.toString();
    }
    return false;
  }
}
