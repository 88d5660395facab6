import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Attempts to open a file and read its contents. The result is stored in the text view of an instance of `Menu'.
 */
final class FileReaderTask implements Runnable {
    /**
     * The component responsible for displaying the file.
     */
    private final Menu owner;

    /**
     * The filename to open.
     */
    private final String path;

    /**
     * Creates a new `FileReaderTask' instance.
     * 
     * @param m    The menu whose text view receives the contents.
     * @param path The file to read.
     */
    FileReaderTask(final Menu m, final String path) {
        owner = m;
        this.path = path;
    }

    public final void run() {
        FileConnection conn = null;
        InputStream fis = null;
        try {
            // Attempt to open the specified file.
            conn = (FileConnection) Connector.open("file://" + path);
            // Open an input channel for reading.
            fis = conn.openInputStream();
            // Only read files smaller than Integer.MAX_VALUE bytes, as ONE string.
            long fLength = conn.fileSize();
            // Files of Integer.MAX_VALUE bytes or more are not loaded, and the view is shown
            // without them.
            if (fLength < Integer.MAX_VALUE) {
                final byte[] data = new byte[(int) fLength];
                // Read the file.
                new DataInputStream(fis).readFully(data);
                // Decode the contents of the file as UTF-8 data.
                final String text = TextDecoder.decode(data, "UTF-8");
                owner.textView.setText(text);
            }
        }
        catch (Exception ex) {}
        // Clean up.
        try {
            fis.close();
        } catch (Exception ex) {}
        try {
            conn.close();
        } catch (Exception ex) {}
        // Show the text view.
        owner.textView.repaint();
        owner.display.setCurrent(owner.textView);
    }
}
