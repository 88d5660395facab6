/*
 * Builds a read-only form with one labelled item per header field, shows it on construction
 * through the owner's display, and on its single command returns to the owner's main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the class header: access flags, name, superclass, interfaces and class-file version.
 */
final class ClassHeaderForm extends Form implements CommandListener {
	private final AssemblyEditor owner;

	ClassHeaderForm(AssemblyEditor owner, String[] info) {
		super(AppConfig.helpStrings[207]);
		this.owner = owner;
		String[] labels = { "AccessFlags", "Name", "Super", "Interfaces", "Version" };
		// The info array must hold at least five values, in the same order as these labels.
		for (int i = 0; i < labels.length; i++)
			append(new StringItem(labels[i], info[i]));
		addCommand(new Command(AppConfig.helpStrings[60], Command.BACK, 0));
		setCommandListener(this);
		owner.display.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Only the back command is added, so any command simply goes back without checking which
		// one fired.
		owner.display.setCurrent(owner.mainMenu);
	}
}
