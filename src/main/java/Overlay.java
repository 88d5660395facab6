/*
 * Keeps one cursor in static state shared by all callers. draw works out the column and cell
 * counts from the font and screen width and pulls a stray cursor back to 0, and the move methods
 * step by those counts, so they follow the layout of the last draw. getSelection reads the cursor
 * modulo the requested table's length, and close sets it back to the first cell.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Character picker drawn over an editor: a grid of the characters of one table with a cursor.
 * Table 0 serves the code-listing editor, table 1 the text editor.
 */
public final class Overlay {
    private static final String[][] tables = {
        {":", ";", ",", ".", "_", "$", "/", "<", ">", "(", ")", "[", "]", "\"", "'", "-", "+", "#", "@", "&", "|", "=", "*", "\\"},
        {".", ",", "?", "!", ":", ";", "'", "\"", "(", ")", "[", "]", "{", "}", "<", ">", "+", "-", "*", "/", "=", "_", "@", "#", "$", "%", "&", "|", "\\", "^", "~", "`"}
    };
    private static int position = 0;
    private static int columns = 6;
    private static int count = tables[1].length;

    public static void draw(Graphics g, Font font, int width, int height, int table) {
        String[] cells = tables[table];
        count = cells.length;
        int cell = font.getHeight() + 4;
        // Cells are square, font height plus 4. For example, width 176 and cell 16 give (176-8)/16
        // = 10 columns, and 24 characters then need (24+9)/10 = 3 rows. Keeping at least one
        // column stops the divisions below from dividing by zero.
        columns = Math.max(1, (width - 8) / cell);
        int rows = (count + columns - 1) / columns;
        int left = (width - columns * cell) / 2;
        int top = (height - rows * cell) / 2;
        if (position >= count) {
            position = 0;
        }
        g.setColor(AppConfig.colorTable[11]);
        g.fillRect(left - 2, top - 2, columns * cell + 4, rows * cell + 4);
        g.setColor(AppConfig.colorTable[10]);
        g.drawRect(left - 2, top - 2, columns * cell + 3, rows * cell + 3);
        for (int i = 0; i < count; i++) {
            int x = left + i % columns * cell;
            int y = top + i / columns * cell;
            if (i == position) {
                DrawUtils.drawBackground(g, x, y, x + cell, y + cell);
            }
            g.setColor(AppConfig.colorTable[12]);
            g.drawString(cells[i], x + cell / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void moveLeft() {
        // Adding count before subtracting keeps the value non-negative, so moving left from cell 0
        // wraps to the last cell.
        position = (position + count - 1) % count;
    }

    public static void moveRight() {
        position = (position + 1) % count;
    }

    public static void moveUp() {
        position = position >= columns ? position - columns : position;
    }

    public static void moveDown() {
        position = position + columns < count ? position + columns : position;
    }

    public static String getSelection(int table) {
        return tables[table][position % tables[table].length];
    }

    public static void close() {
        position = 0;
    }
}
