import javax.microedition.lcdui.Graphics;

/**
 * Full-screen message: the text is split on "\n" and wrapped to the screen width. A line equal to
 * "[ask]" is drawn as the O / X choice, as Tooltip draws it. Lines are centred unless leftAlign is
 * set (exception texts and paths).
 */
public final class TextPanel {

    private String[] lines;
    private boolean leftAlign;

    public TextPanel(String s) {
        this(s, false);
    }

    public TextPanel(String s, boolean leftAlign) {
        this.leftAlign = leftAlign;
        setText(s);
    }

    /**
     * Replaces the text; progress tasks call it from their own thread, so the wrapped lines are
     * built first and swapped in at once.
     */
    public final void setText(String s) {
        // A null text is treated as empty.
        StringList list = new StringList(s == null ? "" : s, "\n");
        StringList wrapped = new StringList();
        // Leaves a 3-pixel margin on each side, matching the x of 3 used for left-aligned lines.
        int maxWidth = AppConfig.screenWidth - 6;
        for (int i = 0; i < list.items.size(); i++) {
            String line = list.get(i);
            int width = 0;
            int start = 0;
            for (int j = 0; j < line.length(); j++) {
                int charWidth = AppConfig.font.charWidth(line.charAt(j));
                // j > start keeps at least one character on each row, so a single character wider
                // than maxWidth is placed on a row of its own.
                if (width + charWidth > maxWidth && j > start) {
                    // Breaks after the last space of the piece, or inside a word that has none.
                    int cut = line.lastIndexOf(' ', j - 1) + 1;
                    if (cut <= start) {
                        cut = j;
                    }
                    wrapped.add(line.substring(start, cut).trim());
                    start = cut;
                    // The width restarts from the characters carried over to the new row, e.g. the
                    // part of the word after the last space.
                    width = AppConfig.font.substringWidth(line, start, j - start);
                }
                width += charWidth;
            }
            // The remainder is added untrimmed, even when empty, so a blank input line stays a
            // blank row.
            wrapped.add(line.substring(start));
        }
        lines = wrapped.toArray();
    }

    public final void paint(Graphics g) {
        // Read once, so a setText from another thread during paint cannot swap the array while it
        // is drawn.
        String[] text = lines;
        // The translation is undone so drawing starts at the screen corner, whatever translation
        // the canvas had.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        g.setFont(AppConfig.font);
        g.setColor(AppConfig.colorTable[15]);
        g.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        g.setColor(AppConfig.colorTable[16]);
        // The block is centred vertically while it fits; a longer text starts at the top.
        int y = Math.max(2, (AppConfig.screenHeight - text.length * AppConfig.lineHeight) / 2);
        for (int k = 0; k < text.length; k++, y += AppConfig.lineHeight) {
            if (text[k].equals("[ask]")) {
                // Anchor 17 is HCENTER | TOP, so x is the centre of each string; 20 below is LEFT
                // | TOP.
                g.drawString("O", AppConfig.screenWidth / 4, y, 17);
                g.drawString("X", AppConfig.screenWidth / 4 * 3, y, 17);
            } else if (leftAlign) {
                g.drawString(text[k], 3, y, 20);
            } else {
                g.drawString(text[k], AppConfig.screenWidth / 2, y, 17);
            }
        }
    }
}
