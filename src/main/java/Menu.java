import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Host of the code editor: shows the disassembled method in an EditorScreen (textView) and runs its
 * command screen (mainScreen). Screen codes for showScreen: -1 the editor, 0 the command screen,
 * 1 assemble into the method, 2 leave without assembling, 6 go to offset, 7 find, 8 the ".i" file
 * browser, 12 offsets on/off in the line gutter.
 */
public final class Menu implements CommandListener {
    /** Where a screen opened from the code editor returns to. */
    public static Displayable activeScreen;

    public Display display;
    public PagedListScreen mainScreen;
    public EditorScreen textView;
    public boolean found;
    public boolean fromEditor;
    /** False until the editor has shown the find text once after a search. */
    public boolean pathShown = true;

    private final AssemblyEditor owner;
    /**
     * Maps each row of mainScreen to a showScreen code. Row 0 assembles and row 5 leaves, so this
     * order must match the labels below.
     */
    private final int[] screenCodes = { 1, 6, 7, 8, 12, 2 };
    private Command backCommand;
    private Command okCommand;
    private Form form;
    private TextField field;
    private int formCode;

    public Menu(AssemblyEditor owner, String code) {
        this.owner = owner;
        display = owner.display;
        backCommand = new Command(AppConfig.helpStrings[60], Command.BACK, 0);
        okCommand = new Command(AppConfig.helpStrings[82], Command.OK, 0);
        mainScreen = new PagedListScreen(AppConfig.helpStrings[187], new String[] {
            AppConfig.helpStrings[184], AppConfig.helpStrings[185], AppConfig.helpStrings[186],
            AppConfig.helpStrings[188], AppConfig.helpStrings[189], AppConfig.helpStrings[31]
        });
        mainScreen.setSelectCommand(okCommand);
        mainScreen.setCommands(new Command[] { backCommand });
        mainScreen.setCommandListener(this);
        textView = new EditorScreen(this, code);
        // Set so that screens opened from the editor return to it.
        activeScreen = textView;
        display.setCurrent(textView);
    }

    /** The editor text with labels turned back into branch offsets, as the assembler reads it. */
    public final String getText() {
        // Changes the editor lines in place before they are read.
        textView.editor.labelsToOffsets();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < textView.editor.lines.size(); i++)
            text.append(textView.editor.lines.elementAt(i).toString()).append('\n');
        return text.toString();
    }

    /** While a selection is open, a held key 1 does not repeat. */
    public final boolean isBusy() {
        return textView.editor.selecting;
    }

    public final void openFile(String path) {
        new Thread(new FileReaderTask(this, path)).start();
    }

    /** Finds the next line from line (0-based) holding text; key 0 then finds the one after. */
    public final void findFrom(int line, String text) {
        found = false;
        int count = 0;
        for (int i = 0; i < textView.editor.lines.size(); i++) {
            if (textView.editor.lines.elementAt(i).toString().indexOf(text) < 0)
                continue;
            count++;
            if (!found && i >= line) {
                textView.editor.setCursorPosition(0, i);
                found = true;
            }
        }
        textView.pendingCount = count;
        showScreen(-1);
    }

    public final void showScreen(int code) {
        switch (code) {
        case -1:
            fromEditor = false;
            display.setCurrent(textView);
            textView.repaint();
            break;
        case 0:
            display.setCurrent(mainScreen);
            break;
        case 1:
            display.setCurrent(owner.methodList);
            // The method list is shown while the assembly runs on its own thread.
            new Thread(owner).start();
            break;
        case 2:
            // Dropping the editor discards the edited text.
            owner.editor = null;
            display.setCurrent(owner.methodList);
            break;
        case 6:
        case 7:
            formCode = code;
            form = new Form(AppConfig.helpStrings[code == 6 ? 185 : 186]);
            // The offset field takes up to 10 digits. The find field starts with the last search
            // text.
            field = code == 6 ? new TextField(AppConfig.helpStrings[185], "", 10, TextField.NUMERIC)
                    : new TextField(AppConfig.helpStrings[186], AppConfig.pathD, 500, TextField.ANY);
            form.append(field);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            break;
        case 8:
            display.setCurrent(owner.browser);
            break;
        case 12:
            textView.editor.autoLayout = !textView.editor.autoLayout;
            // Offsets are recomputed after the toggle, before the editor repaints.
            textView.editor.computeLineOffsets();
            showScreen(-1);
            break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == mainScreen) {
            if (command == backCommand)
                showScreen(-1);
            else
                showScreen(screenCodes[mainScreen.getIndex()]);
        } else if (command == backCommand) {
            // Back from a form returns to the editor if it was opened from there, otherwise to the
            // command screen.
            display.setCurrent(fromEditor ? textView : mainScreen);
            fromEditor = false;
        } else if (formCode == 6) {
            try {
                textView.seekByOffset(Integer.parseInt(field.getString()));
            } catch (NumberFormatException e) {
                showScreen(-1);
            }
        } else {
            // Saved so that the next find form starts with this text.
            AppConfig.pathD = field.getString();
            pathShown = false;
            findFrom(textView.editor.getCurrentLine(), AppConfig.pathD);
        }
    }
}
