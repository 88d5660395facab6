/*
 * Shows a form for an archive path and a compression choice, then on OK builds a ZIP of the active
 * panel's current or selected entries on a background thread. Entries are gathered as paths
 * relative to the panel directory, with directories expanded recursively. They are written to a
 * temporary file beside the target. Only after that file closes cleanly is an existing target kept
 * as .bak and the temporary file renamed into place. FileManagerCanvas.backPressed is polled
 * throughout to allow cancelling, and the shared message panel shows progress or errors.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ZipExportForm implements Runnable, CommandListener
{
    private TextField pathField;
    private Form form;
    private FileBrowserModel panel;
    private StringList entries;
    private String targetPath;
    private ChoiceGroup compressionChoice;
    
    public ZipExportForm() {
        this.panel = FileManagerCanvas.activePanel();
        this.form = new Form(AppConfig.helpStrings[0]);
        String defaultPath;
        // With at most one selection the default name comes from that entry, otherwise from the
        // directory. A trailing '/' is dropped first, so in "/e:/docs/" the entry "photos/" gives
        // "/e:/docs/photos.zip" and "a.txt" gives "/e:/docs/a.txt.zip".
        if (this.panel.countSelected() < 2) {
            String currentEntry;
            if (this.panel.countSelected() == 0) {
                currentEntry = this.panel.getCurrentEntry();
            }
            else {
                currentEntry = this.panel.getSelectedEntries()[0];
            }
            if (currentEntry.endsWith("/")) {
                defaultPath = this.panel.directoryPath + currentEntry.substring(0, currentEntry.length() - 1) + ".zip";
            }
            else {
                defaultPath = this.panel.directoryPath + currentEntry + ".zip";
            }
        }
        else {
            // Searching for '/' from length - 2 skips the trailing slash, so "/e:/docs/" yields
            // "docs" and the default "/e:/docs/docs.zip".
            defaultPath = this.panel.directoryPath + this.panel.directoryPath.substring(this.panel.directoryPath.lastIndexOf('/', this.panel.directoryPath.length() - 2) + 1, this.panel.directoryPath.length() - 1) + ".zip";
        }
        this.form.append(this.pathField = new TextField(AppConfig.helpStrings[154], defaultPath, 1000, TextField.ANY));
        // OK gets priority 0, which commandAction uses to tell it from Back.
        this.form.addCommand(new Command(AppConfig.helpStrings[82], Command.OK, 0));
        this.form.addCommand(new Command(AppConfig.helpStrings[83], Command.BACK, 1));
        final String[] levels = { AppConfig.helpStrings[156], AppConfig.helpStrings[157], AppConfig.helpStrings[158] };
        this.form.append(this.compressionChoice = new ChoiceGroup(AppConfig.helpStrings[155], ChoiceGroup.POPUP, levels, null));
        this.form.setCommandListener(this);
        MainMidlet.display.setCurrent(this.form);
    }
    
    public final void run() {
        // Repaints synchronously and pauses 100 ms so the canvas is shown before the progress
        // message and the work begin.
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {}
        FileManagerCanvas.dialog = null;
        FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[62]);
        MainMidlet.canvas.repaint();
        FileManagerCanvas.backPressed = false;
        FileManagerCanvas.pendingAction = 2;
        this.entries = new StringList();
        this.targetPath = this.pathField.getString();
        try {
            if (this.panel.countSelected() == 0) {
                this.addEntry(this.panel.getCurrentEntry());
            }
            else {
                final String[] selectedEntries = this.panel.getSelectedEntries();
                for (int i = 0; i < selectedEntries.length; ++i) {
                    this.addEntry(selectedEntries[i]);
                }
            }
        }
        catch (IOException ex) {
            // A listing failure aborts before any file is created.
            showError(AppConfig.helpStrings[150], ex.toString());
            this.entries = null;
            return;
        }
        if (FileManagerCanvas.backPressed) {
            this.entries = null;
            FileManagerCanvas.message = null;
            MainMidlet.canvas.repaint();
            return;
        }
        final FileSession fileSession = new FileSession(false);
        try {
            // The archive goes to a sibling temporary name, so an existing target stays intact
            // until everything succeeds.
            fileSession.openWriter(this.targetPath + ".mt_zip_bak");
        }
        catch (IOException ex) {
            try {
                // A partly created temporary file is removed; errors from that delete are ignored
                // so the open error is the one reported.
                ByteCodeWriter.deleteFile(this.targetPath + ".mt_zip_bak");
            }
            catch (IOException ignored) {}
            fileSession.closeWriter();
            showError(AppConfig.helpStrings[94], ex.toString());
            this.entries = null;
            return;
        }
        // Choices 0 and 1 both use method 8, at level 9 and 5; choice 2 switches to method 0 and
        // sets no level.
        switch (this.compressionChoice.getSelectedIndex()) {
            case 0: {
                fileSession.outStream.setMethod(8);
                fileSession.outStream.setLevel(9);
                break;
            }
            case 1: {
                fileSession.outStream.setMethod(8);
                fileSession.outStream.setLevel(5);
                break;
            }
            case 2: {
                fileSession.outStream.setMethod(0);
                break;
            }
        }
        if (FileManagerCanvas.backPressed) {
            ArchiveToArchiveTask.discard(fileSession, this.targetPath);
            FileManagerCanvas.message = null;
            MainMidlet.canvas.repaint();
            return;
        }
        try {
            // The size is read once; entries are only added before this loop, so it stays fixed.
            for (int i = 0, size = this.entries.items.size(); i < size; ++i) {
                // Cancelling mid-archive closes the writer and deletes the temporary file, leaving
                // any existing target untouched.
                if (FileManagerCanvas.backPressed) {
                    fileSession.closeWriter();
                    try {
                        ByteCodeWriter.deleteFile(this.targetPath + ".mt_zip_bak");
                    }
                    catch (IOException ignored) {}
                    FileManagerCanvas.message = null;
                    MainMidlet.canvas.repaint();
                    return;
                }
                FileManagerCanvas.message.setText(AppConfig.helpStrings[143] + "\n" + this.entries.get(i) + "\n" + AppConfig.helpStrings[68]);
                MainMidlet.canvas.repaint();
                // Each file is read whole into memory before being written, under the relative
                // path collected earlier.
                fileSession.writeEntry(this.entries.get(i), ByteCodeWriter.readAllBytes(this.panel.directoryPath + this.entries.get(i)));
            }
        }
        catch (IOException ex) {
            ArchiveToArchiveTask.discard(fileSession, this.targetPath);
            showError(AppConfig.helpStrings[151], ex.toString());
            this.entries = null;
            return;
        }
        catch (Exception ex) {
            ArchiveToArchiveTask.discard(fileSession, this.targetPath);
            showError(AppConfig.helpStrings[144], ex.toString());
            this.entries = null;
            return;
        }
        try {
            fileSession.closeWriter();
            fileSession.closeInput();
        }
        catch (IOException ex) {
            ArchiveToArchiveTask.discard(fileSession, this.targetPath);
            showError(AppConfig.helpStrings[151], ex.toString());
            this.entries = null;
            return;
        }
        try {
            // Any older .bak is deleted and the existing target renamed to it; then the temporary
            // file takes the target's file name.
            if (ByteCodeWriter.exists(this.targetPath)) {
                ByteCodeWriter.deleteFile(this.targetPath + ".bak");
                ByteCodeWriter.rename(this.targetPath, ByteCodeWriter.getFileName(this.targetPath) + ".bak");
            }
            ByteCodeWriter.rename(this.targetPath + ".mt_zip_bak", ByteCodeWriter.getFileName(this.targetPath));
        }
        catch (IOException ex) {
            showError(AppConfig.helpStrings[151], ex.toString());
            this.entries = null;
            return;
        }
        FileManagerCanvas.message = null;
        // The panel is reloaded and the new archive selected so it is visible at once.
        this.panel.reload();
        this.panel.handleAction(3);
        this.panel.selectByName(ByteCodeWriter.getFileName(this.targetPath));
        final FileBrowserModel inactivePanel = FileManagerCanvas.inactivePanel();
        // Listing-cache slots keyed by the target path's separator count are cleared so that
        // directory is listed again.
        final int countSeparators = FileBrowserModel.countSeparators(this.pathField.getString());
        FileBrowserModel.cachedPaths[countSeparators] = null;
        FileBrowserModel.listingCache[countSeparators] = null;
        // If the other panel has no provider and shows the same directory, it shares the reloaded
        // entry list and reselects the entry it had.
        if (inactivePanel.provider == null && inactivePanel.directoryPath.equals(this.panel.directoryPath)) {
            final String currentEntry = inactivePanel.getCurrentEntry();
            inactivePanel.entries = this.panel.entries;
            inactivePanel.updateScrollbar();
            inactivePanel.selectByName(currentEntry);
        }
        FileManagerCanvas.fullRepaint = true;
        MainMidlet.canvas.repaint();
        System.gc();
    }
    
    /**
     * Clears and repaints before showing the error panel so the progress message is not left
     * behind; pendingAction goes back to 0.
     */
    private static void showError(final String header, final String msg) {
        FileManagerCanvas.message = null;
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();
        FileManagerCanvas.message = new TextPanel(header + "\n" + msg, true);
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.canvas.repaint();
    }
    
    /**
     * Plain file names are stored as given; names ending in '/' are expanded through addDirectory.
     */
    private void addEntry(final String name) throws IOException {
        if (name.endsWith("/")) {
            this.addDirectory(this.panel.directoryPath + name, name);
        }
        else {
            this.entries.add(name);
        }
    }
    
    /**
     * Walks a directory depth-first, adding each file as relPath plus its name. Directories get no
     * entry of their own, so empty ones are left out of the archive. A path of length 1 ("/")
     * lists the file system roots instead.
     */
    private void addDirectory(final String path, final String relPath) throws IOException {
        if (FileManagerCanvas.backPressed) {
            return;
        }
        Enumeration enumeration;
        if (path.length() > 1) {
            final FileConnection connection = ByteCodeWriter.openConnection(path);
            try {
                // Hidden files are included; the enumeration is taken before the connection closes
                // in finally.
                enumeration = connection.list("*", true);
            }
            finally {
                connection.close();
            }
        }
        else {
            enumeration = FileSystemRegistry.listRoots();
        }
        while (enumeration.hasMoreElements()) {
            final String fileName = (String)enumeration.nextElement();
            if (fileName.endsWith("/")) {
                if (FileManagerCanvas.backPressed) {
                    return;
                }
                this.addDirectory(path + fileName, relPath + fileName);
                continue;
            }
            this.entries.add(relPath + fileName);
            if (FileManagerCanvas.backPressed) {
                return;
            }
        }
    }
    
    /**
     * Any command returns to the canvas; only OK, priority 0, starts the export, on a new thread.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        if (command.getPriority() == 0) {
            new Thread(this).start();
        }
    }
}
