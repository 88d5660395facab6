/*
 * The constructor builds a form for the given mode and shows it. Mode 1 may hand off to
 * RenameDialog, or return early, without building a form. commandAction first returns to the
 * canvas. Mode 2 then copies the choices into AppConfig.optionFlags and saves the settings. Modes
 * 0 and 1 create or rename under panel.directoryPath, report any IOException in a message panel,
 * reload the panel and place the cursor on the resulting name.
 */
import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Small forms on the active panel. Mode 0 (tap 7) creates a new file or folder, mode 1 (hold 6)
 * renames the entry under the cursor, or opens the batch rename when entries are marked. Mode 2
 * (settings item 36) picks the charsets the text editor offers (AppConfig.optionFlags).
 */
public final class MenuScreen implements CommandListener {
    private int mode;
    private FileBrowserModel panel;
    private Form form;
    private TextField nameField;
    private ChoiceGroup typeChoice;
    private String entry;

    public MenuScreen(int mode) {
        this.mode = mode;
        panel = FileManagerCanvas.activePanel();
        if (mode == 0) {
            form = new Form(AppConfig.helpStrings[105]);
            form.append(nameField = new TextField(AppConfig.helpStrings[108], "", 1000, TextField.ANY));
            String[] types = { AppConfig.helpStrings[106], AppConfig.helpStrings[107] };
            form.append(typeChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, types, null));
        } else if (mode == 1) {
            // With marked entries, the batch rename takes over, and this object shows nothing and
            // listens for nothing.
            if (panel.countSelected() > 0) {
                new RenameDialog();
                return;
            }
            entry = panel.getCurrentEntry();
            // The "..." entry cannot be renamed, so no form is shown.
            if (entry.equals("...")) return;
            form = new Form(AppConfig.helpStrings[119]);
            // A folder is shown and renamed without its trailing "/".
            String name = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
            form.append(nameField = new TextField(AppConfig.helpStrings[120], name, 1000, TextField.ANY));
        } else {
            form = new Form(AppConfig.helpStrings[24]);
            String[] names = new String[9];
            for (int i = 0; i < 9; i++) names[i] = CharsetDetector.getName(i);
            form.append(typeChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, names, null));
            // The same array is read here and written back on OK, so it must hold at least the
            // nine choices.
            typeChoice.setSelectedFlags(AppConfig.optionFlags);
        }
        form.addCommand(new Command(AppConfig.helpStrings[82], Command.SCREEN, 0));
        form.addCommand(new Command(AppConfig.helpStrings[83], Command.BACK, 1));
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The canvas is shown first, so every path below, including the early returns, leaves the
        // form.
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        if (mode == 2) {
            if (command.getPriority() == 0) {
                typeChoice.getSelectedFlags(AppConfig.optionFlags);
                AppConfig.saveSettings();
            }
            return;
        }
        String name = nameField.getString();
        // Back, or an empty name, changes nothing and skips the reload.
        if (command.getPriority() != 0 || name.length() == 0) return;
        String select = name;
        try {
            if (mode == 0) {
                if (typeChoice.getSelectedIndex() == 1) {
                    ByteCodeWriter.makeDirectories(panel.directoryPath + name + "/");
                    // Folder entries are listed with a trailing "/", so selectByName needs it to
                    // find the new folder.
                    select = name + "/";
                } else {
                    FileConnection fc = ByteCodeWriter.openForWrite(panel.directoryPath + name);
                    try {
                        fc.create();
                    } finally {
                        // The connection is closed even when create throws. The IOException then
                        // goes to the catch below.
                        fc.close();
                    }
                }
            } else {
                // A folder keeps its slash for the comparison. For example, renaming "docs/" to
                // "docs" gives "docs/", which equals entry, so nothing happens.
                if (entry.endsWith("/")) select = name + "/";
                if (select.equals(entry)) return;
                // As in the batch rename, an existing target is reported and left alone.
                if (ByteCodeWriter.exists(panel.directoryPath + select)) {
                    FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[117] + "\n" + entry);
                    FileManagerCanvas.pendingAction = 0;
                    MainMidlet.canvas.repaint();
                    return;
                }
                // The old name is passed as a full path, while the new one is passed as a bare
                // name.
                ByteCodeWriter.rename(panel.directoryPath + entry, name);
            }
        } catch (IOException e) {
            // After reporting the error, execution continues to the reload, so the list is
            // refreshed either way.
            FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[38] + ":\n" + e.toString(), true);
            FileManagerCanvas.pendingAction = 0;
        }
        panel.reload();
        panel.selectByName(select);
        MainMidlet.canvas.repaint();
    }
}
