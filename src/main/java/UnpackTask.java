import java.io.IOException;

/**
 * Collects the entries of the active panel and passes them to a `FileSession' opened on the active panel's file,
 * creating matching directories in the other panel.
 */
public final class UnpackTask implements Runnable {
    private FileBrowserModel sourceStore;
    private FileBrowserModel targetStore;

    /**
     * Creates the task and starts it on a new thread.
     */
    public UnpackTask() {
        // The panels are fixed when the task is built; switching panels later does not affect this
        // run.
        sourceStore = FileManagerCanvas.activePanel();
        targetStore = FileManagerCanvas.inactivePanel();
        // Start a thread.
        new Thread(this).start();
    }

    private StringList collectedPaths;
    private boolean flatLayout;

    public final void run() {
        // Close any open dialog.
        FileManagerCanvas.dialog = null;
        // Create a new message.
        FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[62]);
        MainMidlet.canvas.repaint();
        // Reset the cancel signal.
        FileManagerCanvas.backPressed = false;
        FileManagerCanvas.pendingAction = 2;
        // Prepare a selection of the files to process.
        collectedPaths = new StringList();
        // flatLayout is true only when the source panel's archive was read by ZipArchive (archiveReader
        // 0), and it is passed to the FileSession.
        flatLayout = (sourceStore.archiveReader == 0);
        // With nothing selected, the entry under the cursor is processed instead.
        if (sourceStore.countSelected() == 0) {
            // Nothing is selected, so use the current entry.
            processEntry(sourceStore.getCurrentEntry());
        }
        else {
            // Process selected items.
            final String[] items = sourceStore.getSelectedEntries();
            for (int i = 0; i < items.length; ++i) {
                processEntry(items[i]);
            }
        }
        // Cancelling during collection stops before the source file is opened.
        if (FileManagerCanvas.backPressed) {
            // User cancelled - blank the message board, and quit.
            collectedPaths = null;
            FileManagerCanvas.message = null;
            MainMidlet.canvas.repaint();
            return;
        }
        final FileSession session = new FileSession(flatLayout);
        try {
            // The input is opened on the source directory path with providerRoot appended.
            session.openInput(sourceStore.directoryPath + sourceStore.providerRoot);
        }
        catch (IOException ex) {
            // closeInput is still tried after a failed open. A failure there is ignored, because
            // an error is already on screen.
            showError(AppConfig.helpStrings[151], ex.toString());
            // Clean up.
            collectedPaths = null;
            try {
                session.closeInput();
            }
            catch (IOException closeEx) {
                return;
            }
            return;
        }
        // Check the state of the cancel-flag before processing the entries.
        if (FileManagerCanvas.backPressed) {
            // A cancel pressed while the source was opening is honoured here: nothing is extracted
            // and the input is closed.
            collectedPaths = null;
            FileManagerCanvas.message = null;
            MainMidlet.canvas.repaint();
            try {
                session.closeInput();
                return;
            }
            catch (IOException ex) {
                return;
            }
        }
        try {
            // Catches every Exception, so runtime failures during extraction are also reported and
            // the input is still closed.
            session.extractFiles(collectedPaths.toArray());
        }
        catch (Exception ex) {
            showError(AppConfig.helpStrings[153], ex.toString());
            // Clean up.
            collectedPaths = null;
            try {
                session.closeInput();
                return;
            }
            catch (IOException closeEx) {
                return;
            }
        }
        try {
            session.closeInput();
        }
        catch (IOException ex) {}
        // No error occurred, so refresh the target panel and update the source panel.
        targetStore.reload();
        // The target panel is reloaded first so it shows the created directories and files.
        sourceStore.handleAction(3);
        FileManagerCanvas.message = null;
        FileManagerCanvas.fullRepaint = true;
        MainMidlet.canvas.repaint();
        System.gc();
    }

    static void showError(final String header, final String msg) {
        // The canvas is painted once with no message before the error panel is set, so the
        // progress text is gone first.
        FileManagerCanvas.message = null;
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();
        FileManagerCanvas.message = new TextPanel(header + "\n" + msg, true);
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.canvas.repaint();
    }

    /**
     * Directory entries end in '/' and are expanded recursively. Plain files are collected by
     * their path relative to the panel.
     */
    private void processEntry(final String path) {
        if (path.endsWith("/")) {
            // The argument is a directory reference, so cycle through its contents.
            copyDirectory(sourceStore.providerPath + path, path);
            return;
        }
        // Store the entry.
        collectedPaths.add(path);
    }

    private void copyDirectory(final String absolutePath, final String relPath) {
        // Checked on entry, so a cancel stops the walk at every level before the message is
        // touched.
        if (FileManagerCanvas.backPressed) {
            return;
        }
        // Notify the user what directory we're busy with.
        FileManagerCanvas.message.setText(AppConfig.helpStrings[70] + "\n" + relPath + "\n" + AppConfig.helpStrings[68]);
        MainMidlet.canvas.repaint();
        // Create a matching directory structure.
        try {
            // A failure to create the directory is ignored. It may already exist.
            ByteCodeWriter.makeDirectories(targetStore.directoryPath + relPath);
        }
        catch (IOException ex) {}
        // Retrieve its contents.
        final String[] fileNames = sourceStore.provider.getCompletions(absolutePath);
        // Paths are kept relative: "a/" containing "b.txt" adds "a/b.txt". Back is checked between
        // entries, so a cancel can leave the list partial.
        for (int i = 0; i < fileNames.length; ++i) {
            if (fileNames[i].endsWith("/")) {
                if (FileManagerCanvas.backPressed) {
                    return;
                }
                copyDirectory(absolutePath + fileNames[i], relPath + fileNames[i]);
            }
            else {
                // Added before the check, so the list can end with a file collected just before a
                // cancel. run then drops the whole list.
                collectedPaths.add(relPath + fileNames[i]);
                if (FileManagerCanvas.backPressed) {
                    return;
                }
            }
        }
    }
}
