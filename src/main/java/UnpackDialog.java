/*
 * Shows a form for the selected archive or directory, then on a worker thread either extracts
 * matching class files from the archive into a sibling folder or collects matching class files
 * from a directory tree into a browser screen. A class file matches when ClassFilter accepts its
 * bytes against the filter strings typed by the user, either all of them or any, as chosen in the
 * form. AppConfig.gridMode sets which of two archive readers, ZipReader or ZipArchive, is tried
 * first and whether the other is tried on failure. Progress and results go through the shared
 * FileManagerCanvas.message panel and pendingAction flag.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Extracts the class files matching a filter from an archive, or lists them in a directory. */
final public class UnpackDialog implements Runnable, CommandListener {
    private Form form;
    private TextField pathField;
    private TextField excludeField;
    /**
     * The panel active when the dialog is built; its current entry picks the source, and it is
     * reloaded after extraction.
     */
    private FileBrowserModel browser = FileManagerCanvas.activePanel();
    private String[] filters;
    /**
     * Static, so the last filter text and match mode survive between dialogs and refill the next
     * form.
     */
    private static String excludeText;
    /**
     * Built in commandAction from the shown path; only the extract paths use it.
     */
    private String outputPath;
    private ChoiceGroup modeChoice;
    /**
     * Index of the chosen rule: 0 requires every filter to accept, 1 any of them; starts at 1.
     */
    private static int mode = 1;
    /**
     * True when the selected entry does not end with a slash, that is, it is a file rather than a
     * directory.
     */
    private boolean isSingleFile;

    /**
     * For a file whose extension fails archiveFilter, shows a message and returns before any form
     * field is created; otherwise builds and shows the form.
     */
    public UnpackDialog() {
        isSingleFile = !browser.getCurrentEntry().endsWith("/");

        if (isSingleFile && !AppConfig.archiveFilter.matches(ByteCodeWriter.getExtension(browser.getCurrentEntry().toLowerCase()))) {
            FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[52]);
            MainMidlet.canvas.repaint();
            FileManagerCanvas.pendingAction = 0;
            return;
        }
        form = new Form(AppConfig.helpStrings[3]);
        pathField = new TextField(AppConfig.helpStrings[53], browser.directoryPath + browser.getCurrentEntry(), 2500, TextField.UNEDITABLE);
        form.append(pathField);
        excludeField = new TextField(AppConfig.helpStrings[54], excludeText, 2500, TextField.ANY);
        form.append(excludeField);
        String[] c = { AppConfig.helpStrings[55], AppConfig.helpStrings[56] };
        modeChoice = new ChoiceGroup(AppConfig.helpStrings[57], ChoiceGroup.EXCLUSIVE, c, null);
        modeChoice.setSelectedIndex(mode, true);
        form.append(modeChoice);
        form.append(AppConfig.helpStrings[58]);
        if (!isSingleFile) form.append("\n" + AppConfig.helpStrings[59]);
        // The two commands are later told apart only by priority: 2 goes back, 1 starts the work.
        form.addCommand(new Command(AppConfig.helpStrings[60], Command.BACK, 2));
        form.addCommand(new Command(AppConfig.helpStrings[61], Command.OK, 1));
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    /**
     * Any command first returns to the canvas. Work starts only for priority 1 with a nonempty
     * filter field; the text is split on the separator "&%&" into the filter list.
     */
    public final void commandAction(Command c, Displayable d) {
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        if (c.getPriority() == 1 && excludeField.size() > 0) {
            excludeText = excludeField.getString();
            filters = (new StringList(excludeField.getString(), "&%&")).toArray();
            mode = ((modeChoice.isSelected(0)) ? 0 : 1);
            // Drops the last four characters and appends "_unpack/", e.g. /c/app.jar becomes
            // /c/app_unpack/.
            outputPath = pathField.getString().substring(0, pathField.size() - 4) + "_unpack/";
            new Thread(this).start();
        }
    }

    /**
     * Runs on its own thread. The repaint, serviceRepaints and a 100 ms pause let the canvas
     * redraw before the progress panel is installed.
     */
    public final void run() {
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {}

        FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[62]);
        FileManagerCanvas.pendingAction = 2;
        MainMidlet.canvas.repaint();

        // Directory mode: a fresh FileBrowserScreen collects matches while scanDirectory walks the
        // tree; backPressed is cleared so the user can stop the walk.
        if (!isSingleFile) {

            FileSearch.browserScreen = null;
            FileSearch.browserScreen = new FileBrowserScreen(pathField.getString());
            FileManagerCanvas.pendingAction = 2;
            FileManagerCanvas.backPressed = false;
            FileManagerCanvas.message.setText(AppConfig.helpStrings[69] +
                "\n" + pathField.getString() + "\n" + AppConfig.helpStrings[68]);
            scanDirectory(pathField.getString(), "");
            FileManagerCanvas.message = null;
            FileSearch.browserScreen.refreshThumb();
            MainMidlet.display.setCurrent(FileSearch.browserScreen);
            return;
        }

        // gridMode 0 tries ZipReader then ZipArchive, 2 uses ZipReader only and shows its error,
        // and any other value starts with ZipArchive.
        if (AppConfig.gridMode == 0 || AppConfig.gridMode == 2)
            try {
                unpackZip();
                return;
            } catch (IOException ex) {
                if (AppConfig.gridMode == 0) {
                    unpackJar();
                    return;
                }
                FileManagerCanvas.message = new TextPanel(ex.toString(), true);
                FileManagerCanvas.pendingAction = 0;
                MainMidlet.canvas.repaint();
                return;
            }
        unpackJar();
    }

    /**
     * Extracts through ZipArchive. If opening fails and gridMode is 0 it falls back to unpackZip,
     * reporting both errors if that fails too; a later failure releases the archive before
     * reporting.
     */
    private void unpackJar() {
        ZipArchive curJar;
        try {
            curJar  = new ZipArchive("file://" + pathField.getString());
        } catch (IOException ex) {
            if (AppConfig.gridMode == 0)
                try {
                    unpackZip();
                    return;
                } catch (IOException ex1) {
                    FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[49] + "(Ferro)\n" + ex.toString() + "\n" + ex1.toString(), true);
                    FileManagerCanvas.pendingAction = 0;
                    MainMidlet.canvas.repaint();
                    return;
                }
            FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[49] + "(Ferro)\n" + ex.toString(), true);
            FileManagerCanvas.pendingAction = 0;
            MainMidlet.canvas.repaint();
            return;
        }
        try {
            ByteCodeWriter.makeDirectories(outputPath);
        } catch (IOException ex) {
            FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[63] + ":\n" + ex.toString(), true);
            FileManagerCanvas.pendingAction = 0;
            MainMidlet.canvas.repaint();
            curJar.release();
            return;
        }

        Vector entries = curJar.entries;
        byte[] data;
        int matchCount = 0;
        if (entries != null)
            for (int i = ((entries.elementAt(0) == curJar) ? 1 : 0); i < entries.size(); i++) {
                PathText e = (PathText)entries.elementAt(i);
                FileManagerCanvas.message.setText(AppConfig.helpStrings[64] + ":\n"+ e.path);
                MainMidlet.canvas.repaint();
                try {
                    // Only class files whose path has no ".." segment are read, since the entry
                    // path is appended to outputPath.
                    if (e.path.toLowerCase().endsWith(".class") && isRelativeEntry(e.path))
                        if (matches(data = curJar.readEntryData(e))) {
                            FileManagerCanvas.message.setText(AppConfig.helpStrings[65] + ":\n" + e.path);
                            MainMidlet.canvas.repaint();
                            createDirs(outputPath, ByteCodeWriter.getParentPath(e.path));
                            ByteCodeWriter.writeAllBytes(outputPath + e.path, data);
                            matchCount++;
                        }
                } catch (Throwable ex) {
                    FileManagerCanvas.message = new TextPanel("Ferro:\n" + ex.toString(), true);
                    FileManagerCanvas.pendingAction = 0;
                    MainMidlet.canvas.repaint();
                    curJar.release();
                    return;
                }

            }
        curJar.release();
        // Fresh 200-slot listing caches make the browser reread directories so the new folder
        // appears and can be selected.
        FileBrowserModel.listingCache  = new String[200][];
        FileBrowserModel.cachedPaths = new String[200];
        browser.reload();
        browser.selectByName(ByteCodeWriter.getFileName(outputPath));
        FileManagerCanvas.message.setText(AppConfig.helpStrings[181] + matchCount + AppConfig.helpStrings[44]);
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.canvas.repaint();
    }

    /**
     * Streams entries through ZipReader in order, reading data only for class files that pass the
     * path check. Every failure is rethrown as an IOException, after closing the reader once it is
     * open, so run can fall back or show the text.
     */
    private void unpackZip() throws IOException {
        ZipReader zr;
        try {
            zr = new ZipReader("file://" + pathField.getString());
        } catch (Exception ex) {
            throw new IOException(AppConfig.helpStrings[49] + "(ZipMe)\n" + ex.toString());
        }
        try {
            ByteCodeWriter.makeDirectories(outputPath);
        } catch (IOException ex) {
            zr.close();
            throw new IOException(AppConfig.helpStrings[63] + ":\n" + ex.toString());
        }
        int matchCount = 0;
        FileEntry e;
        try {
            while ((e = zr.nextEntry()) != null) {
                FileManagerCanvas.message.setText(AppConfig.helpStrings[64] + ":\n"+ e.path);
                MainMidlet.canvas.repaint();
                if(e.path.toLowerCase().endsWith(".class") && isRelativeEntry(e.path)) {
                byte[] data = zr.readData();
                if(matches(data)) {
                FileManagerCanvas.message.setText(AppConfig.helpStrings[65] + ":\n"+ e.path);
                MainMidlet.canvas.repaint();
                createDirs(outputPath, ByteCodeWriter.getParentPath(e.path));
                ByteCodeWriter.writeAllBytes(outputPath + e.path, data);
                matchCount ++;
                }
                }
            }
        } catch (Throwable ex) {
            zr.close();
            throw new IOException("ZipMe:\n" + ex.toString());
        }
        zr.close();
        FileBrowserModel.listingCache  = new String[200][];
        FileBrowserModel.cachedPaths = new String[200];
        browser.reload();
        browser.selectByName(ByteCodeWriter.getFileName(outputPath));
        FileManagerCanvas.message.setText(AppConfig.helpStrings[181] + matchCount + AppConfig.helpStrings[44]);
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.canvas.repaint();
    }

    /**
     * Treats both slash kinds as separators and rejects any segment equal to "..". The loop runs
     * until start passes the length, so the last segment is checked too: "a/../b.class" fails on
     * its second segment while "a..b/c.class" passes.
     */
    private static boolean isRelativeEntry(String path) {
        String p = path.replace('\\', '/');
        int start = 0;
        while (start <= p.length()) {
            int end = p.indexOf('/', start);
            if (end < 0) end = p.length();
            if (p.substring(start, end).equals("..")) return false;
            start = end + 1;
        }
        return true;
    }

    /**
     * Creates each ancestor of fileParent under the prefix one level at a time, e.g. parent "a/b/"
     * makes prefix+"a/" then prefix+"a/b/"; an empty parent makes nothing.
     */
    private static void createDirs(String outputPathPrefix, String fileParent) throws IOException {
        if (fileParent.length() == 0) return;
        if (fileParent.endsWith("/"))
            fileParent = fileParent.substring(0, fileParent.length() - 1);
        StringList parts = new StringList(fileParent, "/");
        String curpath = "";
        for (int i = 0; i < parts.items.size(); i++) {
            curpath = curpath + parts.get(i) + "/";
            ByteCodeWriter.makeDirectories(outputPathPrefix + curpath);
            System.out.print(outputPathPrefix + curpath + "\n");
        }
    }

    /**
     * Reads the static mode, so it follows the last confirmed choice: 0 needs acceptAll to pass,
     * any other value acceptAny.
     */
    private boolean matches(byte[] data) {
        return (mode == 0) ?
            ClassFilter.acceptAll(data, filters) :
            ClassFilter.acceptAny(data, filters);
    }

    /**
     * Recursive walk where pathPrefix is the absolute directory and curLevel the path relative to
     * the starting folder, the form used for names added to the browser. A prefix of one character
     * or less lists the file system roots instead. An error while listing abandons only that
     * directory and returns to its parent.
     */
    private void scanDirectory(String pathPrefix, String curLevel) {
        try {
            if (FileManagerCanvas.backPressed) return;
            Enumeration en;
            if (pathPrefix.length() > 1) {
                FileConnection conn = ByteCodeWriter.openConnection(pathPrefix);
                // The listing, which includes hidden entries, is taken before the connection is
                // closed, and the finally closes it even if listing fails.
                try {
                    en = conn.list("*", true);
                } finally {
                    conn.close();
                }
            } else
                en = FileSystemRegistry.listRoots();
            while (en.hasMoreElements()) {
                String fileName = (String)en.nextElement();
                if (fileName.endsWith("/")) {
                    if (FileManagerCanvas.backPressed) return;
                    FileManagerCanvas.message.setText(AppConfig.helpStrings[69] +
                        "\n" + pathPrefix + fileName + "\n" +
                        AppConfig.helpStrings[67] + ":" + FileSearch.browserScreen.items.items.size() +
                        "\n" + AppConfig.helpStrings[68]);
                    MainMidlet.canvas.repaint();
                    scanDirectory(pathPrefix + fileName, curLevel + fileName);
                } else {
                    String fname = curLevel + fileName;
                    try {
                        FileManagerCanvas.message.setText(AppConfig.helpStrings[66] + "\n" + fname + "\n" + AppConfig.helpStrings[67] + ":" + FileSearch.browserScreen.items.items.size() + "\n" + AppConfig.helpStrings[68]);
                        MainMidlet.canvas.repaint();
                        // Each candidate is read in full from the start folder plus its relative
                        // name; an unreadable file is skipped without stopping the walk.
                        if (fname.length() > 0 &&
                            fname.toLowerCase().endsWith(".class") &&
                            matches(ByteCodeWriter.readAllBytes(pathField.getString() + fname)))
                        {
                            FileSearch.browserScreen.addEntry(fname);
                        }
                    } catch (IOException ex) {}
                    // backPressed is checked before each subdirectory and after each file, so a
                    // back press stops the walk at every level.
                    if (FileManagerCanvas.backPressed) return;
                }
            }
        } catch (IOException ex) {}
    }
}
