import java.io.IOException;

/**
 * Renames the selected files of a panel according to a name pattern.
 *
 * <p>If, while renaming any of the files, a problem occurs, an error message is generated giving the reason for the problem. No further files are renamed.</p>
 * <p>If a file could not be renamed because a file with the new name already exists, it is skipped, and a message is generated when all files have been inspected.</p>
 */
final class RenameTask implements Runnable {
    /**
     * The dialog holding the name pattern and the panel whose files are renamed.
     */
    private final RenameDialog selection;

    /**
     * Creates a new `RenameTask' instance.
     * 
     * @param sel The dialog holding the name pattern and the panel.
     */
    RenameTask(final RenameDialog sel) {
        selection = sel;
    }

    /**
     * Runs on its own thread and renames each selected entry, stopping early when back is pressed.
     */
    public final void run() {
        // Prepare a non-fatal message given after the last attempt to rename a file has finished.
        StringBuffer errorLog = new StringBuffer(AppConfig.helpStrings[117]);
        int errorCount = 0;
        // Update screen before allowing this thread to start.
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();
        try {
            // Gives the repaint a moment to reach the screen before the loop starts.
            Thread.sleep(100);
        }
        catch (InterruptedException ex) {}
        // backPressed is cleared before the loop, so only a press during this run stops it.
        FileManagerCanvas.pendingAction = 2;
        FileManagerCanvas.backPressed = false;
        // Get the list of selected items.
        final String[] fileNames = selection.panel.getSelectedEntries();
        // Start with a blank, but cancellable message.
        FileManagerCanvas.message = new TextPanel("");
        for (int i = 0; i < fileNames.length && !FileManagerCanvas.backPressed; ++i) {
            // Expand the `[Q]' (base name) and `[H]' (extension) placeholders.
            final String pattern = selection.patternField.getString();
            final String fileName = fileNames[i];
            // Only the last dot splits the name: "a.tar.gz" gives [Q] "a.tar" and [H] "gz".
            // Without a dot [H] is empty, so "[Q].[H]" turns "readme" into "readme.".
            final int dot = fileName.lastIndexOf('.');
            final String baseName = (dot != -1) ? fileName.substring(0, dot) : fileName;
            // [Q] is expanded first, so a "[H]" inside the old base name is then replaced by the
            // extension too.
            final String newFileName = Node.replace(pattern, "[Q]", baseName);
            final String extension = (dot != -1) ? fileName.substring(dot + 1, fileName.length()) : "";
            final String preparedName = Node.replace(newFileName, "[H]", extension);
            // Directories are never renamed. A name that is unchanged apart from case is skipped
            // too, so a file is not renamed onto itself.
            if (fileNames[i].endsWith("/") || preparedName.toLowerCase().equals(fileNames[i].toLowerCase())) {
                continue;
            }
            // Inform the user what file we're busy with.
            FileManagerCanvas.message.setText(AppConfig.helpStrings[118] + "\n" + fileNames[i] + "\n" + AppConfig.helpStrings[68]);
            MainMidlet.canvas.repaint();
            // Try to rename the file.
            try {
                // First the target must be inspected.
                if (ByteCodeWriter.exists(selection.panel.directoryPath + preparedName)) {
                    errorLog.append("\n").append(fileNames[i]);
                    ++errorCount;
                }
                else {
                    // If the target doesn't exist, the file is renamed.
                    ByteCodeWriter.rename(selection.panel.directoryPath + fileNames[i], preparedName);
                }
            }
            catch (IOException ex) {
                // Clears and repaints before showing the error, so the progress text does not
                // remain behind the error panel.
                FileManagerCanvas.message = null;
                MainMidlet.canvas.repaint();
                MainMidlet.canvas.serviceRepaints();
                FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[116] + "\n" + fileNames[i] + "\n" + ex.toString(), true);
                FileManagerCanvas.pendingAction = 0;
                // Refresh the panel.
                selection.panel.reload();
                MainMidlet.canvas.repaint();
                // An I/O error stops the batch; the remaining files are not attempted and no skip
                // report is shown.
                return;
            }
        }
        // Refresh the panel, and report any files that have been skipped.
        FileManagerCanvas.message = null;
        selection.panel.reload();
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();
        // The report of skipped files is shown only when at least one file was skipped. Otherwise
        // the message simply stays cleared.
        if (errorCount > 0) {
            FileManagerCanvas.message = new TextPanel(errorLog.toString());
            FileManagerCanvas.pendingAction = 0;
            MainMidlet.canvas.repaint();
        }
    }
}
