/*
 * Edits a loaded class through phone screens, and assembles edited method text back into bytecode.
 * The constructor builds a main menu, a method list and a field list, and routes their commands to
 * commandAction. commandAction switches first on the screen that raised a command and then opens
 * forms, lists, a search or a save prompt over the shared project. Editing a method disassembles
 * its code into a Menu editor; run later parses that text and stores the bytes at the same
 * selected index. The idle and filtered flags are shared state that decide whether leaving prompts
 * to save and how list rows map to method indices.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AssemblyEditor implements Runnable, CommandListener {
    /**
     * The list captions are string-table entries. Indices into AppConfig.helpStrings must match its
     * layout.
     */
    public PagedListScreen methodList = new PagedListScreen(AppConfig.helpStrings[208]);
    public PagedListScreen fieldList = new PagedListScreen(AppConfig.helpStrings[209]);
    public PagedListScreen mainMenu;
    private Form searchForm;
    private TextField searchField;
    public Display display;
    private Command editCommand;
    private Command handlersCommand;
    private Command selectCommand;
    private Command newCommand;
    private Command deleteCommand;
    private Command addCommand;
    private Command removeCommand;
    private Command saveCommand;
    private Command backCommand;
    private Command propertiesCommand;
	private Command maxStackCommand;
    public FileStore project;
    private Command openCommand;
    /**
     * Project method index that the method actions read; run stores assembled code at this index,
     * so it must still name the edited method when run executes. It is checked against -1 before
     * use.
     */
    public int selected;
    public String filePath;
    private PagedListScreen saveDialog;
    private Command cancelCommand;
   
    /**
     * True while methodList shows search results, whose row numbers differ from method indices and
     * go through filter.mapIndex. Saving, searching back or leaving the list clears it.
     */
    public boolean filtered;
    /**
     * True when no edit is pending. Removing a field, deleting a method and assembling code set it
     * false, and saving or discarding in the prompt sets it true. Leaving the main menu prompts to
     * save only while it is false.
     */
    public boolean idle;
    /**
     * Text editor for the method being edited; run reads its text and then drops it.
     */
    public Menu editor;
    FileBrowserForm browser;
    SearchTask filter;   
    /**
     * Exception table of the method last chosen in listHandlers, or null when the project returns
     * none.
     */
    RecordEntry handlers[];
    int loadedSize;
    int selectedField;
   
    /**
     * Commands are created once and shared between screens, so commandAction tells them apart by
     * object identity together with the displayable. Opcodes.init runs before any editing so run
     * can look up mnemonics and lengths.
     */
    public AssemblyEditor()
    {
        filePath = "";
        display = MainMidlet.display;
        selectCommand = new Command(AppConfig.helpStrings[82], Command.OK, 0);
        backCommand = new Command(AppConfig.helpStrings[60], Command.BACK, 0);
        handlersCommand = new Command(AppConfig.helpStrings[210], Command.SCREEN, 0);
        propertiesCommand = new Command(AppConfig.helpStrings[212], Command.SCREEN, 0);
        maxStackCommand = new Command(AppConfig.helpStrings[211], Command.SCREEN, 0);
        editCommand = new Command(AppConfig.helpStrings[187], Command.OK, 0);
        newCommand = new Command(AppConfig.helpStrings[213], Command.SCREEN, 0);
        deleteCommand = new Command(AppConfig.helpStrings[214], Command.SCREEN, 0);
        saveCommand = new Command(AppConfig.helpStrings[160], Command.SCREEN, 0);
        Opcodes.init();
        idle = true;
        // Row order here is the order commandAction tests: 0 class header, 1 fields, 2 methods, 3
        // search.
        mainMenu = new PagedListScreen("Main", new String[] {
            AppConfig.helpStrings[207], AppConfig.helpStrings[209], AppConfig.helpStrings[208], AppConfig.helpStrings[61]
        });
        browser = new FileBrowserForm(this);
        mainMenu.setSelectCommand(selectCommand);
        mainMenu.setCommands(new Command[] {
            saveCommand, backCommand
        });
        mainMenu.setCommandListener(this);
        methodList.setSelectCommand(editCommand);
        methodList.setCommands(new Command[] {
            handlersCommand, maxStackCommand, propertiesCommand, newCommand, deleteCommand, saveCommand, backCommand
        });
        methodList.setCommandListener(this);
        addCommand = new Command(AppConfig.helpStrings[215], Command.SCREEN, 0);
        removeCommand = new Command(AppConfig.helpStrings[216], Command.SCREEN, 0);
        // Uses the same caption as propertiesCommand but is a separate object, so only the
        // fieldList branch reacts to it.
        openCommand = new Command(AppConfig.helpStrings[212], Command.OK, 0);
        fieldList.setSelectCommand(openCommand);
        fieldList.setCommands(new Command[] {
            addCommand, removeCommand, backCommand
        });
        fieldList.setCommandListener(this);
    }
 
    /**
     * A command shared by several screens, such as backCommand or saveCommand, acts differently
     * per screen because the displayable is tested first. The last branch handles back from a null
     * displayable by returning to the main menu.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(displayable == mainMenu)
        {
            if(command == selectCommand)
            {
                int index = mainMenu.getIndex();
                if(index == 0)
                {
                    new ClassHeaderForm(this, project.getClassInfo());
                } else
                if(index == 1)
                {
                    // The list is rebuilt before it is shown; refreshFieldList blocks until its
                    // worker ends, so the screen never shows stale rows.
                    refreshFieldList();
                    display.setCurrent(fieldList);
                } else
                if(index == 2)
                {
                    refreshMethodList();
                    display.setCurrent(methodList);
                } else
                if(index == 3)
                {
                    searchForm = new Form(AppConfig.helpStrings[61]);
                    // The field starts with the last query kept in AppConfig.pathA and takes up to
                    // 500 characters.
                    searchField = new TextField(AppConfig.helpStrings[61], AppConfig.pathA, 500, TextField.ANY);
                    searchForm.append(searchField);
                    searchForm.addCommand(selectCommand);
                    searchForm.addCommand(backCommand);
                    searchForm.setCommandListener(this);
                    display.setCurrent(searchForm);
                }
            } else
            if(command == backCommand)
            {
                // With nothing pending, leave straight to the file manager canvas. Otherwise show
                // a three-row prompt whose rows 1 and 2 are handled in the saveDialog branch
                // below.
                if(idle)
                {
                    methodList.clear();
                    filtered = false;
                    display.setCurrent(MainMidlet.canvas);
                    return;
                } else
                {
                    saveDialog = new PagedListScreen(null);
                    saveDialog.addItem(AppConfig.helpStrings[177]);
                    saveDialog.addItem(AppConfig.helpStrings[160]);
                    saveDialog.addItem(AppConfig.helpStrings[31]);
                    cancelCommand = new Command(AppConfig.helpStrings[60], Command.BACK, 0);
                    saveDialog.setCommands(new Command[] {
                        cancelCommand
                    });
                    saveDialog.setCommandListener(this);
                    display.setCurrent(saveDialog);
                    return;
                }
            } else
            if(command == saveCommand)
            {
                // Saving counts as committing, so idle becomes true before the save thread starts;
                // saveClass returns without waiting for the write.
                filtered = false;
                idle = true;
                methodList.clear();
                saveClass(filePath);
            }
        } else
        if(displayable == fieldList)
        {
            if(command == openCommand)
            {
                // selectedField is the field row chosen here. It is also set by remove, so later
                // forms can read it.
                selectedField = fieldList.getIndex();
                FieldEditForm form = new FieldEditForm(this, project.getFieldAccess(selectedField), project.getFieldName(selectedField), project.getFieldDescriptor(selectedField));
                display.setCurrent(form);
            } else
            if(command == addCommand)
            {
                FieldEditForm form = new FieldEditForm(this);
                display.setCurrent(form);
            } else
            if(command == removeCommand)
            {
                // Removal marks the class changed and rebuilds the list, so row numbers stay in
                // step with the project's field indices.
                idle = false;
                selectedField = fieldList.getIndex();
                project.removeField(selectedField);
                refreshFieldList();
            } else
            if(command == backCommand)
                display.setCurrent(mainMenu);
        } else
        if(displayable == methodList)
        {
            if(command == saveCommand)
            {
                filtered = false;
                idle = true;
                methodList.clear();
                saveClass(filePath);
            } else
            if(command == backCommand)
            {
                methodList.clear();
                filtered = false;
                display.setCurrent(mainMenu);
            } else
            if(command == editCommand)
            {
                // A filtered list shows only matches, so its row number is turned into the
                // project's method index through the search task. For example, row 0 of the
                // results may be method 5.
                if(!filtered)
                    selected = methodList.getIndex();
                else
                    selected = filter.mapIndex(methodList.getIndex());
                if(selected != -1)
                {
                    int codeData[] = project.getCode(selected);
                    // A method whose getCode returns null opens no editor.
                    if(codeData == null)
                        return;
                    SourceGenerator sourcegen = new SourceGenerator(project);
                    String code = sourcegen.disassemble(codeData);
                    // Assembly happens later in run, which writes back to this same selected
                    // index, so selected must not change while the editor is open.
                    editor = new Menu(this, code);
                }
            } else
            if(command == handlersCommand)
                listHandlers();
            else
            if(command == propertiesCommand)
            {
                if(!filtered)
                    selected = methodList.getIndex();
                else
                    selected = filter.mapIndex(methodList.getIndex());
                if(selected != -1)
                {
                    MethodEditForm editor = new MethodEditForm(this, project.getMethodAccess(selected), project.getMethodName(selected), project.getMethodDescriptor(selected));
                    display.setCurrent(editor);
                }
            } else
            if(command == deleteCommand)
            {
                if(!filtered)
                    selected = methodList.getIndex();
                else
                    selected = filter.mapIndex(methodList.getIndex());
                // Deletion is refused while filtered, even though selected was mapped, so only the
                // full list can delete a method.
                if(selected != -1 && !filtered)
                {
                    project.removeMethod(selected);
                    idle = false;
                    refreshMethodList();
                }
            } else
            if(command == newCommand)
            {
                // Adding reads the selected value left by an earlier action rather than the list,
                // and is refused while filtered.
                if(selected != -1 && !filtered)
                {
                    MethodEditForm editor = new MethodEditForm(this);
                    display.setCurrent(editor);
                }
            }else
            if(command == maxStackCommand)
            {
                if(!filtered)
                    selected = methodList.getIndex();
                else
                    selected = filter.mapIndex(methodList.getIndex());
                if(selected != -1)
                {
                	int maxStack = project.getMaxStack(selected);
                	int maxLocals = project.getMaxLocals(selected);
                	MaxStackLocalsForm editor = new MaxStackLocalsForm(this, maxStack, maxLocals);
                    display.setCurrent(editor);
                }
            }
        } else
        if(displayable == searchForm)
        {
            if(command == selectCommand)
            {
                filtered = true;
                // The query is kept in AppConfig.pathA for the next search; the form is dropped
                // and the list gets the results caption before it is shown.
                filter = new SearchTask(this, searchField.getString());
                AppConfig.pathA = searchField.getString();
                searchField = null;
                searchForm = null;
                methodList.setTitle(AppConfig.helpStrings[182]);
                display.setCurrent(methodList);
            } else
            if(command == backCommand)
            {
                filtered = false;
                display.setCurrent(mainMenu);
                searchField = null;
                searchForm = null;
            }
        } else
        if(displayable == saveDialog)
        {
            if(command == PagedListScreen.defaultSelectCommand)
            {
                // Row 1 saves and row 2 discards by marking idle and returning to the canvas;
                // other rows leave the prompt showing.
                if(saveDialog.getIndex() == 1)
                {
                    idle = true;
                    filtered = false;
                    methodList.clear();
                    saveClass(filePath);
                    saveDialog = null;
                    cancelCommand = null;
                } else
                if(saveDialog.getIndex() == 2)
                {
                    idle = true;
                    saveDialog = null;
                    cancelCommand = null;
                    display.setCurrent(MainMidlet.canvas);
                }
            } else
            if(command == cancelCommand)
                display.setCurrent(mainMenu);
        } else
        if(displayable == null)
        {
            if(command == backCommand)
                display.setCurrent(mainMenu);
        }
    }
    
    /**
     * Resolves the chosen method the same way the edit commands do. It then fills a HandlerEditor
     * with one row per exception table entry, naming the caught class, or all when the catch type
     * index is 0.
     */
    public final void listHandlers() {
    	
    	if(!filtered)
            selected = methodList.getIndex();
        else
            selected = filter.mapIndex(methodList.getIndex());
    	
    	if (selected != -1) {
			HandlerEditor handlerEditor = new HandlerEditor(this);
			handlers = project.getExceptionTable(selected);
			// A null table gives an editor with no rows.
			if (handlers!=null)
			for (int i = 0; i<handlers.length;i++) {
				
				handlerEditor.addEntry((handlers[i].catchType>0? project.getClassName(handlers[i].catchType):"all"));
				
			}
			display.setCurrent(handlerEditor);
    	}
    }
 
    // Assembles the editor text into bytecode and stores it as the selected method's code
    public final void run()
    {
        // The emitter collects the bytes in its buffer and counts them in offset. The error alert
        // reports that count, which shows how far assembly got.
        ByteCodeWriter emitter = new ByteCodeWriter(project);
        try
        {
            String source = editor.getText();
            DataOutputStream output = new DataOutputStream(emitter.buffer);
            // One instruction per line; in each line the first space-separated token is the
            // mnemonic and the rest are operands.
            String lines[] = Node.split(source.trim(), "\n");
            for(int i = 0; i < lines.length; i++)
            {
                String tokens[] = Node.split(lines[i].trim(), " ");
                String mnemonic = tokens[0].trim();
                int opcode = Opcodes.lookup(mnemonic);
                // The instruction length from the opcode table picks the operand encoding. The
                // values 170 and 171 select variable-length forms that the emitter's switch
                // writers finish.
                switch(Opcodes.getLength(opcode))
                {
                case 1:
                    output.writeByte(opcode);
                    // offset must grow by exactly the bytes written, because the switch writers
                    // are called with it already past their opcode byte.
                    emitter.offset++;
                    break;

                case 2:
                    // Opcode 188 takes a type name and writes a one-byte type code; for example,
                    // int writes 10 and boolean writes 4.
                    if(opcode == 188)
                    {
                        output.writeByte(opcode);
                        if(tokens[1].trim().equals("byte"))
                            output.writeByte(8);
                        else
                        if(tokens[1].trim().equals("char"))
                            output.writeByte(5);
                        else
                        if(tokens[1].trim().equals("short"))
                            output.writeByte(9);
                        else
                        if(tokens[1].trim().equals("int"))
                            output.writeByte(10);
                        else
                        if(tokens[1].trim().equals("float"))
                            output.writeByte(6);
                        else
                        if(tokens[1].trim().equals("long"))
                            output.writeByte(11);
                        else
                        if(tokens[1].trim().equals("double"))
                            output.writeByte(7);
                        else
                        if(tokens[1].trim().equals("boolean"))
                            output.writeByte(4);
                    } else
                    if(opcode == 18)
                    {
                        output.writeByte(opcode);
                        // A double quote marks a string constant: the text between the first and
                        // last quote on the line, with ^n turned into a newline. For example, ldc
                        // "a^nb" adds the two-line string "a\nb". Otherwise a dot means a Float
                        // (1.5) and anything else an Integer (7).
                        if(lines[i].lastIndexOf('"') != -1)
                        {
                            int first = lines[i].indexOf('"');
                            int last = lines[i].lastIndexOf('"');
                            String value = lines[i].substring(first + 1, last);
                            value = Node.replace(value, "^n", "\n");
                            // This form writes the pool index as one byte, and writeByte keeps
                            // only its low 8 bits.
                            output.writeByte(emitter.source.addString(value));
                        } else
                        if(tokens[1].lastIndexOf('.') != -1)
                        {
                            Float value = new Float(Float.parseFloat(tokens[1].trim()));
                            output.writeByte(emitter.source.addFloat(value));
                        } else
                        {
                            Integer value = new Integer(Integer.parseInt(tokens[1].trim()));
                            output.writeByte(emitter.source.addInteger(value));
                        }
                    } else
                    {
                        output.writeByte(opcode);
                        // Any other two-byte instruction takes one numeric operand byte.
                        output.writeByte(Integer.parseInt(tokens[1].trim()));
                    }
                    emitter.offset += 2;
                    break;

                case 3:
                    // Operand 1 joins owner and field name at the last slash, and operand 2 is the
                    // descriptor. For example, java/lang/System/out with Ljava/io/PrintStream;
                    // gives owner java/lang/System and name out. The pool index is written as 16
                    // bits.
                    if(Opcodes.isFieldAccess(opcode))
                    {
                        output.writeByte(opcode);
                        int slash = tokens[1].lastIndexOf('/');
                        TypeName owner = new TypeName(tokens[1].substring(0, slash));
                        String name = tokens[1].substring(slash + 1).trim();
                        TypeName descriptor = new TypeName(tokens[2].trim());
                        MemberReference ref = new MemberReference(descriptor, name, owner);
                        output.writeShort(emitter.source.addFieldRef(ref));
                    } else
                    if(Opcodes.isMethodInvoke(opcode))
                    {
                        output.writeByte(opcode);
                        emitter.writeMethodRef(output, tokens);
                    } else
                    if(Opcodes.isBranch(opcode))
                    {
                        output.writeByte(opcode);
                        // The branch operand is parsed as a plain integer and written as 16 bits,
                        // so it must already be a number.
                        output.writeShort(Integer.parseInt(tokens[1].trim()));
                    } else
                    if(opcode == 132)
                    {
                        // Two one-byte operands, taken from tokens 1 and 2 in order.
                        output.writeByte(opcode);
                        output.writeByte(Integer.parseInt(tokens[1].trim()));
                        output.writeByte(Integer.parseInt(tokens[2].trim()));
                    } else
                    if(opcode == 19)
                    {
                        // Same operand rules as the one-byte constant form above, but the pool
                        // index is written as 16 bits.
                        output.writeByte(opcode);
                        if(lines[i].lastIndexOf('"') != -1)
                        {
                            int first = lines[i].indexOf('"');
                            int last = lines[i].lastIndexOf('"');
                            String value = lines[i].substring(first + 1, last);
                            value = Node.replace(value, "^n", "\n");
                            output.writeShort(emitter.source.addString(value));
                        } else
                        if(tokens[1].lastIndexOf('.') != -1)
                        {
                            Float value = new Float(Float.parseFloat(tokens[1].trim()));
                            output.writeShort(emitter.source.addFloat(value));
                        } else
                        {
                            Integer value = new Integer(Integer.parseInt(tokens[1].trim()));
                            output.writeShort(emitter.source.addInteger(value));
                        }
                    } else
                    if(opcode == 20)
                    {
                        // Like the 16-bit constant form, but a dot selects a Double and anything
                        // else a Long.
                        output.writeByte(opcode);
                        if(lines[i].lastIndexOf('"') != -1)
                        {
                            int first = lines[i].indexOf('"');
                            int last = lines[i].lastIndexOf('"');
                            String value = lines[i].substring(first + 1, last);
                            value = Node.replace(value, "^n", "\n");
                            output.writeShort(emitter.source.addString(value));
                        } else
                        if(tokens[1].lastIndexOf('.') != -1)
                        {
                            Double value = new Double(Double.parseDouble(tokens[1].trim()));
                            output.writeShort(emitter.source.addDouble(value));
                        } else
                        {
                            Long value = new Long(Long.parseLong(tokens[1].trim()));
                            output.writeShort(emitter.source.addLong(value));
                        }
                    } else
                    if(opcode == 17)
                    {
                        // The operand is a literal number written as 16 bits, not a pool index.
                        output.writeByte(opcode);
                        output.writeShort(Integer.parseInt(tokens[1].trim()));
                    } else
                    {
                        // Any remaining three-byte instruction takes a class name and writes that
                        // class's pool index.
                        output.writeByte(opcode);
                        TypeName className = new TypeName(tokens[1].trim());
                        output.writeShort(emitter.source.addClass(className));
                    }
                    emitter.offset += 3;
                    break;

                case 4:
                    // Four bytes: the opcode, a class pool index, and one byte from operand 2.
                    output.writeByte(opcode);
                    TypeName className = new TypeName(tokens[1]);
                    output.writeShort(emitter.source.addClass(className));
                    output.writeByte(Integer.parseInt(tokens[2].trim()));
                    emitter.offset += 4;
                    break;

                case 5:
                    output.writeByte(opcode);
                    emitter.writeInvokeInterface(output, tokens);
                    emitter.offset += 5;
                    break;

                case 6:
                    // Six bytes: the opcode, a fixed second byte of 132, then two 16-bit values
                    // from tokens 1 and 2.
                    output.writeByte(opcode);
                    output.writeByte(132);
                    output.writeShort(Integer.parseInt(tokens[1]));
                    output.writeShort(Integer.parseInt(tokens[2]));
                    emitter.offset += 6;
                    break;

                case 170: 
                    // The opcode byte is counted before the switch writer runs, so the writer sees
                    // the offset just past it.
                    output.writeByte(opcode);
                    emitter.offset++;
                    emitter.writeTableSwitch(output, tokens);
                    break;

                case 171: 
                    output.writeByte(opcode);
                    emitter.offset++;
                    emitter.writeLookupSwitch(output, tokens);
                    break;

                // A line whose length matches no case emits nothing.
                default:
                    break;
                }
            }

            output.close();
        }
        catch(Exception ioexception)
        {
            // After an error (such as a bad operand or a label left in the text) the partial code
            // is still stored below.
            display.setCurrent(new Alert("", (new StringBuffer()).append("error: ").append(emitter.offset).toString(), null, AlertType.ERROR));
        }
        // Runs after success or failure: the editor is dropped, the class is marked changed, and
        // whatever bytes were written replace the code of method selected.
        editor = null;
        idle = false;
        int result[] = emitter.toIntArray();
        project.setCode(selected, result);
    }
 
    /**
     * Runs ListRefreshTask on its own thread but joins it, so the caller continues only after the
     * list is rebuilt. If join throws, it returns early.
     */
    void refreshMethodList()
    {
        Thread worker = new Thread(new ListRefreshTask(this));
        worker.start();
        try
        {
            worker.join();
        }
        catch(Exception _ex)
        {
            return;
        }
    }
 
    /**
     * Same blocking pattern as refreshMethodList, using ClassMemberLister to rebuild the field
     * rows.
     */
    void refreshFieldList()
    {
        Thread worker = new Thread(new ClassMemberLister(this));
        worker.start();
        try
        {
            worker.join();
        }
        catch(Exception _ex)
        {
            return;
        }
    }
 
    /**
     * Starts FileSaveTask without joining, so the command handler returns while the class is
     * written to path.
     */
    private void saveClass(String path)
    {
        Thread worker = new Thread(new FileSaveTask(this, path));
        worker.start();
    }   
}
