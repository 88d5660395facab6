import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * File search (menu 12): asks for a name pattern, searches the active folder and its subfolders
 * and shows the matches in a FileBrowserScreen. The last result list stays in browserScreen, so
 * menu 13 can show it again; UnpackDialog fills the same slot with its class search.
 */
public final class FileSearch implements Runnable, CommandListener {
    /**
     * Each search replaces this before scanning starts, so menu 13 shows the newest list, even one
     * cut short by Back.
     */
    public static FileBrowserScreen browserScreen;
    private static String lastPattern = "*";
    private TextField patternField;
    private String pattern;
    private String dirPath;

    public FileSearch() {
        dirPath = FileManagerCanvas.activePanel().directoryPath;
        Form form = new Form(AppConfig.helpStrings[1]);
        // The field starts with the previous pattern, kept across searches in lastPattern.
        form.append(patternField = new TextField(AppConfig.helpStrings[86], lastPattern, 1000, TextField.ANY));
        form.addCommand(new Command(AppConfig.helpStrings[82], Command.SCREEN, 0));
        form.addCommand(new Command(AppConfig.helpStrings[83], Command.BACK, 1));
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Either command returns to the canvas. Only priority 0 with a non-empty field starts a
        // search.
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        if (command.getPriority() == 0 && patternField.size() > 0) {
            lastPattern = patternField.getString();
            // Names are lowercased too, so matching ignores case.
            pattern = lastPattern.toLowerCase();
            new Thread(this).start();
        }
    }

    public final void run() {
        FileManagerCanvas.pendingAction = 2;
        // Cleared so that an earlier Back does not stop this scan at once.
        FileManagerCanvas.backPressed = false;
        FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[62]);
        MainMidlet.canvas.repaint();
        browserScreen = new FileBrowserScreen(dirPath);
        scanDirectory(dirPath, "");
        FileManagerCanvas.message = null;
        FileManagerCanvas.pendingAction = 0;
        browserScreen.refreshThumb();
        MainMidlet.display.setCurrent(browserScreen);
    }

    /** Adds every file and folder below path whose name matches, relative to the search folder. */
    private void scanDirectory(String path, String relative) {
        try {
            Enumeration en;
            // As in the other scans, a one-character path stands for the file system roots.
            if (path.length() > 1) {
                FileConnection fc = ByteCodeWriter.openConnection(path);
                en = fc.list("*", true);
                fc.close();
            } else
                en = FileSystemRegistry.listRoots();
            while (en.hasMoreElements() && !FileManagerCanvas.backPressed) {
                String name = (String) en.nextElement();
                boolean folder = name.endsWith("/");
                // Folders match without their trailing slash, but they are listed with it.
                if (matches(pattern, 0, (folder ? name.substring(0, name.length() - 1) : name).toLowerCase(), 0))
                    browserScreen.addEntry(relative + name);
                if (folder) {
                    FileManagerCanvas.message.setText(AppConfig.helpStrings[69] + "\n" + path + name + "\n"
                            + AppConfig.helpStrings[67] + ":" + browserScreen.items.items.size() + "\n" + AppConfig.helpStrings[68]);
                    MainMidlet.canvas.repaint();
                    // The recursion goes as deep as the folders do. A folder that throws
                    // IOException ends its own listing, and the scan carries on in its parent.
                    scanDirectory(path + name, relative + name);
                }
            }
        } catch (IOException e) {
        }
    }

    /** '*' matches any run of characters, '?' any one character. */
    private static boolean matches(String p, int i, String s, int j) {
        for (; i < p.length(); i++, j++) {
            char c = p.charAt(i);
            if (c == '*') {
                // Tries the longest remainder first, shrinking it down to an empty match.
                for (int k = s.length(); k >= j; k--)
                    if (matches(p, i + 1, s, k)) return true;
                return false;
            }
            if (j >= s.length() || (c != '?' && c != s.charAt(j))) return false;
        }
        return j == s.length();
    }
}
