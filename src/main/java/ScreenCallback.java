import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Opens the current entry of the active pane (a file, or an entry of the archive open there) as
 * text in a TextInputScreen, and saves it back there re-encoded with the chosen encoding.
 */
public final class ScreenCallback {
    /**
     * Set only after the editor is built, so a failed open leaves any earlier instance in place.
     */
    static ScreenCallback instance;
    TextEditor document;
    FileBrowserModel filePanel;
    /**
     * Encoding the text was decoded with and is saved in; null is the platform default.
     */
    String encoding;
    private String name;
    private TextInputScreen screen;

    public ScreenCallback() {
        filePanel = FileManagerCanvas.activePanel();
        name = filePanel.getCurrentEntry();
        try {
            byte[] data = readEntry(filePanel, name);
            // Kept in encoding, so saving without choosing another charset writes the text back in
            // the one it was read with.
            encoding = CharsetDetector.detect(data);
            screen = new TextInputScreen(TextDecoder.decode(data, encoding), this);
            document = screen.textEditor;
            instance = this;
            MainMidlet.display.setCurrent(screen);
        } catch (Exception e) {
            FileManagerCanvas.message = new TextPanel(e.toString(), true);
            FileManagerCanvas.pendingAction = 0;
        }
    }

    /**
     * The bytes of an entry of the panel: the file in its folder, or the entry of its archive.
     */
    static byte[] readEntry(FileBrowserModel panel, String entry) throws IOException {
        if (panel.provider == null) {
            return ByteCodeWriter.readAllBytes(panel.directoryPath + entry);
        }
        FileSession session = new FileSession(false);
        session.openInput(panel.directoryPath + panel.providerRoot);
        byte[] data = session.readEntry(panel.providerPath + entry);
        // The input is closed before the null check, so a missing entry still ends with it closed.
        session.closeInput();
        // A missing entry comes back as null and becomes an IOException naming the entry's path.
        if (data == null) {
            throw new IOException(panel.providerPath + entry);
        }
        return data;
    }

    public final byte[] getData() throws UnsupportedEncodingException {
        String text = document.getText();
        // A null encoding uses the platform default, the same fallback TextDecoder uses when
        // reading.
        return encoding == null ? text.getBytes() : text.getBytes(encoding);
    }

    /**
     * 0 saves and returns to the file canvas (on failure the editor stays, showing the error);
     * 3 returns without saving.
     */
    public final void finish(int code) {
        if (code == 0) {
            try {
                byte[] data = getData();
                if (filePanel.provider == null) {
                    ByteCodeWriter.writeAllBytes(filePanel.directoryPath + name, data);
                } else {
                    writeIntoArchive(data);
                }
                // Cleared only after the write returns; a failed write goes to the catch with the
                // flag still set.
                screen.modified = false;
                FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[141] + "\n" + name);
                FileManagerCanvas.pendingAction = 0;
            } catch (Exception e) {
                screen.panel = new TextPanel(AppConfig.helpStrings[142] + "\n" + e.toString(), true);
                // Returning here keeps the editor current, so the text stays and the save can be
                // tried again.
                screen.dialogMode = 0;
                screen.repaint();
                return;
            }
        }
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        MainMidlet.canvas.repaint();
    }

    /**
     * Hold 1 in the editor: the save-as form.
     */
    public final void handleShortcut() {
        TextInputScreen.showSaveAsForm(screen);
    }

    /**
     * Rebuilds the archive with this entry replaced, as DeleteTask does: a temporary file,
     * the original kept as ".bak", then the archive is listed again.
     */
    private void writeIntoArchive(byte[] data) throws IOException {
        String archive = filePanel.directoryPath + filePanel.providerRoot;
        String entry = filePanel.providerPath + name;
        NameSet filter = new NameSet("*");
        // The filter is built from the edited entry's path before filterEntries gets it;
        // writeEntry then adds the new bytes under that same path.
        filter.add(entry);
        filter.build();
        FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[62]);
        // The archive reader decides the flag, as UnpackTask passes it. The new archive goes to a
        // file beside the original with the ".mt_zip_bak" suffix.
        FileSession session = new FileSession(filePanel.archiveReader == 0);
        session.openWriter(archive + ".mt_zip_bak");
        session.openInput(archive);
        session.filterEntries(filter);
        session.writeEntry(entry, data);
        FileManagerCanvas.backPressed = false;
        ArchiveToArchiveTask.replaceArchive(session, filePanel);
    }
}
