/*
 * Lets the user view and edit the shared color table through a scrolling list: its first four rows
 * are actions (store to settings, restore and leave, write a theme file, restore in place), and
 * each later row stands for colorTable entry row - 4. Choosing a color row copies that entry into
 * red, green and blue and switches to an editor panel, where key actions step or zero each
 * channel; fire keys 17 and 19 write the packed value back and call updateGradient. A held key
 * replays onKeyAction on a separate thread until runCounter changes, and onHoldStart and
 * onKeyRelease both change it. While a message dialog exists, it alone is painted and the next
 * fire key only dismisses it.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorPickerScreen extends BaseCanvas implements Runnable {

   /**
    * Row within the visible window, from 0 to visibleRowCount - 1, or to items.length - 1 when the
    * list fits; the absolute item index is always cursor + scrollOffset.
    */
   private int cursor            = 0;
   /**
    * Index of the first visible item; when the list is longer than a screen it stays within
    * 0..items.length - visibleRowCount.
    */
   private int scrollOffset      = 0;
   /**
    * Row labels, four action rows followed by color rows.
    */
   private String[] items;
   /**
    * Channel values stay within 0..255 and wrap around at both ends in onKeyAction.
    */
   private int red;
   private int green;
   private int blue;
   /**
    * True from picking a color row until fire key 17, 18 or 19; switches both key handling and
    * painting to the editor.
    */
   private boolean editing        = false;
   /**
    * 21 pixels of padding plus seven text lines: a two-line swatch, three slider lines, a value
    * line and a button line. With lineHeight 14 this is 21 + 98 = 119.
    */
   private int panelHeight         = (21 + (7 * AppConfig.lineHeight));
   /**
    * Centres the editor vertically, e.g. screenHeight 320 and panelHeight 119 give (320 - 119) / 2
    * = 100.
    */
   private int panelTop            = ((AppConfig.screenHeight - panelHeight)
                           / 2);
   /**
    * Generation number for key repeat: a repeat loop keeps running only while this still equals
    * the value it started with.
    */
   private int runCounter          = 0;
   /**
    * Value of runCounter at hold start, read by the new repeat thread as its generation.
    */
   private int repeatCount;
   /**
    * Key that the repeat thread replays.
    */
   private int repeatKey;

   /**
    * Colors at construction as newline-separated decimal values, in the format loadColors receives
    * to undo all edits.
    */
   private String openingColors;

   /**
    * Message panel; when non-null it is painted alone and the next fire key clears it.
    */
   private TextPanel dialog;

   public ColorPickerScreen() {
      setFullScreenMode(true);
      // Built by StringList from helpStrings[101] with a space separator.
      items = new StringList(AppConfig.helpStrings[101], " ").toArray();

      StringBuffer buffer = new StringBuffer("");

      // Keep the current color table, one value per line
      for (int i = 0; i < (AppConfig.colorTable.length - 1); ++i) {
         buffer.append(AppConfig.colorTable[i]).append("\n");
      }

      // The last value is appended without a newline, so n colors give n - 1 separators.
      openingColors = buffer.append(AppConfig.colorTable[AppConfig.colorTable.length - 1])
         .toString();
   }

   /**
    * In the editor, keys 1 to 9 form a grid with red, green and blue rows, and columns for
    * decrement, zero and increment. In the list, 10 and 11 move one row and 12 and 13 move a page.
    * Any other key only repaints.
    */
   protected final void onKeyAction(final int key) {

      if (editing) {
         switch (key) {

         // RGB sliders for editing colors
         case 1:
            // Decrement wraps 0 to 255; the matching increments wrap 255 to 0.
            red--;

            if (red < 0) {
               red = 255;
            }

            break;

         case 2:
            red = 0;

            break;

         case 3:
            red++;

            if (red > 255) {
               red = 0;
            }

            break;

         case 4:
            green--;

            if (green < 0) {
               green = 255;
            }

            break;

         case 5:
            green = 0;

            break;

         case 6:
            green++;

            if (green > 255) {
               green = 0;
            }

            break;

         case 7:
            blue--;

            if (blue < 0) {
               blue = 255;
            }

            break;

         case 8:
            blue = 0;

            break;

         case 9:
            blue++;

            if (blue > 255) {
               blue = 0;
            }

            break;
         }

      } else {
         switch (key) {
         case 10:
            // A list that fits on screen never scrolls; the cursor wraps from the first item to
            // the last.
            if (items.length <= AppConfig.visibleRowCount) {
               cursor--;

               if (cursor < 0) {
                  cursor = items.length - 1;
               }
            } else {
               // In a long list the cursor stays on row 0 while the window scrolls. Going above
               // the first item jumps to the last page with the cursor on its bottom row: with 10
               // items and 6 visible rows, offset 0 cursor 0 becomes offset 4 cursor 5, item 9.
               cursor--;

               if (cursor < 0) {
                  scrollOffset--;
                  cursor = 0;

                  if (scrollOffset < 0) {
                     scrollOffset = items.length - AppConfig.visibleRowCount;
                     cursor = AppConfig.visibleRowCount - 1;
                  }
               }
            }

            break;

         case 11:
            if (items.length <= AppConfig.visibleRowCount) {
               cursor++;

               if (cursor > (items.length - 1)) {
                  cursor = 0;
               }
            } else {
               // Mirror of moving up: on the bottom row the window scrolls, and passing the last
               // item wraps to offset 0 and cursor 0. With 10 items and 6 rows, offset 4 cursor 5
               // gives offset 5 > 4, so both reset.
               cursor++;

               if (cursor > (AppConfig.visibleRowCount - 1)) {
                  scrollOffset++;
                  cursor = AppConfig.visibleRowCount - 1;

                  if (scrollOffset > (items.length
                          - AppConfig.visibleRowCount)) {
                     scrollOffset = 0;
                     cursor = 0;
                  }
               }
            }

            break;

         case 12:

            // Page up
            if (cursor != 0) {
               cursor = 0;
            } else if (items.length > AppConfig.visibleRowCount) {
               scrollOffset -= AppConfig.visibleRowCount;

               if ((cursor + scrollOffset) < 0) {
                  scrollOffset = 0;
               }
            }

            break;

         case 13:

            // Page down
            if (items.length > AppConfig.visibleRowCount) {
               // The first press jumps to the bottom row; the next press scrolls a page, clamped
               // so the last page ends on the last item. With 10 items and 6 rows: 0 + 6 = 6, and
               // 6 + 6 >= 10 gives offset 4.
               if (cursor != (AppConfig.visibleRowCount - 1)) {
                  cursor = AppConfig.visibleRowCount - 1;
               } else {
                  scrollOffset += AppConfig.visibleRowCount;

                  if ((scrollOffset + AppConfig.visibleRowCount)
                          >= items.length) {
                     scrollOffset = items.length - AppConfig.visibleRowCount;
                  }
               }
            } else {
               cursor = items.length - 1;
            }

            break;
         }
      }

      // Repaints after every key, including calls from the repeat thread.
      repaint();
   }

   protected final void onFireKey(final int key) {

      // A dialog takes priority: this fire key is used only to clear it.
      if (dialog != null) {
         dialog = null;
         repaint();
         return;
      }

      if (editing) {
         switch (key) {
         case 17:
            editing = false;
            // Row index minus the four action rows gives the color index; the channels are packed
            // as 0xRRGGBB.
            AppConfig.colorTable[cursor + scrollOffset - 4] =
                  ((red << 16) | (green << 8) | blue);
            AppConfig.updateGradient();

            break;

         case 18:
            // Leaves colorTable untouched, dropping the channel edits.
            editing = false;

            break;

         case 19:
            editing = false;
            AppConfig.colorTable[cursor + scrollOffset - 4] =
                  ((red << 16) | (green << 8) | blue);
            AppConfig.updateGradient();

            break;
         }

         repaint();
         return;
      }

      // Outside the editor only key 19 acts; it is chosen by the absolute row.
      switch (key) {
      case 19:

         if ((cursor + scrollOffset) == 0) {

            // Store the current colors in the settings
            MenuItem item = FileManagerCanvas.menu.items[2].children[0];
            AppConfig.startupMode = 2;
            item.select(2);

            StringBuffer buffer = new StringBuffer("");

            for (int i = 0; i < (AppConfig.colorTable.length - 1); ++i) {
               buffer.append(AppConfig.colorTable[i]).append("\n");
            }

            // Stored in the same newline-separated format as openingColors before saveSettings
            // persists it.
            AppConfig.resourceText = buffer.append
               (AppConfig.colorTable[AppConfig.colorTable.length - 1]).toString();

            AppConfig.saveSettings();

            MainMidlet.canvas.repaint();
            MainMidlet.display.setCurrent(MainMidlet.canvas);

         } else if ((cursor + scrollOffset) == 1) {

            // Restore the colors the screen was opened with
            AppConfig.loadColors(openingColors);
            // Row 1 restores and leaves the screen; row 3 restores and stays.
            MainMidlet.display.setCurrent(MainMidlet.canvas);

         } else if ((cursor + scrollOffset) == 2) {

            // Save colors to theme file
            try {
               StringBuffer buffer = new StringBuffer("");

               for (int i = 0; i < (AppConfig.colorTable.length - 1); ++i) {
                  buffer.append(AppConfig.colorTable[i]).append("\n");
               }

               // The theme uses the same one-value-per-line format as openingColors and is written to
               // the active panel's directory.
               ByteCodeWriter.writeAllBytes
                  (FileManagerCanvas.activePanel().directoryPath + "MySkin.mtsk",
                   buffer.append(AppConfig.colorTable[AppConfig.colorTable.length - 1])
                   .toString().getBytes("UTF-8"));

               // The success dialog is created only after the write returns, so a failed write
               // shows the error text instead.
               dialog = new TextPanel(AppConfig.helpStrings[102] + "\n"
                                      + FileManagerCanvas.activePanel().directoryPath + "MySkin.mtsk",
                                      true);
               // Reloads the active panel so the new file is listed.
               FileManagerCanvas.activePanel().reload();
               FileManagerCanvas.inactivePanel().updateScrollbar();
            } catch (Exception ignored) {
               // Any exception, from encoding, writing or the panel calls, ends here and shows
               // helpStrings[103].
               dialog = new TextPanel
                  (AppConfig.helpStrings[103]);
            }
         } else if ((cursor + scrollOffset) == 3) {
            AppConfig.loadColors(openingColors);
         } else {
            // Unpacks the entry, e.g. 0x3366CC gives red 51, green 102, blue 204.
            int color = AppConfig.colorTable[cursor + scrollOffset - 4];
            red = ((color >> 16) & 0xFF);
            green = ((color >> 8) & 0xFF);
            blue =  (color & 0xFF);
            editing = true;
         }

         break;
      }

      repaint();
   }

   /**
    * Starts one repeat thread per hold; an older thread ends because the increment changes
    * runCounter.
    */
   protected final void onHoldStart(final int key) {
      repeatKey = key;
      // The count is taken here, so a release that comes before run() starts still ends it.
      repeatCount = ++runCounter;
      new Thread(this).start();
   }

   protected final void onKeyRelease() {
      // The running loop sees the changed counter after its current sleep and exits.
      ++runCounter;
   }

   /**
    * Paints one of three mutually exclusive views: the dialog, the color editor or the list.
    */
   protected final void paintKeys(final Graphics graphics) {
      graphics.setFont(AppConfig.font);

      // Display prompts
      if (dialog != null) {
         dialog.paint(graphics);
         return;
      }

      if (editing) {

         // Display the color editor
         graphics.translate(0, panelTop);
         graphics.setColor(0x000000);
         graphics.drawRect(1, -1, AppConfig.screenWidth - 3, panelHeight + 1);
         graphics.setColor(0xF0F0F0);
         graphics.fillRect(2, 0, AppConfig.screenWidth - 4, panelHeight);

         // Leave room for a three-digit value
         int spectrumWidth = (AppConfig.screenWidth - 12)
            - DrawUtils.stringWidth("888");

         graphics.setColor(red, green, blue);
         graphics.fillRect(5, 3, (AppConfig.screenWidth - 10),
                           AppConfig.lineHeight << 1);

         graphics.setColor(0x000000);
         graphics.drawRect(4, 2, AppConfig.screenWidth - 9,
                           (AppConfig.lineHeight << 1) + 1);

         // Draw color slider
         graphics.setColor(red, 0, 0);
         graphics.fillRect(5, 6 + (AppConfig.lineHeight << 1), spectrumWidth,
                           AppConfig.lineHeight);
         graphics.drawString(String.valueOf(red), spectrumWidth + 5, 6 + (AppConfig.lineHeight << 1), Graphics.LEFT | Graphics.TOP);

         // Draw color slider
         graphics.setColor(0, green, 0);
         graphics.fillRect(5, 9 + (AppConfig.lineHeight * 3), spectrumWidth,
                           AppConfig.lineHeight);
         graphics.drawString(String.valueOf(green), spectrumWidth + 5,
                             9 + (AppConfig.lineHeight * 3), Graphics.LEFT | Graphics.TOP);

         // Draw color slider
         graphics.setColor(0, 0, blue);
         graphics.fillRect(5, 12 + (AppConfig.lineHeight << 2), spectrumWidth,
                           AppConfig.lineHeight);
         graphics.drawString(String.valueOf(blue), spectrumWidth + 5,
                             12 + (AppConfig.lineHeight << 2),
                             Graphics.LEFT | Graphics.TOP);

         // Show info about the color
         graphics.setColor(0x000000);

         // Shows the packed value in hex and decimal; toHexString omits leading zeros, so 0x0000FF
         // shows "ff" and "255".
         int color = (red << 16) | (green << 8) | blue;
         graphics.drawString(Integer.toHexString(color), 5
                             ,
                             15 + (AppConfig.lineHeight * 5),
                             Graphics.LEFT | Graphics.TOP);
         graphics.drawString(String.valueOf(color), (AppConfig.screenWidth - 5),
                             15 + (AppConfig.lineHeight * 5),
                             Graphics.RIGHT | Graphics.TOP);

         // Two bracketed labels centred at one and three quarters of the width on the panel's last
         // line.
         graphics.drawString("[\u786e\u5b9a] ", AppConfig.screenWidth / 4,
                             panelHeight - AppConfig.lineHeight,
                             Graphics.HCENTER | Graphics.TOP);
         graphics.drawString(" [\u53d6\u6d88]", (AppConfig.screenWidth
                             * 3) / 4, panelHeight - AppConfig.lineHeight,
                             Graphics.HCENTER | Graphics.TOP);
         graphics.translate(0, -panelTop);

         return;
      }

      // Draw screen title
      DrawUtils.drawGradient(graphics, 0, 0, AppConfig.screenWidth, AppConfig.lineHeight,
                             AppConfig.colorTable[0], AppConfig.colorTable[1], AppConfig.colorTable[2]);
      graphics.setColor(AppConfig.colorTable[3]);
      graphics.drawString(AppConfig.helpStrings[104], 1, 0,
                          Graphics.LEFT | Graphics.TOP);

      graphics.setColor(AppConfig.colorTable[5]);
      graphics.fillRect(0, AppConfig.lineHeight, AppConfig.screenWidth, AppConfig.screenHeight - AppConfig.lineHeight);
      // Mark the selected menu item
      DrawUtils.drawBackground(graphics, 0, (AppConfig.rowStride + (cursor * AppConfig.lineHeight)), AppConfig.screenWidth,
                             (AppConfig.rowStride + (cursor * AppConfig.lineHeight)) + AppConfig.lineHeight - 1);

      // max-menu-rows-per-screen
      int rows = Math.min(items.length, AppConfig.visibleRowCount);

      // Display menu items
      graphics.setColor(AppConfig.colorTable[22]);

      for (int i = 0; i < rows; ++i) {

         // Absolute rows above 3 are color rows: a swatch of that entry is drawn at the right
         // edge, outlined in 0xFFFFFF minus the background, e.g. 0x202020 gives 0xDFDFDF. Text
         // color 22 is restored afterwards.
         if ((i + scrollOffset) > 3) {
            graphics.setColor(AppConfig.colorTable[i + scrollOffset - 4]);
            graphics.fillRect(AppConfig.screenWidth - AppConfig.lineHeight
                              - AppConfig.baselineOffset, (AppConfig.rowStride + (i * AppConfig.lineHeight))
                               + (AppConfig.baselineOffset / 2),
                              AppConfig.lineHeight, AppConfig.baselineOffset);
            graphics.setColor(0xFFFFFF - AppConfig.colorTable[5]);
            graphics.drawRect((AppConfig.screenWidth - AppConfig.lineHeight) - AppConfig.baselineOffset - 1,
                              (AppConfig.rowStride
                               + (i * AppConfig.lineHeight)) -1
                              + (AppConfig.baselineOffset / 2),
                              AppConfig.lineHeight + 1,
                              AppConfig.baselineOffset + 1);
            graphics.setColor(AppConfig.colorTable[22]);
         }

         graphics.drawString(items[i + scrollOffset], 0,
                             AppConfig.rowStride + (i * AppConfig.lineHeight),
                             Graphics.LEFT | Graphics.TOP);
      }
   }

   public final void run() {
      // Starting a new repeat, or calling onKeyRelease, changes runCounter and ends any older
      // loop.
      final int startCount = repeatCount;
      int ticks = 0;
      // The editor repeats every 80 ms and drops to 20 ms after 10 ticks; the list starts at 150
      // ms and drops to 100 ms after 5 ticks.
      int delay = editing ? 80 : 150;

      while (startCount == runCounter) {
         // The first repeat happens at once, before any sleep.
         onKeyAction(repeatKey);

         try {
            Thread.sleep(delay);
         } catch (Exception ignored) {
         }

         if ((++ticks == 10) && editing) {
            delay = 20;
         } else if ((ticks == 5) && !editing) {
            delay = 100;
         }
      }
   }
}
