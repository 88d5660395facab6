/*
 * Form for a class method's access flags, name and descriptor. It either edits the method selected
 * in the owner's method list or creates a new one. The choices become JVM access bits in
 * computeAccessFlags, and the name and descriptor are stored as UTF-8 constants through
 * owner.project.addConstant before the method is updated or added. OK and Cancel both show the
 * method list again.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class MethodEditForm extends Form implements CommandListener
{
    private ChoiceGroup accessFlags;
    private int index;
    /**
     * creating picks what OK does: add a new method, or update owner.selected.
     */
    private boolean creating;

    private TextField descriptorField;
    private final AssemblyEditor owner;
    private Command cancelCommand;
    private TextField nameField;
    private Command okCommand;

    MethodEditForm( AssemblyEditor asmEditor, boolean[] selectedFlags, String mName, String mDesc )
    {
        super( AppConfig.helpStrings[222] );
        owner = asmEditor;
        cancelCommand = new Command( AppConfig.helpStrings[60], Command.BACK, 0 );
        okCommand = new Command( AppConfig.helpStrings[82], Command.OK, 0 );
        creating = false;
        // The row is remembered when the form opens so its text can be replaced after an edit.
        index = asmEditor.methodList.getIndex();

        accessFlags =
                new ChoiceGroup( "AccessFlags", ChoiceGroup.MULTIPLE,
                                new String[] {
                                    "public", "private", "protected", "static", "final", "synchronized", "native", "abstract"
                                },
                                null
                               );
        // selectedFlags is read in the same order as the choice list, from public to abstract.
        for( int i = 0; i < selectedFlags.length; i++ )
            accessFlags.setSelectedIndex( i, selectedFlags[i] );

        nameField = new TextField( "Name", mName, 500, TextField.ANY );
        descriptorField = new TextField( "Descriptor", mDesc, 500, TextField.ANY );
        append( accessFlags );
        append( nameField );
        append( descriptorField );
        addCommand( okCommand );
        addCommand( cancelCommand );
        setCommandListener( this );
    }

    MethodEditForm( AssemblyEditor asmEditor )
    {
        super( AppConfig.helpStrings[213] );
        owner = asmEditor;
        cancelCommand = new Command( AppConfig.helpStrings[60], Command.BACK, 0 );
        okCommand = new Command( AppConfig.helpStrings[82], Command.OK, 0 );
        creating = true;
        accessFlags =
                new ChoiceGroup( "AccessFlags", ChoiceGroup.MULTIPLE,
                                new String[] {
                                    "public", "private", "protected", "static", "final", "synchronized", "native", "abstract"
                                },
                                null
                               );
        // A new method starts with no access flags.
        for( int i = 0; i < accessFlags.size(); i++ )
            accessFlags.setSelectedIndex( i, false );

        nameField = new TextField( "Name", "myMethod", 500, TextField.ANY );
        descriptorField = new TextField( "Descriptor", "()V", 500, TextField.ANY );
        append( accessFlags );
        append( nameField );
        append( descriptorField );
        addCommand( okCommand );
        addCommand( cancelCommand );
        setCommandListener( this );
    }

    // Maps the checked choices to the JVM access flag bits
    private int computeAccessFlags()
    {
        // Choice i maps to one bit, so public plus static gives 0x0001 | 0x0008 = 0x0009.
        // Synchronized is 0x0020, native 0x0100 and abstract 0x0400, and bits for unchecked
        // choices stay clear.
        boolean[] checked = new boolean[accessFlags.size()];
        accessFlags.getSelectedFlags( checked );
        int flags = 0;
        for( int i = 0; i < checked.length; i++ )
            if( checked[i] )
            	switch (i) {
            	case 0:	flags |= 0x0001;break;
            	case 1:	flags |= 0x0002;break;
            	case 2:	flags |= 0x0004;break;
            	case 3:	flags |= 0x0008;break;
            	case 4:	flags |= 0x0010;break;
            	case 5:	flags |= 0x0020;break;
            	case 6:	flags |= 0x0100;break;
            	case 7:	flags |= 0x0400;break;
            	}
        return flags;
    }

    public final void commandAction( Command command, Displayable displayable )
    {
        // Cancel discards every change made in the form.
        if( command == okCommand && !creating )
        {
            // The constant indices returned for the new name and descriptor are passed for the
            // method, with the flags rebuilt from the checkboxes.
            owner.project.updateMethod(
                    owner.selected,
                    computeAccessFlags(),
                    owner.project.addConstant( new Utf8Entry( nameField.getString() ) ),
                    owner.project.addConstant( new Utf8Entry( descriptorField.getString() ) )
            );
            owner.display.setCurrent( owner.methodList );
            owner.idle = false;
            // The list row shows name and descriptor joined, for example "myMethod()V".
            owner.methodList.setItem(index, nameField.getString()+descriptorField.getString());
        }
        else
        if( command == okCommand && creating )
        {
            // A new method gets two attributes, named by the constants "Exceptions" and "Code",
            // and the count 2 passed to MethodInfo matches this array's length.
            Attribute[] attributes = new Attribute[2];
            attributes[0] = new ShortArrayBlock(
                    owner.project.addConstant( new Utf8Entry( "Exceptions" ) )
            );
            attributes[1] = new CodeAttribute(
                    owner.project.addConstant( new Utf8Entry( "Code" ) ) );
            MethodInfo mi = new MethodInfo(
                    computeAccessFlags(),
                    owner.project.addConstant( new Utf8Entry( nameField.getString() ) ),
                    owner.project.addConstant( new Utf8Entry( descriptorField.getString() ) ),
                    2, attributes
            );
            owner.project.addMethod( mi );
            // The method list is refreshed after the method is added so the new entry appears.
            owner.refreshMethodList();
            owner.display.setCurrent( owner.methodList );
            owner.filtered = false;
            owner.idle = false;
        }
        else
        if( command == cancelCommand )
            owner.display.setCurrent( owner.methodList );
    }
}
