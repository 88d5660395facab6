import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Renames the entry or folder under the cursor inside the archive open in the active panel. The
 * archive is rebuilt with FileSession.renamePrefix, which renames a folder's whole subtree, and
 * takes the archive's place as in DeleteTask.
 */
public final class EntryRenameForm implements Runnable, CommandListener {
    private FileBrowserModel panel = FileManagerCanvas.activePanel();
    private String oldName = panel.getCurrentEntry();
    private TextField nameField;

    public EntryRenameForm() {
        // The "..." entry is not renamed. No form is shown, and nameField stays null.
        if (oldName.equals("...")) {
            return;
        }
        final Form form = new Form(AppConfig.helpStrings[119]);
        form.append(nameField = new TextField(AppConfig.helpStrings[120], oldName, 1000, TextField.ANY));
        form.addCommand(new Command(AppConfig.helpStrings[82], Command.OK, 0));
        form.addCommand(new Command(AppConfig.helpStrings[83], Command.BACK, 1));
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        // Only the OK command has priority 0. An empty or unchanged name closes the form without
        // starting the rename.
        if (command.getPriority() == 0 && nameField.size() > 0 && !nameField.getString().equals(oldName)) {
            new Thread(this).start();
        }
    }

    public final void run() {
        FileManagerCanvas.dialog = null;
        FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[62]);
        MainMidlet.canvas.repaint();
        FileManagerCanvas.backPressed = false;
        FileManagerCanvas.pendingAction = 2;
        String newName = nameField.getString();
        // A folder keeps its trailing "/", so the entries under it are moved, not glued to the name.
        if (oldName.endsWith("/") && !newName.endsWith("/")) {
            newName += "/";
        }
        final String archive = panel.directoryPath + panel.providerRoot;
        final FileSession session = new FileSession(panel.archiveReader == 0);
        try {
            session.openWriter(archive + ".mt_zip_bak");
            session.openInput(archive);
            session.renamePrefix(panel.providerPath + oldName, panel.providerPath + newName);
        } catch (Exception ex) {
            ArchiveToArchiveTask.discard(session, archive);
            UnpackTask.showError(AppConfig.helpStrings[145], ex.toString());
            return;
        }
        ArchiveToArchiveTask.replaceArchive(session, panel);
        // newName keeps the trailing "/" added above, so a renamed folder is found by its new
        // name.
        panel.selectByName(newName);
        MainMidlet.canvas.repaint();
    }
}
