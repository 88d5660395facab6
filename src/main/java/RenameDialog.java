import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the name pattern that RenameTask applies to the marked entries of the active panel:
 * [Q] stands for the old name without its extension, [H] for the extension.
 */
public final class RenameDialog implements CommandListener {
    /**
     * Public because RenameTask reads the panel and the pattern from its own thread.
     */
    public FileBrowserModel panel;
    public TextField patternField;

    public RenameDialog() {
        panel = FileManagerCanvas.activePanel();
        Form form = new Form(AppConfig.helpStrings[119]);
        // The default pattern puts each old name back together, so the user only edits the part to
        // change.
        form.append(patternField = new TextField(AppConfig.helpStrings[121], "[Q].[H]", 1000, TextField.ANY));
        form.append(AppConfig.helpStrings[122]);
        form.addCommand(new Command(AppConfig.helpStrings[82], Command.SCREEN, 0));
        form.addCommand(new Command(AppConfig.helpStrings[83], Command.BACK, 1));
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        // The rename runs on its own thread so the canvas can repaint and back can stop it between
        // files.
        if (command.getPriority() == 0 && patternField.size() > 0) {
            new Thread(new RenameTask(this)).start();
        }
    }
}
