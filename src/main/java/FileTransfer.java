/*
 * Copies or moves a file on a background thread that the constructor starts, and reports progress
 * and errors to a ProgressListener. run copies the source into a temporary sibling file in
 * 102400-byte chunks. It then deletes any existing target, renames the temporary file into its
 * place, and deletes the source unless keepSource is set. Setting cancelled from another thread
 * stops the copy between reads and writes and deletes the temporary file.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileTransfer implements Runnable {
  private String source;
  private String target;
  private boolean keepSource;
  private ProgressListener callback;
  /**
   * The copy loop polls this flag; it is volatile so a set from another thread is seen.
   */
  volatile boolean cancelled;

  public FileTransfer(String src, String dst, boolean keep, ProgressListener listener) {
    source = src;
    target = dst;
    keepSource = keep;
    callback = listener;
    cancelled = false;
    // The copy starts as soon as the object is built, so every field must be set before this line.
    new Thread(this).start();
  }

  public final void run() {
    try {
      // Data is copied into a temporary file that is renamed to the target at the end.
      // The copy goes to target plus ".mt_bak", and any existing file of that name is replaced.
      FileConnection tmp = ByteCodeWriter.openForWrite(target + ".mt_bak");
      if (tmp.exists()) {
        if (tmp.isDirectory() || !tmp.canWrite()) {
          tmp.close();
          callback.onError("File create failed");
          return;
        }
        tmp.delete();
      }
      tmp.create();
      DataOutputStream dos = tmp.openDataOutputStream();
      FileConnection src = ByteCodeWriter.openConnection(source);
      if (src.isDirectory() || !src.canRead()) {
        tmp.delete();
        tmp.close();
        src.close();
        callback.onError("File read failed");
        return;
      }
      FileConnection dst = ByteCodeWriter.openForWrite(target);
      if ((dst.exists() && !dst.canWrite()) || dst.isDirectory()) {
        tmp.delete();
        tmp.close();
        src.close();
        dst.close();
        callback.onError("File write failed");
        return;
      }
      long size = src.fileSize();
      DataInputStream dis = src.openDataInputStream();
      // Splits the size into whole 102400-byte chunks and a remainder; e.g. 250000 bytes gives 2
      // chunks with 45200 bytes left over.
      int chunks = (int)(size / 102400L);
      int rem;
      if (chunks > 0) {
        rem = (int)(size % 102400L);
      } else {
        chunks = 0;
        rem = (int)size;
      }
      callback.onProgress(0);
      if (chunks > 0) {
        for (int i = 0; i < chunks; i++) {
          if (cancelled) {
            tmp.delete();
            dis.close();
            dos.close();
            dst.close();
            tmp.close();
            src.close();
            return;
          }
          byte[] buf = new byte[102400];
          dis.readFully(buf, 0, 102400);
          if (cancelled) {
            tmp.delete();
            dis.close();
            dos.close();
            dst.close();
            tmp.close();
            src.close();
            return;
          }
          dos.write(buf);
          dos.flush();
          // Reports percent done, with one slot kept for the remainder; with 2 chunks it reports 0
          // and then 33.
          callback.onProgress(i * 100 / (chunks + 1));
        }
      }
      if (rem > 0) {
        byte[] buf = new byte[rem];
        if (cancelled) {
          tmp.delete();
          dis.close();
          dos.close();
          dst.close();
          tmp.close();
          src.close();
          return;
        }
        dis.readFully(buf, 0, rem);
        callback.onProgress(99);
        dos.write(buf);
        dos.flush();
      }
      dis.close();
      dos.close();
      if (!keepSource) src.delete();
      src.close();
      if (dst.exists()) dst.delete();
      dst.close();
      // The rename takes only the file name, after the last slash.
      tmp.rename(target.substring(target.lastIndexOf('/') + 1, target.length()));
      tmp.close();
    } catch (Exception ex) {
      callback.onError(ex.toString());
    }
    // Reached after success or after a caught exception, but not after the early returns, which
    // skip it.
    callback.onProgress(100);
  }
}
