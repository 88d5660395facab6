/*
 * Compiles a small Sample class and a helper class ID once, then opens Sample in the program's
 * class editor before each test and drives the editor through its list screens and forms by firing
 * their commands reflectively. Most editing tests end in saveAndLoad, which saves through the main
 * menu, copies the written file and ID.class into a fresh folder, and loads it in an isolated
 * URLClassLoader, so the JVM's verifier and real calls check the result. The static fields carry
 * state from one helper to the next, and current relies on shown to tell a new screen from the one
 * already up. The remaining tests call the constant, member and stream classes directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The class editor, driven through its own screens (commands fired the way the list
 * screens and forms fire them) on a class compiled here, in the program started by Emu. The
 * saved class is loaded and verified in this JVM. The editor keeps stack maps as
 * they were, so the class gets the pre-Java-6 version (49) that the phone's classes have, whose
 * verifier needs none.
 */
public class ClassEditorTest {
	/**
	 * Temporary folder holding Sample.java and javac's output. ID.class is copied from here on
	 * every save because the saved Sample refers to ID and the test loader has no parent to find
	 * it elsewhere.
	 */
	static File classes;
	/**
	 * The screen last returned by current or reached by open. current waits for a screen other
	 * than this one, so every helper that moves to a new screen must update it, or the next wait
	 * could return the screen already up.
	 */
	static Displayable shown;
	/**
	 * Compiled Sample.class with its version lowered. Each test writes these bytes into the
	 * emulated file system again, so edits saved by one test never reach the next.
	 */
	static byte[] sample;
	/**
	 * Captured once from MainMidlet.project. The tests reach the main menu, the method and field
	 * lists, and the code editor through it.
	 */
	static AssemblyEditor editor;

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
		classes = Files.createTempDirectory("cls").toFile();
		File src = new File(classes, "Sample.java");
		FileWriter w = new FileWriter(src);
		// Every member has a test that uses it. twice passes null for an ID, so the saved class
		// needs ID.class. divide can throw ArithmeticException for the handler test. greet
		// concatenates a double constant. sum has one switch with close case values and one with
		// far-apart ones. f, big and spare give a float constant, a long constant and an instance
		// field to remove.
		w.write("public class Sample { static float f = 1.5f; static long big = 1234567890123L; int spare;\n"
				+ " public static int twice(int x) { return use(null, x) * 2; }\n"
				+ " static int use(ID a, int b) { return b; }\n"
				+ " public static int divide(int a, int b) { return a / b; }\n"
				+ " public static String greet(String s) { return \"Hi \" + s + 2.5d; }\n"
				+ " public static int sum(int n) { int s = 0; for (int i = 0; i < n; i++) {"
				+ " switch (i) { case 1: s += 10; break; case 2: s += 20; break; case 3: s += 5; break; default: s++; }"
				+ " switch (i) { case 3: s += 300; break; case 1000: s = 0; } } return s; } }\n"
				+ "class ID { }\n");
		w.close();
		// -g:none leaves out debug tables, and --release 8 writes major version 52. run returns 0
		// only when compilation succeeds.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"--release", "8", "-g:none", "-d", classes.getPath(), src.getPath()));
		sample = Files.readAllBytes(new File(classes, "Sample.class").toPath());
		// The major version is the big-endian u2 at bytes 6 and 7. For 52 the high byte is already
		// 0, so writing 49 into byte 7 is enough.
		sample[7] = 49;
		// The listing for the test that opens an .i file. Only its two instruction lines are
		// expected in the editor afterwards, so the leading "; twice" line does not become a line
		// of code.
		Emu.write("/c/cls/code.i", "; twice\n  iload_0\n  ireturn".getBytes("UTF-8"));
		editor = MainMidlet.project;
	}

	@Before
	public void open() throws Exception {
		Emu.start();
		// The class file is written afresh before each test, then the test waits for the editor's
		// main menu and records it in shown, so the first current call waits for the next screen.
		open(sample);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return MainMidlet.display.getCurrent() == editor.mainMenu; } });
		shown = editor.mainMenu;
		// The title is a private field, read reflectively. It confirms that the editor shows the
		// file just written.
		assertEquals("Sample.class", get(editor.mainMenu, PagedListScreen.class, "title"));
	}

	/** Key 19 on /c/cls/Sample.class in the main canvas. */
	static void open(byte[] bytes) throws Exception {
		Emu.write("/c/cls/Sample.class", bytes);
		// home clears any message or dialog left over, so the tap reaches the file pane.
		Emu.home();
		// Reloading the folder makes the freshly written file appear in the listing before it is
		// selected.
		Emu.show(FileManagerCanvas.activePanel(), "/c/cls/");
		FileManagerCanvas.activePanel().selectByName("Sample.class");
		Emu.tap(19);
	}

	/**
	 * getDeclaredField finds only fields declared on c itself. Callers therefore pass the
	 * declaring class, for example PagedListScreen or Displayable, rather than the object's
	 * runtime class.
	 */
	static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Fires the command labelled with string index label, as the screen's key or soft key does. */
	static void press(Displayable screen, int label) throws Exception {
		Vector<Command> commands = new Vector<Command>();
		CommandListener listener;
		// PagedListScreen keeps its commands and listener in its own fields, so they are read from
		// there, with the select command added last. Other screens use the private command vector
		// and listener of lcdui's Displayable.
		if (screen instanceof PagedListScreen) {
			commands.addAll(Arrays.asList((Command[]) get(screen, PagedListScreen.class, "commands")));
			commands.add((Command) get(screen, PagedListScreen.class, "selectCommand"));
			listener = (CommandListener) get(screen, PagedListScreen.class, "commandListener");
		} else {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			commands.addAll((Vector<Command>) m.invoke(screen));
			listener = (CommandListener) get(screen, Displayable.class, "listener");
		}
		// The first command whose label text matches fires, and null entries are skipped. If two
		// commands share a label, the earlier one in the order gathered wins. A label that is
		// missing fails the test.
		for (Command c : commands)
			if (c != null && c.getLabel().equals(AppConfig.helpStrings[label])) {
				listener.commandAction(c, screen);
				return;
			}
		fail("no command " + AppConfig.helpStrings[label]);
	}

	/** Moves the list cursor to the row and fires the command. */
	static void select(PagedListScreen list, String row, int label) throws Exception {
		// Linear search. The row must be in the list.
		int i = 0;
		while (!list.getItem(i).equals(row))
			i++;
		Field top = PagedListScreen.class.getDeclaredField("topIndex");
		top.setAccessible(true);
		top.setInt(list, i);
		press(list, label);
	}

	/** Waits for the display to show a new screen of the type. */
	static Displayable current(Class<?> type) throws Exception {
		// Polls every 20 ms, up to 100 times (about 2 s). Display.setCurrent is queued, so the old
		// screen can still be current right after a command fires.
		for (int i = 0; i < 100 && !(type.isInstance(MainMidlet.display.getCurrent()) && MainMidlet.display.getCurrent() != shown); i++)
			Thread.sleep(20);
		assertTrue(type + " expected", type.isInstance(MainMidlet.display.getCurrent()) && MainMidlet.display.getCurrent() != shown);
		return shown = MainMidlet.display.getCurrent();
	}

	static void fill(Form form, String... values) {
		// Values fill the last values.length items of the form in order, which skips leading
		// non-text items such as a choice group. A null value leaves its field unchanged. For
		// example, a five-item form filled with two values sets items 3 and 4.
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				((TextField) form.get(form.size() - values.length + i)).setString(values[i]);
	}

	/** Edits a method's listing in the code editor and assembles it back into the method. */
	static void editCode(String row, String... lines) throws Exception {
		// The command opens the method's listing into editor.editor.
		select(editor.methodList, row, 187);
		Menu menu = editor.editor;
		// With no lines given, the listing is assembled back unchanged.
		if (lines.length > 0)
			menu.textView.editor.lines = new Vector<Object>(Arrays.asList((Object[]) lines));
		// Screen 1 assembles the listing. editor.editor turns null once that is done, and the loop
		// polls for about 2 s.
		menu.showScreen(1);
		for (int i = 0; i < 100 && editor.editor != null; i++)
			Thread.sleep(20);
		assertNull(editor.editor);
	}

	/** Saves through the main menu's Save command and loads the file written in a new loader. */
	static Class<?> saveAndLoad() throws Exception {
		File saved = Emu.file("/c/cls/Sample.class");
		// The save writes over the same emulated path the test opened. The loop then waits up to
		// about 3 s for editor.project to clear, and after that for the program's message.
		press(editor.mainMenu, 160);
		for (int i = 0; i < 150 && editor.project != null; i++)
			Thread.sleep(20);
		assertNull("saved", editor.project);
		Emu.waitFor(new Emu.Check() { public boolean ok() { return FileManagerCanvas.message != null; } });
		// A fresh folder for every save keeps classes from earlier saves from mixing in.
		File dir = Files.createTempDirectory("out").toFile();
		Files.copy(saved.toPath(), new File(dir, "Sample.class").toPath());
		Files.copy(new File(classes, "ID.class").toPath(), new File(dir, "ID.class").toPath());
		// Reopening the saved bytes puts the editor back on its main menu with editor.project
		// rebuilt from the saved file, so a test can go on reading it afterwards.
		open(Files.readAllBytes(saved.toPath()));
		Emu.waitFor(new Emu.Check() { public boolean ok() { return MainMidlet.display.getCurrent() == editor.mainMenu; } });
		// With initialize set to true, the class is verified and its static initializer runs here,
		// so a class the JVM rejects fails at this call.
		return Class.forName("Sample", true, new URLClassLoader(new URL[] { dir.toURI().toURL() }, null));
	}

	static Object call(Class<?> c, String name, Object... args) throws Exception {
		// Returns the first declared method with that name and does not tell overloads apart. A
		// null receiver means only static methods can be called this way.
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name))
				return m.invoke(null, args);
		throw new NoSuchMethodException(name);
	}

	@Test
	public void opensTheClassAndShowsItsHeaderAndLists() throws Exception {
		// Each main-menu row is chosen by its label from AppConfig.helpStrings. The screens
		// asserted show these rows open the header form, the method list and the field list.
		select(editor.mainMenu, AppConfig.helpStrings[207], 82);
		Form info = (Form) current(ClassHeaderForm.class);
		assertEquals("Sample", ((javax.microedition.lcdui.StringItem) info.get(1)).getText());
		select(editor.mainMenu, AppConfig.helpStrings[208], 82);
		// Each method row is its name followed by its descriptor, in the order the class file
		// lists the methods.
		assertEquals(Arrays.asList("<init>()V", "twice(I)I", "use(LID;I)I", "divide(II)I",
				"greet(Ljava/lang/String;)Ljava/lang/String;", "sum(I)I", "<clinit>()V"), items(editor.methodList));
		select(editor.mainMenu, AppConfig.helpStrings[209], 82);
		assertEquals(Arrays.asList("f(F)", "big(J)", "spare(I)"), items(editor.fieldList));
	}

	static java.util.List<String> items(PagedListScreen list) {
		java.util.List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getItemCount(); i++)
			rows.add(list.getItem(i));
		return rows;
	}

	@Test
	public void fieldsAreAddedEditedRemovedAndSaved() throws Exception {
		select(editor.mainMenu, AppConfig.helpStrings[209], 82);
		press(editor.fieldList, 215);
		Form add = (Form) current(FieldEditForm.class);
		fill(add, "count", "I");
		press(add, 82);
		// The new field is appended after the three existing ones, at index 3.
		assertEquals("count(I)", editor.fieldList.getItem(3));
		select(editor.fieldList, "f(F)", 212);
		FieldEditForm edit = (FieldEditForm) current(FieldEditForm.class);
		((javax.microedition.lcdui.ChoiceGroup) edit.get(0)).setSelectedIndex(0, true);
		fill(edit, null, "F");
		// The first choice ticked in the edit form is what lets getField, which returns only
		// public fields, find f below. The value 1.5f shows that the static initializer still ran.
		press(edit, 82);
		assertEquals("fF", editor.fieldList.getItem(0));
		select(editor.fieldList, "spare(I)", 216);
		assertEquals(Arrays.asList("f(F)", "big(J)", "count(I)"), items(editor.fieldList));
		Class<?> c = saveAndLoad();
		assertEquals(int.class, c.getDeclaredField("count").getType());
		assertEquals(1.5f, c.getField("f").getFloat(null), 0f);
		// Three fields: count was added and spare removed.
		assertEquals(3, c.getDeclaredFields().length);
	}

	@Test
	public void methodsAreCreatedEditedAndTheirCodeAssembled() throws Exception {
		select(editor.mainMenu, AppConfig.helpStrings[208], 82);
		// use is renamed to used. twice still invokes use by name, so its listing is changed below
		// to call used, and the reflective lookup of used with an ID parameter confirms the
		// rename.
		select(editor.methodList, "use(LID;I)I", 212);
		Form props = (Form) current(MethodEditForm.class);
		fill(props, "used", null);
		press(props, 82);
		// greet is assembled with no edits. The call returning "Hi x2.5" confirms the round trip,
		// including the double constant.
		editCode("greet(Ljava/lang/String;)Ljava/lang/String;");
		// Branches and switches go through labels in the editor and back to offsets.
		select(editor.methodList, "sum(I)I", 187);
		// The listing shows symbolic labels such as Label4 in place of offsets.
		assertTrue(editor.editor.textView.editor.lines.contains("  goto Label4"));
		editor.editor.showScreen(1);
		for (int i = 0; i < 100 && editor.editor != null; i++)
			Thread.sleep(20);
		select(editor.methodList, "twice(I)I", 187);
		Vector<Object> lines = editor.editor.textView.editor.lines;
		// twice lists as aconst_null, iload_0, invokestatic, iconst_2, imul, ireturn. Replacing
		// element 3 with iconst_3 makes twice(5) return 5 * 3 = 15.
		assertEquals("  invokestatic Sample/use(LID;I)I", lines.elementAt(2));
		lines.setElementAt("  invokestatic Sample/used(LID;I)I", 2);
		lines.setElementAt("  iconst_3", 3);
		editor.editor.showScreen(1);
		for (int i = 0; i < 100 && editor.editor != null; i++)
			Thread.sleep(20);
		// A new instance method: its code must leave room for "this" once assembled.
		press(editor.methodList, 213);
		// The form accepted unchanged gives the row myMethod()V. Because this is an instance
		// method, it is called below on a new Sample instance.
		Form form = (Form) current(MethodEditForm.class);
		press(form, 82);
		editCode("myMethod()V", "  return");
		select(editor.methodList, "divide(II)I", 211);
		// Sets limits of 4 and 3 on divide. getMaxStack(3) reads it back, because divide is at
		// index 3 of the method list: <init>, twice, use, divide.
		Form limits = (Form) current(MaxStackLocalsForm.class);
		fill(limits, "4", "3");
		press(limits, 82);
		// This removes <clinit>.
		select(editor.methodList, "<clinit>()V", 214);
		Class<?> c = saveAndLoad();
		assertEquals(15, call(c, "twice", 5));
		assertEquals("Hi x2.5", call(c, "greet", "x"));
		// sum(4): i=0 takes the default (s=1), i=1 adds 10 (11), i=2 adds 20 (31), i=3 adds 5 and
		// then 300 in the second switch (336).
		assertEquals(336, call(c, "sum", 4));
		Method created = c.getDeclaredMethod("myMethod");
		created.setAccessible(true);
		created.invoke(c.getDeclaredConstructor().newInstance());
		assertEquals(4, editor.project.getMaxStack(3));
		assertNotNull(c.getDeclaredMethod("used", c.getClassLoader().loadClass("ID"), int.class));
		// <clinit> is gone, so the field keeps its default.
		Field f = c.getDeclaredField("f");
		f.setAccessible(true);
		assertEquals(0f, f.getFloat(null), 0f);
	}

	@Test
	public void twoLabelLinesInARowBothGoBeforeAssembling() throws Exception {
		select(editor.mainMenu, AppConfig.helpStrings[208], 82);
		select(editor.methodList, "twice(I)I", 187);
		Menu menu = editor.editor;
		menu.textView.editor.lines = new Vector<Object>(Arrays.asList((Object[]) new String[] {
				"  goto Label3", "Label3:", "Label4:", "  iload_0", "  ireturn" }));
		// goto takes three bytes, so the label that both label lines name lands at byte offset 3,
		// on iload_0. Neither label line appears in the assembled text.
		assertEquals("goto 3\n  iload_0\n  ireturn\n", menu.getText());
	}

	/** Constants changed in place hash as their new value, as equals compares it. */
	@Test
	public void aConstantChangedBySetValueHashesAsItsNewValue() {
		// Each of the four constant kinds is changed with setValue and then compared against a
		// constant built with the new value.
		Utf8Entry name = new Utf8Entry("a");
		name.setValue("b");
		assertEquals(new Utf8Entry("b").hashCode(), name.hashCode());
		DoubleConstant d = new DoubleConstant(1.5);
		d.setValue(2.5);
		assertEquals(new DoubleConstant(2.5).hashCode(), d.hashCode());
		LongInfo l = new LongInfo(1);
		l.setValue(2);
		assertEquals(new LongInfo(2).hashCode(), l.hashCode());
		IntegerInfo i = new IntegerInfo(1);
		i.setValue(2);
		assertEquals(new IntegerInfo(2).hashCode(), i.hashCode());
	}

	/** A field or method built with its attributes writes exactly those attributes. */
	@Test
	public void membersBuiltWithOneAttributeWriteIt() throws Exception {
		Attribute[] one = { new CodeAttribute(1) };
		ByteArrayOutputStream field = new ByteArrayOutputStream();
		// A member_info is access, name, descriptor and attribute count, each a u2. Byte 7 is
		// therefore the low byte of the attribute count, and the bytes past 8 are the attribute
		// itself.
		new MemberInfo(8, 2, 3, 1, one).write(new DataOutputStream(field));
		assertEquals(1, field.toByteArray()[7]);
		assertTrue(field.size() > 8);
		ByteArrayOutputStream method = new ByteArrayOutputStream();
		new MethodInfo(8, 2, 3, 1, one).write(new DataOutputStream(method));
		// Fields and methods built from the same numbers and attribute serialize to the same
		// bytes.
		assertArrayEquals(field.toByteArray(), method.toByteArray());
	}

	@Test
	public void theClassInputStreamMayBeClosedTwice() throws Exception {
		// The second close must not throw.
		BufferedPushbackStream in = new BufferedPushbackStream(new ByteArrayInputStream(sample), 16384);
		in.close();
		in.close();
	}

	@Test
	public void anExceptionHandlerIsAddedToAMethod() throws Exception {
		select(editor.mainMenu, AppConfig.helpStrings[208], 82);
		// Every instruction here is one byte, so offsets run from 0 to 6, the idiv is at 2, and
		// the pop is at 4.
		editCode("divide(II)I", "  iload_0", "  iload_1", "  idiv", "  ireturn", "  pop", "  iconst_m1", "  ireturn");
		select(editor.methodList, "divide(II)I", 210);
		HandlerEditor handlers = (HandlerEditor) current(HandlerEditor.class);
		assertEquals(0, handlers.getItemCount());
		press(handlers, 217);
		Form form = (Form) current(ExceptionHandlerForm.class);
		fill(form, "0", "4", "5", "java/lang/ArithmeticException");
		press(form, 82);
		handlers = (HandlerEditor) current(HandlerEditor.class);
		assertEquals(1, handlers.getItemCount());
		assertEquals("java/lang/ArithmeticException", handlers.getItem(0));
		select(handlers, "java/lang/ArithmeticException", 82);
		form = (Form) current(ExceptionHandlerForm.class);
		// Only the third field changes, to 4, the offset of the pop. The pop drops the exception
		// object the JVM pushes on entry to a handler, and then iconst_m1 and ireturn give -1.
		fill(form, null, null, "4", null);
		press(form, 82);
		Class<?> c = saveAndLoad();
		// 7 / 2 = 3 runs without the handler. 7 / 0 throws ArithmeticException and returns -1 from
		// the handler.
		assertEquals(3, call(c, "divide", 7, 2));
		assertEquals(-1, call(c, "divide", 7, 0));
	}

	@Test
	public void theMethodListIsFilteredByNameOrCode() throws Exception {
		select(editor.mainMenu, AppConfig.helpStrings[61], 82);
		Form form = (Form) current(Form.class);
		// Filtering by the text "idiv" matches code rather than names, which leaves only divide.
		fill(form, "idiv");
		press(form, 82);
		assertEquals(Arrays.asList("divide(II)I"), items(editor.methodList));
		assertEquals("idiv", AppConfig.pathA);
		editCode("divide(II)I", "  iload_1", "  ireturn");
		// getCode takes the index in the full method list, not the filtered one, so divide is
		// still 3. Its new code is two one-byte instructions.
		assertEquals(2, editor.project.getCode(3).length);
		// This command clears the filter.
		press(editor.methodList, 60);
		assertFalse(editor.filtered);
	}

	@Test
	public void anIListingOpensIntoTheCodeEditor() throws Exception {
		select(editor.mainMenu, AppConfig.helpStrings[208], 82);
		select(editor.methodList, "twice(I)I", 187);
		Menu menu = editor.editor;
		menu.showScreen(0);
		select(menu.mainScreen, AppConfig.helpStrings[188], 82);
		// Moves from wherever the browser starts, entering c/ and then cls/, or going up through
		// "...", for at most six steps until code.i is listed.
		FileBrowserForm browser = (FileBrowserForm) current(FileBrowserForm.class);
		for (int i = 0; i < 6 && !items(browser).contains("code.i"); i++)
			select(browser, items(browser).contains("c/") ? "c/" : items(browser).contains("cls/") ? "cls/" : "...", 82);
		select(browser, "code.i", 82);
		// The file loads on another thread, so the loop polls until the listing has two lines.
		for (int i = 0; i < 100 && menu.textView.editor.lines.size() != 2; i++)
			Thread.sleep(20);
		assertEquals(Arrays.asList("  iload_0", "  ireturn"), new ArrayList<Object>(menu.textView.editor.lines));
		menu.showScreen(1);
		for (int i = 0; i < 100 && editor.editor != null; i++)
			Thread.sleep(20);
		// twice now returns its argument unchanged.
		assertEquals(7, call(saveAndLoad(), "twice", 7));
	}

	@Test
	public void keyOneTypesASpaceThenALineBreakInTheCodeEditor() throws Exception {
		select(editor.mainMenu, AppConfig.helpStrings[208], 82);
		select(editor.methodList, "twice(I)I", 187);
		EditorScreen screen = editor.editor.textView;
		Object first = screen.editor.lines.elementAt(0);
		screen.onFireKey(15);
		screen.onFireKey(1);
		assertEquals(" " + first, screen.editor.lines.elementAt(0));
		screen.onFireKey(1);
		assertEquals(first, screen.editor.lines.elementAt(1));
	}

	@Test
	public void theAssemblerSkipsUnknownMnemonicsAndSurvivesBadOperands() throws Exception {
		select(editor.mainMenu, AppConfig.helpStrings[208], 82);
		editCode("twice(I)I", "  iload_0", "  iconst_9", "  ireturn");
		// iconst_9 is not an instruction and is skipped, leaving opcodes 26 (iload_0) and 172
		// (ireturn).
		assertArrayEquals(new int[] { 26, 172 }, editor.project.getCode(1));
		editCode("twice(I)I", "  iload_0", "  bipush x", "  ireturn");
		// A bipush with a non-numeric operand brings up an alert instead of stopping the program,
		// and the editor is left not idle.
		current(Alert.class);
		assertFalse(editor.idle);
	}

	@Test
	public void aDamagedClassFileShowsAnErrorInsteadOfTheEditor() throws Exception {
		// Cutting the file in half ends the read early, and the alert shows the exception text.
		byte[] cut = Arrays.copyOf(sample, sample.length / 2);
		open(cut);
		assertTrue(((Alert) current(Alert.class)).getString().startsWith("java.io.EOFException"));
		byte[] tag = sample.clone();
		// Offset 10 follows the magic number, the two version fields and the constant count.
		tag[10] = 19; // the first constant's tag: no such constant
		try {
			// Reading into a fresh FileStore directly makes the IOException reach the test instead
			// of an alert.
			editor.project = new FileStore();
			editor.project.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(tag)));
			fail("unknown constant tag read");
		} catch (java.io.IOException expected) {
		}
	}
}
