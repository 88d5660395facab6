/*
 * Runs a two-pane file manager on a full-screen canvas: two FileBrowserModel panels share the
 * screen, and leftPaneFirst picks which one is active. Key events arrive through onFireKey,
 * onHoldStart, onKeyAction and onKeyRelease, and the static fields inMenu, dialog, message and
 * pendingAction decide how each key is read. While a dialog or message is open, the next press is
 * an answer handled by the pendingAction code instead of a command. A panel whose provider is
 * non-null is browsing inside an archive and uses its own key table. Held navigation keys start a
 * repeat thread (run) that is stopped by bumping frameCounter, and paintKeys redraws either the
 * message, only the active panel or menu, or the whole screen.
 */
import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

/**
 * 主画布：双栏文件管理界面的绘制、菜单动作与按键分发。
 */
public final class FileManagerCanvas extends BaseCanvas implements Runnable {
    
    // 静态字段
    private static int frameCounter = 0;
    /**
     * Holds the frameCounter value claimed by the newest hold that started a repeat thread; run
     * copies it and keeps looping only while frameCounter still equals that copy.
     */
    private static int heldFrame;
    /**
     * Key code replayed by the repeat thread on each step; onKeyRelease sets it to -1.
     */
    private static int lastKey;
    /**
     * Left pane, built with true in the constructor; rightPanel below is built with false.
     */
    public static FileBrowserModel leftPanel;
    public static FileBrowserModel rightPanel;
    /**
     * True while the left panel is active. Key 18 flips it, and it also picks the dialog side in
     * layoutDialog and the menu x in paintKeys.
     */
    public static boolean leftPaneFirst = true;
    /**
     * When false, paintKeys redraws only the active panel or the menu over what is already on
     * screen, instead of the header, both panels and overlays.
     */
    public static boolean fullRepaint = true;
    /**
     * Set by keys 1 or 17. While true, onFireKey ignores presses, and only held keys 10 to 13
     * reach the menu, through the repeat thread.
     */
    public static boolean inMenu = false;
    /**
     * One-shot flag; whichever of onFireKey or onHoldStart runs first clears it and drops that
     * event.
     */
    public static boolean skipNextKey = false;
    /**
     * Set only when pendingAction is 2 and key 0 arrives while a dialog or message is open.
     */
    public static boolean backPressed;
    /**
     * Open popup. While it or message is non-null, presses go to the pendingAction switch instead
     * of the command table.
     */
    public static Tooltip dialog = null;
    private static boolean arrowOnTop;
    /**
     * Popup position: index 0 is x and index 1 is y, both filled by layoutDialog and read by
     * paintKeys.
     */
    private static int[] dialogPos = new int[2];
    public static MainMenuScreen menu;
    /**
     * Full-screen text panel. While non-null, paintKeys draws only this panel.
     */
    public static TextPanel message;
    /**
     * Says how the next key answers an open dialog or message. In plain mode: 0 closes, 1 loads a
     * bundle, 2 flags back, 3 deletes, 4 sets the FileCopier mode, 5 and 6 copy. In archive mode:
     * 7 extracts or copies, 8 deletes. In both modes: 9 is the memory screen and 10 calls
     * showNotice.
     */
    public static int pendingAction = 0;

    /**
     * Milliseconds at construction and at each key release.
     */
    long lastTick;

    /**
     * Full-screen mode is switched on before getWidth and getHeight are read, so the stored sizes
     * cover the whole screen.
     */
    public FileManagerCanvas() {
        setFullScreenMode(true);
        // screenWidth holds the full screen width and halfWidth half of it, the x of the pane
        // divider. screenHeight holds the full height and halfHeight half of it, which
        // layoutDialog uses as the middle of the screen.
        AppConfig.halfWidth = (AppConfig.screenWidth = getWidth()) / 2;
        AppConfig.halfHeight = (AppConfig.screenHeight = getHeight()) / 2;
        // Progress steps 4 to 8 mark the startup stages done in this constructor.
        Progress.step(4);
        // 菜单项
        MenuItem[] menuFile = {
            new MenuItem(AppConfig.helpStrings[0], 11),
            new MenuItem(AppConfig.helpStrings[1], 12),
            new MenuItem(AppConfig.helpStrings[2], 13),
        };
        // Each leaf id here and in the arrays below is a case in runMenuAction. The hundreds and
        // tens digits follow the path in the tree, for example 32x for font sizes under settings
        // item 3.
        MenuItem[] menuTasks = {
            new MenuItem(AppConfig.helpStrings[3], 21),
            new MenuItem(AppConfig.helpStrings[5], 22),
            new MenuItem(AppConfig.helpStrings[6], 23),
            new MenuItem(AppConfig.helpStrings[7], 25),
            new MenuItem(AppConfig.helpStrings[226], 26),
        };
        MenuItem[] menuFontSize = {
            new MenuItem(AppConfig.helpStrings[8], 321),
            new MenuItem(AppConfig.helpStrings[9], 322),
            new MenuItem(AppConfig.helpStrings[10], 323),
        };
        // The order matters: index 0, 1 and 2 match AppConfig.gridMode and the index passed to
        // select in cases 331 to 333.
        MenuItem[] menuZipReader = {
            new MenuItem(AppConfig.helpStrings[11], 331),
            new MenuItem("Kestrel", 332),
            new MenuItem("ZipMe", 333),
        };
        // Indexes 0 to 3 match AppConfig.wrapMode and the select calls in cases 351 to 354.
        MenuItem[] menuSort = {
            new MenuItem(AppConfig.helpStrings[12], 351),
            new MenuItem(AppConfig.helpStrings[13], 352),
            new MenuItem(AppConfig.helpStrings[14], 353),
            new MenuItem(AppConfig.helpStrings[227], 354),
        };
        MenuItem[] menuSkin = {
            new MenuItem(AppConfig.helpStrings[15], 311),
            new MenuItem(AppConfig.helpStrings[16], 312),
            new MenuItem(AppConfig.helpStrings[17], 313),
            new MenuItem(AppConfig.helpStrings[18], 314),
        };
        // runMenuAction reaches these by position: children[0] is the skin list, [2] the zip
        // reader list and [3] the sort list. Reordering this array breaks those lookups.
        MenuItem[] menuSettings = {
            new MenuItem(AppConfig.helpStrings[19], menuSkin),
            new MenuItem(AppConfig.helpStrings[20], menuFontSize),
            new MenuItem(AppConfig.helpStrings[21], menuZipReader),
            new MenuItem(AppConfig.helpStrings[23], menuSort),
            new MenuItem(AppConfig.helpStrings[22], 34),
            new MenuItem(AppConfig.helpStrings[24], 36),
        };
        // runMenuAction uses menu.items[2] as the settings submenu, so that entry must stay third.
        MenuItem[] topMenu = {
            new MenuItem(AppConfig.helpStrings[25], menuFile),
            new MenuItem(AppConfig.helpStrings[26], menuTasks),
            new MenuItem(AppConfig.helpStrings[27], menuSettings),
            new MenuItem(AppConfig.helpStrings[28], 4),
            new MenuItem(AppConfig.helpStrings[29], 5),
            new MenuItem(AppConfig.helpStrings[30], 6),
            new MenuItem(AppConfig.helpStrings[31], 7),
        };
        menu = new MainMenuScreen(topMenu);
        Progress.step(5);
        leftPanel = new FileBrowserModel(true);
        rightPanel = new FileBrowserModel(false);
        Progress.step(6);
        // Saved settings are loaded after both panels exist and before either reads its first
        // listing.
        AppConfig.loadSettings();
        Progress.step(7);
        leftPanel.reload();
        rightPanel.reload();
        Progress.step(8);
        lastTick = System.currentTimeMillis();
        // Hands this canvas to StartupTask on a separate thread, so the constructor returns
        // without waiting for it.
        new Thread(new StartupTask(this)).start();
    }

    /**
     * Returns the panel that takes keys: leftPanel while leftPaneFirst is true, otherwise
     * rightPanel. inactivePanel returns the other one.
     */
    public static FileBrowserModel activePanel() {
        if (leftPaneFirst) {
            return leftPanel;
        } else {
            return rightPanel;
        }
    }

    public static FileBrowserModel inactivePanel() {
        if (leftPaneFirst) {
            return rightPanel;
        } else {
            return leftPanel;
        }
    }

    /**
     * Places the popup next to the cursor row. Y is the cursor row plus 4 px plus 1.5 lines; with
     * lineHeight 12 and cursor 3 that is 36 + 4 + 18 = 58. X is the entry text width, kept at
     * least a quarter of a pane plus 2 and at most two thirds of a pane. arrowOnTop is true when
     * the row is in the top half of the screen.
     */
    private static void layoutDialog() {
        String name = activePanel().getCurrentEntry();
        dialogPos[1] = activePanel().cursor * AppConfig.lineHeight + 4 + (AppConfig.lineHeight * 3) / 2;
        arrowOnTop = AppConfig.halfHeight > dialogPos[1];
        // With halfWidth 120, x is kept between 120/4+2 = 32 and 240/3 = 80, so a 50 px name gives
        // x = 50 and a 100 px name gives x = 80.
        int x = Math.min(Math.max(DrawUtils.stringWidth(name), AppConfig.halfWidth / 4 + 2), (AppConfig.halfWidth << 1) / 3);
        if (leftPaneFirst) {
            dialogPos[0] = x;
        } else {
            // For the right pane the same x is offset by the divider. For example, 120 + 50 = 170,
            // and 170 + 30 stays inside a 240 px screen, so the position is kept.
            dialogPos[0] = AppConfig.halfWidth + x;
            if (!leftPaneFirst && dialogPos[0] + AppConfig.halfWidth / 4 > AppConfig.screenWidth - 2) {
                 dialogPos[0] = (AppConfig.screenWidth << 1) / 3 + 2;
            }
        }
    }

    /**
     * Reads total and free heap from Runtime and shows each as a formatted size plus the exact
     * byte count. Setting pendingAction 9 makes the next press either free caches and call this
     * method again (key 19), or close the message.
     */
    public final void showMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        message = new TextPanel(
            AppConfig.helpStrings[32] + "：\n" + 
            ByteCodeWriter.formatSize(total) + "(" + total + ")\n" + 
            AppConfig.helpStrings[33] + "：\n" + 
            ByteCodeWriter.formatSize(free) + "(" + free + ")\n[" + AppConfig.helpStrings[34] + "]"
        );
        pendingAction = 9;
        repaint();
    }

    /**
     * Handles one repeat step. In the menu it forwards the key to the menu. Otherwise it moves the
     * cursor only when no dialog or message is open. fullRepaint is cleared so paintKeys repaints
     * just the active panel instead of the full screen; keys other than 0 and 10 to 13 leave it
     * set to true.
     */
    protected final void onKeyAction(int keyCode) {
        if (inMenu) {
            menu.handleKey(keyCode);
            repaint();
            return;
        }
        // Set before the dialog check, so when a dialog or message is open nothing is repainted
        // here, but the next paint is a full one.
        fullRepaint = true;
        if (dialog == null && message == null) {
            switch (keyCode) {
                case 0:
                    // Key 0 while repeating sends action 0 to the panel, the same code as the
                    // first press.
                    activePanel().handleAction(0);
                    fullRepaint = false;
                    break;
                case 10:
                    activePanel().moveUp();
                    fullRepaint = false;
                    break;
                case 11:
                    activePanel().moveDown();
                    fullRepaint = false;
                    break;
                case 12:
                    activePanel().pageUp();
                    fullRepaint = false;
                    break;
                case 13:
                    activePanel().pageDown();
                    fullRepaint = false;
                    break;
                // Other keys neither act nor repaint.
                default:
                    return;
            }
            repaint();
            return;
        }
    }

    /**
     * Sizes under 1024 are shown as bare bytes, so 512 gives "512B". Larger sizes show the
     * ByteCodeWriter format followed by the exact count, so 2048 gives that text plus "(2048)".
     */
    private static String formatSize(int size) {
        if (size < 1024) {
            return String.valueOf(size) + "B";
        }
        String fb = ByteCodeWriter.formatSize(size);
        return fb + "(" + size + ")";
    }

    /**
     * Handles a key press. Menu navigation is not done here, a pending skip is consumed first, and
     * then one of two tables is used, depending on whether the active panel is inside an archive.
     */
    protected final void onFireKey(int keyCode) {
        if (inMenu) {
            return;
        }
        if (skipNextKey) {
            skipNextKey = false;
            return;
        }
        // Archive mode: the active panel lists entries of an opened zip through provider.
        if (activePanel().provider != null) {
            // A press while a popup or message is shown is an answer; codes not listed leave it
            // open and only repaint.
            if (dialog != null || message != null) {
                switch (pendingAction) {
                    case 0:
                        dialog = null;
                        message = null;
                        break;
                    case 2:
                        if (keyCode == 0) {
                            backPressed = true;
                        }
                        break;
                    case 7:
                        // Only keys 19 or 17 confirm. Extraction goes through UnpackTask when the
                        // other panel is a plain directory, and through ArchiveToArchiveTask when
                        // it is inside an archive.
                        if (keyCode != 19 && keyCode != 17) {
                            dialog = null;
                            break;
                        }
                        if (inactivePanel().provider == null) {
                            new UnpackTask();
                            break;
                        }
                        new ArchiveToArchiveTask();
                        break;
                    case 8:
                        // Keys 19 or 17 confirm deleting the chosen archive entries with
                        // DeleteTask; any other key closes the popup.
                        if (keyCode != 19 && keyCode != 17) {
                            dialog = null;
                            break;
                        }
                        new DeleteTask();
                        break;
                    case 9:
                        message = null;
                        // Key 19 on the memory screen drops the listing cache and cached paths,
                        // replaces them with empty 200-slot arrays, clears FileSearch.browserScreen and runs
                        // System.gc, then shows the memory figures again so the effect of freeing
                        // can be seen.
                        if (keyCode == 19) {
                            // 释放缓存后重新显示内存信息
                            FileBrowserModel.listingCache = null;
                            FileBrowserModel.listingCache = new String[200][];
                            FileBrowserModel.cachedPaths = null;
                            FileBrowserModel.cachedPaths = new String[200];
                            FileSearch.browserScreen = null;
                            System.gc();
                            showMemoryInfo();
                            return;
                        }
                        fullRepaint = true;
                        repaint();
                        return;
                    case 10:
                        AppConfig.showNotice();
                        return;
                    default:
                        break;
                }
                repaint();
                return;
            }
            // Remembered before dispatch, so the repeat thread and later code see the latest
            // pressed key.
            lastKey = keyCode;
            switch (keyCode) {
                case 1:
                case 17:
                    // fullRepaint false makes paintKeys draw only the menu on top of the current
                    // screen.
                    inMenu = true;
                    fullRepaint = false;
                    break;
                case 2: {
                    // The info popup lists the entry name and its archive location. For files
                    // (names not ending in "/") it adds the stored size and compressed size,
                    // looked up by providerPath + entry.
                    FileBrowserModel panel = activePanel();
                    StringBuffer info = new StringBuffer(panel.getCurrentEntry() + "\n" + 
                                                         panel.providerRoot + "/" + panel.providerPath);
                    if (!panel.getCurrentEntry().endsWith("/")) {
                        info.append("\n")
                            .append(formatSize(panel.provider.sizeOf(panel.providerPath + panel.getCurrentEntry())))
                            .append("\n").append(AppConfig.helpStrings[149]).append("\n")
                            .append(formatSize(panel.provider.compressedSizeOf(panel.providerPath + panel.getCurrentEntry())));
                    }
                    // layoutDialog must run before the Tooltip is built, because it sets
                    // arrowOnTop, which the constructor takes.
                    layoutDialog();
                    dialog = new Tooltip(info.toString(), leftPaneFirst, arrowOnTop);
                    pendingAction = 0;
                    break;
                }
                case 4: {
                    String entry = activePanel().getCurrentEntry();
                    // Entries ending in "/" and the "..." entry are skipped, so only files open in
                    // ScreenCallback.
                    if (!(entry.endsWith("/") || entry.equals("...")))
                        new ScreenCallback();
                    break;
                }
                case 5: {
                    // Since && binds tighter than ||, this refuses when the other panel is in an
                    // archive with the same directory and archive name, or when the other panel's
                    // directoryPath is one character long, whatever its mode.
                    if (inactivePanel().provider != null &&
                        (leftPanel.directoryPath + leftPanel.providerRoot).equals(rightPanel.directoryPath + rightPanel.providerRoot) ||
                         inactivePanel().directoryPath.length() == 1) {
                        message = new TextPanel(AppConfig.helpStrings[39]);
                        pendingAction = 0;
                        break;
                    }
                    // No marked entries and the cursor on "..." means there is nothing to act on,
                    // so no popup opens.
                    if (activePanel().countSelected() == 0 && activePanel().getCurrentEntry().equals("...")) {
                        break;
                    }
                    pendingAction = 7;
                    layoutDialog();
                    FileBrowserModel target = inactivePanel();
                    // The count shown is max(selected, 1), so with nothing marked it reads 1, for
                    // the entry under the cursor. The target is shown as archive root/path or as a
                    // plain directory.
                    if (target.provider != null) {
                        dialog = new Tooltip(AppConfig.helpStrings[40] + 
                                Math.max(activePanel().countSelected(), 1) + 
                                AppConfig.helpStrings[42] + "\n" + target.providerRoot + "/" + 
                                target.providerPath + "\n[ask]", leftPaneFirst, arrowOnTop, true);
                        break;
                    }
                    dialog = new Tooltip(AppConfig.helpStrings[41] + 
                            Math.max(activePanel().countSelected(), 1) + 
                            AppConfig.helpStrings[42] + "\n" + target.directoryPath + 
                            "\n[ask]", leftPaneFirst, arrowOnTop, true);
                    break;
                }
                case 8:
                case 20:
                    // Delete inside an archive asks first; the answer is handled by code 8 above.
                    if (activePanel().countSelected() == 0 && activePanel().getCurrentEntry().equals("...")) {
                        break;
                    }
                    pendingAction = 8;
                    layoutDialog();
                    dialog = new Tooltip(AppConfig.helpStrings[43] + 
                            Math.max(activePanel().countSelected(), 1) + 
                            AppConfig.helpStrings[44] + "\n[ask]", leftPaneFirst, arrowOnTop, true);
                    break;
                case 14:
                    activePanel().handleAction(1);
                    break;
                case 15:
                    activePanel().handleAction(3);
                    break;
                case 16:
                    new BookmarkList();
                    break;
                case 18:
                    // Only the pane roles swap. Both panels keep their own cursor and contents.
                    leftPaneFirst = !leftPaneFirst;
                    break;
                case 19: {
                    FileBrowserModel panel = activePanel();
                    // The name is lowercased before its extension is taken, so ".TXT" and ".txt"
                    // test the same. Text is checked before images, and anything else is entered.
                    String name = panel.getCurrentEntry().toLowerCase();
                    if (AppConfig.textFilter.matches(ByteCodeWriter.getExtension(name))) {
                        new ScreenCallback();
                        break;
                    }
                    if (AppConfig.imageFilter.matches(ByteCodeWriter.getExtension(name))) {
                        new MediaViewer();
                        break;
                    }
                    panel.enterSelected();
                    break;
                }
                default:
                    return;
            }
            repaint();
            return;
        }

        // Plain directory mode: same command layout, but actions work on the file system through
        // FileConnection.
        if (dialog == null && message == null) {
            lastKey = keyCode;
            switch (keyCode) {
                case 1:
                case 17:
                    inMenu = true;
                    fullRepaint = false;
                    break;
                case 2: {
                    String entry = activePanel().getCurrentEntry();
                    if (!entry.equals("...")) {
                        layoutDialog();
                        // Any IOException from opening or querying the file turns into an error
                        // popup instead of the info text.
                        try {
                            String parent = activePanel().directoryPath;
                            StringBuffer info = new StringBuffer(entry);
                            info.append("\n").append(parent).append("\n");

                            FileConnection fc = ByteCodeWriter.openConnection(parent + entry);
                            // The finally block closes the connection even when a query throws,
                            // before the catch below builds the error popup.
                            try {
                                info.append(AppConfig.helpStrings[35]).append(fc.canRead() ? "O" : "X");
                                info.append(" " + AppConfig.helpStrings[36]).append(fc.canWrite() ? "O" : "X");
                                info.append(" " + AppConfig.helpStrings[37]).append(fc.isHidden() ? "O" : "X");

                                // Names ending in "/" are directories, sized with
                                // directorySize(true), which counts subdirectories too; files use
                                // fileSize.
                                long size = entry.endsWith("/") ? fc.directorySize(true) : fc.fileSize();

                                info.append("\n").append(ByteCodeWriter.formatSize(size)).append("(" + size + ")");
                            } finally {
                                fc.close();
                            }

                            dialog = new Tooltip(info.toString(), leftPaneFirst, arrowOnTop);
                        } catch (IOException e) {
                            dialog = new Tooltip(AppConfig.helpStrings[38] + "：" + e.toString(), leftPaneFirst, arrowOnTop);
                        }
                        // Code 0 makes the next press simply close the info popup.
                        pendingAction = 0;
                    }
                    break;
                }
                case 3:
                    // A ".class" entry or any marked entries start RunClassTask on a new thread.
                    // Otherwise only an archive extension does anything, by opening UnpackDialog.
                    if (!activePanel().getCurrentEntry().toLowerCase().endsWith(".class") &&
                        activePanel().countSelected() <= 0) {
                        if (AppConfig.archiveFilter.matches(ByteCodeWriter.getExtension(activePanel().getCurrentEntry().toLowerCase()))) {
                            new UnpackDialog();
                        }
                        break;
                    }
                    new Thread(new RunClassTask()).start();
                    break;
                case 4: {
                    String entry = activePanel().getCurrentEntry();
                    if (!(entry.endsWith("/") || entry.equals("...")))
                        new ScreenCallback();
                    break;
                }
                case 5:
                    // Unlike the archive-mode check, this refuses only when the other panel is not
                    // in an archive and either both directories match or the other path is one
                    // character long.
                    if (inactivePanel().provider == null &&
                        (leftPanel.directoryPath.equals(rightPanel.directoryPath) ||
                         inactivePanel().directoryPath.length() == 1)) {
                        message = new TextPanel(AppConfig.helpStrings[39]);
                        pendingAction = 0;
                    } else {
                        if (activePanel().countSelected() == 0 && activePanel().getCurrentEntry().equals("...")) {
                            break;
                        }

                        // Resolved in the answer switch below, where code 5 picks FileCopier or
                        // CopyScreen depending on the other panel's mode.
                        pendingAction = 5;
                        layoutDialog();
                        FileBrowserModel panel = inactivePanel();
                        if (panel.provider != null) {
                            dialog = new Tooltip(
                                AppConfig.helpStrings[40] + Math.max(activePanel().countSelected(), 1) +
                                AppConfig.helpStrings[42] + "\n" + panel.providerRoot + "/" +
                                inactivePanel().providerPath + "\n[ask]",
                                leftPaneFirst,
                                arrowOnTop,
                                true
                            );
                        } else {
                            dialog = new Tooltip(
                                AppConfig.helpStrings[46] + Math.max(activePanel().countSelected(), 1) +
                                AppConfig.helpStrings[42] + "\n" + panel.directoryPath + "\n[ask]",
                                leftPaneFirst,
                                arrowOnTop,
                                true
                            );
                        }
                    }
                    break;
                case 6:
                    // Refuses when both panels show the same directory or the other path is one
                    // character long. The provider state is not checked here.
                    if (leftPanel.directoryPath.equals(rightPanel.directoryPath) ||
                        inactivePanel().directoryPath.length() == 1) {
                        message = new TextPanel(AppConfig.helpStrings[47]);
                        pendingAction = 0;
                    } else {
                        if (activePanel().countSelected() == 0 && activePanel().getCurrentEntry().equals("...")) {
                            break;
                        }

                        pendingAction = 6;
                        layoutDialog();
                        dialog = new Tooltip(
                            AppConfig.helpStrings[48] + Math.max(activePanel().countSelected(), 1) +
                            AppConfig.helpStrings[42] + "\n" + inactivePanel().directoryPath + "\n[ask]",
                            leftPaneFirst,
                            arrowOnTop,
                            true
                        );
                    }
                    break;
                case 7:
                    new MenuScreen(0);
                    break;
                case 8:
                case 20:
                    // Asks before deleting with code 3, answered by FileDeleteTask below. This
                    // Tooltip is built without the extra true argument used by the other
                    // confirmations.
                    if (!(activePanel().countSelected() == 0 && activePanel().getCurrentEntry().equals("..."))) {
                        pendingAction = 3;
                        layoutDialog();
                        dialog = new Tooltip(
                            AppConfig.helpStrings[43] + Math.max(activePanel().countSelected(), 1) +
                            AppConfig.helpStrings[44] + "\n[ask]",
                            leftPaneFirst,
                            arrowOnTop
                        );
                    }
                    break;
                case 14:
                    activePanel().handleAction(1);
                    break;
                case 15:
                    activePanel().handleAction(3);
                    break;
                case 16:
                    new BookmarkList();
                    break;
                case 18:
                    leftPaneFirst = !leftPaneFirst;
                    break;
                case 19: {
                    FileBrowserModel panel = activePanel();
                    String name = panel.getCurrentEntry().toLowerCase();
                    // Checks run in a fixed order: ".mtsk" asks for confirmation (code 1), then
                    // archive, text, image and ".class", and anything else is entered as a
                    // directory.
                    if (name.endsWith(".mtsk")) {
                        pendingAction = 1;
                        layoutDialog();
                        dialog = new Tooltip(AppConfig.helpStrings[45] + "\n[ask]", leftPaneFirst, arrowOnTop);
                        break;
                    }
                    if (AppConfig.archiveFilter.matches(ByteCodeWriter.getExtension(name))) {
                        FileBrowserModel current = activePanel();
                        // On success the panel switches into archive mode. providerPath is cleared
                        // and reloaded so the listing starts at the archive root; on failure
                        // loadArchive has already set an error message.
                        if (loadArchive(current, current.getCurrentEntry())) {
                            current.providerPath = "";
                            current.reload();
                        }
                        break;
                    }
                    if (AppConfig.textFilter.matches(ByteCodeWriter.getExtension(name))) {
                        new ScreenCallback();
                        break;
                    }
                    if (AppConfig.imageFilter.matches(ByteCodeWriter.getExtension(name))) {
                        new MediaViewer();
                        break;
                    }
                    if (name.endsWith(".class")) {
                        // The shared MainMidlet.project gets the new path and a fresh FileStore
                        // before FileLoadTask starts reading on its own thread.
                        AssemblyEditor session = MainMidlet.project;
                        String path = activePanel().directoryPath + activePanel().getCurrentEntry();
                        session.filePath = path;
                        session.project = new FileStore();
                        new Thread(new FileLoadTask(session, path)).start();
                        break;
                    }
                    panel.enterSelected();
                    break;
                }
                default:
                    return;
            }
            repaint();
            return;
        }

        // Answers to open dialogs in plain file mode. Codes 3, 5 and 6 start their task only on
        // keys 19 or 17 and close the dialog otherwise. Code 4 passes keys 1 to 4 to FileCopier as
        // its mode, and any other key is ignored.
        switch (pendingAction) {
            case 0:
                dialog = null;
                message = null;
                break;
            case 1:
                // Keys 17 or 19 load the bundle and refresh both scrollbars. Any key then closes
                // the popup and resets the code to 0.
                if (keyCode == 17 || keyCode == 19) {
                    MainMidlet.instance.loadBundle(activePanel().directoryPath + activePanel().getCurrentEntry());
                    leftPanel.updateScrollbar();
                    rightPanel.updateScrollbar();
                }
                dialog = null;
                pendingAction = 0;
                break;
            case 2:
                if (keyCode == 0) {
                    backPressed = true;
                }
                break;
            case 3:
                if (keyCode != 19 && keyCode != 17) {
                    dialog = null;
                    break;
                }
                new FileDeleteTask();
                break;
            case 4:
                // Only keys 1 to 4 count as a choice: that number becomes FileCopier.mode, and
                // then FileCopier.resume continues the copy. The popup stays open for other keys.
                if (keyCode > 0 && keyCode < 5) {
                    FileCopier.mode = keyCode;
                    FileCopier.resume();
                }
                break;
            case 5:
                if (keyCode != 19 && keyCode != 17) {
                    dialog = null;
                    break;
                }
                // Key 5 copies with FileCopier(true) when the other panel is a plain directory and
                // with CopyScreen when it is inside an archive; key 6 uses FileCopier(false).
                if (inactivePanel().provider == null) {
                    new FileCopier(true);
                    break;
                }
                new CopyScreen();
                break;
            case 6:
                if (keyCode != 19 && keyCode != 17) {
                    dialog = null;
                    break;
                }
                new FileCopier(false);
                break;
            case 9:
                message = null;
                // Same as the archive-mode memory screen, but it also empties the open
                // ScreenCallback document and drops that instance before System.gc.
                if (keyCode == 19) {
                    // 释放缓存后重新显示内存信息
                    FileBrowserModel.listingCache = new String[200][];
                    FileBrowserModel.cachedPaths = new String[200];
                    FileSearch.browserScreen = null;
                    // The document lines are cleared while the instance is still reachable, then
                    // the reference is dropped.
                    if (ScreenCallback.instance != null) {
                        ScreenCallback.instance.document.lines.clear();
                    }
                    ScreenCallback.instance = null;
                    System.gc();
                    showMemoryInfo();
                    return;
                }
                fullRepaint = true;
                repaint();
                return;
            case 10:
                AppConfig.showNotice();
                return;
            // Unknown codes return without a repaint.
            default:
                return;
        }
        repaint();
    }

    /**
     * Opens a zip at panel.directoryPath + entry as the panel's provider. AppConfig.gridMode chooses the
     * reader: 0 tries ZipArchive and falls back to ZipReader, 1 uses ZipArchive only, and any
     * other value uses ZipReader only. archiveReader records which reader succeeded, 0 or 1. On
     * failure it sets an error message with pendingAction 0, leaves the panel untouched and
     * returns false.
     */
    public static boolean loadArchive(FileBrowserModel panel, String entry) {
        ZipResource[] entries;
        String zipPath = "file://" + panel.directoryPath + entry;
        if (AppConfig.gridMode == 0) {
            try {
                entries = ZipArchive.readEntries(zipPath);
                panel.archiveReader = 0;
            } catch (IOException e1) {
                try {
                    entries = ZipReader.readEntries(zipPath);
                    panel.archiveReader = 1;
                } catch (IOException e2) {
                    // When both readers fail, the message shows both exceptions along with
                    // ZipReader.detail, so each failure can be seen.
                    message = new TextPanel("kestrel：\n" + e1.toString() + 
                                            "\nrsRk：" + ZipReader.detail + "\n" + e2.toString(), true);
                    pendingAction = 0;
                    return false;
                }
            }
        } else if (AppConfig.gridMode == 1) {
            try {
                entries = ZipArchive.readEntries(zipPath);
                panel.archiveReader = 0;
            } catch (IOException e) {
                message = new TextPanel(AppConfig.helpStrings[49] + 
                                        "(kestrel)\n" + e.toString(), true);
                pendingAction = 0;
                return false;
            }
        } else {
            try {
                entries = ZipReader.readEntries(zipPath);
                panel.archiveReader = 1;
            } catch (IOException e) {
                message = new TextPanel(AppConfig.helpStrings[49] + 
                                        "(ZipMe)" + ZipReader.detail + "\n" + 
                                        e.toString(), true);
                pendingAction = 0;
                return false;
            }
        }
        // The provider and providerRoot are only set after a successful read, so a failed open
        // leaves the panel in plain mode.
        panel.provider = new CompletionIndex(entries);
        panel.providerRoot = entry;
        System.gc();
        return true;
    }

    /**
     * Key hold dispatch. Navigation keys (0, 10 to 13) start an auto-repeat thread, which
     * onKeyAction or menu.handleKey then drives. skipNextKey is consumed here as well as on
     * press, so one flag swallows only the first event that reaches either handler.
     */
    protected final void onHoldStart(int keyCode) {
        if (skipNextKey) {
            skipNextKey = false;
            return;
        }

        // Hold table for archive mode. It applies only when no menu, popup or message is open.
        if (activePanel().provider != null && !inMenu && dialog == null && message == null) {
            if (skipNextKey) {
                skipNextKey = false;
                return;
            }
            switch (keyCode) {
                case 0:
                case 10:
                case 11:
                case 12:
                case 13:
                    lastKey = keyCode;
                    // Incrementing frameCounter ends any earlier repeat thread, because its stored
                    // frame no longer matches. The new value is claimed for the thread started
                    // next.
                    heldFrame = ++frameCounter;
                    new Thread(this).start();
                    break;
                case 1:
                    activePanel().reload();
                    break;
                // Holding 5 takes the other panel out of any archive, points it at the active
                // panel's directory and rereads it from disk.
                case 5: {
                    FileBrowserModel panel = inactivePanel();
                    panel.provider = null;
                    panel.directoryPath = activePanel().directoryPath;
                    panel.reload();
                    break;
                }
                case 6:
                    new EntryRenameForm();
                    break;
                case 14:
                    activePanel().handleAction(2);
                    break;
                default:
                    return;
            }
            repaint();
            return;
        }

        if (inMenu) {
            // In the menu only keys 10 to 13 repeat; key 0 does not.
            if (keyCode == 10 || keyCode == 11 || keyCode == 13 || keyCode == 12) {
                lastKey = keyCode;
                heldFrame = ++frameCounter;
                new Thread(this).start();
            }
            return;
        }

        if (dialog == null && message == null) {
            switch (keyCode) {
                case 0:
                case 10:
                case 11:
                case 12:
                case 13:
                    lastKey = keyCode;
                    heldFrame = ++frameCounter;
                    new Thread(this).start();
                    break;
                case 1:
                    activePanel().reload();
                    break;
                case 2:
                    new ViewScreen();
                    break;
                // Unlike the archive-mode variant, this gives the other panel the same entries
                // array object without rereading. It resets cursor and scroll to 0 and refreshes
                // the scrollbar.
                case 5: {
                    FileBrowserModel targetPane = inactivePanel();
                    targetPane.provider = null;
                    targetPane.directoryPath = activePanel().directoryPath;
                    targetPane.entries = activePanel().entries;
                    targetPane.scrollOffset = 0;
                    targetPane.cursor = 0;
                    targetPane.updateScrollbar();
                    break;
                }
                case 6:
                    new MenuScreen(1);
                    break;
                case 14:
                    activePanel().handleAction(2);
                    break;
                default:
                    return;
            }
            repaint();
            return;
        }
    }

    /**
     * Clears the repeat key and bumps frameCounter, which stops any running repeat thread at its
     * next loop check.
     */
    protected final void onKeyRelease() {
        lastKey = -1;
        frameCounter++;
        lastTick = System.currentTimeMillis();
    }

    /**
     * When fullRepaint is false only the active panel or the menu is redrawn; the header, both
     * panels, divider, dialog and menu overlay are drawn only on a full repaint.
     */
    protected final void paintKeys(Graphics g) {
        g.setFont(AppConfig.font);
        // A message covers the whole screen, so nothing else is drawn under it.
        if (message != null) {
            message.paint(g);
            return;
        }
        if (!fullRepaint) {
            if (inMenu) {
                // The menu is drawn at x = 2 over the left pane, or just right of the divider over
                // the right pane.
                menu.paintMenu(g, leftPaneFirst ? 2 : AppConfig.halfWidth + 3, AppConfig.lineHeight + 3);
                return;
            }
            activePanel().paint(g);
            return;
        }
        DrawUtils.drawGradient(g, 0, 0, AppConfig.screenWidth, AppConfig.lineHeight, AppConfig.colorTable[0], AppConfig.colorTable[1], AppConfig.colorTable[2]);
        g.setColor(AppConfig.colorTable[3]);
        FileBrowserModel panel = activePanel();
        // In archive mode the header shows directory, archive name and inner path joined together,
        // for example dir + "a.zip" + "/" + "sub/".
        String path = panel.provider != null ? panel.directoryPath + panel.providerRoot + "/" + panel.providerPath : panel.directoryPath;
        // A path that fits is drawn from x = 1 with TOP|LEFT (20). A longer one is anchored
        // TOP|RIGHT (24) at the right edge, so its end stays visible and the start is cut off.
        if (DrawUtils.stringWidth(path) + 1 < AppConfig.screenWidth) {
            g.drawString(path, 1, 0, 20);
        } else {
            g.drawString(path, AppConfig.screenWidth - 1, 0, 24);
        }
        leftPanel.paint(g);
        rightPanel.paint(g);
        g.setColor(AppConfig.colorTable[4]);
        // Divider at x = halfWidth, from below the header to the bottom of the screen.
        g.drawLine(AppConfig.halfWidth, AppConfig.lineHeight, AppConfig.halfWidth, AppConfig.screenHeight);
        if (dialog != null) {
            // The popup is drawn after both panels and the menu after it, so each one sits on top
            // of what came before.
            dialog.paint(g, dialogPos[0], dialogPos[1]);
        }
        if (inMenu) {
            menu.paintMenu(g, leftPaneFirst ? 2 : AppConfig.halfWidth + 3, AppConfig.lineHeight + 3);
        }
    }

    /**
     * Runs the action for a menu leaf id from the tree built in the constructor. Most cases end
     * with a repaint, but 25 and 26 return early.
     */
    public final void runMenuAction(int menuId) {
        FileBrowserModel panel = activePanel();
        switch (menuId) {
            case 4:
                new BookmarkList();
                break;
            case 7:
                MainMidlet.exit();
                break;
            case 11:
                // && binds tighter than ||, so export is skipped either when the cursor is on
                // "..." with nothing marked, or when the panel is inside an archive.
                if (panel.getCurrentEntry().equals("...") && panel.countSelected() <= 0 || panel.provider != null) {
                    break;
                }
                new ZipExportForm();
                break;
            case 12:
                // Search, unpack, remap and descriptor tools (12, 21, 22, 23) run only from a
                // plain directory panel.
                if (panel.provider == null) {
                    new FileSearch();
                }
                break;
            case 13:
                if (FileSearch.browserScreen != null) {
                    MainMidlet.display.setCurrent(FileSearch.browserScreen);
                }
                break;
            case 21:
                if (panel.provider == null) {
                    new UnpackDialog();
                }
                break;
            case 22:
                if (panel.provider == null) {
                    new JarRemapper();
                }
                break;
            case 23:
                if (panel.provider == null) {
                    new JadGenerator();
                }
                break;
            case 25:
                // Memory info is gathered on a new thread, and the return skips the repaint at the
                // end.
                new Thread(new MemoryInfoTask(this)).start();
                return;
            case 26:
                MainMidlet.display.setCurrent(new KeyTestCanvas());
                return;
            case 34:
                new FileTypesForm();
                break;
            case 36:
                new MenuScreen(2);
                break;
            case 311: {
                // startupMode records the chosen skin, and select marks it in the skin submenu.
                // Skins 0 and 1 load a resource, while 2 reads colors from resourceText. Settings
                // are saved, and then both scrollbars are refreshed.
                MenuItem skinMenu = menu.items[2].children[0];
                AppConfig.startupMode = 0;
                skinMenu.select(0);
                MainMidlet.instance.loadResource(0);
                AppConfig.saveSettings();
                leftPanel.updateScrollbar();
                rightPanel.updateScrollbar();
                break;
            }
            case 312: {
                MenuItem skinMenu = menu.items[2].children[0];
                AppConfig.startupMode = 1;
                skinMenu.select(1);
                MainMidlet.instance.loadResource(1);
                AppConfig.saveSettings();
                leftPanel.updateScrollbar();
                rightPanel.updateScrollbar();
                break;
            }
            case 313: {
                MenuItem skinMenu = menu.items[2].children[0];
                AppConfig.startupMode = 2;
                skinMenu.select(2);
                AppConfig.loadColors(AppConfig.resourceText);
                AppConfig.saveSettings();
                leftPanel.updateScrollbar();
                rightPanel.updateScrollbar();
                break;
            }
            case 314:
                MainMidlet.display.setCurrent(new ColorPickerScreen());
                break;
            case 321:
                // After the font changes and settings are saved, both panels go back to the top
                // before their scrollbars are refreshed.
                AppConfig.fontSizeIndex = 0;
                AppConfig.refreshFont();
                AppConfig.saveSettings();
                // Chained assignment sets all four fields to 0.
                leftPanel.scrollOffset = leftPanel.cursor = rightPanel.scrollOffset = rightPanel.cursor = 0;
                leftPanel.updateScrollbar();
                rightPanel.updateScrollbar();
                break;
            case 322:
                AppConfig.fontSizeIndex = 1;
                AppConfig.refreshFont();
                AppConfig.saveSettings();
                leftPanel.scrollOffset = leftPanel.cursor = rightPanel.scrollOffset = rightPanel.cursor = 0;
                leftPanel.updateScrollbar();
                rightPanel.updateScrollbar();
                break;
            case 323:
                AppConfig.fontSizeIndex = 2;
                AppConfig.refreshFont();
                AppConfig.saveSettings();
                leftPanel.scrollOffset = leftPanel.cursor = rightPanel.scrollOffset = rightPanel.cursor = 0;
                leftPanel.updateScrollbar();
                rightPanel.updateScrollbar();
                break;
            case 331: {
                MenuItem zipReaderMenu = menu.items[2].children[2];
                // gridMode only picks the reader in loadArchive, so it affects archives opened
                // after this change.
                AppConfig.gridMode = 0;
                zipReaderMenu.select(0);
                AppConfig.saveSettings();
                break;
            }
            case 332: {
                MenuItem zipReaderMenu = menu.items[2].children[2];
                AppConfig.gridMode = 1;
                zipReaderMenu.select(1);
                AppConfig.saveSettings();
                break;
            }
            case 333: {
                MenuItem zipReaderMenu = menu.items[2].children[2];
                AppConfig.gridMode = 2;
                zipReaderMenu.select(2);
                AppConfig.saveSettings();
                break;
            }
            case 351: {
                MenuItem sortMenu = menu.items[2].children[3];
                // Mode 0 rereads both panels from disk. Each panel keeps its cursor on the
                // previously selected name, and then both listing caches are replaced with empty
                // 200-slot arrays.
                AppConfig.wrapMode = 0;
                sortMenu.select(0);
                String selected = leftPanel.getCurrentEntry();
                leftPanel.reload();
                leftPanel.selectByName(selected);
                selected = rightPanel.getCurrentEntry();
                rightPanel.reload();
                rightPanel.selectByName(selected);
                FileBrowserModel.listingCache = new String[200][];
                FileBrowserModel.cachedPaths = new String[200];
                AppConfig.saveSettings();
                break;
            }
            case 352: {
                MenuItem sortMenu = menu.items[2].children[3];
                AppConfig.wrapMode = 1;
                sortMenu.select(1);
                String selected = leftPanel.getCurrentEntry();
                // Modes 1 and 2 re-sort the entries already held instead of rereading them, then
                // restore the cursor by name.
                leftPanel.entries = DirectoryListing.sort(leftPanel.entries);
                leftPanel.selectByName(selected);
                selected = rightPanel.getCurrentEntry();
                rightPanel.entries = DirectoryListing.sort(rightPanel.entries);
                rightPanel.selectByName(selected);
                FileBrowserModel.listingCache = new String[200][];
                FileBrowserModel.cachedPaths = new String[200];
                AppConfig.saveSettings();
                break;
            }
            case 353: {
                MenuItem sortMenu = menu.items[2].children[3];
                AppConfig.wrapMode = 2;
                sortMenu.select(2);
                String selected = leftPanel.getCurrentEntry();
                leftPanel.entries = DirectoryListing.sort(leftPanel.entries);
                leftPanel.selectByName(selected);
                selected = rightPanel.getCurrentEntry();
                rightPanel.entries = DirectoryListing.sort(rightPanel.entries);
                rightPanel.selectByName(selected);
                FileBrowserModel.listingCache = new String[200][];
                FileBrowserModel.cachedPaths = new String[200];
                AppConfig.saveSettings();
                break;
            }
            case 354: {
                MenuItem sortMenu = menu.items[2].children[3];
                AppConfig.wrapMode = 3;
                sortMenu.select(3);
                String selected = leftPanel.getCurrentEntry();
                // Mode 3 passes the panel itself to DirectoryListing.sort as a second argument.
                leftPanel.entries = DirectoryListing.sort(leftPanel.entries, leftPanel);
                leftPanel.selectByName(selected);
                selected = rightPanel.getCurrentEntry();
                rightPanel.entries = DirectoryListing.sort(rightPanel.entries, rightPanel);
                rightPanel.selectByName(selected);
                FileBrowserModel.listingCache = new String[200][];
                FileBrowserModel.cachedPaths = new String[200];
                AppConfig.saveSettings();
                break;
            }
            default:
                break;
        }
        repaint();
    }

    /**
     * Auto-repeat loop started on key release for navigation keys. Each hold bumps frameCounter
     * and its thread remembers that value; the loop runs only while no newer hold or onKeyRelease
     * has bumped the counter again, so starting a new repeat or calling onKeyRelease stops the
     * old one without any explicit signal.
     */
    public final void run() {
        // The frame number was claimed by the hold that started this thread, which also ended any
        // earlier repeat thread; a release before this thread runs has already moved past it.
        int currentFrame = heldFrame;
        int loopCount = 0;
        // Steps are 180 ms apart in the menu and 150 ms in a panel.
        int delay = inMenu ? 180 : 150;

        while (currentFrame == frameCounter) {
            if (inMenu) {
                menu.handleKey(lastKey);
                repaint();
            } else {
                // onKeyAction is called from this repeat thread, not from the thread that
                // delivered the key event.
                onKeyAction(lastKey);
            }
            try {
                // Any exception from sleep, including an interrupt, is ignored and the loop goes
                // on.
                Thread.sleep(delay);
            } catch (Exception ie) {
                // 忽略异常
            }
            // After five steps outside the menu the interval drops to 100 ms. Panel steps then
            // land at 0, 150, 300, 450, 600, 750, then 850 and onward. inMenu is read again on
            // every step.
            if (++loopCount == 5 && !inMenu) {
                delay = 100;
            }
        }
    }

    /**
     * Replaces the current display with a new MenuCanvas.
     */
    public static void showSplash() {
        MainMidlet.display.setCurrent(new MenuCanvas());
    }
}
