/*
 * Checks the file manager's panes and file tasks end to end. Each test writes its files into a
 * folder of its own, points a pane at it, sends the program's key codes through Emu, then checks
 * both the pane fields and the files on disk. Copy, move, delete and rename by pattern run on
 * their own threads, so the tests wait for a visible effect before asserting: a file appearing or
 * vanishing, FileManagerCanvas.message clearing, or no thread running FileDeleteTask code.
 * Emu.home at the start of each test resets the canvas state a previous test may have left.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/**
 * File operations on plain folders in the running program: keys go to the main canvas, forms are
 * answered through their commands, and the results are read back from the disk under the
 * emulator's file-system root.
 */
public class FileOpsTest {
    /**
     * JUnit creates a new instance for each test, so the counter is static and gives folders
     * /c/t0/, /c/t1/ and so on.
     */
    private static int run;
    private String dir;
    private FileBrowserModel left;
    private FileBrowserModel right;

    @Before
    public void setUp() throws Exception {
        Emu.start();
        // The emulator and its file system outlive each test, so without a separate folder, files
        // left by earlier tests would upset the exact entry lists asserted.
        dir = "/c/t" + (run++) + "/";
        Emu.home();
        left = FileManagerCanvas.leftPanel;
        right = FileManagerCanvas.rightPanel;
    }

    private static String read(String path) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(Emu.file(path).toPath()), "UTF-8");
    }

    private void mark(String name) {
        // The cursor goes to the entry first, and the immediate action of key 0 then marks it.
        left.selectByName(name);
        Emu.key(0);
    }

    private static void idle() throws Exception {
        // Tasks keep a message up while they run, so this returns when the task has finished. A
        // deletion clears its message before it refreshes the panes, which is why deleted exists.
        Emu.waitFor(new Emu.Check() { public boolean ok() { return FileManagerCanvas.message == null; } });
    }

    /** Waits for the deletion thread to end: it refreshes the panes after it clears its message. */
    private static void deleted() throws Exception {
        // Scans every live thread's stack and passes once no frame belongs to FileDeleteTask.
        Emu.waitFor(new Emu.Check() { public boolean ok() {
            for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
                for (StackTraceElement e : trace)
                    if (e.getClassName().equals("FileDeleteTask")) return false;
            return true;
        } });
    }

    private static void exists(final String path, final boolean yes) throws Exception {
        // Polls for up to 10 s until the file's existence matches yes.
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.file(path).exists() == yes; } });
    }

    @Test
    public void browsesBothPanes() throws Exception {
        Emu.write(dir + "d/a.txt", "a".getBytes());
        Emu.show(left, dir);
        left.selectByName("d/");
        // Fire on a folder enters it, and the listing starts with "...". Going back up leaves the
        // cursor on the folder just left.
        Emu.tap(19);
        assertEquals(dir + "d/", left.directoryPath);
        assertEquals(Arrays.asList(new String[] { "...", "a.txt" }), Arrays.asList(left.entries));
        Emu.tap(19); // on "..."
        assertEquals(dir, left.directoryPath);
        assertEquals("d/", left.getCurrentEntry());
        Emu.hold(5); // the other pane to here
        assertEquals(dir, right.directoryPath);
        // Key 18 makes the other pane active.
        Emu.tap(18);
        assertSame(right, FileManagerCanvas.activePanel());
        Emu.write(dir + "new.txt", "n".getBytes());
        Emu.hold(1); // reload
        assertTrue(Arrays.asList(right.entries).contains("new.txt"));
        Emu.show(right, dir + "new.txt/"); // not a folder: the listing fails, the pane shows the roots
        assertEquals("/", right.directoryPath);
        assertTrue(Arrays.asList(right.entries).contains("c/"));
    }

    @Test
    public void marksByExtensionInvertsAndClears() throws Exception {
        Emu.write(dir + "a.txt", "a".getBytes());
        Emu.write(dir + "b.txt", "b".getBytes());
        Emu.write(dir + "c.java", "c".getBytes());
        Emu.show(left, dir);
        mark("a.txt");
        // With a.txt marked, key 14 marks every file with the same extension. Holding it inverts
        // the marks, and key 15 clears them.
        Emu.tap(14);
        String[] marked = left.getSelectedEntries();
        Arrays.sort(marked);
        assertEquals(Arrays.asList(new String[] { "a.txt", "b.txt" }), Arrays.asList(marked));
        Emu.hold(14);
        assertEquals(Arrays.asList(new String[] { "c.java" }), Arrays.asList(left.getSelectedEntries()));
        Emu.tap(15);
        assertEquals(0, left.countSelected());
    }

    @Test
    public void showsPropertiesAndDetails() throws Exception {
        Emu.write(dir + "a.txt", "hello".getBytes());
        Emu.show(left, dir);
        left.selectByName("a.txt");
        // Key 2 shows a dialog that fire closes. Holding it instead opens a form whose details
        // include 5B(5) for the five bytes of "hello".
        Emu.tap(2);
        assertNotNull(FileManagerCanvas.dialog);
        Emu.tap(19);
        assertNull(FileManagerCanvas.dialog);
        Emu.hold(2);
        Form form = (Form) Emu.screen();
        assertEquals("a.txt", form.getTitle());
        assertTrue(((StringItem) form.get(1)).getText().indexOf("5B(5)") >= 0);
        Emu.command(1);
        Emu.shown(MainMidlet.canvas);
    }

    @Test
    public void bookmarksAFolderAndOpensIt() throws Exception {
        Emu.file(dir + "d").mkdirs();
        Emu.show(left, dir + "d/");
        // Key 16 opens the bookmark list. The folder added through its popup goes to the end of
        // both the list and AppConfig.historyList.
        Emu.tap(16);
        PagedListScreen list = (PagedListScreen) Emu.screen();
        list.onFireKey(17); // popup menu
        Emu.paint(list);
        list.onFireKey(2); // its second item: add this folder
        assertEquals(dir + "d/", list.getItem(list.getItemCount() - 1));
        assertEquals(dir + "d/", AppConfig.historyList.get(AppConfig.historyList.items.size() - 1));
        // The pane is moved away again, so opening the bookmark has to change its path back.
        Emu.show(left, dir);
        while (list.getIndex() != list.getItemCount() - 1) list.onKeyAction(11);
        list.onFireKey(19);
        assertEquals(dir + "d/", left.directoryPath);
        Emu.shown(MainMidlet.canvas);
    }

    @Test
    public void copiesMarkedFilesAndFolders() throws Exception {
        // Fixed seed, so the same quarter megabyte is written on every run and compared byte for
        // byte after the copy.
        byte[] big = new byte[250000];
        new Random(1).nextBytes(big);
        Emu.write(dir + "src/big.bin", big);
        Emu.write(dir + "src/sub/b.txt", "b".getBytes());
        Emu.write(dir + "src/rest.txt", "r".getBytes());
        Emu.file(dir + "dst").mkdirs();
        Emu.show(left, dir + "src/");
        Emu.show(right, dir + "dst/");
        mark("big.bin");
        mark("sub/");
        Emu.tap(5);
        // Action 5 waits for confirmation, and fire starts the copy.
        assertEquals(5, FileManagerCanvas.pendingAction);
        Emu.tap(19);
        exists(dir + "dst/sub/b.txt", true);
        exists(dir + "dst/big.bin", true);
        idle();
        assertTrue(Arrays.equals(big, java.nio.file.Files.readAllBytes(Emu.file(dir + "dst/big.bin").toPath())));
        // Only the marked entries are copied. The .mt_bak working file is gone once the copy ends,
        // and the source stays.
        assertFalse(Emu.file(dir + "dst/rest.txt").exists());
        assertFalse(Emu.file(dir + "dst/big.bin.mt_bak").exists());
        assertTrue(Emu.file(dir + "src/big.bin").exists());
    }

    @Test
    public void overwritePromptSkipsOrOverwrites() throws Exception {
        Emu.write(dir + "src/a.txt", "new".getBytes());
        Emu.write(dir + "dst/a.txt", "old".getBytes());
        Emu.show(left, dir + "src/");
        Emu.show(right, dir + "dst/");
        left.selectByName("a.txt");
        // The first pass answers 3 and keeps "old". The second answers 1 and writes "new". Action
        // 4 is the overwrite prompt.
        for (int answer = 3; answer >= 1; answer -= 2) {
            Emu.tap(5);
            Emu.tap(19);
            Emu.waitFor(new Emu.Check() { public boolean ok() { return FileManagerCanvas.pendingAction == 4; } });
            Emu.tap(7); // not an answer: the prompt stays
            assertEquals(4, FileManagerCanvas.pendingAction);
            Emu.tap(answer); // 3 skips this file, 1 overwrites it
            idle();
            assertEquals(answer == 3 ? "old" : "new", read(dir + "dst/a.txt"));
        }
    }

    @Test
    public void refusesCopyOrMoveOntoItselfAndCancels() throws Exception {
        Emu.write(dir + "a.txt", "a".getBytes());
        Emu.file(dir + "dst").mkdirs();
        Emu.show(left, dir);
        Emu.show(right, dir);
        left.selectByName("a.txt");
        // Keys 5 and 6 with both panes on the same folder each give a message and no dialog, and
        // fire dismisses it.
        for (int key = 5; key <= 6; key++) {
            Emu.tap(key);
            assertNotNull(FileManagerCanvas.message);
            assertNull(FileManagerCanvas.dialog);
            Emu.tap(19);
            assertNull(FileManagerCanvas.message);
        }
        Emu.show(right, dir + "dst/");
        Emu.tap(6);
        assertEquals(6, FileManagerCanvas.pendingAction);
        Emu.tap(8); // any key but fire or the left soft key cancels
        assertNull(FileManagerCanvas.dialog);
        // No event marks a cancelled task, so a short pause gives any task that started by mistake
        // time to change the disk before the checks.
        Thread.sleep(300);
        assertTrue(Emu.file(dir + "a.txt").exists());
        assertEquals(0, Emu.file(dir + "dst").list().length);
    }

    @Test
    public void cancelsARunningCopyWithKey0() throws Exception {
        // 30 MB of zeros keeps the copy running long enough for key 0 to stop it. The .mt_bak file
        // appearing shows the copy has begun.
        Emu.write(dir + "src/huge.bin", new byte[30000000]);
        Emu.file(dir + "dst").mkdirs();
        Emu.show(left, dir + "src/");
        Emu.show(right, dir + "dst/");
        left.selectByName("huge.bin");
        Emu.tap(5);
        Emu.tap(19);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.file(dir + "dst/huge.bin.mt_bak").exists(); } });
        Emu.tap(0);
        idle();
        // After the cancel, neither the partial file nor the finished name remains.
        exists(dir + "dst/huge.bin.mt_bak", false);
        assertFalse(Emu.file(dir + "dst/huge.bin").exists());
    }

    @Test
    public void movesFilesAndFolders() throws Exception {
        Emu.write(dir + "src/a.txt", "a".getBytes());
        Emu.write(dir + "src/sub/deep/b.txt", "b".getBytes());
        Emu.file(dir + "dst").mkdirs();
        Emu.show(left, dir + "src/");
        Emu.show(right, dir + "dst/");
        mark("a.txt");
        mark("sub/");
        Emu.tap(6);
        // Key 17 answers the prompt and the move goes ahead, as the checks below show.
        Emu.tap(17);
        exists(dir + "src/sub", false);
        idle();
        assertEquals("b", read(dir + "dst/sub/deep/b.txt"));
        assertEquals("a", read(dir + "dst/a.txt"));
        assertFalse(Emu.file(dir + "src/a.txt").exists());
        assertTrue(Arrays.asList(right.entries).contains("sub/"));
    }

    @Test
    public void deletesFilesAndFoldersAfterConfirm() throws Exception {
        Emu.write(dir + "a.txt", "a".getBytes());
        Emu.write(dir + "sub/deep/b.txt", "b".getBytes());
        Emu.write(dir + "keep.txt", "k".getBytes());
        Emu.show(left, dir);
        left.selectByName("a.txt");
        // Key 20 asks about the single entry under the cursor, and the following key 5 cancels it.
        Emu.tap(20);
        Emu.tap(5); // cancelled
        assertNull(FileManagerCanvas.dialog);
        Thread.sleep(300);
        assertTrue(Emu.file(dir + "a.txt").exists());
        mark("a.txt");
        mark("sub/");
        Emu.tap(8);
        // With entries marked, key 8 waits in action 3 for fire.
        assertEquals(3, FileManagerCanvas.pendingAction);
        Emu.tap(19);
        exists(dir + "sub", false);
        exists(dir + "a.txt", false);
        deleted();
        assertEquals(Arrays.asList(new String[] { "...", "keep.txt" }), Arrays.asList(left.entries));
    }

    @Test
    public void deletingFromTheLastPageLeavesTheCursorInTheShorterList() throws Exception {
        // One file more than visibleRowCount, plus "...", makes the listing longer than a page.
        for (int i = 0; i <= AppConfig.visibleRowCount; i++) Emu.write(dir + "f" + i + ".txt", "f".getBytes());
        Emu.show(left, dir);
        Emu.key(10); // up from the top: the last page
        assertTrue(left.scrollOffset > 0);
        Emu.hold(14); // every file marked
        Emu.tap(8);
        Emu.tap(19);
        exists(dir + "f0.txt", false);
        deleted();
        assertEquals(Arrays.asList(new String[] { "..." }), Arrays.asList(left.entries));
        // With only "..." left, the cursor and page move back onto it.
        assertEquals("...", left.getCurrentEntry());
    }

    @Test
    public void renamesOneEntryOrMarkedFilesByPattern() throws Exception {
        Emu.write(dir + "a.txt", "a".getBytes());
        Emu.write(dir + "c.txt", "c".getBytes());
        Emu.write(dir + "x1.txt", "1".getBytes());
        Emu.write(dir + "x2.txt", "2".getBytes());
        Emu.write(dir + "x2-2.txt", "taken".getBytes());
        Emu.show(left, dir);
        left.selectByName("a.txt");
        // Holding 6 on a single entry opens a rename form, and its command renames the file in
        // place.
        Emu.hold(6);
        Emu.field(0).setString("b.txt");
        Emu.command(0);
        assertEquals("a", read(dir + "b.txt"));
        assertFalse(Emu.file(dir + "a.txt").exists());
        assertEquals("b.txt", left.getCurrentEntry());
        Emu.hold(6);
        Emu.field(0).setString("c.txt"); // taken: refused with a message
        Emu.command(0);
        assertNotNull(FileManagerCanvas.message);
        assertEquals("a", read(dir + "b.txt"));
        Emu.tap(19);
        mark("x1.txt");
        mark("x2.txt");
        Emu.hold(6);
        // x1.txt becomes x1-2.txt, so the pattern keeps the name before the dot and the extension
        // around the added -2. x2.txt would become x2-2.txt, which exists.
        Emu.field(0).setString("[Q]-2.[H]");
        Emu.command(0);
        exists(dir + "x1-2.txt", true);
        // The task's report is the message that remains once no action is pending.
        Emu.waitFor(new Emu.Check() { public boolean ok() { return FileManagerCanvas.message != null && FileManagerCanvas.pendingAction == 0; } });
        assertEquals("taken", read(dir + "x2-2.txt")); // skipped and reported
        assertTrue(Emu.file(dir + "x2.txt").exists());
    }

    @Test
    public void createsNewFileOrFolder() throws Exception {
        Emu.file(dir).mkdirs();
        Emu.show(left, dir);
        // Key 7 opens the new-entry form. Choice 1 creates a folder instead of a file, and the
        // cursor lands on the new entry.
        Emu.tap(7);
        Emu.field(0).setString("n.txt");
        Emu.command(0);
        assertTrue(Emu.file(dir + "n.txt").isFile());
        assertEquals("n.txt", left.getCurrentEntry());
        Emu.tap(7);
        Emu.field(0).setString("nd");
        ((ChoiceGroup) ((Form) Emu.screen()).get(1)).setSelectedIndex(1, true);
        Emu.command(0);
        assertTrue(Emu.file(dir + "nd").isDirectory());
        assertEquals("nd/", left.getCurrentEntry());
        Emu.tap(7);
        Emu.field(0).setString("n.txt"); // exists: the error is shown
        Emu.command(0);
        assertNotNull(FileManagerCanvas.message);
    }

    @Test
    public void searchesByPatternAndShowsTheLastResults() throws Exception {
        Emu.write(dir + "a.txt", "a".getBytes());
        Emu.write(dir + "sub/B.TXT", "b".getBytes());
        Emu.write(dir + "sub/c.java", "c".getBytes());
        Emu.show(left, dir);
        Emu.tap(1); // main menu: File, then its second item, search
        Emu.key(13);
        Emu.key(11);
        Emu.key(19);
        // The pattern also matched sub/B.TXT, so matching ignores case and descends into
        // subfolders.
        Emu.field(0).setString("*.t?t");
        Emu.command(0);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return MainMidlet.display.getCurrent() instanceof FileBrowserScreen; } });
        // Results come in no fixed order, so they are sorted before comparing, and the cursor is
        // moved down only if B.TXT is second.
        FileBrowserScreen results = FileSearch.browserScreen;
        String[] found = results.items.toArray();
        Arrays.sort(found);
        assertEquals(Arrays.asList(new String[] { "a.txt", "sub/B.TXT" }), Arrays.asList(found));
        if (results.items.get(1).equals("sub/B.TXT")) results.onKeyAction(11);
        // Opening a result moves the left pane to its folder with the cursor on the file.
        results.onFireKey(19);
        assertEquals(dir + "sub/", left.directoryPath);
        assertEquals("B.TXT", left.getCurrentEntry());
        // Action 13 shows the last results again.
        MainMidlet.canvas.runMenuAction(13);
        Emu.shown(results);
        // Down held, then released.
        results.onHoldStart(11);
        results.onKeyRelease();
        // A repeat thread that starts only after the release, as this one does, ends at once.
        Thread late = new Thread(results);
        late.start();
        late.join(2000);
        assertFalse(late.isAlive());
    }
}
