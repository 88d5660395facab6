/*
 * A form with two numeric fields, prefilled with the selected method's max stack and max locals.
 * OK writes both values to the owner's project and returns to the method list. Cancel returns to
 * the method list without changes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class MaxStackLocalsForm extends Form
  implements CommandListener
{
  private Command cancelCommand;
  private Command okCommand;
  private TextField maxStackField;
  private TextField maxLocalsField;
  private final AssemblyEditor owner;
  
  MaxStackLocalsForm(AssemblyEditor owner, int maxStack, int maxLocals)
  {
    super(AppConfig.helpStrings[223]);
    this.owner = owner;
    this.cancelCommand = new Command(AppConfig.helpStrings[60], Command.BACK, 0);
    this.okCommand = new Command(AppConfig.helpStrings[82], Command.OK, 0);
    // NUMERIC restricts entry to integer input, but an empty field still fails to parse.
    this.maxStackField = new TextField("MaxStack:", String.valueOf(maxStack), 500, TextField.NUMERIC);
    this.maxLocalsField = new TextField("MaxLocals:", String.valueOf(maxLocals), 500, TextField.NUMERIC);
    append(this.maxStackField);
    append(this.maxLocalsField);
    addCommand(this.okCommand);
    addCommand(this.cancelCommand);
    setCommandListener(this);
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    // Non-numeric input makes parseInt throw; the form then stays open with nothing applied.
    if (command == this.okCommand) {
      try
      {
        // Both fields are parsed before either setter runs, since the max stack argument is
        // evaluated before setMaxStack is called; a bad value in either field changes nothing.
        int maxLocals = Integer.parseInt(this.maxLocalsField.getString());
        this.owner.project.setMaxStack(this.owner.selected, Integer.parseInt(this.maxStackField.getString()));
        this.owner.project.setMaxLocals(this.owner.selected, maxLocals);
        this.owner.idle = false;
        this.owner.display.setCurrent(this.owner.methodList);
        return;
      }
      catch (Exception e) {}
    } else if (command == this.cancelCommand) {
      this.owner.display.setCurrent(this.owner.methodList);
    }
  }
}
