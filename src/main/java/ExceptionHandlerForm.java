/*
 * Form for adding or editing an exception handler: start, end and handler offsets, plus a
 * catch-type class name. In edit mode the fields come from owner.editor.handlers at
 * owner.selectedIndex, and OK stores the values back. In add mode OK inserts a new RecordEntry at
 * the editor's selection. A successful OK sets editor.idle to false. Cancel and every OK show the
 * handler list again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class ExceptionHandlerForm extends Form
		implements
			CommandListener {
	private Command okCommand, cancelCommand;

	private TextField startField, endField, handlerField, typeField;

	/**
	 * Fixed at construction: true edits the handler at owner.selectedIndex, and false adds a new
	 * one.
	 */
	private boolean editing;

	private final HandlerEditor owner;

	public ExceptionHandlerForm(final HandlerEditor owner,
			final boolean editing) {
		super(AppConfig.helpStrings[220]);

		this.owner = owner;

		this.okCommand = new Command(AppConfig.helpStrings[82],
				Command.OK, 0);

		this.cancelCommand = new Command(AppConfig.helpStrings[60],
				Command.BACK, 0);

		this.editing = editing;

		// Editing fills the fields from the selected handler. A catch type of "all" is made
		// uneditable, and OK keeps the existing catch type for it.
		if (this.editing) {
			this.startField = new TextField("startPC", new StringBuffer()
					.append(owner.editor.handlers[owner.selectedIndex].startPc).append("").toString(),
					50, TextField.NUMERIC);
			this.endField = new TextField("endPC", new StringBuffer()
					.append(owner.editor.handlers[owner.selectedIndex].endPc).append("").toString(),
					50, TextField.NUMERIC);
			this.handlerField = new TextField("handlerPC", new StringBuffer()
					.append(owner.editor.handlers[owner.selectedIndex].handlerPc).append("").toString(),
					50, TextField.NUMERIC);
			this.typeField = new TextField("catchType", owner.getCatchTypeName(owner.selectedIndex),
					500, owner.getCatchTypeName(owner.selectedIndex).equals("all")
							? TextField.UNEDITABLE
							: TextField.URL);
		} else {
			// A new handler starts with empty offsets and java/lang/Exception as its catch type.
			this.startField = new TextField("startPC", "", 50,
					TextField.NUMERIC);
			this.endField = new TextField("endPC", "", 50,
					TextField.NUMERIC);
			this.handlerField = new TextField("handlerPC", "", 50,
					TextField.NUMERIC);
			this.typeField = new TextField("catchType",
					"java/lang/Exception", 500, TextField.URL);
		}
		this.append(this.startField);
		this.append(this.endField);
		this.append(this.handlerField);
		this.append(this.typeField);
		this.addCommand(this.okCommand);
		this.addCommand(this.cancelCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(final Command command,
			final Displayable displayable) {
		// Cancel goes back to the list without touching any handler.
		if (command.equals(this.cancelCommand))
			this.owner.editor.listHandlers();
		else if (command.equals(this.okCommand) && this.editing) {
			// The three offsets are parsed before any is stored, so a bad field changes nothing.
			// Errors are ignored and the list is always shown again.
			try {
				int startPc = Integer.parseInt(this.startField.getString());
				int endPc = Integer.parseInt(this.endField.getString());
				int handlerPc = Integer.parseInt(this.handlerField.getString());
				this.owner.editor.handlers[owner.selectedIndex].startPc = startPc;
				this.owner.editor.handlers[owner.selectedIndex].endPc = endPc;
				this.owner.editor.handlers[owner.selectedIndex].handlerPc = handlerPc;
				this.owner.editor.handlers[owner.selectedIndex].catchType = this.typeField
						.getString().equals("all") ? this.owner.editor.handlers[owner.selectedIndex].catchType : this.owner.editor.project
								.addClass(new TypeName(this
										.typeField.getString()));
				// This is reached only when every parse and addClass above succeeded, so a failed
				// edit leaves idle unchanged.
				this.owner.editor.idle = false;
			} catch (Exception e) {
			}
			this.owner.editor.listHandlers();
		} else if (command.equals(this.okCommand) && !this.editing) {
			try {
				// Arguments are evaluated left to right. A bad number therefore stops the work
				// before addClass runs, and nothing is inserted.
				RecordEntry entry = new RecordEntry(
						Integer.parseInt(this.startField.getString()),
						Integer.parseInt(this.endField.getString()),
						Integer.parseInt(this.handlerField.getString()),
						this.owner.editor.project
								.addClass(new TypeName(this.typeField
										.getString())));
				// The new entry goes in at editor.selected, not at owner.selectedIndex.
				this.owner.editor.project.insertHandler(this.owner.editor.selected,
						entry);
				this.owner.editor.idle = false;
			} catch (Exception e) {
			}
			this.owner.editor.listHandlers();
		}
	}
}
