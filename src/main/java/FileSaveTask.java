import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Writes the edited class to a file.
 */
final class FileSaveTask implements Runnable {
    /**
     * Owner class.
     */
    private final AssemblyEditor owner;

    /**
     * The filename and -path.
     */
    private final String path;

    /**
     * Creates a new `FileSaveTask' object.
     * 
     * @param cp  The panel containing the class.
     * @param path The path and name of the file to write.
     */
    FileSaveTask(final AssemblyEditor cp, final String path) {
        owner = cp;
        this.path = path;
    }

    public final void run() {
        // Set the default canvas view.
        owner.display.setCurrent(MainMidlet.canvas);
        try {
            // Wait briefly before repainting.
            Thread.sleep(100);
        }
        catch (InterruptedException ex) {}
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();
        FileConnection conn = null;
        OutputStream fos = null;
        try {
            // Attempt to open the specified file for writing.
            conn = (FileConnection) Connector.open(new StringBuffer().append("file://").append(path).toString());
            // Serialize the class into a memory buffer.
            final ByteBuffer mut = new ByteBuffer(16384);
            final DataOutputStream output = new DataOutputStream(mut);
            owner.project.write(output);
            output.flush();
            // Create the file if it doesn't exist. If the new data is shorter than `loadedSize', recreate it.
            if (!conn.exists()) {
                conn.create();
            }
            else if (mut.size() < owner.loadedSize) {
                conn.delete();
                conn.create();
            }
            // Open an output channel for writing.
            fos = conn.openOutputStream();
            // Write the buffer to the file.
            fos.write(mut.getBuffer(), 0, mut.size());
            // Clean up.
            fos.close();
            output.close();
            conn.close();
            // The project is released only after a successful write. After a failure it stays
            // loaded.
            owner.project = null;
            FileManagerCanvas.message = new TextPanel(new StringBuffer().append(AppConfig.helpStrings[141]).append("\n").append(ByteCodeWriter.getFileName(path)).toString());
            FileManagerCanvas.pendingAction = 0;
            MainMidlet.canvas.repaint();
        }
        catch (Exception e) {
            // Generate a warning.
            FileManagerCanvas.message = new TextPanel(new StringBuffer().append(AppConfig.helpStrings[142]).append("\n").append(e.toString()).toString());
            FileManagerCanvas.pendingAction = 0;
            // Show the warning to the end user.
            MainMidlet.canvas.repaint();
        }
        finally {
            // Clean up.
            try {
                fos.close();
                conn.close();
            }
            catch (Exception ex) {}
        }
    }
}
