/*
 * Shows a scrollable, colour-coded list of names under a header with the item count and folder,
 * and lets the user point the active file panel at the chosen entry. The visible window is
 * described by scroll, the index of the first row shown, and cursor, the highlighted row within
 * that window, so the chosen item is items.get(cursor + scroll). Key actions, a held-key repeater
 * thread and painting all read and change these two values. refreshThumb should be called once the
 * list is filled, to size the scroll thumb.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowserScreen extends BaseCanvas implements Runnable
{
  public StringList items = new StringList();
  private int cursor = 0, scroll = 0, runToken = 0, heldKey, heldToken;
  private String dirPath;
  /**
   * Index into fadeImages; refreshThumb and every key action reset it to the first frame.
   */
  int fadeStep = 0;
  boolean active;
  long lastMoveTime;
  Image[] fadeImages;
  private int fadeImageHeight;

  public FileBrowserScreen(String path)
  {
    setFullScreenMode(true);
    dirPath = path;
    new Thread(new ScrollAnimator(this)).start();
  }

  public final void refreshThumb()
  {
    active = true;

    // The scroll thumb is only shown when the list does not fit on one screen
    if (items.items.size() <= AppConfig.visibleRowCount)
      fadeImages = null;
    else
    {
      // Thumb height is half the list's visible share of the area below rowStride, at least 15
      // pixels. For example, screenHeight 320, rowStride 20, 10 visible rows and 50 items give
      // 300*10/50/2 = 30, while 500 items give 3, which is raised to 15.
      fadeImageHeight = (AppConfig.screenHeight - AppConfig.rowStride) * AppConfig.visibleRowCount / items.items.size() / 2;
      if (fadeImageHeight < 15) fadeImageHeight = 15;
      fadeStep = 0;
      fadeImages = DrawUtils.createAlphaImages(fadeImageHeight);
    }

    lastMoveTime = System.currentTimeMillis();
  }

  public final void addEntry(String name)
  {
    items.add(name);
  }

  /**
   * Synchronized like paintKeys, so the key callback and the repeat thread never change cursor and
   * scroll at the same time or while a frame is drawn.
   */
  protected final synchronized void onKeyAction(int key)
  {
    lastMoveTime = System.currentTimeMillis();
    active = true;
    fadeStep = 0;

    switch (key)
    {
      case 10: // previous row
        if (items.items.size() <= AppConfig.visibleRowCount)
        {
          if (--cursor < 0)
          {
            cursor = items.items.size() - 1;
          }
        }
        else
        {
          // In a long list cursor stays within 0..visibleRowCount-1 and scroll moves instead.
          // Stepping above the top row scrolls up one, and stepping above item 0 wraps to the end:
          // with 25 items and 10 rows, scroll 0 cursor 0 becomes scroll 15 cursor 9, item 24.
          if (--cursor < 0)
          {
            scroll--;
            cursor = 0;
            if (scroll < 0)
            {
              scroll = items.items.size() - AppConfig.visibleRowCount;
              cursor = AppConfig.visibleRowCount - 1;
            }
          }
        }
        break;
      case 11: // next row
        if (items.items.size() <= AppConfig.visibleRowCount)
        {
          if (++cursor > items.items.size() - 1)
          {
            cursor = 0;
          }
        }
        else
        {
          // Stepping past the bottom row scrolls down one; stepping past the last item wraps to
          // scroll 0, cursor 0.
          if (++cursor > AppConfig.visibleRowCount - 1)
          {
            scroll++;
            cursor = AppConfig.visibleRowCount - 1;
            if (scroll > items.items.size() - AppConfig.visibleRowCount)
            {
              scroll = 0;
              cursor = 0;
            }
          }
        }
        break;
      case 12: // previous page
        // The first press only moves to the top row; a second press pages up by a full window,
        // clamped at scroll 0.
        if (cursor != 0) cursor = 0;
        else if (items.items.size() > AppConfig.visibleRowCount)
        {
          scroll -= AppConfig.visibleRowCount;
          if (cursor + scroll < 0)
          {
            scroll = 0;
          }
        }
        break;
      case 13: // next page
        if (items.items.size() > AppConfig.visibleRowCount)
        {
          // The first press moves to the bottom row, then each press pages down, clamped so the
          // last window ends on the last item: with 25 items and 10 rows, scroll 10 goes to 20 and
          // is cut back to 15.
          if (cursor != AppConfig.visibleRowCount - 1) cursor = AppConfig.visibleRowCount - 1;
          else
          {
            scroll += AppConfig.visibleRowCount;
            if (scroll + AppConfig.visibleRowCount >= items.items.size())
            {
              scroll = items.items.size() - AppConfig.visibleRowCount;
            }
          }
        }
        else
        {
          cursor = items.items.size() - 1;
        }
        break;
    }
    repaint();
  }

  protected final void onFireKey(int key)
  {
    // Keys 17 and 19 open the selected entry in the active panel, key 18 just returns
    if (items.items.size() > 0 && (key == 17 || key == 19))
    {
      FileBrowserModel def = FileManagerCanvas.activePanel();
      // The panel may be inside an archive by now; a result is always a plain folder.
      def.provider = null;
      // cursor + scroll is the absolute index; a name ending in / is a folder and becomes the
      // panel's new path directly.
      if (items.get(cursor + scroll).endsWith("/"))
      {
        def.directoryPath = dirPath + items.get(cursor + scroll);
        def.reload();
      }
      else
      {
        // For a file, the panel opens the file's parent folder and then moves its own cursor to
        // the file by name.
        def.directoryPath = ByteCodeWriter.getParentPath(dirPath + items.get(cursor + scroll));
        def.reload();
        def.selectByName(ByteCodeWriter.getFileName(items.get(cursor + scroll)));
      }
      MainMidlet.canvas.repaint();
    }
    else if (key != 18)
    {
      return;
    }
    FileManagerCanvas.fullRepaint = true;
    // Both the open path and key 18 end by returning to the main canvas with a full repaint
    // requested.
    MainMidlet.display.setCurrent(MainMidlet.canvas);
  }

  protected final void onHoldStart(int key)
  {
    heldKey = key;
    // The token is taken here, so a release that comes before run() starts still ends it.
    heldToken = ++runToken;
    new Thread(this).start();
  }

  protected final void onKeyRelease()
  {
    // Changing runToken ends any repeater after its current step, since its saved token no longer
    // matches.
    ++runToken;
  }

  protected final synchronized void paintKeys(Graphics g)
  {
    g.setFont(AppConfig.font);

    DrawUtils.drawGradient(g, 0, 0, AppConfig.screenWidth, AppConfig.lineHeight, AppConfig.colorTable[0], AppConfig.colorTable[1], AppConfig.colorTable[2]);
    g.setColor(AppConfig.colorTable[3]);
    g.drawString(AppConfig.helpStrings[89] + items.items.size() + ":" + dirPath,
                 1, 0, Graphics.LEFT | Graphics.TOP);

    g.setColor(AppConfig.colorTable[5]);
    g.fillRect(0, AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.screenHeight - AppConfig.lineHeight);

    if (items.items.size() > 0)
    {
      // The highlight covers the cursor's row; rows start at rowStride and are lineHeight apart.
      DrawUtils.drawBackground(g, 0, AppConfig.rowStride + cursor * AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.rowStride + cursor * AppConfig.lineHeight + AppConfig.lineHeight - 1);

      // Only the current window is drawn, starting at item scroll. Names are anchored TOP|LEFT
      // (20) at x 0 or, when too wide, TOP|RIGHT (24) at the right edge.
      int rows = Math.min(items.items.size(), AppConfig.visibleRowCount);
      for (int row = 0; row < rows; row++)
      {
        // Colour each entry by its extension
        String ext = ByteCodeWriter.getExtension(items.get(row + scroll));
        if (AppConfig.archiveFilter.matches(ext))
          g.setColor(AppConfig.colorTable[19]);
        else if (AppConfig.imageFilter.matches(ext))
          g.setColor(AppConfig.colorTable[21]);
        else if (AppConfig.textFilter.matches(ext))
          g.setColor(AppConfig.colorTable[20]);
        else if (ext.equals(".mtsk"))
          g.setColor(AppConfig.colorTable[18]);
        else if (ext.equals(".class"))
          g.setColor(AppConfig.colorTable[17]);
        else if (ext.equals("/"))
          g.setColor(AppConfig.colorTable[23]);
        else
          g.setColor(AppConfig.colorTable[22]);

        // Names wider than the screen are right-aligned so their end stays visible
        if (DrawUtils.stringWidth(items.get(row + scroll)) < AppConfig.screenWidth)
          g.drawString(items.get(row + scroll), 0, AppConfig.rowStride + AppConfig.lineHeight * row, 20);
        else
          g.drawString(items.get(row + scroll), AppConfig.screenWidth, AppConfig.rowStride + AppConfig.lineHeight * row, 24);
      }

      if (fadeImages != null && active)
      {
        // The thumb's top moves from just under the header at the first item to screenHeight -
        // fadeImageHeight at the last, in proportion to the absolute index over size - 1. It is
        // drawn 4 pixels in from the right edge.
        g.drawImage(fadeImages[fadeStep], AppConfig.screenWidth - 4, AppConfig.lineHeight + (AppConfig.screenHeight - AppConfig.lineHeight - fadeImageHeight) * (cursor + scroll) / (items.items.size() - 1), 20);
      }
    }
  }

  public final void run()
  {
    // Repeats the held key until a key release bumps the token
    final int MY_TOKEN = heldToken;
    // Each thread keeps the token its hold took. A newer hold or a key release changes runToken,
    // so only the latest repeater keeps looping.
    while (MY_TOKEN == runToken)
    {
      onKeyAction(heldKey);
      try
      {
        // Repeats run 150 ms apart, about six or seven steps a second; an interrupted sleep just
        // ends that pause early.
        Thread.sleep(150);
      }
      catch (Exception e)
      {
      }
    }
  }
}
