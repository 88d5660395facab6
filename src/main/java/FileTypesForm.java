/*
 * Shows one text field per extension list, each prefilled from its filter's current pattern text.
 * OK lowercases each field, stores it in the matching filter, reparses it and saves the settings.
 * Back skips that. Both commands return to the file canvas and repaint it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Settings item 34: edits the three extension lists (archives, images, texts) that colour the
 * names and choose what 19 opens. The lists are separated by spaces, as they are stored.
 */
public final class FileTypesForm implements CommandListener {
    private Form form;
    private TextField[] fields = new TextField[3];
    /**
     * Index-aligned with fields: field i edits filter i.
     */
    private NameSet[] filters = { AppConfig.archiveFilter, AppConfig.imageFilter, AppConfig.textFilter };

    public FileTypesForm() {
        form = new Form(AppConfig.helpStrings[22]);
        for (int i = 0; i < 3; i++) {
            form.append(fields[i] = new TextField(AppConfig.helpStrings[126 + i], filters[i].patternText.trim(), 500, TextField.ANY));
        }
        form.addCommand(new Command(AppConfig.helpStrings[82], Command.SCREEN, 0));
        form.addCommand(new Command(AppConfig.helpStrings[83], Command.BACK, 1));
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // OK was added with priority 0 and Back with 1, so the priority tells the two commands
        // apart.
        if (command.getPriority() == 0) {
            for (int i = 0; i < 3; i++) {
                // The text is lowercased before it is stored, and parse runs after setPatterns so
                // that it sees the new text.
                filters[i].setPatterns(fields[i].getString().toLowerCase());
                filters[i].parse();
            }
            AppConfig.saveSettings();
        }
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        MainMidlet.canvas.repaint();
    }
}
