import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main canvas: start, recovery, main menu, settings kept in the record store, skins,
 * key tester, memory info, help and About, driven through the canvas hooks and key codes.
 */
public class MainCanvasTest {

    /**
     * One emulator serves every test, so tests that change settings restore them.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    private static void toCanvas() throws Exception {
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return MainMidlet.display.getCurrent() == MainMidlet.canvas; } });
    }

    /** Opens the main menu with the left soft key and picks items by their numbers. */
    private static void menu(int[] numbers) throws Exception {
        // The key that closed the menu last is swallowed for 300 ms.
        Emu.waitFor(new Emu.Check() { public boolean ok() { return !FileManagerCanvas.skipNextKey; } });
        // The left soft key opens the main menu.
        Emu.tap(17);
        assertTrue(FileManagerCanvas.inMenu);
        for (int i = 0; i < numbers.length; i++) Emu.key(numbers[i]);
    }

    @Test
    public void mainCanvasPaintsBothPanesAndGetsKeysThroughBaseCanvas() throws Exception {
        assertSame(MainMidlet.canvas, MainMidlet.display.getCurrent());
        Image img = Image.createImage(MainMidlet.canvas.getWidth(), MainMidlet.canvas.getHeight());
        MainMidlet.canvas.paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 1, 0, 1, 1);
        // Pixels are compared without alpha; the top-left pixel uses colour 0.
        assertEquals(AppConfig.colorTable[0] & 0xffffff, px[0] & 0xffffff);
        img.getRGB(px, 0, 1, AppConfig.halfWidth, AppConfig.screenHeight - 2, 1, 1);
        assertEquals(AppConfig.colorTable[4] & 0xffffff, px[0] & 0xffffff);
        // A raw key press and quick release arrive as the tap hook (17: the menu opens).
        MainMidlet.canvas.keyPressed(-6);
        Thread.sleep(30);
        MainMidlet.canvas.keyReleased(-6);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return FileManagerCanvas.inMenu; } });
        Emu.key(18);
        assertFalse(FileManagerCanvas.inMenu);
        // Outlasts the 300 ms in which the key that closed the menu is swallowed.
        Thread.sleep(350);
    }

    @Test
    public void heldKeyRepeatsUntilReleased() throws Exception {
        Emu.write("/c/rep/a.txt", new byte[1]);
        Emu.write("/c/rep/b.txt", new byte[1]);
        Emu.write("/c/rep/c.txt", new byte[1]);
        Emu.show(FileManagerCanvas.activePanel(), "/c/rep/");
        MainMidlet.canvas.keyPressed(-2);
        // Held long enough for the repeat to take several steps.
        Thread.sleep(700);
        MainMidlet.canvas.keyReleased(-2);
        int moved = FileManagerCanvas.activePanel().cursor;
        Thread.sleep(400);
        // 4 entries with "...": more than one step was taken, and none after the release.
        assertEquals(moved, FileManagerCanvas.activePanel().cursor);
        assertTrue("cursor " + moved, moved != 1);
    }

    @Test
    public void recoveryWhenTheCanvasFailedClearsTheStoreAndRestarts() throws Exception {
        final FileManagerCanvas old = MainMidlet.canvas;
        Progress.showMenu();
        // The recovery form offers 5 commands.
        assertEquals(5, countCommands((Form) Emu.screen()));
        // As if the canvas had failed before its menu existed; the rebuild sets a new one.
        FileManagerCanvas.menu = null;
        Emu.command(0);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return MainMidlet.canvas != old && MenuCanvas.instance != null; } });
        Thread.sleep(300);
        // Set once the record store has been cleared.
        assertTrue(AppConfig.storeMissing);
        assertTrue(MainMidlet.display.getCurrent() instanceof MenuCanvas);
        // `*` on the splash shows the log with the commands; "back" returns to the splash.
        MenuCanvas.instance.keyPressed(javax.microedition.lcdui.Canvas.KEY_STAR);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return MainMidlet.display.getCurrent() instanceof Form; } });
        Emu.command(4);
        assertTrue(MainMidlet.display.getCurrent() instanceof MenuCanvas);
        // Leaving the splash shows About (action 10); two fire presses close it and the notice
        // after it.
        MenuCanvas.instance.keyPressed(-5);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return FileManagerCanvas.pendingAction == 10; } });
        Emu.tap(19);
        Emu.tap(19);
        assertNull(FileManagerCanvas.message);
        // The store can be opened again after the rebuild.
        assertTrue(AppConfig.settingsStore.open());
        // "Enter anyway" goes straight to the canvas.
        Progress.showMenu();
        Emu.command(1);
        assertSame(MainMidlet.canvas, MainMidlet.display.getCurrent());
    }

    private static int countCommands(Form f) throws Exception {
        // Displayable has no public way to list its commands, so reflection reads them.
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        m.setAccessible(true);
        return ((java.util.Vector) m.invoke(f, new Object[0])).size();
    }

    @Test
    public void aboutThenNoticeThenClosed() throws Exception {
        menu(new int[] { 6 });
        assertEquals(10, FileManagerCanvas.pendingAction);
        TextPanel about = FileManagerCanvas.message;
        assertNotNull(about);
        // Waits out the key swallowing after the menu closed, so the fire press is not lost.
        Thread.sleep(350);
        Emu.tap(19);
        // The first fire replaces About with a notice; the second closes it.
        assertNotSame(about, FileManagerCanvas.message);
        assertNotNull(FileManagerCanvas.message);
        Emu.tap(19);
        assertNull(FileManagerCanvas.message);
    }

    @Test
    public void menuChoicesAreSavedAndReadBack() throws Exception {
        // Kept so the finally block can restore them even when an assertion fails.
        int font = AppConfig.fontSizeIndex;
        String archives = AppConfig.archiveFilter.patternText;
        boolean[] charsets = (boolean[]) AppConfig.optionFlags.clone();
        try {
            choose();
        } finally {
            MainMidlet.canvas.runMenuAction(351);
            // Font actions are numbered from 321, so the saved index selects the original font.
            MainMidlet.canvas.runMenuAction(321 + font);
            MainMidlet.canvas.runMenuAction(331);
            AppConfig.archiveFilter.setPatterns(archives);
            AppConfig.archiveFilter.parse();
            AppConfig.optionFlags = charsets;
            AppConfig.saveSettings();
        }
    }

    private void choose() throws Exception {
        menu(new int[] { 3, 4, 2 }); // Settings > sort > by name
        menu(new int[] { 3, 2, 1 }); // Settings > font > small
        menu(new int[] { 3, 3, 3 }); // Settings > zip reader > ZipMe
        toCanvas();
        // Action 34 edits the archive extensions; action 36 edits the flags.
        MainMidlet.canvas.runMenuAction(34);
        Emu.field(0).setString(".zip .jar .apk");
        Emu.command(0);
        MainMidlet.canvas.runMenuAction(36);
        boolean[] flags = new boolean[9];
        flags[2] = flags[5] = true;
        ((ChoiceGroup) ((Form) Emu.screen()).get(0)).setSelectedFlags(flags);
        Emu.command(0);
        // Cleared first, so the checks pass only if loadSettings reads the values back from the
        // store.
        AppConfig.wrapMode = AppConfig.gridMode = AppConfig.fontSizeIndex = -1;
        AppConfig.optionFlags = new boolean[9];
        AppConfig.archiveFilter = null;
        AppConfig.loadSettings();
        // Menu choices are 1-based, the stored values 0-based: "by name" (2) is stored as 1, ZipMe
        // (3) as 2.
        assertEquals(1, AppConfig.wrapMode);
        assertEquals(0, AppConfig.fontSizeIndex);
        assertEquals(2, AppConfig.gridMode);
        assertTrue(FileManagerCanvas.menu.items[2].children[3].children[1].selected);
        assertTrue(AppConfig.archiveFilter.matches(".apk"));
        // "_jar" is not in the saved list; the underscore is not matched as a dot.
        assertFalse(AppConfig.archiveFilter.matches("_jar"));
        assertTrue(AppConfig.optionFlags[2] && AppConfig.optionFlags[5] && !AppConfig.optionFlags[0]);
    }

    @Test
    public void skinEditorWritesMySkinAndMtskLoadsOn19() throws Exception {
        Emu.write("/c/skin/x.txt", new byte[1]);
        Emu.show(FileManagerCanvas.activePanel(), "/c/skin/");
        MainMidlet.canvas.runMenuAction(314);
        ColorPickerScreen picker = (ColorPickerScreen) Emu.screen();
        picker.onKeyAction(11);
        picker.onKeyAction(11);
        picker.onKeyAction(11);
        picker.onKeyAction(11); // row 4: colour 0
        picker.onFireKey(19);
        picker.onKeyAction(2); // red to 0
        picker.onKeyAction(5); // green to 0
        picker.onKeyAction(8); // blue to 0
        picker.onFireKey(19);
        assertEquals(0, AppConfig.colorTable[0]);
        // Two steps up reach row 2.
        for (int i = 0; i < 2; i++) picker.onKeyAction(10); // row 2: write MySkin.mtsk
        picker.onFireKey(19);
        String skin = new String(java.nio.file.Files.readAllBytes(Emu.file("/c/skin/MySkin.mtsk").toPath()), "UTF-8");
        // The skin file holds 37 lines, colour 0 first.
        assertEquals(37, skin.split("\n").length);
        assertEquals("0", skin.split("\n")[0]);
        toCanvas();
        MainMidlet.canvas.runMenuAction(311);
        assertTrue(AppConfig.colorTable[0] != 0);
        Emu.show(FileManagerCanvas.activePanel(), "/c/skin/");
        FileManagerCanvas.activePanel().selectByName("MySkin.mtsk");
        Emu.tap(19);
        // Fire on an .mtsk file asks before loading it.
        assertEquals(1, FileManagerCanvas.pendingAction);
        Emu.tap(19);
        assertEquals(0, AppConfig.colorTable[0]);
        assertEquals(2, AppConfig.startupMode);
        MainMidlet.canvas.runMenuAction(311);
    }

    @Test
    public void skinEditorRepeatEndsOnAReleaseBeforeItStarts() throws Exception {
        MainMidlet.canvas.runMenuAction(314);
        ColorPickerScreen picker = (ColorPickerScreen) Emu.screen();
        // Down held, then released.
        picker.onHoldStart(11);
        picker.onKeyRelease();
        // A repeat thread that starts only after the release, as this one does, ends at once.
        Thread late = new Thread(picker);
        late.start();
        late.join(2000);
        assertFalse(late.isAlive());
        toCanvas();
    }

    @Test
    public void aBadMtskIsNotKeptAsTheCustomSkin() throws Exception {
        // "abc" is not a number, so parsing the skin fails.
        Emu.write("/c/badskin/bad.mtsk", "abc\n12\n".getBytes("UTF-8"));
        Emu.show(FileManagerCanvas.activePanel(), "/c/badskin/");
        String custom = AppConfig.resourceText;
        FileManagerCanvas.activePanel().selectByName("bad.mtsk");
        Emu.tap(19);
        Emu.tap(19);
        assertEquals(custom, AppConfig.resourceText);
        MainMidlet.canvas.runMenuAction(313); // "Custom" threw on the bad text once it was kept
        MainMidlet.canvas.runMenuAction(311);
        Emu.show(FileManagerCanvas.activePanel(), "/c/");
    }

    @Test
    public void keyTesterShowsCodesAndAHeldKeyLeaves() throws Exception {
        menu(new int[] { 2, 5 });
        final KeyTestCanvas tester = (KeyTestCanvas) Emu.screen();
        tester.keyPressed(-5);
        Thread.sleep(50);
        tester.keyReleased(-5);
        Field text = KeyTestCanvas.class.getDeclaredField("keyText");
        text.setAccessible(true);
        // The field is private, so reflection reads the shown code.
        assertEquals("-5", text.get(tester));
        Thread.sleep(400);
        // A quick press does not leave the tester.
        assertSame(tester, MainMidlet.display.getCurrent());
        // 42 is KEY_STAR; pressed without a release, it counts as held and leaves the tester.
        tester.keyPressed(42);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return MainMidlet.display.getCurrent() == MainMidlet.canvas; } });
        Thread.sleep(350);
    }

    @Test
    public void memoryInfoAndFreeingCaches() throws Exception {
        menu(new int[] { 2, 4 });
        Emu.waitFor(new Emu.Check() { public boolean ok() { return FileManagerCanvas.pendingAction == 9 && FileManagerCanvas.message != null; } });
        Thread.sleep(350);
        // Planted so that clearing the caches on the next fire can be seen.
        FileBrowserModel.cachedPaths[0] = "x";
        TextPanel first = FileManagerCanvas.message;
        Emu.tap(19);
        assertNull(FileBrowserModel.cachedPaths[0]);
        assertNotSame(first, FileManagerCanvas.message);
        // Key 0 closes the message.
        Emu.tap(0);
        assertNull(FileManagerCanvas.message);
    }

    @Test
    public void helpTextShows() throws Exception {
        menu(new int[] { 5 });
        assertTrue(Emu.screen() instanceof TextInputScreen);
        toCanvas();
        Thread.sleep(350);
    }

    @Test
    public void heldKeysInsideAnArchiveWaitWhileTheMenuIsOpen() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("a.txt"));
        zip.write(1);
        zip.closeEntry();
        zip.close();
        Emu.write("/c/arc/a.zip", bytes.toByteArray());
        FileBrowserModel panel = FileManagerCanvas.activePanel();
        Emu.show(panel, "/c/arc/");
        assertTrue(FileManagerCanvas.loadArchive(panel, "a.zip"));
        // An empty path is the archive's root.
        panel.providerPath = "";
        panel.reload();
        Emu.tap(17);
        // Held keys are ignored while the menu is open.
        Emu.hold(14);
        assertEquals(0, panel.countSelected());
        Emu.key(18);
        // Waits out the key swallowing after the menu closed.
        Thread.sleep(350);
        Emu.hold(14);
        assertEquals(1, panel.countSelected());
        Emu.show(panel, "/c/");
    }

    @Test
    public void nameSetsAndDirectoryListingOrder() throws Exception {
        NameSet m = new NameSet(" ");
        // Runs of spaces give no empty pattern, so "" does not match.
        m.setPatterns(".zip .jar  _jar ");
        m.parse();
        assertTrue(m.matches(".jar") && m.matches("_jar"));
        // Matching is by whole name: ".ja" is not a prefix match.
        assertFalse(m.matches("") || m.matches(".ja"));

        int mode = AppConfig.wrapMode;
        try {
            DirectoryListing l = new DirectoryListing();
            l.addDirectory("...");
            l.addFile("b.zip");
            l.addDirectory("z/");
            l.addFile("A.txt");
            l.addFile("a.jar");
            l.addDirectory("b/");
            AppConfig.wrapMode = 0;
            // Mode 0 keeps insertion order, "..." then folders then files.
            assertArrayEquals(new String[] { "...", "z/", "b/", "b.zip", "A.txt", "a.jar" }, l.toArray());
            AppConfig.wrapMode = 1;
            // Mode 1 sorts by name ignoring case, within folders and within files.
            assertArrayEquals(new String[] { "...", "b/", "z/", "a.jar", "A.txt", "b.zip" }, l.toArray());
            AppConfig.wrapMode = 2;
            assertArrayEquals(new String[] { "...", "b/", "z/", "a.jar", "A.txt", "b.zip" }, l.toArray());
            // The static sort also puts "..." and folders before files.
            assertArrayEquals(new String[] { "...", "b/", "b.zip" }, DirectoryListing.sort(new String[] { "b.zip", "b/", "..." }));
            Emu.write("/c/sz/a.txt", new byte[100]);
            Emu.write("/c/sz/b.txt", new byte[1]);
            FileBrowserModel panel = FileManagerCanvas.inactivePanel();
            AppConfig.wrapMode = 3;
            Emu.show(panel, "/c/sz/");
            // Mode 3 orders by size: the 1-byte b.txt before the 100-byte a.txt.
            assertArrayEquals(new String[] { "...", "b.txt", "a.txt" }, panel.entries);
        } finally {
            AppConfig.wrapMode = mode;
        }
    }
}
