import java.io.IOException;

/**
 * Background task that collects the selected entries of the current archive
 * (following subdirectories recursively), rebuilds the archive without them into a
 * temporary file and then replaces the original with it, keeping the
 * original as a ".bak" file.
 */
public final class DeleteTask implements Runnable
{
    /**
     * The task is bound to the panel that is active when it is built, so switching panels later
     * does not change which archive is saved.
     */
    private FileBrowserModel source = FileManagerCanvas.activePanel();
    /**
     * Paths of the entries to drop, built during collection. Every exit from run that follows the
     * collection sets it back to null.
     */
    private NameSet filter;

    public DeleteTask()
    {
        // The thread starts in the constructor, so creating the object runs the deletion. Field
        // initializers have already run, so source is set before run begins.
        new Thread( this ).start();
    }

    /**
     * Each stage re-checks backPressed. A cancel before the writer opens leaves nothing on disk,
     * and a later cancel closes both streams and deletes the temporary file, so only the final
     * renames ever touch the original archive.
     */
    public final void run()
    {
        FileManagerCanvas.dialog = null;
        FileManagerCanvas.message = new TextPanel( AppConfig.helpStrings[62]);
        MainMidlet.canvas.repaint();
        // This flag is cleared first so an earlier Back press cannot cancel this deletion. Every later
        // stage checks it again.
        FileManagerCanvas.backPressed = false;
        // showMessage sets this back to 0 when it shows an error.
        FileManagerCanvas.pendingAction = 2;
        filter = new NameSet( "*" );
        try
        {
            // With nothing selected, only the entry under the cursor is deleted.
            if (source.countSelected() == 0)
                collectEntry(source.getCurrentEntry());
            else
            {
                String[] selection = source.getSelectedEntries();
                for (int i = 0; i < selection.length; i++)
                    collectEntry(selection[i]);
            }
        }
        catch (IOException ioe)
        {
            // Collection only reads the archive listing, so there is nothing on disk to undo here.
            showMessage(AppConfig.helpStrings[ 150], ioe.toString() );
            filter = null;
            return;
        }
        // Collection is finished before the cancel check, whether or not Back was pressed.
        filter.build();
        // A cancel at this point leaves the disk unchanged.
        if (FileManagerCanvas.backPressed)
        {
            filter = null;
            FileManagerCanvas.message = null;
            MainMidlet.canvas.repaint();
        }
        else
        {
            FileSession session = new FileSession(
                source.archiveReader == 0);
            try
            {
                // The new archive is built in a temporary file next to the original, and the
                // original is left untouched until the final renames.
                session.openWriter(source.directoryPath + source.providerRoot + ".mt_zip_bak");
            }
            catch (IOException ioe)
            {
                // Any partly created temporary file is removed before the error is reported.
                try
                {
                    ByteCodeWriter.deleteFile(
                        source.directoryPath + source.providerRoot + ".mt_zip_bak");
                }
                catch (IOException ignored) {}
                session.closeWriter();
                showMessage(AppConfig.helpStrings[ 94],
                    ioe.toString() );
                filter = null;
                return;
            }
            // On a cancel after the writer opened, the writer is closed first and then the
            // temporary file is deleted.
            if (FileManagerCanvas.backPressed)
            {
                ArchiveToArchiveTask.discard(session, source.directoryPath + source.providerRoot);
                FileManagerCanvas.message = null;
                MainMidlet.canvas.repaint();
            }
            else
            {
                try
                {
                    // The original archive is the input, and filterEntries copies it into the
                    // temporary file using filter.
                    session.openInput( source.directoryPath + source.providerRoot);
                    session.filterEntries(filter);
                }
                catch (Exception ex)
                {
                    // Any failure while opening the input or copying ends up here, not only an
                    // IOException.
                    try
                    {
                        session.closeWriter();
                        session.closeInput();
                    }
                    catch (IOException ignored) {}
                    showMessage(AppConfig.helpStrings[145],
                        ex.toString() );
                    filter = null;
                    return;
                }
                // A cancel after the copy still leaves the original archive as it was.
                if (FileManagerCanvas.backPressed)
                {
                    try
                    {
                        session.closeWriter();
                        session.closeInput();
                    }
                    catch (IOException ignored) {}
                    try
                    {
                        ByteCodeWriter.deleteFile(
                            source.directoryPath + source.providerRoot + ".mt_zip_bak");
                    }
                    catch (IOException ignored) {}
                    FileManagerCanvas.message = null;
                    MainMidlet.canvas.repaint();
                }
                else
                {
                    // Both streams are closed before the renames, so neither file is open while it
                    // is renamed. A failed close drops the temporary file; a failed close or rename
                    // is reported and the renames stop there.
                    try
                    {
                        session.closeWriter();
                        session.closeInput();
                    }
                    catch (IOException ioe)
                    {
                        ArchiveToArchiveTask.discard(session, source.directoryPath + source.providerRoot);
                        showMessage(AppConfig.helpStrings[145], ioe.toString());
                        filter = null;
                        return;
                    }
                    try
                    {
                        // The order matters. The old backup is removed to free its name, the
                        // original becomes the backup, and then the temporary file takes the
                        // original name. The second rename argument is a bare name without the
                        // directory.
                        ByteCodeWriter.deleteFile(
                            source.directoryPath + source.providerRoot + ".bak");
                        ByteCodeWriter.rename(
                            source.directoryPath + source.providerRoot,
                            source.providerRoot + ".bak");
                        // If this rename fails, the archive exists only under its ".bak" name and
                        // the rebuilt copy keeps the temporary name.
                        ByteCodeWriter.rename(
                            source.directoryPath + source.providerRoot + ".mt_zip_bak",
                          source.providerRoot);
                    }
                    catch (IOException ioe)
                    {
                        showMessage(AppConfig.helpStrings[145], ioe.toString());
                        filter = null;
                        return;
                    }
                    // The listing cache slot for this directory's depth is cleared so the replaced
                    // archive is listed again.
                    int depth = FileBrowserModel.countSeparators(source.directoryPath);
                    FileBrowserModel.cachedPaths[ depth] = null;
                    FileBrowserModel.listingCache[ depth] = null;
                    FileManagerCanvas.message = null;
                    // The panel reloads only when the replaced archive opens again.
                    if (FileManagerCanvas.loadArchive( source,
                        source.providerRoot) )
                        source.reload();
                    source.handleAction(3);
                    FileManagerCanvas.fullRepaint = true;
                    MainMidlet.canvas.repaint();
                    System.gc();
                }
            }
        }
    }

    /**
     * Shows an error panel in place of the progress message and sets pendingAction back to 0.
     */
    private static void showMessage( String header, String msg)
    {
        FileManagerCanvas.message = null;
        MainMidlet.canvas.repaint();
        // serviceRepaints forces the cleared screen to paint before the new message is set.
        MainMidlet.canvas.serviceRepaints();
        FileManagerCanvas.message = new TextPanel( header + "\n" + msg, true);
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.canvas.repaint();
    }

    /**
     * A trailing "/" marks a directory, which is walked recursively. Names become full paths by
     * adding the provider path as a prefix.
     */
    private void collectEntry( String entry) throws IOException
    {
        if (entry.endsWith("/"))
            collectDir(source.providerPath + entry);
        else
            filter.add(source.providerPath + entry);
    }

    /**
     * prefix is a full path ending in "/". The names from getCompletions are joined to it, so they
     * are taken as relative to prefix, and subfolders end in "/".
     */
    private void collectDir( String prefix)
    {
        // Back is checked before each listing and each entry, so a cancel stops the walk partway
        // through a directory.
        if (FileManagerCanvas.backPressed)
            return;
        // An explicit directory entry is deleted along with the files under it.
        filter.add(prefix);
        String[] entries =
            source.provider.getCompletions(prefix);
        for (int i = 0; i < entries.length; i++)
        {
            if (FileManagerCanvas.backPressed)
                return;
            if (entries[ i].endsWith("/"))
                collectDir(prefix + entries[ i]);
            else
                filter.add(prefix + entries[ i]);
        }
    }
}
