/**
 * Receives the progress of one file transfer (FileTransfer): a percentage, or an error text.
 */
public interface ProgressListener {
  void onProgress(int percent);

  /**
   * Reports a failure as text instead of an exception.
   */
  void onError(String message);
}
