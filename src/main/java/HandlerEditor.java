import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The exception handler table of the selected method, one row per handler showing its catch type.
 * Select edits the row in an ExceptionHandlerForm, Add opens an empty one, Back returns to the
 * method list.
 */
public final class HandlerEditor extends PagedListScreen implements CommandListener {
	final AssemblyEditor editor;
	private Command editCommand;
	private Command addCommand;
	private Command backCommand;
	/**
	 * The row opened by Select. Add leaves it unchanged.
	 */
	int selectedIndex;

	public HandlerEditor(AssemblyEditor editor) {
		super(AppConfig.helpStrings[210]);
		this.editor = editor;
		editCommand = new Command(AppConfig.helpStrings[82], Command.OK, 0);
		addCommand = new Command(AppConfig.helpStrings[217], Command.SCREEN, 0);
		backCommand = new Command(AppConfig.helpStrings[60], Command.BACK, 0);
		setSelectCommand(editCommand);
		setCommands(new Command[] { addCommand, backCommand });
		setCommandListener(this);
	}

	public final void addEntry(String catchType) {
		addItem(catchType);
	}

	/**
	 * Rows hold catch type names in handler table order.
	 */
	public final String getCatchTypeName(int index) {
		return getItem(index);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Select on an empty table does nothing.
		if (command == editCommand && getItemCount() > 0) {
			selectedIndex = getIndex();
			// True edits the selected row. Add (false) opens an empty form.
			editor.display.setCurrent(new ExceptionHandlerForm(this, true));
		} else if (command == addCommand) {
			editor.display.setCurrent(new ExceptionHandlerForm(this, false));
		} else if (command == backCommand) {
			editor.display.setCurrent(editor.methodList);
		}
	}
}
