/*
 * A full-screen line editor that draws the text held in a BytecodeEditor and turns numeric key
 * codes into cursor moves, edits, selection and clipboard actions, and screen switches on the host
 * Menu. onTick passes keys to onFireKey. When overlayMode is nonzero, onFireKey sends the keys to
 * the character Overlay; otherwise it edits the text, and it always ends with repaint(). paintKeys
 * then draws, in order, the background, the current row, the selection, the text, the line-number
 * gutter, the scroll bar, the status bar, the caret, one-shot messages and the overlay. Multi-tap
 * letter entry keeps its state in keyIndex and keyPosition, and selection state is split between
 * pendingCommit, awaitingCommit and editor.selecting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Editor screen for viewing/editing bytecode.
 */
public final class EditorScreen extends PollingTimer {

    public BytecodeEditor editor;

    /**
     * paintKeys draws this only while it is positive, and sets it back to 0 in that same paint.
     */
    int pendingCount = 0; // count shown once in the status area

    /**
     * Holds code-1 of the digit key used for multi-tap entry, or -1 after any non-digit key, so
     * the next digit always starts a fresh character.
     */
    private int keyIndex = -1; // last key pressed
    /**
     * Indexes into the character string of the key in keyIndex, and wraps back to 0 after that
     * string's last character.
     */
    private int keyPosition = -1; // current position in the key's character
    /**
     * Modes 0 and 1 are letter modes, which the status bar shows as "abc" and "ABC". Mode 2 makes
     * the digit keys run commands. Key 15 cycles the modes 0, 1, 2, 0.
     */
    private int inputMode = 2; // text input mode
    /**
     * Set in sizeChanged to the number of whole font rows that fit on screen, minus one row kept
     * for the information bar.
     */
    private static int visibleRows; // number of rows onscreen
    /**
     * Set when a jump label or offset target can't be found. paintKeys shows the hint once and
     * then clears the flag.
     */
    private boolean showHint = false;

    private Font font;
    /**
     * Looked up as inputMode * 9 + keyIndex, so mode 0 reads entries 0 to 8 and mode 1 reads
     * entries 9 to 17.
     */
    private String[] keyChars; // characters that each key corresponds to
    /**
     * Any value above 0 sends keys to Overlay and makes paintKeys draw the overlay last, on top of
     * everything.
     */
    private int overlayMode = 0; // whether the char overlay table is visible

    /**
     * Replaced on every multi-tap press, and the old timer is cancelled first, so at most one is
     * running at a time.
     */
    private RepaintTimer keyTimer; // timer for inputting characters
    private Menu host;

    /**
     * While true, select key 1 starts a new selection. While false, a selection is in progress and
     * key 1 ends it.
     */
    boolean pendingCommit = true;
    /**
     * Set after a non-empty copy, so the next cursor move ends the selection and makes key 1 start
     * a new one.
     */
    boolean awaitingCommit = false;

    public EditorScreen(Menu host, String text) {
        this.host = host;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        // There are two copies of the 18 labels, giving 36 entries.
        keyChars = new String[36];
        for (int i = 0; i < 18; i++) {
            keyChars[i] = KeyLabels.labels[i];
            keyChars[i + 18] = KeyLabels.labels[i];
        }
        editor = new BytecodeEditor(text, visibleRows);
        // Works out the real visibleRows from the font and screen size and passes it to the
        // editor's window height.
        sizeChanged(getWidth(), getHeight());
    }

    // call whenever a key is pressed
    protected final void onFireKey(int code) {
        // Keys 5 and 19 insert the overlay's current selection and close it, keys 0 and 14 close
        // it without inserting, and keys 10 to 13 move inside it.
        if (overlayMode > 0) {
            switch (code) {
                case 5:
                case 19:
                    editor.insert(Overlay.getSelection(0));
                    Overlay.close();
                    overlayMode = 0;
                    break;
                case 0:
                case 14:
                    Overlay.close();
                    overlayMode = 0;
                    break;
                case 10:
                    Overlay.moveUp();
                    break;
                case 11:
                    Overlay.moveDown();
                    break;
                case 12:
                    Overlay.moveLeft();
                    break;
                case 13:
                    Overlay.moveRight();
                    break;
            }
        } else { // overlay not visible
            // Keys 10, 12, 13 and 11 map to moveCursor directions 1, 0, 2 and 3.
            if (code == 10) {
                editor.moveCursor(1);
                // After a copy, any cursor move drops the selection and makes select key 1 start a
                // new one.
                if (awaitingCommit) {
                    pendingCommit = true;
                    editor.selecting = false;
                    awaitingCommit = false;
                }
            } else if (code == 12) {
                    if ((editor.getCurrentLine() == 0) && (editor.cursorCol == 0)) {
                        //jump to the bottom of the file
                        editor.setCursorPosition(editor.lines.elementAt(
                                editor.lines.size()-1).toString().length(),
                                editor.lines.size()-1);
                    }
                    else editor.moveCursor(0);

                    if (awaitingCommit) {
                        pendingCommit = true;
                        editor.selecting = false;
                        awaitingCommit = false;
                    }

            } else if (code == 13) {
                if ((editor.getCurrentLine() == editor.lines.size() - 1) &&
                        (editor.cursorCol == editor.lines.elementAt(
                        editor.lines.size()-1).toString().length())) {
                    //goto top
                    editor.setCursorPosition(0, 0);
                }
                else editor.moveCursor(2);
                if (awaitingCommit) {
                    pendingCommit = true;
                    editor.selecting = false;
                    awaitingCommit = false;
                }
            } else if (code == 11) {
                editor.moveCursor(3);
                if (awaitingCommit) {
                    pendingCommit = true;
                    editor.selecting = false;
                    awaitingCommit = false;
                }
            } else if (code == 18) {
                // Backspace also ends any selection, so key 1 starts a new one.
                pendingCommit = true;
                editor.backspace();
            } else if (code == 19) {
                // At the end of a line, Enter inserts a newline followed by two spaces of indent.
                // In the middle of a line it only splits the line.
                if (editor.cursorCol
                        == editor.lines.elementAt(
                        editor.getCurrentLine()).toString().length()) {
                    editor.insert("\n  ");
                } else {
                    editor.insert("\n");
                }
            } else if (code == 15) {
                // This goes 0, 1, 2 and then back to 0. It also clears host.found, so key 0 goes
                // back to following jumps.
                if (inputMode < 2) {
                    inputMode++;
                } else {
                    inputMode = 0;
                }
                host.found = false;
            }
            else if (code == 14) {
                overlayMode = 1;
            }
            else if (code == 0) {
                // With found set, the host gets a 1-based line number; otherwise a line whose
                // first word is a jump opcode moves to its label.
                if (host.found)
                    host.findFrom(editor.getCurrentLine()+1,
                            AppConfig.pathD);
                else { // check if it's a jump op
                    // The trimmed line is split at its first space. For a line like "goto L1", the
                    // first word goes to Opcodes, and if that word is a branch, the search looks
                    // for "L1:".
                    String line = editor.lines.elementAt(
                            editor.getCurrentLine()).toString().trim();
                    int idx = line.indexOf(' ');
                    if (idx >= 0 &&
                            Opcodes.isBranch(
                            Opcodes.lookup(
                            line.substring(0, idx)))) {
                        // Set before the search, so it stays true only when no line holds the
                        // label. The first line whose text contains the label wins.
                        showHint = true;
                        String reference =
                            line.substring(idx + 1) + ":";
                        for (idx = 0; idx < editor.lines.size(); idx++) {
                            if (editor.lines.elementAt(idx).toString().
                                    indexOf(reference) >= 0) {
                                showHint = false;
                                editor.setCursorPosition(0, idx);
                                break;
                            }
                        }
                    }
                }
            }
            else if (code == 17) {
                // Key 17 goes back to host screen 0.
                host.showScreen(0);
            } else if (code >= 0 && code <= 9) {
                // In mode 2 the digit keys run commands. Keys 6 and 4 move eleven steps in
                // directions 3 and 1. Keys 7, 8 and 9 open screens 7, 6 and 12 with fromEditor
                // set. Key 5 opens screen 8.
                if (inputMode == 2) {
                    //digit pressed in number input mode
                    if (code == 6) {
                        for (int cnt = 0; cnt < 11; cnt++) {
                            editor.moveCursor(3);
                        }
                    }
                    else if (code == 4) {
                        for (int cnt = 0; cnt < 11; cnt++) {
                            editor.moveCursor(1);
                        }
                    }
                    else if (code == 7) {
                        host.showScreen(7);
                        host.fromEditor = true;
                    }
                    else if (code == 8) {
                        host.showScreen(6);
                        host.fromEditor = true;
                    }
                    else if (code == 5) {
                        host.showScreen(8);
                        host.found = false;
                    }
                    else if (code == 9) {
                        host.fromEditor = true;
                        host.showScreen(12);
                    }
                    else if (code == 1) {
                        //select mode operation
                        awaitingCommit = false;
                        // Key 1 toggles the selection: it starts one when pendingCommit is true
                        // and ends it otherwise. It also clears awaitingCommit.
                        if (pendingCommit) {
                            pendingCommit = false;
                            editor.beginSelection();
                        }
                        else {
                            pendingCommit = true;
                            editor.selecting = false;
                        }
                    }
                    else if (code == 2) {
                        // copy selection to paste buffer
                        String str = editor.getSelectedText();
                        // An empty selection leaves the clipboard as it was and doesn't arm
                        // awaitingCommit.
                        if (str.length() > 0) {
                            TextEditor.clipboard = str;
                            awaitingCommit = true;
                        }
                    }
                    else if (code == 3) {
                        // Both branches paste the shared TextEditor clipboard. Pasting during a
                        // selection also ends that selection.
                        if (!editor.selecting) {
                            editor.insert(TextEditor.clipboard);
                        }
                        else {
                            editor.insert(TextEditor.clipboard);
                            pendingCommit = true;
                            editor.selecting = false;
                        }
                    }
                } else {
                    // Pressing the same key again replaces the character just typed with the next
                    // one on that key. For a key with three characters, keyPosition goes 0, 1, 2,
                    // 0.
                    if (keyIndex == code - 1) { // press the same key
                        host.found = false;
                        // cycle to the next char
                        keyPosition =
                                (keyPosition
                                < keyChars[inputMode * 9 + keyIndex].length()
                                - 1) ? keyPosition + 1 : 0;
                        // Removes the character that the previous press of this key inserted,
                        // before the next one is put in its place.
                        editor.backspace(); // erase the last char
                        if ((code == 1)
                                && keyPosition == 1) {
                            editor.insert("\n");
                        } else {
                            editor.insert(keyChars[inputMode * 9 + keyIndex].
                                    substring(keyPosition, keyPosition + 1));
                        }
                    } else {
                        // A different key starts at that key's first character.
                        keyIndex = code - 1;
                        keyPosition = 0;
                        if ((code == 1)
                                && keyPosition == 1) {
                            editor.insert("\n");
                        } else {
                            editor.insert(keyChars[inputMode * 9 + keyIndex].
                                    substring(keyPosition, keyPosition + 1));
                        }
                    }
                    // The old timer is cancelled so that only the newest press's timer keeps
                    // running.
                    if (keyTimer != null) {
                        keyTimer.cancel();
                        keyTimer = null;
                    }
                    keyTimer = new RepaintTimer(this);
                    keyTimer.start();
                }
            } // number pressed in normal editing mode
            else if (code == 18
                    || code == 20) {
                // Code 20 also backspaces and makes select key 1 start a new selection.
                pendingCommit = true;
                editor.backspace();
            } else if (code == 16) {
                // Unlike Enter (code 19), code 16 inserts a bare newline with no indent.
                editor.insert("\n");
            } else if (code >= 0 && code <= 9) {
                editor.insert(String.valueOf(code));
            }
            // Any non-digit key ends the multi-tap run, and the status bar goes back to the line
            // and column display.
            if (code < 0 || code > 9) {
                keyIndex = -1;
                keyPosition = -1;
            }
        } // overlay not visible

        // Every key, whether it went to the overlay or to the editor, redraws the screen.
        repaint();
    }

    // find the line at the given offset from the current line's offset and move the editor's cursor there
    public final void seekByOffset(int offset) {
        int idx = editor.lineOffsets[editor.getCurrentLine()];
        showHint = true;
        idx = editor.getCurrentLine();
        // The target is the current line's offset plus the given offset. For example, if the
        // current line has offset 10 and the argument is 5, the search looks for 15 in
        // lineOffsets.
        offset += editor.lineOffsets[editor.getCurrentLine()];
        // If findIndex returns -1, idx stays on the current line and the hint stays armed. Either
        // way the cursor moves to column 0 of idx.
        if (TextUtil.findIndex(editor.lineOffsets, offset) != -1) {
            idx = TextUtil.findIndex(editor.lineOffsets, offset);
            showHint = false;
        }
        if (idx >= 0 && idx < editor.lines.size()) {
            editor.setCursorPosition(0, idx);
        }
        // Switches the host screen with -1 after the seek, whether or not the target was found.
        host.showScreen(-1);
    }

    public final void setText(String text) {
        // The old Vector is replaced, not cleared.
        editor.lines = new Vector();
        String[] lines = TextUtil.split(text, "\n");
        // The loop starts at index 1, so the first piece of the split is never added as a line.
        for (int i = 1; i < lines.length; i++) {
            editor.lines.addElement(lines[i]);
        }
        // paintKeys reads lineOffsets by line index when autoLayout is on, so this must follow
        // every change to lines.
        editor.computeLineOffsets();
    }

    protected final void onTick(int key) {
        // Key 1 while the host is busy only advances generation; every other key is forwarded to
        // onFireKey.
        if (key == 1 && host.isBusy()) {
            generation++;
        } else
            onFireKey(key);
    }

    protected final void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        // Full-screen mode is set before the height is read, so the rows are measured on the full
        // display.
        setFullScreenMode(true);

        // The integer division floors already. For example, a height of 320 with a 16-pixel font
        // gives 20 rows, minus 1 for the information bar, so 19.
        visibleRows = (int) Math.floor(getHeight() / font.getHeight()) - 1;
        editor.setWindowHeight(visibleRows);
    }

    protected final void paintKeys(Graphics g) {
        // BYTECODE EDITOR STARTS HERE

        g.setColor(AppConfig.colorTable[25]); // back color
        g.fillRect(0, 0, getWidth(), getHeight());

        // currently selected row
        g.setColor(AppConfig.colorTable[29]);
        // Highlights the caret's row inside the window, one pixel taller than the font.
        g.fillRect(0, editor.rowInWindow * font.getHeight(),
                getWidth(), font.getHeight() + 1);

        g.setFont(font);

        // compute longest line number width
        int maxLineDigits = 0;
        // The gutter width comes from the widest number among the visible rows. That number is
        // lineOffsets when autoLayout is on, and the line index otherwise.
        for (int row = 0; (editor.lines.size() > row + editor.topLine)
                && row < visibleRows; row++) {
            maxLineDigits =
                    Math.max(maxLineDigits,
                    ("").
                    concat(String.valueOf(
                    editor.autoLayout ? editor.lineOffsets[row + editor.topLine]
                    : row + editor.topLine)).length());
        }
        // For example, three-digit numbers with a 5-pixel "0" give a gutter of 3 * 6 = 18 pixels.
        int lineNumberWidth = maxLineDigits * 
                (font.stringWidth("0")+1);

        // horizontal scroll
        if (font.substringWidth(
                editor.lines.elementAt(
                editor.getCurrentLine()).toString(), 0, editor.cursorCol) >
                editor.layoutVersion + getWidth() - lineNumberWidth - 12) {
            // layoutVersion is the horizontal scroll in pixels. For example, with a width of 240,
            // a gutter of 30, a caret text width of 250 and a scroll of 0, 250 > 198, so the
            // scroll becomes 250 - 240 + 30 + 12 = 52, which keeps the caret 12 pixels from the
            // right edge.
            editor.layoutVersion =
                    font.substringWidth(
                    editor.lines.elementAt(editor.getCurrentLine()).toString(),
                    0, editor.cursorCol) - getWidth() + lineNumberWidth + 12;
        } else if (font.substringWidth(
                editor.lines.elementAt(editor.getCurrentLine()).toString(), 0,
                editor.cursorCol)
                < editor.layoutVersion) {
            // When the caret is left of the scrolled view, the scroll is set so that the caret
            // sits at the gutter edge.
            editor.layoutVersion =
                    font.substringWidth(
                    editor.lines.elementAt(editor.getCurrentLine()).toString(),
                    0, editor.cursorCol);
        }

        // selection
        if (editor.selecting) {
            // Orders the start and end so the rectangles below always run from start to end.
            editor.normalizeSelection();
            g.setColor(AppConfig.colorTable[28]);
            // On a single row, the selection spans from the start column to the end column.
            if (editor.selStartRow == editor.selEndRow) {
                int startX = lineNumberWidth +
                        font.substringWidth(
                        editor.lines.elementAt(editor.selStartRow).toString(),
                        0, editor.selStartCol);

                g.fillRect(startX - editor.layoutVersion,
                        (editor.selStartRow - editor.topLine) * font.getHeight(),
                        font.substringWidth(
                        editor.lines.elementAt(editor.selStartRow).toString(),
                        editor.selStartCol, editor.selEndCol - editor.selStartCol),
                        font.getHeight());
            } else {
                // Only rows from the later of selStartRow and topLine down to the window bottom
                // are drawn. The first row is shaded from its start column to the line end, the
                // last row from the line start to its end column, and the middle rows are shaded
                // in full.
                for (int row = (editor.selStartRow
                        >= editor.topLine) ? editor.selStartRow : editor.topLine;
                        (row <= editor.selEndRow)
                        && (row < editor.topLine + visibleRows); row++) {
                    if (row == editor.selStartRow) {
                        g.fillRect(lineNumberWidth +
                                font.substringWidth(
                                editor.lines.elementAt(editor.selStartRow).toString(),
                                0, editor.selStartCol) -
                                editor.layoutVersion,
                                (editor.selStartRow - editor.topLine) * font.getHeight(),
                                font.stringWidth(
                                editor.lines.elementAt(editor.selStartRow).toString().
                                substring(editor.selStartCol)),
                                font.getHeight());
                    } else if (row == editor.selEndRow) {
                        g.fillRect(lineNumberWidth - editor.layoutVersion,
                                (editor.selEndRow - editor.topLine) * font.getHeight(),
                                font.substringWidth(
                                editor.lines.elementAt(editor.selEndRow).toString(),
                                0, editor.selEndCol),
                                font.getHeight());
                    } else {
                        g.fillRect(lineNumberWidth - editor.layoutVersion,
                                (row - editor.topLine) * font.getHeight(),
                                font.stringWidth(editor.lines.elementAt(row).toString()),
                                font.getHeight());
                    }
                }
            }
        }

        // normal text
        g.setColor(AppConfig.colorTable[26]);
        // Each row is drawn shifted left by the scroll, so the text can slide under the gutter.
        for (int row = 0;
                (editor.lines.size() > row + editor.topLine)
                && row < visibleRows; row++) {
                g.drawString(
                        editor.lines.elementAt(row + editor.topLine).toString(),
                        lineNumberWidth - editor.layoutVersion + 1,
                        row * (font.getHeight()) + 1,
                        Graphics.LEFT | Graphics.TOP);
            }

        // line numbers
        g.setColor(AppConfig.colorTable[32]);
        // The gutter is filled after the text, so it covers any text that has scrolled left
        // beneath it.
        g.fillRect(0, 0, lineNumberWidth, getHeight());
        g.setColor(AppConfig.colorTable[33]);
        for (int row = 0;
                (editor.lines.size() > row + editor.topLine)
                && row < visibleRows; row++) {

            g.drawString(
                    ("").concat(String.valueOf(
                    (editor.autoLayout) ? editor.lineOffsets[row + editor.topLine]
                    : row + editor.topLine)),
                    lineNumberWidth / 2 + 1, row * (font.getHeight()) + 1,
                    Graphics.HCENTER | Graphics.TOP);
        }

        // scroll bar

        int scrollBar_Xend = getHeight() - font.getHeight();

        // The scroll bar appears only when there are more lines than visible rows, which also
        // keeps the division by lines.size() - visibleRows above zero.
        if (editor.lines.size() > visibleRows) {
            // back
            g.setColor(AppConfig.colorTable[25]);
            g.fillRect(getWidth() - 3, 0,
                    3, scrollBar_Xend);

            // handle
            g.setColor(AppConfig.colorTable[6]);
            // For example, a track of 300, 100 lines and 19 rows gives a handle of 300 - 300 * 81
            // / 100 = 57.
            int barHeight = scrollBar_Xend
                    - (scrollBar_Xend
                    * (editor.lines.size() - visibleRows))
                    / editor.lines.size();
            // The top of the handle moves from 0 at topLine 0 to track minus handle at the last
            // scroll position.
            g.fillRect(getWidth() - 3,
                    (scrollBar_Xend - barHeight)
                    * editor.topLine
                    / (editor.lines.size() - visibleRows), 3, barHeight);
        }

        // BYTECODE EDITOR ENDS HERE

        // information bar
        g.setColor(AppConfig.colorTable[30]);
        // The information bar takes the bottom font row that visibleRows leaves free.
        g.fillRect(0, getHeight() - font.getHeight(),
                getWidth(), font.getHeight());

        // draw buttons and text characters
        g.setColor(AppConfig.colorTable[31]);
        // In a letter mode with a key active, the bar lists that key's characters, each taking its
        // width plus 6 pixels, and boxes the one at keyPosition.
        if (keyIndex >= 0 && inputMode != 2) { // draw in text input mode
            int ix = 3;
            for (int idx = 0;
                    idx < keyChars[inputMode * 9 + keyIndex].
                    length();
                    idx++) {
                g.drawString(keyChars[inputMode * 9 + keyIndex].
                        substring(idx, idx + 1),
                        ix, getHeight(),
                        Graphics.BOTTOM | Graphics.LEFT);
                if (keyPosition == idx) {
                    g.drawRect(
                            ix - 3,
                            getHeight() - font.getHeight(),
                            font.stringWidth(keyChars[inputMode * 9
                            + keyIndex].
                            substring(idx, idx + 1)) + 6,
                            font.getHeight() - 1);
                }
                ix += (font.stringWidth(keyChars[inputMode * 9 + keyIndex].
                        substring(idx, idx + 1)) + 6);
            }
        } else { // not in text input mode
            // Otherwise the left side shows a selection message while selecting, or the line and
            // column otherwise, and the right side shows the input mode.
            g.drawString(
                    (editor.selecting)
                    ? AppConfig.helpStrings[162]
                    : AppConfig.helpStrings[201].concat(": ").
                    concat(new Integer(editor.getCurrentLine()).toString()).
                    concat(";").concat(AppConfig.helpStrings[202]).
                    concat(": ").concat(new Integer(editor.cursorCol).toString()),
                    1, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            g.drawString((inputMode == 0)
                    ? "abc"
                    : (inputMode == 1) ? "ABC" : AppConfig.helpStrings[159],
                    getWidth(), getHeight(),
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        // caret
        g.setColor(AppConfig.colorTable[27]);
        // The caret is a vertical line at the scrolled pixel width of the text before cursorCol,
        // and it spans the current row.
        g.drawLine(
                lineNumberWidth - editor.layoutVersion +
                font.substringWidth(
                editor.lines.elementAt(editor.getCurrentLine()).toString(), 0,
                editor.cursorCol),
                editor.rowInWindow * font.getHeight(),
                lineNumberWidth + font.substringWidth(
                editor.lines.elementAt(editor.getCurrentLine()).toString(), 0,
                editor.cursorCol) -
                editor.layoutVersion,
                editor.rowInWindow * font.getHeight() + font.getHeight());

        // Drawn over the top row for one paint only, because the flag is cleared here.
        if (showHint) {
            showHint = false;
            String msg = AppConfig.helpStrings[203];
            g.setColor(AppConfig.colorTable[30]);
            g.fillRect(lineNumberWidth, 0, font.stringWidth(msg) + 3,
                    font.getHeight() + 1);
            g.setColor(AppConfig.colorTable[31]);
            g.drawString(msg, lineNumberWidth + 2, 3,
                    Graphics.LEFT | Graphics.TOP);
        }

        // statuses
        String msg;
        // Printed over the same top-row spot as the hint, so it is drawn above it when both are
        // present.
        if (pendingCount > 0) {
            msg = AppConfig.helpStrings[183].concat(": ").
                    concat(pendingCount + "");
            pendingCount = 0;
            g.setColor(AppConfig.colorTable[30]);
            g.fillRect(lineNumberWidth, 0, font.stringWidth(msg) + 3,
                    font.getHeight() + 1);
            g.setColor(AppConfig.colorTable[31]);
            g.drawString(msg, lineNumberWidth + 2, 3,
                    Graphics.LEFT | Graphics.TOP);
        }
        // The path message shows once, because host.pathShown is set true in this same paint.
        if (!host.pathShown) {
            msg = AppConfig.helpStrings[204].concat(": ").concat(AppConfig.pathD);
            host.pathShown = true;
            g.setColor(AppConfig.colorTable[30]);
            g.fillRect(lineNumberWidth, 0, font.stringWidth(msg) + 4,
                    font.getHeight() + 1);
            g.setColor(AppConfig.colorTable[31]);
            g.drawString(msg, lineNumberWidth + 1, 3,
                    Graphics.LEFT | Graphics.TOP);
        }

        // draw overlay
        if (overlayMode > 0)
            Overlay.draw(g, font, getWidth(), getHeight(), 0);
    }

    // resets the multi-tap key state
    static void clearKeyIndex(EditorScreen screen) {
        // Static helpers that reset the multi-tap state of the given screen from outside the
        // instance.
        screen.keyIndex = -1;
    }

    static void clearKeyPosition(EditorScreen screen) {
        screen.keyPosition = -1;
    }
}
