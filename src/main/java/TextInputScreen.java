/*
 * Runs a full-screen, keypad-driven text editor canvas over a TextEditor, which holds the lines,
 * cursor, scroll offsets and selection that every handler here reads and changes. Key events
 * arrive through onKeyAction, onFireKey, onHoldStart and onKeyRelease, which type multi-tap
 * characters, move the cursor, run command-mode shortcuts and open LCDUI forms. commandAction
 * applies what those forms return and shows this canvas again. paintKeys draws the character
 * picker, a message panel, the menu or the editor, and compares scroll state with drawnState so
 * that only the cursor row is repainted when nothing scrolled. Held navigation and delete keys
 * repeat on a thread running run(), which stops once repeatSerial moves past the serial its hold
 * took.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Incremented by nextTapSerial and read by getTapSerial, so a holder of an older value can
     * tell that another multi-tap step has started since.
     */
    private int tapSerial = 0;
    /**
     * Generation counter for key repeat: onHoldStart and onKeyRelease both increment it, and a
     * run() loop goes on only while it still equals the value its hold recorded.
     */
    private int repeatSerial = 0;
    /**
     * Serial handed from onHoldStart to the thread it starts; run() copies it into a local before
     * looping.
     */
    private int heldSerial;
    /**
     * Position in the current key's character string for multi-tap; reset to 0 by a different
     * digit and by every key above 9 that reaches the editor.
     */
    private int tapIndex = 0;
    /**
     * Last digit typed through onFireKey; -888 matches none of the key codes handled here, so the
     * first digit always starts a fresh multi-tap cycle.
     */
    private int lastDigitKey = -888;
    /**
     * Key that the repeat thread replays; set back to -888 on release.
     */
    private int repeatKey = -888;
    /**
     * Input mode to restore when leaving command mode (3); saved when key 14 enters command mode
     * in onFireKey.
     */
    private int savedInputMode;
    // Scroll state of the last full redraw; -1 forces a full redraw.
    private int[] drawnState = {-1, -1, -1};
    /**
     * Holds the text, cursor position, scroll offsets and selection that the handlers and
     * paintKeys work on.
     */
    public TextEditor textEditor;
    /**
     * Runnable given this screen and started on a fresh thread after each multi-tap letter in
     * modes 0 and 1.
     */
    private RepeatTask repeatTask = new RepeatTask(this);
    /**
     * Non-null while a text box opened here is current; onHoldStart ignores held keys while it or
     * textField is set, and commandAction clears both.
     */
    private TextBox textBox;
    private TextField textField;
    /**
     * Search options: index 0 is copied into TextEditor.ignoreCase, and index 1 makes the search
     * restart from the top of the document.
     */
    private ChoiceGroup optionsChoice;
    /**
     * Built in the constructors; drawn when showSubMenu is set or showCursor is false, and given
     * every fire key while showSubMenu is set.
     */
    private MenuHandler menuHandler;
    /**
     * Supplies the data and file panel used for saving and receives finish codes from prompt
     * panels; null when the one-argument constructor is used.
     */
    private ScreenCallback callback;
    public boolean dialog = false;
    /**
     * Set when a key dismisses a panel, so the next fire or hold event is swallowed instead of
     * acting on the editor.
     */
    private boolean suppressNextKey = false;
    /**
     * When set, paintKeys draws the editor and then the panel over it once.
     */
    private boolean showDialog = false;
    /**
     * Set by edits here; this class clears it only after a successful save.
     */
    boolean modified = false;
    /**
     * True while the last multi-tap letter can still be replaced: another press of the same digit
     * deletes it before inserting the next letter.
     */
    private boolean tapPending = false;
    /**
     * While set, fire keys go to the menu handler and paintKeys draws the menu over the editor.
     */
    private boolean showSubMenu = false;
    /**
     * When false, paintKeys draws only the menu instead of the editor.
     */
    boolean showCursor = true;
    /**
     * Set by a search, so that the next arrow key turns selecting off instead of keeping the
     * selection.
     */
    private boolean findTriggered = false;
    /**
     * While set, the character picker is drawn instead of the editor and takes arrows, key 14 and
     * key 19.
     */
    private boolean showPicker = false;
    /**
     * Last search string, static so it carries over between screens; findNext does nothing while
     * it is empty.
     */
    private static String searchText = "";
    /**
     * Non-zero makes the panel act as a prompt: keys 17 and 19 finish with code 0, key 18 with
     * code 3, and any other key just closes it.
     */
    int dialogMode = 0;
    /**
     * Status-bar labels indexed by TextEditor.inputMode.
     */
    private String[] modeLabels = new String[]{"abc", "ABC", "123", AppConfig.helpStrings[159]};
    /**
     * Reused by currentTimeText on each clock refresh.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    /**
     * Screen size and row height are static, so the most recently built screen sets them for every
     * instance.
     */
    static int width;
    private static int height;
    private static int titleHeight;
    /**
     * Text rows on screen, one row fewer than fit to leave room for the status bar; a 320-pixel
     * screen with 16-pixel rows gives 19.
     */
    static int visibleLines;
    /**
     * Message panel; while set and showDialog is clear it replaces the editor on screen, and the
     * next key dismisses it.
     */
    public TextPanel panel;
    public boolean option = false;

    /**
     * Builds the editor for a file backed by callback, with charset submenus for loading and
     * saving.
     */
    public TextInputScreen(String text, ScreenCallback callback) {
        this.setFullScreenMode(true);
        this.callback = callback;
        width = this.getWidth();
        height = this.getHeight();
        titleHeight = AppConfig.lineHeight;
        visibleLines = height / titleHeight - 1;
        this.textEditor = new TextEditor(text);
        Vector openItems = new Vector();
        Vector saveItems = new Vector();

        // Only charsets whose option flag is set get entries; open ids are 121 plus the charset
        // index and save ids 131 plus it, so index 2 gives 123 and 133.
        for(int index = 0; index < 9; ++index) {
            if(AppConfig.optionFlags[index]) {
                openItems.addElement(new MenuItem(CharsetDetector.getName(index), index + 121));
                saveItems.addElement(new MenuItem(CharsetDetector.getName(index), index + 131));
            }
        }

        // Copied into arrays for the submenu MenuItem constructor, then emptied and trimmed so the
        // vectors keep no storage.
        MenuItem[] openMenu = new MenuItem[openItems.size()];
        openItems.copyInto(openMenu);
        MenuItem[] saveMenu = new MenuItem[saveItems.size()];
        saveItems.copyInto(saveMenu);
        openItems.removeAllElements();
        openItems.trimToSize();
        saveItems.removeAllElements();
        saveItems.trimToSize();
        MenuItem[] charsetMenu = new MenuItem[]{new MenuItem(AppConfig.helpStrings[160] + "..", openMenu), new MenuItem(AppConfig.helpStrings[161] + "..", saveMenu)};
        // Action ids are grouped by tens per submenu: twenties for edit, thirties for go-to,
        // forties for search.
        MenuItem[] editMenu = new MenuItem[]{new MenuItem(AppConfig.helpStrings[162], 21), new MenuItem(AppConfig.helpStrings[163], 22), new MenuItem(AppConfig.helpStrings[164], 23), new MenuItem(AppConfig.helpStrings[165], 24), new MenuItem(AppConfig.helpStrings[166], 25), new MenuItem(AppConfig.helpStrings[167], 26)};
        MenuItem[] gotoMenu = new MenuItem[]{new MenuItem(AppConfig.helpStrings[168], 31), new MenuItem(AppConfig.helpStrings[169], 32), new MenuItem(AppConfig.helpStrings[170], 33), new MenuItem(AppConfig.helpStrings[171], 34)};
        MenuItem[] searchMenu = new MenuItem[]{new MenuItem(AppConfig.helpStrings[172], 41), new MenuItem(AppConfig.helpStrings[61], 42)};
        MenuItem[] mainMenu = new MenuItem[]{new MenuItem(AppConfig.helpStrings[160], 11), new MenuItem(AppConfig.helpStrings[25], charsetMenu), new MenuItem(AppConfig.helpStrings[173], editMenu), new MenuItem(AppConfig.helpStrings[61], searchMenu), new MenuItem(AppConfig.helpStrings[174], gotoMenu), new MenuItem(AppConfig.helpStrings[60], 5)};
        this.menuHandler = new MenuHandler(this, mainMenu);
    }

    /**
     * Builds an editor with no callback, so its menu has no open or charset entries and holding
     * key 1 runs no shortcut.
     */
    public TextInputScreen(String text) {
        this.setFullScreenMode(true);
        width = this.getWidth();
        height = this.getHeight();
        titleHeight = AppConfig.lineHeight;
        visibleLines = height / titleHeight - 1;
        this.textEditor = new TextEditor(text);
        MenuItem[] editMenu = new MenuItem[]{new MenuItem(AppConfig.helpStrings[162], 21), new MenuItem(AppConfig.helpStrings[163], 22), new MenuItem(AppConfig.helpStrings[164], 23), new MenuItem(AppConfig.helpStrings[165], 24), new MenuItem(AppConfig.helpStrings[166], 25), new MenuItem(AppConfig.helpStrings[167], 26)};
        MenuItem[] gotoMenu = new MenuItem[]{new MenuItem(AppConfig.helpStrings[168], 31), new MenuItem(AppConfig.helpStrings[169], 32), new MenuItem(AppConfig.helpStrings[170], 33), new MenuItem(AppConfig.helpStrings[171], 34)};
        MenuItem[] searchMenu = new MenuItem[]{new MenuItem(AppConfig.helpStrings[172], 41), new MenuItem(AppConfig.helpStrings[61], 42)};
        MenuItem[] mainMenu = new MenuItem[]{new MenuItem(AppConfig.helpStrings[173], editMenu), new MenuItem(AppConfig.helpStrings[61], searchMenu), new MenuItem(AppConfig.helpStrings[174], gotoMenu), new MenuItem(AppConfig.helpStrings[60], 5)};
        this.menuHandler = new MenuHandler(this, mainMenu);
    }

    /**
     * Layers are checked in priority order: the character picker, then a standalone panel, then the
     * menu when the cursor is hidden, and only then the editor itself.
     */
    protected final void paintKeys(Graphics graphics) {
        graphics.setFont(AppConfig.font);
        if(this.showPicker) {
            Overlay.draw(graphics, AppConfig.font, AppConfig.screenWidth, AppConfig.screenHeight, 1);
        } else if(!this.showDialog && this.panel != null) {
            this.panel.paint(graphics);
        } else if(!this.showCursor) {
            this.menuHandler.draw(graphics, 2, 3);
        } else {
            int cursorX;
            int cursorLine;
            int selectionX;
            int selectionMode;
            int row;
            // With the cursor at or past the right edge, scrollX drops by one pixel, so each
            // repaint shifts the text one pixel left until the cursor is back on screen; cursorX
            // is then recomputed with the new scroll.
            if((cursorX = AppConfig.font.substringWidth(this.textEditor.currentLine(), 0, this.textEditor.column) + this.textEditor.scrollX) >= width) {
                --this.textEditor.scrollX;
            }

            cursorX = this.textEditor.scrollX + AppConfig.font.substringWidth(this.textEditor.currentLine(), 0, this.textEditor.column);
            // Fewer rows are drawn when the document is shorter than the screen.
            int visibleRows = Math.min(visibleLines, this.textEditor.lines.items.size());
            // Undoes any translation left on the Graphics so that all coordinates below are
            // screen-absolute.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            // A full redraw is needed when any scroll value differs from the last one drawn, or
            // when a menu or dialog must be drawn over fresh content; otherwise only the cursor
            // row is repainted.
            if(this.textEditor.scrollX != this.drawnState[0] || this.textEditor.topLine != this.drawnState[1] || this.textEditor.lineOffset != this.drawnState[2] || this.showSubMenu || this.showDialog) {
                // Full redraw
                this.drawnState[0] = this.textEditor.scrollX;
                this.drawnState[1] = this.textEditor.topLine;
                this.drawnState[2] = this.textEditor.lineOffset;
                graphics.setColor(AppConfig.colorTable[25]);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(AppConfig.colorTable[29]);
                // Highlight band for the cursor row, lineOffset rows down.
                graphics.fillRect(0, this.textEditor.lineOffset * titleHeight, width, titleHeight);
                // The scrollbar is drawn only when the document has more rows than fit on screen.
                // This also keeps the divisor of the thumb position at one or more.
                if(this.textEditor.lines.items.size() > visibleLines) {
                    graphics.setColor(AppConfig.colorTable[25]);
                    int trackHeight = height - AppConfig.lineHeight;
                    // Thumb length is proportional to the visible share of the document, at least
                    // 10 pixels: screenHeight 320, 16-pixel rows, 19 visible rows and 100 lines
                    // give 304 * 19 / 100 = 57.
                    int thumbHeight = (AppConfig.screenHeight - AppConfig.lineHeight) * visibleLines / this.textEditor.lines.items.size();
                    if(thumbHeight < 10) {
                        thumbHeight = 10;
                    }

                    graphics.fillRect(width - 3, 0, 3, trackHeight);
                    graphics.setColor(AppConfig.colorTable[6]);
                    graphics.fillRect(width - 3, (trackHeight - thumbHeight) * this.textEditor.getCursorLine() / (this.textEditor.lines.items.size() - 1), 3, thumbHeight);
                }

                // A pending multi-tap letter is the character just before the cursor, so column is
                // at least 1 here; that character is shaded instead of any selection.
                if(this.tapPending) {
                    graphics.setColor(AppConfig.colorTable[28]);
                    int charWidth = AppConfig.font.charWidth(this.textEditor.currentLine().charAt(this.textEditor.column - 1));
                    graphics.fillRect(cursorX - charWidth, this.textEditor.lineOffset * titleHeight, charWidth, titleHeight);
                } else if(this.textEditor.selecting) {
                    graphics.setColor(AppConfig.colorTable[28]);
                    // selectEnd holds the anchor line and selectStart the anchor column; mode 0
                    // means the cursor is above the anchor line, 2 below it, 1 on it.
                    cursorLine = this.textEditor.topLine + this.textEditor.lineOffset;
                    if(cursorLine < this.textEditor.selectEnd) {
                        selectionMode = 0;
                    } else if(cursorLine > this.textEditor.selectEnd) {
                        selectionMode = 2;
                    } else {
                        selectionMode = 1;
                    }

                    for(row = 0; row < visibleRows; ++row) {
                        // Pixel x of the anchor on its own line, shifted by the horizontal scroll.
                        selectionX = this.textEditor.scrollX + AppConfig.font.substringWidth(this.textEditor.getLine(this.textEditor.selectEnd), 0, this.textEditor.selectStart);
                        switch(selectionMode) {
                            case 0:
                                // Cursor above the anchor: shade from the cursor to the end of its
                                // line, from the start of the anchor line to the anchor, and whole
                                // lines in between, each capped at the screen width.
                                if(this.textEditor.topLine + row == cursorLine) {
                                    graphics.fillRect(cursorX, row * titleHeight, Math.min(width, AppConfig.font.stringWidth(this.textEditor.getLine(this.textEditor.topLine + row)) + this.textEditor.scrollX) - cursorX, titleHeight);
                                } else if(this.textEditor.topLine + row == this.textEditor.selectEnd) {
                                    graphics.fillRect(0, row * titleHeight, selectionX, titleHeight);
                                } else if(this.textEditor.topLine + row > cursorLine && this.textEditor.topLine + row < this.textEditor.selectEnd) {
                                    graphics.fillRect(0, row * titleHeight, Math.min(width, AppConfig.font.stringWidth(this.textEditor.getLine(this.textEditor.topLine + row)) + this.textEditor.scrollX), titleHeight);
                                }
                                break;
                            case 1:
                                // Same line: shade between cursor and anchor in whichever order
                                // they fall, clipped to the screen; nothing is shaded when they
                                // coincide.
                                if(this.textEditor.topLine + row == cursorLine) {
                                    if(cursorX > selectionX) {
                                        graphics.fillRect(Math.max(selectionX, 0), row * titleHeight, cursorX - Math.max(selectionX, 0), titleHeight);
                                    } else if(cursorX < selectionX) {
                                        graphics.fillRect(cursorX, row * titleHeight, Math.min(selectionX, width) - cursorX, titleHeight);
                                    }
                                }
                                break;
                            case 2:
                                // Cursor below the anchor mirrors mode 0: from the anchor to its
                                // line end, from line start to the cursor, and whole lines in
                                // between.
                                if(this.textEditor.topLine + row == this.textEditor.selectEnd) {
                                    graphics.fillRect(selectionX, row * titleHeight, Math.min(width, AppConfig.font.stringWidth(this.textEditor.getLine(this.textEditor.topLine + row)) + this.textEditor.scrollX) - selectionX, titleHeight);
                                } else if(this.textEditor.topLine + row == cursorLine) {
                                    graphics.fillRect(0, row * titleHeight, cursorX, titleHeight);
                                } else if(this.textEditor.topLine + row < cursorLine && this.textEditor.topLine + row > this.textEditor.selectEnd) {
                                    graphics.fillRect(0, row * titleHeight, Math.min(width, AppConfig.font.stringWidth(this.textEditor.getLine(this.textEditor.topLine + row)) + this.textEditor.scrollX), titleHeight);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                graphics.setColor(AppConfig.colorTable[26]);

                // Text is drawn after the shading so the glyphs sit on top of it.
                for(row = 0; row < visibleRows; ++row) {
                    this.textEditor.drawRow(graphics, row);
                }

                graphics.setColor(AppConfig.colorTable[27]);
                // One-pixel vertical cursor spanning the cursor row.
                graphics.drawLine(cursorX, this.textEditor.lineOffset * titleHeight, cursorX, this.textEditor.lineOffset * titleHeight + titleHeight - 1);
                graphics.setColor(AppConfig.colorTable[30]);
                graphics.fillRect(0, height - titleHeight, width, height);
                graphics.setColor(AppConfig.colorTable[31]);
                // Left of the status bar shows the 1-based line and column.
                graphics.drawString("" + (this.textEditor.lineOffset + this.textEditor.topLine + 1) + " , " + (this.textEditor.column + 1), 2, height - titleHeight, Graphics.TOP | Graphics.LEFT);
                // The inputMode value indexes modeLabels: 0 for lowercase, 1 for uppercase, 2
                // for digits and 3 for command mode.
                graphics.drawString(this.modeLabels[this.textEditor.inputMode], width - 2, height - titleHeight, Graphics.TOP | Graphics.RIGHT);
                // Centre of the status bar shows the selected character count while selecting,
                // else the clock.
                if(this.textEditor.selecting) {
                    graphics.drawString(AppConfig.helpStrings[175] + this.textEditor.selectedText().length(), width / 2, height - titleHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(this.currentTimeText(), width / 2, height - titleHeight, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                // Only the cursor row changed
                graphics.setColor(AppConfig.colorTable[25]);
                // Clears the scrollbar strip and repaints the cursor row's background, covering
                // that row's old shading and text before it is redrawn.
                graphics.fillRect(width - 3, 0, 3, height - AppConfig.lineHeight);
                graphics.setColor(AppConfig.colorTable[29]);
                graphics.fillRect(0, this.textEditor.lineOffset * titleHeight, width, titleHeight);
                if(this.tapPending) {
                    graphics.setColor(AppConfig.colorTable[28]);
                    int charWidth = AppConfig.font.charWidth(this.textEditor.currentLine().charAt(this.textEditor.column - 1));
                    graphics.fillRect(cursorX - charWidth, this.textEditor.lineOffset * titleHeight, charWidth, titleHeight);
                } else if(this.textEditor.selecting) {
                    graphics.setColor(AppConfig.colorTable[28]);
                    cursorLine = this.textEditor.topLine + this.textEditor.lineOffset;
                    if(cursorLine < this.textEditor.selectEnd) {
                        selectionMode = 0;
                    } else if(cursorLine > this.textEditor.selectEnd) {
                        selectionMode = 2;
                    } else {
                        selectionMode = 1;
                    }

                    for(row = 0; row < visibleRows; ++row) {
                        selectionX = this.textEditor.scrollX + AppConfig.font.substringWidth(this.textEditor.getLine(this.textEditor.selectEnd), 0, this.textEditor.selectStart);
                        switch(selectionMode) {
                            // The partial path only repaints the cursor row's share of the
                            // selection. Other rows stay as they were, which holds because moving
                            // off the row changes lineOffset and forces a full redraw.
                            case 0:
                                if(this.textEditor.topLine + row == cursorLine) {
                                    graphics.fillRect(cursorX, row * titleHeight, Math.min(width, AppConfig.font.stringWidth(this.textEditor.getLine(this.textEditor.topLine + row)) + this.textEditor.scrollX) - cursorX, titleHeight);
                                }
                                break;
                            case 1:
                                if(this.textEditor.topLine + row == cursorLine) {
                                    if(cursorX > selectionX) {
                                        graphics.fillRect(Math.max(selectionX, 0), row * titleHeight, cursorX - Math.max(selectionX, 0), titleHeight);
                                    } else if(cursorX < selectionX) {
                                        graphics.fillRect(cursorX, row * titleHeight, Math.min(selectionX, width) - cursorX, titleHeight);
                                    }
                                }
                                break;
                            case 2:
                                if(this.textEditor.topLine + row == cursorLine) {
                                    graphics.fillRect(0, row * titleHeight, cursorX, titleHeight);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                graphics.setColor(AppConfig.colorTable[26]);
                // Only the cursor row's text is redrawn; other rows keep their pixels from the
                // earlier paint.
                this.textEditor.drawRow(graphics, this.textEditor.lineOffset);
                graphics.setColor(AppConfig.colorTable[27]);
                graphics.drawLine(cursorX, this.textEditor.lineOffset * titleHeight, cursorX, this.textEditor.lineOffset * titleHeight + titleHeight - 1);
                graphics.setColor(AppConfig.colorTable[30]);
                // The status bar is always redrawn because column, selection count and clock
                // change without scrolling.
                graphics.fillRect(0, height - titleHeight, width, AppConfig.lineHeight);
                graphics.setColor(AppConfig.colorTable[31]);
                graphics.drawString("" + (this.textEditor.lineOffset + this.textEditor.topLine + 1) + " , " + (this.textEditor.column + 1), 2, height - titleHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(this.modeLabels[this.textEditor.inputMode], width - 2, height - titleHeight, Graphics.TOP | Graphics.RIGHT);
                if(this.textEditor.selecting) {
                    graphics.drawString(AppConfig.helpStrings[175] + this.textEditor.selectedText().length(), width / 2, height - titleHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(this.currentTimeText(), width / 2, height - titleHeight, Graphics.TOP | Graphics.HCENTER);
                }
            }

            // The menu is drawn over the finished editor frame.
            if(this.showSubMenu) {
                this.menuHandler.draw(graphics, 2, 3);
            }

            // A dialog panel is painted once on top of the editor and the flag is then cleared.
            // Later paints reach the panel branch at the top while panel is still set.
            if(this.showDialog && this.panel != null) {
                this.panel.paint(graphics);
                this.showDialog = false;
            }

        }
    }

    /**
     * Handles keys above 9 and the keys replayed by the repeat thread: a shown panel takes the key
     * first, then, unless the menu or picker is open, keys move, edit or change mode. Keys 0 to 9
     * do nothing here.
     */
    protected final void onKeyAction(int key) {
        if(this.panel != null) {
            if(this.dialogMode != 0) {
                // In prompt mode keys 17 and 19 end the screen with code 0 and key 18 with code 3;
                // any other key clears prompt mode and dismisses the panel.
                if(key != 17 && key != 19) {
                    if(key == 18) {
                        this.callback.finish(3);
                        return;
                    }

                    this.dialogMode = 0;
                } else {
                    this.callback.finish(0);
                    return;
                }
            }

            // Dismissing forces a full redraw and swallows the next fire or hold event, which
            // would otherwise act on the editor too.
            this.panel = null;
            this.suppressNextKey = true;
            this.drawnState[2] = this.drawnState[1] = this.drawnState[0] = -1;
            this.repaint();
        } else {
            if(!this.showSubMenu && !this.showPicker) {
                if(key > 9) {
                    this.tapIndex = 0;
                    switch(key) {
                        case 10:
                            // After a search, an arrow key drops the found selection instead of
                            // extending it.
                            if(this.findTriggered) {
                                this.textEditor.selecting = false;
                                this.findTriggered = false;
                            }

                            this.textEditor.moveUp();
                            break;
                        case 11:
                            if(this.findTriggered) {
                                this.textEditor.selecting = false;
                                this.findTriggered = false;
                            }

                            this.textEditor.moveDown();
                            break;
                        case 12:
                            if(this.findTriggered) {
                                this.textEditor.selecting = false;
                                this.findTriggered = false;
                            }

                            this.textEditor.moveLeft();
                            break;
                        case 13:
                            if(this.findTriggered) {
                                this.textEditor.selecting = false;
                                this.findTriggered = false;
                            }

                            // With a letter pending the cursor already sits after it, so right
                            // only ends the pending letter (tapPending is cleared below) instead
                            // of moving.
                            if(!this.tapPending) {
                                this.textEditor.moveRight();
                            } else {
                                this.tapIndex = 0;
                            }
                            break;
                        case 14:
                        case 17:
                        // Keys 14, 17 and unlisted codes return without repainting and leave a
                        // pending multi-tap letter in place.
                        default:
                            return;
                        case 15:
                            // Key 15 cycles 0, 1, 2 and back to 0; from command mode it returns to
                            // the saved mode instead.
                            if(this.textEditor.inputMode == 3) {
                                this.textEditor.inputMode = this.savedInputMode;
                            } else if(this.textEditor.inputMode > 1) {
                                this.textEditor.inputMode = 0;
                            } else {
                                ++this.textEditor.inputMode;
                            }
                            break;
                        case 16:
                            this.findTriggered = false;
                            // Toggling selection changes shading beyond the cursor row, so the
                            // drawn state is reset to force a full redraw.
                            this.drawnState[2] = this.drawnState[1] = this.drawnState[0] = -1;
                            this.textEditor.toggleSelection();
                            break;
                        case 18:
                        case 20:
                            // Deletion is skipped when column, topLine and lineOffset sum to zero,
                            // which is the start of the document when none is negative.
                            if(this.textEditor.column + this.textEditor.topLine + this.textEditor.lineOffset != 0) {
                                this.modified = true;
                                this.textEditor.deleteText();
                            }
                            break;
                        case 19:
                            this.modified = true;
                            this.textEditor.insert("\n");
                    }

                    // Each handled key above 9 ends the multi-tap cycle, so the next press of the
                    // same digit starts a new letter.
                    this.tapPending = false;
                }

                if(key > 9) {
                    this.repaint();
                }

            }
        }
    }

    /**
     * Handles key presses in priority order: an open menu takes every key, then one key is
     * swallowed after a panel closes, then the picker takes its keys; otherwise 17 opens the menu,
     * 14 toggles command mode, and digits type or run commands by input mode.
     */
    protected final void onFireKey(int key) {
        if(this.showSubMenu) {
            this.menuHandler.handleKey(key);
            this.repaint();
        } else if(this.suppressNextKey) {
            this.suppressNextKey = false;
        } else if(this.showPicker) {
            switch(key) {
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
                case 14:
                    // Key 14 closes the picker without inserting; the editor needs a full redraw
                    // because the picker covered it.
                    this.showPicker = false;
                    this.drawnState[2] = this.drawnState[1] = this.drawnState[0] = -1;
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                default:
                    return;
                case 19:
                    // Key 19 inserts the picker's current selection at the cursor and closes it.
                    this.textEditor.insert(Overlay.getSelection(1));
                    this.showPicker = false;
                    this.drawnState[2] = this.drawnState[1] = this.drawnState[0] = -1;
                    this.modified = true;
            }

            this.repaint();
        } else if(key == 17) {
            this.showSubMenu = true;
            this.repaint();
        } else if(key == 14) {
            // Entering command mode remembers the current mode so that leaving it, by 14 here or
            // 15 in onKeyAction, restores it.
            if(this.textEditor.inputMode == 3) {
                this.textEditor.inputMode = this.savedInputMode;
            } else {
                this.savedInputMode = this.textEditor.inputMode;
                this.textEditor.inputMode = 3;
            }

            this.repaint();
        } else if(key < 10) {
            // A different digit commits the pending letter and restarts from its first character.
            if(key != this.lastDigitKey) {
                this.tapPending = false;
                this.tapIndex = 0;
                this.lastDigitKey = key;
            }

            // Wrap the multi-tap index around the characters of the key
            if(key == 1) {
                if(this.tapIndex >= TextEditor.keyChars[0].length()) {
                    this.tapIndex = 0;
                }
            } else if(key != 7 && key != 9) {
                if(this.tapIndex > 3) {
                    this.tapIndex = 0;
                }
            } else if(this.tapIndex > 4) {
                this.tapIndex = 0;
            }

            switch(this.textEditor.inputMode) {
                case 0:
                    this.modified = true;
                    if(key == 0) {
                        this.textEditor.insert(" ");
                    } else {
                        // Same key again: the earlier letter is deleted and replaced by the next
                        // one from keyChars, lowercased in mode 0.
                        if(this.tapPending) {
                            this.textEditor.deleteText();
                        }

                        this.textEditor.insert("" + TextEditor.keyChars[key - 1].toLowerCase().charAt(this.tapIndex++));
                        this.tapPending = true;
                        (new Thread(this.repeatTask)).start();
                    }
                    break;
                case 1:
                    this.modified = true;
                    if(key == 0) {
                        this.textEditor.insert(" ");
                    } else {
                        if(this.tapPending) {
                            this.textEditor.deleteText();
                        }

                        // Mode 1 takes letters from keyChars without changing their case.
                        this.textEditor.insert("" + TextEditor.keyChars[key - 1].charAt(this.tapIndex++));
                        this.tapPending = true;
                        (new Thread(this.repeatTask)).start();
                    }
                    break;
                case 2:
                    this.modified = true;
                    // Mode 2 inserts the digit itself, with no multi-tap.
                    this.textEditor.insert("" + key);
                    break;
                case 3:
                    // Command mode maps each digit to an editing command instead of text.
                    switch(key) {
                        case 0:
                            this.findNext();
                            break;
                        case 1:
                            this.findTriggered = false;
                            this.drawnState[2] = this.drawnState[1] = this.drawnState[0] = -1;
                            this.textEditor.toggleSelection();
                            break;
                        case 2:
                            this.textEditor.copySelection();
                            this.drawnState[2] = this.drawnState[1] = this.drawnState[0] = -1;
                            break;
                        case 3:
                            this.modified = true;
                            this.textEditor.paste();
                            break;
                        case 4:
                            if(this.textEditor.lineOffset != 0) {
                                this.textEditor.lineOffset = 0;
                            } else if(this.textEditor.lines.items.size() > visibleLines) {
                                this.textEditor.topLine -= visibleLines;
                                if(this.textEditor.lineOffset + this.textEditor.topLine < 0) {
                                    this.textEditor.topLine = 0;
                                }
                            }

                            // Both page moves leave the cursor at column 0 with no horizontal
                            // scroll.
                            this.textEditor.scrollX = this.textEditor.column = 0;
                            this.textEditor.refresh();
                            break;
                        case 5:
                            this.showTextBox();
                            break;
                        case 6:
                            if(this.textEditor.lines.items.size() > visibleLines) {
                                // Page down moves the cursor to the bottom row first (to the last
                                // line if the window ends below it), then scrolls by one screen and
                                // clamps so that the last screen is full. Short documents just move
                                // to the last line.
                                if(this.textEditor.lineOffset != visibleLines - 1) {
                                    this.textEditor.lineOffset = Math.min(visibleLines, this.textEditor.lines.items.size() - this.textEditor.topLine) - 1;
                                } else {
                                    // With 19 visible rows and 50 lines from topLine 0: the first
                                    // press puts the cursor on row 18, the next sets topLine 19,
                                    // the next 38, clamped to 50 - 19 = 31 because 38 + 19 >= 50.
                                    this.textEditor.topLine += visibleLines;
                                    if(this.textEditor.topLine + visibleLines >= this.textEditor.lines.items.size()) {
                                        this.textEditor.topLine = this.textEditor.lines.items.size() - visibleLines;
                                    }
                                }
                            } else {
                                // Short document: the cursor goes to the last line, so 5 lines
                                // with topLine 0 give lineOffset 4.
                                this.textEditor.lineOffset = this.textEditor.lines.items.size() - 1 - this.textEditor.topLine;
                            }

                            this.textEditor.scrollX = this.textEditor.column = 0;
                            this.textEditor.refresh();
                            break;
                        case 7:
                            this.textEditor.reset();
                            break;
                        case 8:
                            this.showSearchForm();
                            break;
                        case 9:
                            this.textEditor.moveToEnd();
                    }
            }

            this.repaint();
        }
    }

    /**
     * Handles long presses: 14 opens the character picker, 1 runs the callback's shortcut,
     * navigation and delete keys start auto-repeat, in command mode 5 and 2 open an empty text box
     * or delete the line, and otherwise a held digit is typed as itself. Nothing happens while the
     * picker is open.
     */
    protected final void onHoldStart(int key) {
        if(this.suppressNextKey) {
            this.suppressNextKey = false;
        } else if(!this.showPicker) {
            if(key == 14) {
                this.showPicker = true;
                this.repaint();
            } else {
                if(key == 1 && this.callback != null) {
                    this.drawnState[2] = this.drawnState[1] = this.drawnState[0] = -1;
                    this.callback.handleShortcut();
                }

                if(this.textBox == null && this.textField == null) {
                    // Repeat starts only without a panel, since each replay through onKeyAction
                    // would otherwise go to the panel instead of the editor.
                    if(this.panel == null && (key == 10 || key == 11 || key == 12 || key == 13 || key == 20 || key == 18)) {
                        this.repeatKey = key;
                        // The serial is taken here, so a release before run() starts still ends it.
                        this.heldSerial = ++this.repeatSerial;
                        (new Thread(this)).start();
                    } else if(this.textEditor.inputMode == 3) {
                        if(key == 5) {
                            this.showNewTextBox();
                            return;
                        }

                        if(key == 2) {
                            this.drawnState[2] = this.drawnState[1] = this.drawnState[0] = -1;
                            this.modified = true;
                            this.textEditor.deleteLine();
                            this.repaint();
                        }
                    } else if(key >= 0 && key < 10 && !this.showSubMenu && this.textEditor.inputMode != 3) {
                        // A held digit outside command mode is typed literally and ends any
                        // pending multi-tap letter.
                        this.textEditor.insert("" + key);
                        this.tapPending = false;
                        this.repaint();
                    }
                }
            }
        }
    }

    /**
     * Any release bumps repeatSerial, ending a running repeat loop, and clears the repeat key.
     */
    protected final void onKeyRelease() {
        ++this.repeatSerial;
        this.repeatKey = -888;
    }

    /**
     * Opens a text box holding either the selected text, whose OK inserts it, or the current line,
     * whose OK replaces that line; up to 88888 characters, and constraint 0 is TextField.ANY.
     */
    private void showTextBox() {
        if(this.textEditor.selecting) {
            this.textBox = new TextBox(AppConfig.helpStrings[166], this.textEditor.selectedText(), 88888, 0);
            this.textBox.addCommand(new Command(AppConfig.helpStrings[82], Command.OK, 0));
        } else {
            this.textBox = new TextBox(AppConfig.helpStrings[179], this.textEditor.currentLine(), 88888, 0);
            // The command priority selects the action in commandAction. Priority 0 inserts the
            // text, 1 replaces the current line, 2 applies the search, 3 saves, and 4 cancels.
            // 5 opens the translation form, whose OK (6) and Back (7) return to the text box.
            this.textBox.addCommand(new Command(AppConfig.helpStrings[82], Command.OK, 1));
        }

        this.textBox.addCommand(new Command(AppConfig.helpStrings[60], Command.BACK, 4));
        this.textBox.addCommand(new Command(AppConfig.helpStrings[235], Command.SCREEN, 5));
        this.textBox.setCommandListener(this);
        MainMidlet.display.setCurrent(this.textBox);
    }

    /**
     * Opens an empty text box of up to 1500 characters whose OK inserts the typed text at the
     * cursor.
     */
    private void showNewTextBox() {
        this.textBox = new TextBox(AppConfig.helpStrings[167], null, 1500, TextField.ANY);
        this.textBox.addCommand(new Command(AppConfig.helpStrings[82], Command.OK, 0));
        this.textBox.addCommand(new Command(AppConfig.helpStrings[60], Command.BACK, 4));
        this.textBox.addCommand(new Command(AppConfig.helpStrings[235], Command.SCREEN, 5));
        this.textBox.setCommandListener(this);
        MainMidlet.display.setCurrent(this.textBox);
    }

    /**
     * Runs TextEditor.find with the stored searchText and sets findTriggered so that the next
     * arrow key turns selecting off.
     */
    private void findNext() {
        if(searchText.length() > 0) {
            this.findTriggered = true;
            this.textEditor.find(searchText);
        }

    }

    /**
     * Builds the search form: the field starts with the selected text when selecting, else with
     * the previous search, and OK (priority 2) stores the options and searches in commandAction.
     */
    private void showSearchForm() {
        String[] labels = new String[]{AppConfig.helpStrings[57], AppConfig.helpStrings[180]};
        this.optionsChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, labels, null);
        this.optionsChoice.setSelectedIndex(0, TextEditor.ignoreCase);
        this.textField = new TextField(null, this.textEditor.selecting ? this.textEditor.selectedText() : searchText, 1500, TextField.ANY);
        Form form;
        (form = new Form(AppConfig.helpStrings[61])).append(this.textField);
        form.append(this.optionsChoice);
        form.append(AppConfig.helpStrings[176]);
        form.addCommand(new Command(AppConfig.helpStrings[82], Command.OK, 2));
        form.addCommand(new Command(AppConfig.helpStrings[60], Command.BACK, 4));
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    /**
     * HOUR runs 0 to 11, so 12 is added in the afternoon for a 24-hour clock: 3:07 PM gives 15:07,
     * 9:05 AM gives 09:05, and 12:30 AM (HOUR 0) gives 00:30.
     */
    private String currentTimeText() {
        this.calendar.setTime(new Date());
        int hour = this.calendar.get(Calendar.HOUR);
        int minute = this.calendar.get(Calendar.MINUTE);
        int amPm = this.calendar.get(Calendar.AM_PM);
        int shownHour = hour;
        if(amPm == Calendar.PM) {
            shownHour = hour + 12;
        }

        return "" + (shownHour < 10 ? "0" : "") + shownHour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    public final void run() {
        // Each repeat thread owns the serial its hold took. It stops once onKeyRelease, or a newer
        // hold, increments repeatSerial.
        int serial = this.heldSerial;

        while(serial == this.repeatSerial) {
            // Each pass replays the held key through onKeyAction and waits 200 ms; an interrupted
            // sleep is ignored and the loop just checks the serial again.
            this.onKeyAction(this.repeatKey);

            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Applies the result of the forms opened here by command priority: 5 to 7 move between the
     * text box and the translation form, while the rest show this canvas again, force a full
     * redraw, apply insert, replace, search or save, and drop the form references.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(command.getPriority() == 5) {
            // Priority 5 is added only to text boxes, so textBox is set here; the translation form
            // starts with the box's title, text and constraints.
            TranslateForm form = new TranslateForm(this.textBox.getTitle(), this.textBox.getString());
            form.setInputText(this.textBox.getString());
            form.setInputConstraints(this.textBox.getConstraints());
            form.addCommand(new Command(AppConfig.helpStrings[82], Command.OK, 6));
            form.addCommand(new Command(AppConfig.helpStrings[60], Command.BACK, 7));
            form.setCommandListener(this);
            MainMidlet.display.setCurrent(form);
            return;
        } else if(command.getPriority() > 5) {
            if(command.getPriority() == 6) {
                // Only OK copies the translated text back; both commands return to the still-open
                // text box.
                this.textBox.setString(((TranslateForm) displayable).inputField.getString());
            }

            MainMidlet.display.setCurrent(this.textBox);
            return;
        }

        this.drawnState[2] = this.drawnState[1] = this.drawnState[0] = -1;
        // The canvas is shown again before the change is applied, and the repaint below covers it.
        MainMidlet.display.setCurrent(this);
        switch(command.getPriority()) {
            case 0:
                this.modified = true;
                this.textEditor.insert(this.textBox.getString());
                break;
            case 1:
                this.modified = true;
                // Replacing empties the cursor's line, moves to column 0 and inserts the box text
                // there.
                this.textEditor.lines.set("", this.textEditor.topLine + this.textEditor.lineOffset);
                this.textEditor.scrollX = this.textEditor.column = 0;
                this.textEditor.insert(this.textBox.getString());
                break;
            case 2:
                searchText = this.textField.getString();
                TextEditor.ignoreCase = this.optionsChoice.isSelected(0);
                // Option 1 zeroes every position field first, so the search starts at the
                // document's top-left.
                if(this.optionsChoice.isSelected(1)) {
                    this.textEditor.scrollX = this.textEditor.lineOffset = this.textEditor.topLine = this.textEditor.column = 0;
                }

                if(searchText.length() > 0) {
                    this.findTriggered = true;
                    this.textEditor.find(searchText);
                }
                break;
            case 3:
                try {
                    // Writes the callback's data to the path typed in the save-as form; any
                    // exception leaves modified set and shows the error text in a panel instead.
                    ByteCodeWriter.writeAllBytes(this.textField.getString(), this.callback.getData());
                    this.modified = false;
                    this.panel = new TextPanel(AppConfig.helpStrings[141]);
                    // Caches at the depth given by the path's separator count are dropped; the
                    // callback's panel is reloaded when its provider is null, and the inactive
                    // panel only when it also shows the file's parent directory.
                    int depth = FileBrowserModel.countSeparators(this.textField.getString());
                    FileBrowserModel.cachedPaths[depth] = null;
                    FileBrowserModel.listingCache[depth] = null;
                    if(this.callback.filePanel.provider == null) {
                        this.callback.filePanel.reload();
                    }

                    if(FileManagerCanvas.inactivePanel().provider == null && FileManagerCanvas.inactivePanel().directoryPath.equals(ByteCodeWriter.getParentPath(this.textField.getString()))) {
                        FileManagerCanvas.inactivePanel().reload();
                    }
                } catch (Exception e) {
                    this.panel = new TextPanel(AppConfig.helpStrings[142] + "\n" + e.toString(), true);
                }

                // The next paint draws the editor and then the result panel over it.
                this.showDialog = true;
                this.repaint();
                break;
            // Back (priority 4) changes nothing but still returns to the canvas and drops the form
            // references.
            default:
                break;
        }

        // The form references are released in every case, including cancel, so the next hold or
        // form check in onHoldStart sees none open.
        this.textBox = null;
        this.textField = null;
        this.optionsChoice = null;
        // Requests a collection after the forms and their text are dropped.
        System.gc();
        // MicroEmulator may paint the canvas shown above before the edit or search is applied.
        this.repaint();
    }

    // Package-level access to this screen's state.
    static int nextTapSerial(TextInputScreen screen) {
        // These static accessors let companion classes reach private state.
        return ++screen.tapSerial;
    }

    /**
     * Returns the current tap serial without changing it, for comparison with a value taken
     * earlier from nextTapSerial.
     */
    static int getTapSerial(TextInputScreen screen) {
        return screen.tapSerial;
    }

    static boolean isTapPending(TextInputScreen screen) {
        return screen.tapPending;
    }

    /**
     * The next press of the same digit starts again from the key's first character.
     */
    static void resetTapIndex(TextInputScreen screen) {
        screen.tapIndex = 0;
    }

    /**
     * Clearing tapPending commits the last multi-tap letter, so the next press of that digit
     * inserts a new letter instead of replacing it.
     */
    static void clearTapPending(TextInputScreen screen) {
        screen.tapPending = false;
    }

    static ScreenCallback getCallback(TextInputScreen screen) {
        return screen.callback;
    }

    /**
     * Opens a save-as form prefilled with the callback panel's directory plus its current entry;
     * OK has priority 3, which makes commandAction write the file to the typed path.
     */
    static void showSaveAsForm(TextInputScreen screen) {
        screen.textField = new TextField(null, screen.callback.filePanel.directoryPath + screen.callback.filePanel.getCurrentEntry(), 1500, TextField.ANY);
        Form form;
        (form = new Form(AppConfig.helpStrings[161])).append(screen.textField);
        form.addCommand(new Command(AppConfig.helpStrings[82], Command.OK, 3));
        form.addCommand(new Command(AppConfig.helpStrings[60], Command.BACK, 4));
        form.setCommandListener(screen);
        MainMidlet.display.setCurrent(form);
    }

    static void openTextBox(TextInputScreen screen) {
        screen.showTextBox();
    }

    static void openNewTextBox(TextInputScreen screen) {
        screen.showNewTextBox();
    }

    static void findNextFor(TextInputScreen screen) {
        screen.findNext();
    }

    static void openSearchForm(TextInputScreen screen) {
        screen.showSearchForm();
    }

    /**
     * Returns the live array, so a caller writing -1 into it forces the next paint to be a full
     * redraw.
     */
    static int[] getDrawnState(TextInputScreen screen) {
        return screen.drawnState;
    }

    /**
     * Clears the menu flag so that paints and fire keys go back to the editor.
     */
    static void hideMenu(TextInputScreen screen) {
        screen.showSubMenu = false;
    }
}
