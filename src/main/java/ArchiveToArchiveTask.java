import java.io.IOException;

/**
 * Copies the marked entries of the archive in the active panel (or the entry under the cursor)
 * into the folder shown in the archive open in the other panel. The target archive is rebuilt
 * into a temporary file: first its entries that are not being replaced, then the copied entries
 * renamed from the source folder to the target folder; the original is then kept as ".bak".
 */
public final class ArchiveToArchiveTask implements Runnable {
    /**
     * Both panels are fixed at construction, so switching panels while the thread runs does not
     * change which archive is rebuilt.
     */
    private FileBrowserModel source = FileManagerCanvas.activePanel();
    private FileBrowserModel target = FileManagerCanvas.inactivePanel();
    private StringList collectedPaths = new StringList();

    public ArchiveToArchiveTask() {
        // The work runs on its own thread started by the constructor, so the caller returns at
        // once and the canvas can repaint progress.
        new Thread(this).start();
    }

    public final void run() {
        FileManagerCanvas.dialog = null;
        FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[62]);
        MainMidlet.canvas.repaint();
        // backPressed is cleared before collecting; collect and replaceArchive check it to stop
        // the copy.
        FileManagerCanvas.backPressed = false;
        FileManagerCanvas.pendingAction = 2;
        if (source.countSelected() == 0) {
            collect(source.getCurrentEntry());
        } else {
            final String[] items = source.getSelectedEntries();
            for (int i = 0; i < items.length; ++i) {
                collect(items[i]);
            }
        }
        final String[] paths = collectedPaths.toArray();
        // The target's entries with the names being copied in are left out of the rebuilt archive.
        final NameSet replaced = new NameSet("*");
        for (int i = 0; i < paths.length; ++i) {
            replaced.add(target.providerPath + paths[i]);
        }
        replaced.build();
        final String archive = target.directoryPath + target.providerRoot;
        final FileSession session = new FileSession(target.archiveReader == 0);
        try {
            // The temporary file is opened first, and discard deletes it whichever later step
            // throws.
            session.openWriter(archive + ".mt_zip_bak");
            session.openInput(archive);
            session.filterEntries(replaced);
            session.openOutput(source.directoryPath + source.providerRoot);
            session.renameEntries(paths, source.providerPath, target.providerPath);
        } catch (Exception ex) {
            discard(session, archive);
            UnpackTask.showError(AppConfig.helpStrings[145], ex.toString());
            return;
        }
        // Marks are cleared before the archive is reloaded, whose repaint then shows them gone.
        source.handleAction(3);
        replaceArchive(session, target);
    }

    /**
     * Folders are walked through the archive index; paths are kept relative to the source folder.
     */
    private void collect(final String path) {
        if (FileManagerCanvas.backPressed) {
            return;
        }
        // Paths without a trailing slash are files and are kept; paths ending in '/' are folders
        // and are expanded recursively.
        if (!path.endsWith("/")) {
            collectedPaths.add(path);
            return;
        }
        final String[] names = source.provider.getCompletions(source.providerPath + path);
        for (int i = 0; i < names.length; ++i) {
            // The "..." entry is skipped so the walk does not recurse through it.
            if (!names[i].equals("...")) {
                collect(path + names[i]);
            }
        }
    }

    /**
     * Closes the session and deletes the temporary archive.
     */
    static void discard(final FileSession session, final String archive) {
        // All three closes share one try, so the first failure skips the rest; errors are ignored
        // because the result is thrown away.
        try {
            session.closeWriter();
            session.closeInput();
            session.closeOutput();
        } catch (Exception ignored) {}
        try {
            ByteCodeWriter.deleteFile(archive + ".mt_zip_bak");
        } catch (IOException ignored) {}
    }

    /**
     * Ends a rebuild of the panel's archive as DeleteTask does: on a cancel or a failed close
     * the temporary file is dropped; otherwise the old ".bak" is removed, the archive becomes the
     * ".bak", the temporary file takes its name, and the panel opens the new archive in the same
     * folder. A failed close or rename is reported and ends it there.
     */
    static void replaceArchive(final FileSession session, final FileBrowserModel panel) {
        final String archive = panel.directoryPath + panel.providerRoot;
        // A cancel leaves the original archive untouched and removes only the temporary file.
        if (FileManagerCanvas.backPressed) {
            discard(session, archive);
            FileManagerCanvas.message = null;
            MainMidlet.canvas.repaint();
            return;
        }
        try {
            session.closeWriter();
            session.closeInput();
            session.closeOutput();
        } catch (IOException ex) {
            discard(session, archive);
            UnpackTask.showError(AppConfig.helpStrings[145], ex.toString());
            return;
        }
        try {
            ByteCodeWriter.deleteFile(archive + ".bak");
            // rename takes a bare name as the new name, so only providerRoot plus ".bak" is
            // passed. The old ".bak" must be deleted first so this name is free.
            ByteCodeWriter.rename(archive, panel.providerRoot + ".bak");
            ByteCodeWriter.rename(archive + ".mt_zip_bak", panel.providerRoot);
        } catch (IOException ex) {
            UnpackTask.showError(AppConfig.helpStrings[145], ex.toString());
            return;
        }
        // The listing caches at this folder's depth are cleared so the rebuilt archive is read
        // again rather than served from the cache.
        final int depth = FileBrowserModel.countSeparators(panel.directoryPath);
        FileBrowserModel.cachedPaths[depth] = null;
        FileBrowserModel.listingCache[depth] = null;
        FileManagerCanvas.message = null;
        if (FileManagerCanvas.loadArchive(panel, panel.providerRoot)) {
            panel.reload();
        }
        FileManagerCanvas.fullRepaint = true;
        MainMidlet.canvas.repaint();
        System.gc();
    }
}
