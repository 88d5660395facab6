/*
 * Shows a full-screen list of strings, visibleRows at a time, out of a Vector. The selection is
 * kept as a row within the page (topIndex) plus the number of items scrolled past (scrollOffset).
 * onKeyAction moves and pages the selection, and onFireKey sends the select and soft-key commands
 * to the CommandListener. setCommands decides which commands go into the OptionMenu popup and
 * which go to the soft keys. paintKeys draws the header, the rows and the soft-key labels, or the
 * popup when it is open. The static accessors at the end expose private state, such as the held
 * key and the tick counter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
* @brief 自绘分页列表，含方向键翻页、弹出菜单与重绘线程。
**/
public class PagedListScreen extends BaseCanvas {
    private String title;
    private Vector items = new Vector();
    private int topIndex = 0;                 // 当前页内选中行
    private int scrollOffset = 0;             // 已滚过的总行数
    /**
     * Only increased, by onKeyRelease and advanceTickCount, and read through getTickCount; it
     * starts at zero.
     */
    private int tickCount = 0;
    private int heldKey;                      // 按住的键，由重复线程读取
    private boolean inSubMenu = false;        // 是否在弹出菜单中
    private boolean showMain = true;          // 是否绘制列表主界面
    private boolean hasPopupMenu = false;     // 是否有弹出菜单
    private OptionMenu popupMenu;
    private Command[] commands;               // 命令，末项为右软键命令
    private Command rightCommand;             // 右软键命令
    private Command selectCommand;            // 中间选择
    private Command leftCommand;              // 左软键命令
    private CommandListener commandListener;
    /**
     * Static, so all instances share one page height, and nothing in this class assigns it. Paging
     * and wrapping compare it to the item count to decide whether the list scrolls at all.
     */
    public static int visibleRows;            // 可显示行数
    public static final Command defaultSelectCommand = List.SELECT_COMMAND;

    public PagedListScreen(String title) {
        this.title = title;
        this.setFullScreenMode(true);
    }

    /**
     * Copies each string of entries into items in order.
     */
    public PagedListScreen(String title, String[] entries) {
        this.title = title;
        this.setFullScreenMode(true);

        for(int index = 0; index < entries.length; ++index) {
            this.items.addElement(entries[index]);
        }

    }

    public final void setItem(int index, String item) {
        this.items.setElementAt(item, index);
    }

    public void setTitle(String title) {
        this.title = title;
        this.repaint();
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final String getItem(int index) {
        return (String)this.items.elementAt(index);
    }

    public final void setSelectCommand(Command command) {
        this.selectCommand = command;
    }

    /**
     * Replaces the vector instead of emptying it, and moves the selection back to the first row of
     * the first page.
     */
    public final void clear() {
        this.topIndex = this.scrollOffset = 0;
        this.items = new Vector();
        this.repaint();
    }

    /**
     * With more than two commands, all but the last become popup entries carrying their array
     * index, and the last is the right soft key. With exactly two, the first is the left soft key.
     * The array must be non-empty, since its last entry is always read.
     */
    public final void setCommands(Command[] commands) {
        this.commands = commands;
        this.hasPopupMenu = false;
        if(commands.length > 2) {
            MenuItem[] menuItems = new MenuItem[commands.length - 1];

            for(int index = 0; index < commands.length - 1; ++index) {
                menuItems[index] = new MenuItem(this.commands[index].getLabel(), index);
            }

            this.popupMenu = new OptionMenu(this, menuItems);
            this.hasPopupMenu = true;
        } else if(commands.length == 2) {
            this.leftCommand = commands[0];
        }

        this.rightCommand = commands[commands.length - 1];
    }

    /**
     * Keeps the page and the selection inside the list after a removal. With 4 rows, if an 11-item
     * list has its selection at offset 7, row 3 (index 10), then after removal it becomes offset
     * 6, row 3, index 9.
     */
    public final void removeItem(int index) {
        this.items.removeElementAt(index);
        // Everything now fits on one page, so only the row is pulled back to the last item.
        if(this.items.size() < visibleRows) {
            if(this.topIndex >= this.items.size()) {
                this.topIndex = this.items.size() - 1;
            }
        } else if(this.scrollOffset + this.topIndex >= this.items.size()) {
            this.topIndex = visibleRows - 1;
            this.scrollOffset = this.items.size() - this.topIndex - 1;
        } else if(this.scrollOffset + visibleRows > this.items.size()) {
            this.scrollOffset = this.items.size() - visibleRows;
        }

        this.repaint();
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    public final void addItem(String item) {
        this.items.addElement(item);
        this.repaint();
    }

    public final void insertItem(int index, String item) {
        this.items.insertElementAt(item, index);
        this.repaint();
    }

    /**
     * Absolute position of the selection in items.
     */
    public final int getIndex() {
        return this.topIndex + this.scrollOffset;
    }

    /**
     * Ignored while the popup is open, and keys other than 10 to 13 return without repainting. Key
     * 10 steps up and key 11 steps down, both wrapping between the ends. Keys 12 and 13 jump to
     * the page's first or last row, and scroll a whole page if the selection is already there.
     */
    protected final void onKeyAction(int key) {
        if(!this.inSubMenu) {
            switch(key) {
            case 10:
                // When the list scrolls, stepping above row 0 scrolls back one item, and stepping
                // above the first item wraps to the end: with 10 items and 4 rows this gives
                // offset 6, row 3, index 9.
                if(this.items.size() > visibleRows) {
                    --this.topIndex;
                    if(this.topIndex < 0) {
                        --this.scrollOffset;
                        this.topIndex = 0;
                        if(this.scrollOffset < 0) {
                            this.scrollOffset = this.items.size() - visibleRows;
                            this.topIndex = visibleRows - 1;
                        }
                    }
                } else {
                    --this.topIndex;
                    if(this.topIndex < 0) {
                        this.topIndex = this.items.size() - 1;
                    }
                }
                break;
            case 11:
                // Mirrors the upward case: stepping past the last item pushes the offset to 7,
                // which exceeds 10 - 4, so both reset to zero.
                if(this.items.size() > visibleRows) {
                    ++this.topIndex;
                    if(this.topIndex > visibleRows - 1) {
                        ++this.scrollOffset;
                        this.topIndex = visibleRows - 1;
                        if(this.scrollOffset > this.items.size() - visibleRows) {
                            this.scrollOffset = 0;
                            this.topIndex = 0;
                        }
                    }
                } else {
                    ++this.topIndex;
                    if(this.topIndex > this.items.size() - 1) {
                        this.topIndex = 0;
                    }
                }
                break;
            case 12:
                if(this.topIndex != 0) {
                    this.topIndex = 0;
                } else if(this.items.size() > visibleRows) {
                    // The row is 0 here, so clamping the offset at zero is enough: offset 5 with 4
                    // rows becomes 1.
                    this.scrollOffset -= visibleRows;
                    if(this.topIndex + this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
                break;
            case 13:
                if(this.items.size() > visibleRows) {
                    if(this.topIndex != visibleRows - 1) {
                        this.topIndex = visibleRows - 1;
                    } else {
                        // Scrolls one page forward but stops where the page ends on the last item:
                        // offset 4 with 10 items and 4 rows gives 8, which is clamped to 6.
                        this.scrollOffset += visibleRows;
                        if(this.scrollOffset + visibleRows >= this.items.size()) {
                            this.scrollOffset = this.items.size() - visibleRows;
                        }
                    }
                } else {
                    // The whole list fits on one page, so the selection goes straight to the last
                    // item.
                    this.topIndex = this.items.size() - 1;
                }
                break;
            default:
                return;
            }

            this.repaint();
        }
    }

    /**
     * While the popup is open, every key goes to the OptionMenu. Otherwise key 19 sends
     * selectCommand, or List.SELECT_COMMAND if none is set. Key 17 opens the popup or fires the
     * left command, and key 18 fires the right command without repainting.
     */
    protected final void onFireKey(int key) {
        if(this.inSubMenu) {
            this.popupMenu.handleKey(key);
            this.repaint();
        } else {
            if(key == 19) {
                if(this.commandListener != null) {
                    this.commandListener.commandAction(this.selectCommand == null?defaultSelectCommand:this.selectCommand, this);
                }

                this.repaint();
            } else if(key == 17) {
                if(this.hasPopupMenu) {
                    // Opening the popup also hides the list, so paintKeys then draws only the
                    // menu.
                    this.inSubMenu = true;
                    this.showMain = false;
                } else if(this.leftCommand != null) {
                    this.commandListener.commandAction(this.leftCommand, this);
                }

                this.repaint();
            } else if(key == 18 && this.rightCommand != null) {
                this.commandListener.commandAction(this.rightCommand, this);
            }

        }
    }

    /**
     * Stores the key before the KeyRepeatLoop thread starts, so it can already be read through
     * getHeldKey. Each call starts a new thread.
     */
    protected final void onHoldStart(int key) {
        this.heldKey = key;
        (new Thread(new KeyRepeatLoop(this))).start();
    }

    protected final void onKeyRelease() {
        ++this.tickCount;
    }

    protected final void paintKeys(Graphics g) {
        g.setFont(AppConfig.font);
        // The menu top sits one font line per command, plus 6 pixels, above the bottom edge. For
        // example, a 320-pixel screen with 3 commands and a 16-pixel font gives 266; with no
        // commands it is screenHeight - 6.
        int menuY = AppConfig.screenHeight - (this.commands == null ? 0 : this.commands.length) * AppConfig.font.getHeight() - 6;
        if(!this.showMain) {
            this.popupMenu.paintItem(g, 1, menuY);
        } else {
            DrawUtils.drawGradient(g, 0, 0, AppConfig.screenWidth, AppConfig.lineHeight, AppConfig.colorTable[0], AppConfig.colorTable[1], AppConfig.colorTable[2]);
            g.setColor(AppConfig.colorTable[3]);
            if(this.title != null) {
                // In MIDP Graphics, anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT.
                g.drawString(this.title, 1, 0, 20);
            }

            // One-based position: offset 6 and row 3 in 10 items shows "10/10".
            String counter = this.items.size() == 0?"0/0":(this.topIndex + this.scrollOffset + 1) + "/" + this.items.size();
            g.drawString(counter, AppConfig.screenWidth - 1, 0, 24);
            g.setColor(AppConfig.colorTable[5]);
            g.fillRect(0, AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.screenHeight - AppConfig.lineHeight);
            DrawUtils.drawGradient(g, 0, AppConfig.screenHeight - AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.screenHeight, AppConfig.colorTable[2], AppConfig.colorTable[1], AppConfig.colorTable[0]);
            g.setColor(AppConfig.colorTable[3]);
            if(this.commands != null) {
                g.drawString(this.rightCommand.getLabel(), AppConfig.screenWidth - 1, AppConfig.screenHeight - AppConfig.lineHeight, 24);
                if(this.hasPopupMenu) {
                    g.drawString(AppConfig.helpStrings[224], 1, AppConfig.screenHeight - AppConfig.lineHeight, 20);
                } else if(this.leftCommand != null) {
                    g.drawString(this.leftCommand.getLabel(), 1, AppConfig.screenHeight - AppConfig.lineHeight, 20);
                }
            }

            if(this.items.size() > 0) {            //核心绘制：高亮选中行 + 列表文字
                // Highlight bar for the selected row, one lineHeight tall, placed topIndex lines
                // below rowStride.
                DrawUtils.drawBackground(g, 0, AppConfig.rowStride + this.topIndex * AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.rowStride + this.topIndex * AppConfig.lineHeight + AppConfig.lineHeight - 1);
                // Draws at most one page, starting at item scrollOffset.
                int rows = Math.min(this.items.size(), visibleRows);
                g.setColor(AppConfig.colorTable[22]);

                for(int row = 0; row < rows; ++row) {
                    g.drawString((String)this.items.elementAt(row + this.scrollOffset), 1, AppConfig.rowStride + AppConfig.lineHeight * row, 20);
                }
            }

            // Reached only when the popup is open but showMain has been set back to true through
            // setShowMain, so the menu is drawn over the list.
            if(this.inSubMenu) {                   //弹出菜单覆盖在上层
                this.popupMenu.paintItem(g, 1, menuY);
            }

        }
    }

    /**
     * Static accessors that give KeyRepeatLoop and OptionMenu access to the private state.
     */
    static int advanceTickCount(PagedListScreen screen) {
        return ++screen.tickCount;
    }

    static int getTickCount(PagedListScreen screen) {
        return screen.tickCount;
    }

    static int getHeldKey(PagedListScreen screen) {
        return screen.heldKey;
    }

    static boolean setShowMain(PagedListScreen screen, boolean showMain) {
        // Returns the value just assigned, so the call can sit inside an expression.
        return screen.showMain = showMain;
    }

    static Command[] getCommands(PagedListScreen screen) {
        return screen.commands;
    }

    static CommandListener getCommandListener(PagedListScreen screen) {
        return screen.commandListener;
    }

    /**
     * The second argument is ignored, and false is always returned.
     */
    static boolean clearSubMenu(PagedListScreen screen, boolean ignored) {
        screen.inSubMenu = false;
        return false;
    }
}
