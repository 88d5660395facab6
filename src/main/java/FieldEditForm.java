import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The form used to edit an existing field or to add a new one.
 */
final class FieldEditForm extends Form implements CommandListener {
    /**
     * The `Back' button.
     */
    private Command backCommand;

    /**
     * The `Save' button.
     */
    private Command saveCommand;

    /**
     * The list of access flags of the class field/method.
     */
    private ChoiceGroup flagChoices;

    /**
     * The input for the name of the class field/method.
     */
    private TextField nameField;

    /**
     * The input for the descriptor of the class field/method.
     */
    private TextField descriptorField;

    /**
     * Indicates whether the command is used to save a new class field/method, or to modify an existing one.
     */
    private boolean isNew;

    /**
     * The index of the class field/method that was modified, if an existing class field/method was edited.
     */
    private int selectedIndex;

    /**
     * The class responsible for displaying the list of methods and fields in the class.
     */
    private final AssemblyEditor parentPanel;

    /**
     * Creates a new `FieldEditForm' instance. Used to edit an existing field/method.
     * 
     * @param cp The panel responsible for displaying the list of methods and fields in the class.
     * @param af The access flags of the field/method.
     * @param n  The name of the field/method.
     * @param d  The descriptor of the field/method.
     */
    FieldEditForm(final AssemblyEditor cp, final boolean[] af, final String n, final String d) {
        // af must have at most seven entries, one for each access flag choice, or setSelectedIndex
        // throws.
        super(AppConfig.helpStrings[221]);
        // Store a reference to the class panel.
        parentPanel = cp;
        // Create the `Back' command.
        backCommand = new Command(AppConfig.helpStrings[60], Command.BACK, 0);
        // Create the `Save' command.
        saveCommand = new Command(AppConfig.helpStrings[82], Command.OK, 0);
        // Indicate that we're in EDIT mode.
        isNew = false;
        // Store the currently selected index.
        selectedIndex = parentPanel.fieldList.getIndex();
        // Create a list of access flags.
        flagChoices = new ChoiceGroup("AccessFlags", ChoiceGroup.MULTIPLE, new String[]{"public", "private", "protected", "static", "final", "volatile", "transient"}, null);
        // Select those items applicable to the current class field/method.
        for (int i = 0; i < af.length; ++i) {
            flagChoices.setSelectedIndex(i, af[i]);
        }
        // Display the name and descriptor of the current class field/method.
        nameField = new TextField("Name", n, 500, TextField.ANY);
        // The name and descriptor are saved exactly as typed, up to 500 characters each. The form
        // does not check the descriptor syntax.
        descriptorField = new TextField("Descriptor", d, 500, TextField.ANY);
        // Add the items as well as the `Save' and `Back' commands to the form.
        append(flagChoices);
        append(nameField);
        append(descriptorField);
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Creates a new `FieldEditForm' instance. Used to add a new field/method.
     * 
     * @param cp The panel responsible for displaying the list of methods and fields in the class.
     */
    FieldEditForm(final AssemblyEditor cp) {
        // selectedIndex is not set here; in new mode it is never read.
        super(AppConfig.helpStrings[215]);
        // Store a reference to the class panel.
        parentPanel = cp;
        // Create the `Back' command.
        backCommand = new Command(AppConfig.helpStrings[60], Command.BACK, 0);
        // Create the `Save' command.
        saveCommand = new Command(AppConfig.helpStrings[82], Command.OK, 0);
        // Indicate that we're in NEW mode.
        isNew = true;
        // Create a list of access flags.
        flagChoices = new ChoiceGroup("AccessFlags", ChoiceGroup.MULTIPLE, new String[]{"public", "private", "protected", "static", "final", "volatile", "transient"}, null);
        // Start with no access flags selected.
        for (int i = 0; i < flagChoices.size(); ++i) {
            flagChoices.setSelectedIndex(i, false);
        }
        // Default name and descriptor of the new class field/method.
        nameField = new TextField("Name", "myField", 500, TextField.ANY);
        // "Ljava/lang/String;" is the field descriptor of java.lang.String, so the default new
        // field is a String named myField.
        descriptorField = new TextField("Descriptor", "Ljava/lang/String;", 500, TextField.ANY);
        // Add the items as well as the `Save' and `Back' commands to the form.
        append(flagChoices);
        append(nameField);
        append(descriptorField);
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /*
     * Returns the selection of access flags made in the form.
     * @return An `int' combining the access flags selected in this form.
     */
    private int getAccessFlags() {
        // Index to class-file access bit: public 0x1, private 0x2, protected 0x4, static 0x8,
        // final 0x10, volatile 0x40, transient 0x80. Bit 0x20 has no choice here. For example,
        // public plus static gives 0x9.
        final boolean[] flags = new boolean[flagChoices.size()];
        // The array has one entry per choice, seven in all, in the order of the labels given to
        // the ChoiceGroup. The switch below depends on that order, and the labels are the same in
        // both constructors.
        flagChoices.getSelectedFlags(flags);
        int acCode = 0;
        for (int i = 0; i < flags.length; ++i) {
            if (flags[i]) {
                switch (i) {
                    case 0:
                        acCode |= 0x1;
                        break;
                    case 1:
                        acCode |= 0x2;
                        break;
                    case 2:
                        acCode |= 0x4;
                        break;
                    case 3:
                        acCode |= 0x8;
                        break;
                    case 4:
                        acCode |= 0x10;
                        break;
                    case 5:
                        acCode |= 0x40;
                        break;
                    case 6:
                        acCode |= 0x80;
                        break;
                }
            }
        }
        // Example: private, final and transient give 0x2 | 0x10 | 0x80 = 0x92.
        return acCode;
    }

    /**
     * Save works in both modes. Back changes nothing in the project and only returns to the list.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        // The name and descriptor are stored as new UTF-8 constants. The list row shows them
        // concatenated, for example "myFieldLjava/lang/String;".
        if (command == saveCommand && !isNew) {
            // EDIT mode: update the existing class field/method.
            parentPanel.project.updateField(parentPanel.selectedField, this.getAccessFlags(), parentPanel.project.addConstant(new Utf8Entry(nameField.getString())), parentPanel.project.addConstant(new Utf8Entry(descriptorField.getString())));
            // Go back to the list of fields/methods and update the edited entry.
            parentPanel.display.setCurrent(parentPanel.fieldList);
            parentPanel.idle = false;
            // selectedIndex is the list position taken when the form was built, while the field
            // that gets updated is chosen by parentPanel.selectedField.
            parentPanel.fieldList.setItem(selectedIndex, new StringBuffer().append(nameField.getString()).append(descriptorField.getString()).toString());
        }
        else if (command == saveCommand && isNew) {
            // A new field starts with no attributes (count 0, null list). The whole field list
            // is then rebuilt, so no single row is patched.
            final MemberInfo member = new MemberInfo(this.getAccessFlags(), parentPanel.project.addConstant(new Utf8Entry(nameField.getString())), parentPanel.project.addConstant(new Utf8Entry(descriptorField.getString())), 0, null);
            // The field is added before the list is rebuilt, so the new row appears in the list.
            parentPanel.project.addField(member);
            parentPanel.refreshFieldList();
            // Set the display back to the list of fields/methods.
            parentPanel.display.setCurrent(parentPanel.fieldList);
            parentPanel.idle = false;
        }
        else if (command == backCommand) {
            // Return to the list of fields/methods.
            parentPanel.display.setCurrent(parentPanel.fieldList);
        }
    }
}
