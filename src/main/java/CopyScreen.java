import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

/**
 * Adds the marked files and folders of the active panel (or the entry under the cursor) to the
 * folder shown in the archive open in the other panel. The archive is rebuilt into a temporary
 * file without the entries being replaced, the files are written after them, and the result
 * takes the archive's place as in DeleteTask.
 */
public final class CopyScreen implements Runnable {
    private FileBrowserModel source = FileManagerCanvas.activePanel();
    private FileBrowserModel target = FileManagerCanvas.inactivePanel();
    private StringList collectedPaths = new StringList();

    public CopyScreen() {
        new Thread(this).start();
    }

    public final void run() {
        FileManagerCanvas.dialog = null;
        FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[62]);
        MainMidlet.canvas.repaint();
        FileManagerCanvas.backPressed = false;
        FileManagerCanvas.pendingAction = 2;
        // A listing failure ends the task before any archive file is opened.
        try {
            if (source.countSelected() == 0) {
                collect(source.getCurrentEntry());
            } else {
                final String[] items = source.getSelectedEntries();
                for (int i = 0; i < items.length; ++i) {
                    collect(items[i]);
                }
            }
        } catch (IOException ex) {
            UnpackTask.showError(AppConfig.helpStrings[150], ex.toString());
            return;
        }
        final NameSet replaced = new NameSet("*");
        // The files land in the target's folder, so the names to replace are prefixed with
        // target.providerPath.
        for (int i = 0; i < collectedPaths.items.size(); ++i) {
            replaced.add(target.providerPath + collectedPaths.get(i));
        }
        replaced.build();
        final String archive = target.directoryPath + target.providerRoot;
        final FileSession session = new FileSession(target.archiveReader == 0);
        try {
            session.openWriter(archive + ".mt_zip_bak");
            session.openInput(archive);
            session.filterEntries(replaced);
            // A cancel stops further writes; replaceArchive then sees backPressed and deletes the
            // temporary file.
            for (int i = 0; i < collectedPaths.items.size() && !FileManagerCanvas.backPressed; ++i) {
                FileManagerCanvas.message.setText(AppConfig.helpStrings[143] + "\n" + collectedPaths.get(i) + "\n" + AppConfig.helpStrings[68]);
                MainMidlet.canvas.repaint();
                // Each file is read whole into memory before it is written.
                session.writeEntry(target.providerPath + collectedPaths.get(i),
                        ByteCodeWriter.readAllBytes(source.directoryPath + collectedPaths.get(i)));
            }
        } catch (Exception ex) {
            ArchiveToArchiveTask.discard(session, archive);
            UnpackTask.showError(AppConfig.helpStrings[152], ex.toString());
            return;
        }
        // Marks are cleared before the archive is reloaded, whose repaint then shows them gone.
        source.handleAction(3);
        ArchiveToArchiveTask.replaceArchive(session, target);
    }

    /**
     * Folders are listed through FileConnection; paths are kept relative to the active panel.
     */
    private void collect(final String path) throws IOException {
        // The "..." entry is skipped so the walk does not recurse through it.
        if (FileManagerCanvas.backPressed || path.equals("...")) {
            return;
        }
        if (!path.endsWith("/")) {
            collectedPaths.add(path);
            return;
        }
        final FileConnection connection = ByteCodeWriter.openConnection(source.directoryPath + path);
        final Enumeration names;
        // The connection is closed even if listing fails, and the names are walked only after it
        // is closed.
        try {
            // true includes hidden files. Folder names end in '/', which is how the recursion
            // tells folders from files.
            names = connection.list("*", true);
        } finally {
            connection.close();
        }
        while (names.hasMoreElements()) {
            collect(path + names.nextElement());
        }
    }
}
