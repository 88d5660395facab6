/*
 * Holds the application's global settings as static state: screen and font metrics, the color
 * table and its derived gradient, the file-type filters, the history list and option flags.
 * loadSettings and saveSettings read and write these values in one fixed order through the record
 * store. When the store cannot be opened, loadSettings applies resetSettings and saves the
 * defaults. refreshFont derives the line metrics, then calls updateRowCount and updateGradient,
 * which both read them. loadColors fills the color table and also recomputes the gradient.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;

public final class AppConfig {
    /**
     * Number of color settings: colorTable is sized with it, and loadColors reads at most this
     * many lines.
     */
    private static int SETTINGS_SIZE = 37;
    public static int screenWidth;
    public static int halfWidth;
    public static int screenHeight;
    public static int halfHeight;
    public static int visibleRowCount;
    public static int lineHeight;
    public static int baselineOffset;
    public static int rowStride;
    public static Font font;
    /**
     * Entries 7, 8 and 9 feed updateGradient, and loadColors adjusts entry 13.
     */
    public static int[] colorTable = new int[SETTINGS_SIZE];
    public static NameSet archiveFilter;
    public static NameSet imageFilter;
    public static NameSet textFilter;
    public static String resourceText;
    public static int startupMode;
    public static StringList historyList;
    public static int fontSizeIndex;
    public static int gridMode;
    public static int wrapMode;
    /**
     * Nine flags, saved and loaded in index order; resetSettings sets flags 0, 1, 6 and 7 to true.
     */
    public static boolean[] optionFlags = new boolean[9];
    public static RecordStash settingsStore = new RecordStash("MT_Bin");
    /**
     * The red, green and blue start values and per-row steps for the two halves of a row, filled
     * by updateGradient.
     */
    public static int gradientRed0;
    public static int gradientGreen0;
    public static int gradientBlue0;
    public static int gradientRedStep1;
    public static int gradientGreenStep1;
    public static int gradientBlueStep1;
    public static int gradientRed1;
    public static int gradientGreen1;
    public static int gradientBlue1;
    public static int gradientRedStep2;
    public static int gradientGreenStep2;
    public static int gradientBlueStep2;
    public static String[] helpStrings;
    private static String savedVersion;
    public static String pathA;
    public static String pathB;
    public static String pathC;
    public static String pathD;
    public static String pathE;
    public static String pathF;
    public static boolean debugMode = false;
    /**
     * Set by loadSettings when the store could not be opened, so the defaults were written
     * instead.
     */
    public static boolean storeMissing = false;
    private static String version = new String(new char[] { '2', '.', '4' });

    /**
     * Decodes the help resource as UTF-8. On failure it returns the exception's text instead of
     * null, so callers always receive a string.
     */
    public static String readHelpText() {
        try {
            return new String(MainMidlet.instance.readResource("/res/help.txt"), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return e.toString();
        }
        catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Closes the menu and repaints synchronously, so the menu is gone before the message panel is
     * shown.
     */
    public static void showAbout() {
        FileManagerCanvas.inMenu = false;
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();
        // The panel text joins a fixed prefix, the version string and a fixed suffix.
        FileManagerCanvas.message = new TextPanel(new StringBuffer().append(new String(new byte[] { 77, 101, 110, 103, 84, 111, 110, 103 })).append(AppConfig.version).append(new String(new byte[] { 10, 98, 121, 58, 66, 105, 110, 10, 104, 116, 116, 112, 58, 47, 47, 97, 103, 114, 106, 46, 99, 110 })).toString());
        MainMidlet.canvas.repaint();
        FileManagerCanvas.pendingAction = 10;
    }

    public static void showNotice() {
        try {
            // If UTF-8 is unsupported, the previous message stays in place, but the canvas is
            // still repainted.
            FileManagerCanvas.message = new TextPanel(new String(new byte[] { 77, 84, 10, -27, -113, -86, -26, -104, -81, -28, -72, -70, -28, -70, -122, -25, -70, -86, -27, -65, -75, -28, -72, -128, -28, -72, -86, -28, -70, -70, -24, -128, -116, -27, -111, -67, -27, -112, -115, 10, 89, 111, 117, 32, 103, 111, 110, 101, 44, 10, 73, 32, 104, 97, 118, 101, 32, 99, 104, 97, 110, 103, 101, 100, 44, 10, 98, 101, 99, 97, 117, 115, 101, 32, 111, 102, 32, 121, 111, 117, 0 }, "UTF-8"));
        }
        catch (UnsupportedEncodingException ex) {}
        MainMidlet.canvas.repaint();
        FileManagerCanvas.pendingAction = 0;
    }

    /**
     * Each filter is created with a space separator and receives its pattern text, then all three
     * are parsed.
     */
    private static void setFilters(final String archiveExt, final String imageExt, final String textExt) {
        AppConfig.archiveFilter = new NameSet(" ");
        AppConfig.archiveFilter.setPatterns(archiveExt);
        AppConfig.imageFilter = new NameSet(" ");
        AppConfig.imageFilter.setPatterns(imageExt);
        AppConfig.textFilter = new NameSet(" ");
        AppConfig.textFilter.setPatterns(textExt);
        AppConfig.archiveFilter.parse();
        AppConfig.imageFilter.parse();
        AppConfig.textFilter.parse();
    }

    /**
     * Index 0 selects the small font, 1 the medium font, and any other value the large font. For a
     * font height of 15, lineHeight is 16, baselineOffset is 8 and rowStride is 20. The row count
     * and gradient are recomputed last because both depend on these values.
     */
    public static void refreshFont() {
        FileManagerCanvas.menu.items[2].children[1].select(AppConfig.fontSizeIndex);
        if (AppConfig.fontSizeIndex == 0) {
            AppConfig.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        else if (AppConfig.fontSizeIndex == 1) {
            AppConfig.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        else {
            AppConfig.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        AppConfig.lineHeight = AppConfig.font.getHeight() + 1;
        AppConfig.baselineOffset = AppConfig.lineHeight / 2;
        AppConfig.rowStride = AppConfig.lineHeight + 4;
        updateRowCount();
        updateGradient();
    }

    public static void updateRowCount() {
        // With screenHeight 320 and lineHeight 16, this gives 320/16-1 = 19 rows. Since 16*19+20 =
        // 324 exceeds 320, the count drops to 18, and the list screen gets 17.
        AppConfig.visibleRowCount = AppConfig.screenHeight / AppConfig.lineHeight - 1;
        if (AppConfig.lineHeight * AppConfig.visibleRowCount + AppConfig.rowStride > AppConfig.screenHeight) {
            --AppConfig.visibleRowCount;
        }
        PagedListScreen.visibleRows = AppConfig.visibleRowCount - 1;
    }

    /**
     * The top baselineOffset rows of a line blend color 7 into color 8, and the remaining rows
     * blend color 8 into color 9. The steps use integer division, which truncates toward zero.
     */
    public static void updateGradient() {
        final int topRows = AppConfig.baselineOffset;
        final int bottomRows = AppConfig.lineHeight - AppConfig.baselineOffset;
        // A zero-height half would divide by zero, so in that case the previous gradient values
        // are left unchanged.
        if (topRows != 0 && bottomRows != 0) {
            final int redTop = AppConfig.colorTable[7] >> 16 & 0xFF;
            final int redMid = AppConfig.colorTable[8] >> 16 & 0xFF;
            final int redBottom = AppConfig.colorTable[9] >> 16 & 0xFF;
            final int greenTop = AppConfig.colorTable[7] >> 8 & 0xFF;
            final int greenMid = AppConfig.colorTable[8] >> 8 & 0xFF;
            final int greenBottom = AppConfig.colorTable[9] >> 8 & 0xFF;
            final int blueTop = AppConfig.colorTable[7] & 0xFF;
            final int blueMid = AppConfig.colorTable[8] & 0xFF;
            final int blueBottom = AppConfig.colorTable[9] & 0xFF;
            AppConfig.gradientRed0 = redTop;
            AppConfig.gradientGreen0 = greenTop;
            AppConfig.gradientBlue0 = blueTop;
            // For example, a red value of 32 in color 7, 128 in color 8 and 8 top rows gives a
            // step of (128-32)/8 = 12.
            AppConfig.gradientRedStep1 = (redMid - redTop) / topRows;
            AppConfig.gradientGreenStep1 = (greenMid - greenTop) / topRows;
            AppConfig.gradientBlueStep1 = (blueMid - blueTop) / topRows;
            AppConfig.gradientRed1 = redMid;
            AppConfig.gradientGreen1 = greenMid;
            AppConfig.gradientBlue1 = blueMid;
            AppConfig.gradientRedStep2 = (redBottom - redMid) / bottomRows;
            AppConfig.gradientGreenStep2 = (greenBottom - greenMid) / bottomRows;
            AppConfig.gradientBlueStep2 = (blueBottom - blueMid) / bottomRows;
        }
    }

    /**
     * Loads the values of the internal color-variables from a block of text.
     * 
     * @param config A string containing the new color-settings.
     */
    public static void loadColors(final String config) {
        // Read the color variables from the values in `config'.
        final StringList cfgList = new StringList(config, "\n");
        int loopend = cfgList.items.size();
        // When there are too few lines, the default colors are loaded first. The lines that are
        // present are still parsed over them, so only the missing tail keeps its default values.
        if (loopend < SETTINGS_SIZE) {
            // There are some missing color settings, so reload the default set.
            MainMidlet.instance.loadResource(0);
        }
        if (loopend > SETTINGS_SIZE) {
            // Some unexpected settings were found, ignore them.
            loopend = SETTINGS_SIZE;
        }
        for (int i = 0; i < loopend; ++i) {
            // Each line must hold a decimal integer; otherwise Integer.parseInt throws
            // NumberFormatException.
            AppConfig.colorTable[i] = Integer.parseInt(cfgList.get(i));
        }
        // Color 13 is replaced by 0xf1f1f1 when it is 0xf0f0f0.
        if (AppConfig.colorTable[13] == 0xf0f0f0) {
            AppConfig.colorTable[13] = 0xf1f1f1;
        }
        // Calculate the canvas gradient.
        updateGradient();
    }

    /**
     * Saves all current settings into a record store.
     */
    public static void saveSettings() {
        final RecordStash store = AppConfig.settingsStore;
        // A fresh buffer is used on each call, so earlier output is discarded. The write order
        // below must match the read order in loadSettings exactly.
        store.buffer = new ByteArrayOutputStream();
        store.output = new DataOutputStream(store.buffer);
        AppConfig.settingsStore.writeString(AppConfig.savedVersion);
        AppConfig.settingsStore.writeString(AppConfig.pathA);
        AppConfig.settingsStore.writeString(AppConfig.pathB);
        AppConfig.settingsStore.writeString(AppConfig.pathC);
        AppConfig.settingsStore.writeString(AppConfig.pathD);
        AppConfig.settingsStore.writeString(AppConfig.pathE);
        AppConfig.settingsStore.writeString(AppConfig.pathF);
        AppConfig.settingsStore.writeBoolean(AppConfig.debugMode);
        AppConfig.settingsStore.writeString(AppConfig.resourceText);
        AppConfig.settingsStore.writeInt(AppConfig.startupMode);
        AppConfig.settingsStore.writeString(FileManagerCanvas.leftPanel.directoryPath);
        AppConfig.settingsStore.writeString(FileManagerCanvas.rightPanel.directoryPath);
        AppConfig.settingsStore.writeString(AppConfig.archiveFilter.patternText.trim());
        AppConfig.settingsStore.writeString(AppConfig.imageFilter.patternText.trim());
        AppConfig.settingsStore.writeString(AppConfig.textFilter.patternText.trim());
        // The history is joined with '*', so the list ["a", "b"] is written as "a*b". An empty or
        // null list is written as "?", which loadSettings recognizes.
        final StringBuffer histStr = new StringBuffer();
        if (AppConfig.historyList != null && AppConfig.historyList.items.size() > 0) {
            final int histCount = AppConfig.historyList.items.size();
            for (int i = 0; i < histCount; ++i) {
                histStr.append(AppConfig.historyList.get(i)).append((i == histCount - 1) ? "" : "*");
            }
        }
        else {
            histStr.append("?");
        }
        AppConfig.settingsStore.writeString(histStr.toString());
        AppConfig.settingsStore.writeInt(AppConfig.fontSizeIndex);
        for (int i = 0; i < 9; ++i) {
            AppConfig.settingsStore.writeBoolean(AppConfig.optionFlags[i]);
        }
        AppConfig.settingsStore.writeInt(AppConfig.gridMode);
        AppConfig.settingsStore.writeInt(AppConfig.wrapMode);
        // Writes the buffered bytes to the record store.
        AppConfig.settingsStore.commit();
    }

    public static void loadSettings() {
        // If opening fails, the defaults are applied and saved, which creates the store for the
        // next start.
        AppConfig.storeMissing = !AppConfig.settingsStore.open();
        if (AppConfig.storeMissing) {
            Progress.step(9);
            Progress.step(10);
            resetSettings();
            Progress.step(16);
            saveSettings();
            return;
        }
        Progress.step(11);
        AppConfig.savedVersion = AppConfig.settingsStore.readString();
        AppConfig.pathA = AppConfig.settingsStore.readString();
        AppConfig.pathB = AppConfig.settingsStore.readString();
        AppConfig.pathC = AppConfig.settingsStore.readString();
        AppConfig.pathD = AppConfig.settingsStore.readString();
        AppConfig.pathE = AppConfig.settingsStore.readString();
        AppConfig.pathF = AppConfig.settingsStore.readString();
        AppConfig.debugMode = AppConfig.settingsStore.readBoolean();
        Progress.step(12);
        AppConfig.resourceText = AppConfig.settingsStore.readString();
        AppConfig.startupMode = AppConfig.settingsStore.readInt();
        FileManagerCanvas.leftPanel.directoryPath = AppConfig.settingsStore.readString();
        FileManagerCanvas.rightPanel.directoryPath = AppConfig.settingsStore.readString();
        // Java evaluates arguments left to right, so the archive, image and text patterns are read
        // in the order saveSettings wrote them.
        setFilters(AppConfig.settingsStore.readString(), AppConfig.settingsStore.readString(), AppConfig.settingsStore.readString());
        Progress.step(13);
        final String histString = AppConfig.settingsStore.readString();
        Progress.log.append(histString).append("\n");
        // "?" marks an empty history. It is replaced by the single default entry, the same one
        // resetSettings uses.
        if (!histString.equals("?")) {
            AppConfig.historyList = new StringList(histString, "*");
        }
        else {
            AppConfig.historyList = new StringList();
            AppConfig.historyList.add(AppConfig.helpStrings[85]);
        }
        AppConfig.fontSizeIndex = AppConfig.settingsStore.readInt();
        for (int i = 0; i < 9; ++i) {
            AppConfig.optionFlags[i] = AppConfig.settingsStore.readBoolean();
        }
        AppConfig.gridMode = AppConfig.settingsStore.readInt();
        AppConfig.wrapMode = AppConfig.settingsStore.readInt();
        final RecordStash store = AppConfig.settingsStore;
        // Closes the input after the last read and clears the reference.
        if (store.input != null) {
            try {
                store.input.close();
            }
            catch (IOException ex) {}
            store.input = null;
        }
        // Modes 0 and 1 load a built-in resource, while any higher mode parses the stored
        // resourceText as a color list.
        if (AppConfig.startupMode < 2) {
            MainMidlet.instance.loadResource(AppConfig.startupMode);
        }
        else {
            loadColors(AppConfig.resourceText);
        }
        // This runs after the colors are loaded, so the gradient reflects the new color table. The
        // three menu choices are then synced with the loaded modes.
        refreshFont();
        FileManagerCanvas.menu.items[2].children[0].select(AppConfig.startupMode);
        FileManagerCanvas.menu.items[2].children[2].select(AppConfig.gridMode);
        FileManagerCanvas.menu.items[2].children[3].select(AppConfig.wrapMode);
    }

    public static void resetSettings() {
        // All saved paths and the version string start out empty.
        AppConfig.pathF = AppConfig.pathE = AppConfig.pathD = AppConfig.pathC = AppConfig.pathB = AppConfig.pathA = AppConfig.savedVersion = "";
        AppConfig.wrapMode = AppConfig.gridMode = AppConfig.startupMode = 0;
        AppConfig.optionFlags[0] = AppConfig.optionFlags[1] = AppConfig.optionFlags[7] = AppConfig.optionFlags[6] = true;
        // Index 2 selects the large font in refreshFont.
        AppConfig.fontSizeIndex = 2;
        // The default colors are loaded before refreshFont, so the gradient it computes uses them.
        MainMidlet.instance.loadResource(0);
        refreshFont();
        try {
            // If the resource cannot be read, resourceText keeps its previous value.
            AppConfig.resourceText = new String(MainMidlet.instance.readResourceIndex(0), "UTF-8");
        }
        catch (IOException ex) {}
        AppConfig.historyList = new StringList();
        AppConfig.historyList.add(AppConfig.helpStrings[85]);
        // The default archive, image and text extensions, each list separated by spaces.
        setFilters(".zip .jar _jar", ".jpg .png .bmp .gif", ".txt .java .jad .mf");
        // Both panels start at the root directory.
        FileManagerCanvas.leftPanel.directoryPath = "/";
        FileManagerCanvas.rightPanel.directoryPath = "/";
        FileManagerCanvas.menu.items[2].children[0].select(AppConfig.startupMode);
        FileManagerCanvas.menu.items[2].children[2].select(AppConfig.gridMode);
        FileManagerCanvas.menu.items[2].children[3].select(AppConfig.wrapMode);
    }
}
