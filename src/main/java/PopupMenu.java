/*
 * Draws and drives a nested, numbered popup menu on an lcdui Graphics. handleKey updates the
 * per-level selection, the depth and currentItems. paint redraws either from the root items at the
 * given point or from the remembered cursor position, and walks down through the selected child at
 * each level. Subclasses react through the empty hook methods, which receive the open state, the
 * chosen item's index, the row highlight area and the close.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PopupMenu {
  protected void onStateChanged(final boolean open) {
  }
  protected void onItemSelected(final int id) {
  }
  protected void paintBackground(
      final Graphics g,
      final int x,
      final int y,
      final int width,
      final int height) {
  }
  protected void onClose() {
  }

  /**
   * Holds the selected row for each level, indexed by depth; the five slots cover levels 0 to 4.
   */
  private int[] selection = { 0, 0, 0, 0, 0 };
  private int depth = 0;
  // Top-level items.
  public MenuItem[] items;
  // Current level items.
  private MenuItem[] currentItems;
  // Screen area the menu must fit into.
  private int width;
  private int height;
  // Menu popup coordinates at current level.
  private int cursorX;
  private int cursorY;
  private int menuWidth;
  // Cached font values.
  private int lineHeight;
  private int digitWidth;
  private Font font;
  // Colors: background, foreground, border.
  private int[] colors = { 0xffffff, 0x000000, 0x000000 };
  /**
   * When true, paint resets currentItems to items and rebuilds every level from the root, which is
   * how going back a level restores the parent's items.
   */
  private boolean topLevel = true;
  /**
   * Set when a number key enters a submenu without switching currentItems; paint then starts one
   * level up, so paintLevel steps into the children itself.
   */
  private boolean pendingSubmenu = false;

  public PopupMenu(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  private int measureText(final String s) {
    return font.charsWidth(s.toCharArray(), 0, s.length());
  }

  public final void paint(final Graphics g, final int x, final int y) {
    font = g.getFont();
    // The width of "8." sets the left column that holds each item's number or check mark and its
    // period.
    digitWidth = measureText("8.");
    lineHeight = font.getHeight();
    if (topLevel) {
      currentItems = items;
      paintLevel(g, x, y, 0);
    } else {
      paintLevel(g, cursorX, cursorY, pendingSubmenu ? depth - 1 : depth);
    }
    // Reset flag.
    pendingSubmenu = false;
  }

  public final void setColors(final int background, final int foreground, final int border) {
    colors[0] = background;
    colors[1] = foreground;
    colors[2] = border;
  }

  /**
   * Each pass sizes the box to the widest name, plus 5 for an item with a submenu arrow, plus 7 +
   * digitWidth. It pulls the box back to keep a 5-pixel margin inside the screen and draws it. It
   * then moves right by menuWidth and down to the selected row, until level reaches depth.
   */
  private void paintLevel(final Graphics g, int x, int y, int level) {
    while (true) {
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      // Remember coordinates of the level being drawn.
      cursorX = x;
      cursorY = y;
      int textWidth = 0;
      final int selected = selection[level];
      final int w;
      final int h = currentItems.length * lineHeight;
      for (int i = 0; i < currentItems.length; i++) {
        int len = measureText(currentItems[i].name);
        if (currentItems[i].hasChildren) {
          len += 5;
        }
        textWidth = Math.max(textWidth, len);
      }
      w = textWidth + (7 + digitWidth);
      if (x + w + 5 > width) x = width - w - 5;
      // E.g. three items at lineHeight 16 give h = 48; with y = 200 and height 240, 200 + 48 + 5 >
      // 240, so y becomes 187.
      if (y + h + 5 > height) y = height - h - 5;
      g.translate(x, y);
      g.setColor(colors[2]);
      g.drawRect(0, -1, w + 4, h + 4);
      g.setColor(colors[0]);
      g.fillRect(1, 0, w + 3, h + 3);
      g.translate(2, 2);
      // The hook gets the selected row's rectangle in coordinates translated into the box's
      // interior, so it can paint a highlight before the text is drawn over it.
      paintBackground(g, 0, selected * lineHeight, w, lineHeight);
      g.translate(1, 0);
      textWidth = w - 1;
      g.setColor(colors[1]);
      for (int i = 0; i < currentItems.length; i++) {
        g.drawString(currentItems[i].name, digitWidth, i * lineHeight + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(".", digitWidth, i * lineHeight + 1, Graphics.TOP | Graphics.RIGHT);
        if (currentItems[i].selected) {
          g.drawString("√", digitWidth / 2 - 1, i * lineHeight + 1, Graphics.HCENTER | Graphics.TOP);
        } else {
          g.drawString(String.valueOf(i + 1), digitWidth / 2 - 1, i * lineHeight + 1, Graphics.HCENTER | Graphics.TOP);
        }
        if (currentItems[i].hasChildren) {
          g.fillTriangle(
              textWidth, i * lineHeight + lineHeight / 2,
              textWidth - 4, i * lineHeight + lineHeight / 2 - 4,
              textWidth - 4, i * lineHeight + lineHeight / 2 + 4
          );
        }
      }
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      // menuWidth, equal to w + 3, is the step to the right for the next level, and handleKey also
      // uses it when it opens a submenu.
      menuWidth = textWidth + 4;
      if (level >= depth)
        break;
      x += menuWidth;
      y += selected * lineHeight;
      currentItems = currentItems[selected].children;
      ++level;
    }
  }

  public final void handleKey(final int keyCode) {
    // Codes 1..9 pick an item by its number.
    if (
        keyCode > 0 &&
        keyCode < 10
    ) {
      int num = keyCode - 1;
      if (num < currentItems.length) {
        selection[depth] = num;
        if (currentItems[num].hasChildren) {
          topLevel = false;
          onStateChanged(false);
          selection[++depth] = 0;
          pendingSubmenu = true;
        } else {
          onClose();
          onItemSelected(currentItems[num].index);
          // Restore defaults.
          selection[0] = 0;
          depth = 0;
          topLevel = true;
          onStateChanged(true);
        }
      }
    } else
      switch (keyCode) {
        case 10:
          // Move selection up.
          topLevel = false;
          onStateChanged(false);
          // Moving up from the first row wraps to the last; e.g. with 4 items, 0 becomes 3.
          if (selection[depth] <= 0) {
            selection[depth] = currentItems.length - 1;
          } else {
            --selection[depth];
          }
          break;
        case 11:
          // Move selection down.
          topLevel = false;
          onStateChanged(false);
          // Moving down from the last row wraps to the first.
          if (selection[depth] >= currentItems.length - 1) {
            selection[depth] = 0;
          } else {
            ++selection[depth];
          }
          break;
        case 12:
          // Go back one level or close.
          if (depth > 0) {
            // Only depth shrinks here; setting topLevel makes the next paint rebuild currentItems
            // from the root.
            --depth;
          } else {
            onClose();
            selection[0] = 0;
          }
          topLevel = true;
          onStateChanged(true);
          break;
        case 13:
          // Open submenu.
          topLevel = false;
          onStateChanged(false);
          if (currentItems[selection[depth]].hasChildren) {
            currentItems = currentItems[selection[depth]].children;
            cursorX += menuWidth;
            cursorY += selection[depth] * lineHeight;
            selection[++depth] = 0;
          }
          break;
        case 17:
        case 19:
          // Activate the selected item.
          if (currentItems[selection[depth]].hasChildren) {
            topLevel = false;
            onStateChanged(false);
            currentItems = currentItems[selection[depth]].children;
            cursorX += menuWidth;
            cursorY += selection[depth] * lineHeight;
            selection[++depth] = 0;
          } else {
            // Here the item is reported before onClose, the reverse of the number-key path.
            onItemSelected(currentItems[selection[depth]].index);
            onClose();
            // Restore defaults.
            selection[0] = 0;
            depth = 0;
            topLevel = true;
            onStateChanged(true);
          }
          break;
        case 18:
          // Close the whole menu.
          topLevel = true;
          selection[0] = 0;
          depth = 0;
          onClose();
          topLevel = true;
          onStateChanged(true);
      }
  }
}
