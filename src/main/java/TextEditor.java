/*
 * Keeps a document as a list of lines and places the cursor with topLine (the first visible line),
 * lineOffset (the row within the view), column, and a horizontal pixel shift, scrollX. Every move
 * or edit updates those fields and then rebuilds the rows cache, which holds a clipped copy of
 * each visible row's text and its draw offset. The rebuild is either full through reloadRows, or
 * incremental through refresh, which compares topLine and scrollX with the values the cache was
 * built for. drawRow paints only from that cache. A selection is an anchor (selectStart column,
 * selectEnd line) plus the cursor, and selectedText, deleteText and find all order the two ends
 * the same way. The clipboard and the case setting are static, so all editors share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Line-based text editor with scrolling, selection, clipboard and simple search.
 */
public final class TextEditor {
   /**
    * Document text, one element per line; lines.items is the backing vector, and its size is the
    * line count.
    */
   public StringList lines;
   /**
    * Cursor position as a character index into the cursor line, from 0 up to that line's length.
    */
   public int column;
   /**
    * Document index of the line shown in the top row of the view.
    */
   public int topLine;
   /**
    * Cursor row inside the view, kept between 0 and visibleLines - 1 by the move methods; the
    * cursor line is topLine + lineOffset.
    */
   public int lineOffset;
   /**
    * Horizontal pixel shift applied to every row; the cursor sits on screen at scrollX plus the
    * width of the text before it.
    */
   public int scrollX;
   public boolean selecting;
   /**
    * Selection anchor column, taken from column when selection starts, or set by find.
    */
   public int selectStart;
   /**
    * Selection anchor line (a document index, not a column), paired with selectStart.
    */
   public int selectEnd;
   public int inputMode = 3;
   public static String[] keyChars = {".,;\"+-*/=()1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
   /**
    * Static, so copy, cut and paste share one clipboard across all editors.
    */
   public static String clipboard = "";
   public static boolean ignoreCase = false;
   /**
    * One NamedSlot per view row, holding the row's clipped text and its x offset; buildRow fills
    * the slots.
    */
   private Vector rows;
   /**
    * The scrollX and topLine the cached rows were built for; refresh compares them with the live
    * values to decide what to rebuild.
    */
   public int lastScrollX;
   private int lastTop;

   /**
    * Draws the slot buildRow stored for this row.
    */
   public final void drawRow(Graphics graphics, int row) {
      NamedSlot slot = (NamedSlot)this.rows.elementAt(row);
      // y is the row's pixel top. x is the slot's offset, which is negative when the first kept
      // character starts partly left of the screen.
      graphics.drawString(NamedSlot.getText(slot), NamedSlot.getOffset(slot), row * AppConfig.lineHeight, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * A missing or too small cache, or any change of scrollX, rebuilds every row. A vertical move
    * of more than visibleLines rows also rebuilds everything. A smaller move shifts the cache and
    * builds only the rows newly exposed.
    */
   public final void refresh() {
      int delta;
      if (this.rows == null || this.rows.size() < TextInputScreen.visibleLines) {
         // The vector is sized before any row is built, because buildRow uses setElementAt, which
         // needs the index to exist already.
         this.rows = new Vector(TextInputScreen.visibleLines);
         this.rows.setSize(TextInputScreen.visibleLines);
         this.reloadRows();
         this.lastTop = this.topLine;
      } else if (this.lastScrollX != this.scrollX) {
         this.reloadRows();
         this.lastScrollX = this.scrollX;
         this.lastTop = this.topLine;
      } else if (this.lastTop > this.topLine) {
         if ((delta = this.lastTop - this.topLine) > TextInputScreen.visibleLines) {
            this.reloadRows();
            this.lastTop = this.topLine;
         } else {
            for(int i = 0; i < delta; ++i) {
               this.rows.removeElementAt(this.rows.size() - 1);
               this.rows.insertElementAt(null, 0);
               this.buildRow(0, this.lastTop - i - 1);
            }

            this.lastTop = this.topLine;
         }
      } else if (this.lastTop < this.topLine) {
         if ((delta = this.topLine - this.lastTop) > TextInputScreen.visibleLines) {
            this.reloadRows();
            this.lastTop = this.topLine;
         } else {
            for(int i = 0; i < delta; ++i) {
               this.rows.removeElementAt(0);
               this.rows.insertElementAt(null, this.rows.size());
               this.buildRow(this.rows.size() - 1, this.lastTop + i + 1);
            }

            this.lastTop = this.topLine;
         }
      } else {
         this.lastTop = this.topLine;
      }

   }

   /**
    * Builds rows 0 to min(visibleLines, line count) - 1 from topLine; getLine yields an empty
    * string for rows past the last line. Recording lastTop and lastScrollX here makes the next
    * refresh see no change.
    */
   private void reloadRows() {
      int count = Math.min(TextInputScreen.visibleLines, this.lines.items.size());
      for(int row = 0; row < count; ++row) {
         this.fillRow(row);
      }

      this.lastTop = this.topLine;
      this.lastScrollX = this.scrollX;

   }

   /**
    * Rebuilds one view row from the current topLine, so row r shows line topLine + r.
    */
   private void fillRow(int row) {
      this.buildRow(row, this.topLine);
   }

   /**
    * Clips line firstLine + row to the screen. Characters ending at or left of x = 0 are skipped,
    * and the rest are kept until x passes TextInputScreen.width, so a partly visible character is
    * kept at each edge.
    */
   private void buildRow(int row, int firstLine) {
      String text = this.getLine(row + firstLine);
      int x = this.scrollX;
      int offset = 0;
      StringBuffer visible = new StringBuffer();

      // keep only the characters that fall inside the visible width
      for(int index = 0; index < text.length(); ++index) {
         int charWidth = AppConfig.font.charWidth(text.charAt(index));
         if (x + charWidth > 0) {
            visible.append(text.charAt(index));
            // offset keeps the left edge of the first kept character when that character starts
            // off screen. Example: with scrollX -15 and every width 6, the first two characters
            // end at -9 and -3 and are skipped; the third spans -3 to 3, so it is kept and offset
            // becomes -3.
            if (x < 0) {
               offset = x;
            }

            x += charWidth;
            if (x > TextInputScreen.width) {
               break;
            }
         } else {
            x += charWidth;
         }
      }

      this.rows.setElementAt(new NamedSlot(visible.toString(), offset), row);
   }

   /**
    * Splits the text on newlines and builds the cache for a view at the top left of the document.
    */
   public TextEditor(String text) {
      this.lines = new StringList(text, "\n");
      this.lastScrollX = 0;
      this.lastTop = 0;
      this.scrollX = 0;
      this.lineOffset = 0;
      this.topLine = 0;
      this.column = 0;
      this.selecting = false;
      this.rows = new Vector(TextInputScreen.visibleLines);
      this.rows.setSize(TextInputScreen.visibleLines);
      this.reloadRows();
   }

   public final int getCursorLine() {
      return this.topLine + this.lineOffset;
   }

   public final String getLine(int index) {
      // Indexes at or past the end read as an empty string, so view rows below the last line build
      // as blank.
      return index < this.lines.items.size() ? this.lines.get(index) : "";
   }

   public final String currentLine() {
      return this.getLine(this.getCursorLine());
   }

   /**
    * Turning selection on anchors it at the cursor's column and line. Turning it off leaves the
    * anchor values, which selectedText and deleteText ignore while selecting is false.
    */
   public final void toggleSelection() {
      if (this.selecting) {
         this.selecting = false;
      } else {
         this.selecting = true;
         this.selectStart = this.column;
         this.selectEnd = this.topLine + this.lineOffset;
      }
   }

   /**
    * Rejoins the lines with the same \n separator the constructor split on.
    */
   public final String getText() {
      StringBuffer buffer = new StringBuffer(this.getLine(0));

      for(int index = 1; index < this.lines.items.size(); ++index) {
         buffer.append("\n").append(this.getLine(index));
      }

      return buffer.toString();
   }

   public final String selectedText() {
      if (!this.selecting) {
         return "";
      } else {
         StringBuffer buffer;
         // On one line, the result is the characters between the two columns, in either order. It
         // is empty when the columns coincide or when the farther one is past the line end.
         if (this.selectEnd == this.topLine + this.lineOffset) {
            return this.selectStart == this.column ? "" : (Math.max(this.selectStart, this.column) > this.currentLine().length() ? "" : this.currentLine().substring(Math.min(this.selectStart, this.column), Math.max(this.selectStart, this.column)));
         } else {
            buffer = new StringBuffer();
            int firstLine;
            int lastLine;
            int startColumn;
            int endColumn;
            int count;
            if (this.selectEnd > this.topLine + this.lineOffset) {
               firstLine = this.topLine + this.lineOffset;
               lastLine = this.selectEnd;
               startColumn = this.column;
               endColumn = this.selectStart;
            } else {
               firstLine = this.selectEnd;
               lastLine = this.topLine + this.lineOffset;
               startColumn = this.selectStart;
               endColumn = this.column;
            }

            count = lastLine - firstLine + 1;

            for(int i = 0; i < count; ++i) {
               // firstLine + i == firstLine holds only for i == 0, and the last line gets no
               // trailing \n.
               if (firstLine + i == firstLine) {
                  buffer.append(this.getLine(firstLine).substring(startColumn, this.getLine(firstLine + i).length())).append("\n");
               } else if (firstLine + i == lastLine) {
                  buffer.append(this.getLine(lastLine).substring(0, endColumn));
               } else {
                  buffer.append(this.getLine(firstLine + i)).append("\n");
               }
            }

            return buffer.toString();
         }
      }
   }

   /**
    * Moves up one line, scrolling the view by one line when the cursor is already on the top row.
    * clampCursor then fits column and scrollX to the new line and refreshes.
    */
   public final void moveUp() {
      if (this.topLine + this.lineOffset > 0) {
         --this.lineOffset;
         if (this.lineOffset < 0) {
            ++this.lineOffset;
            --this.topLine;
         }

         this.clampCursor();
      }
   }

   public final void moveDown() {
      // Mirrors moveUp: lineOffset is capped at visibleLines - 1, and nothing happens on the last
      // line.
      if (this.topLine + this.lineOffset < this.lines.items.size() - 1) {
         ++this.lineOffset;
         if (this.lineOffset >= TextInputScreen.visibleLines) {
            --this.lineOffset;
            ++this.topLine;
         }

         this.clampCursor();
      }
   }

   /**
    * Moves one character left. From column 0 it wraps to the end of the previous line, and from
    * the document start to the document end through moveToEnd; every path ends with refresh.
    */
   public final void moveLeft() {
      int width;
      if (this.column > 0) {
         --this.column;
         // width is the pixel width of the text before the cursor, so scrollX + width is the
         // cursor's screen x.
         width = this.column == 0 ? 0 : AppConfig.font.substringWidth(this.currentLine(), 0, this.column);
         // If the cursor is left of the screen, the view scrolls so the cursor sits at x = 0. If
         // it is exactly at x = 0, the view scrolls right by the width of the character at the
         // cursor, moving the cursor off the edge.
         if (this.scrollX + width < 0) {
            this.scrollX = -width;
         } else if (this.scrollX + width == 0) {
            this.scrollX += AppConfig.font.charWidth(this.currentLine().charAt(this.column));
         }

         // At column 0 the line is shown from its start, so any scroll is dropped.
         if (this.column == 0) {
            this.scrollX = 0;
         }
      } else if (this.topLine + this.lineOffset > 0) {
         --this.lineOffset;
         if (this.lineOffset < 0) {
            ++this.lineOffset;
            --this.topLine;
         }

         this.column = this.currentLine().length();
         // When the previous line is wider than the screen, its end is placed at the right edge;
         // otherwise no scroll is needed.
         if ((width = AppConfig.font.stringWidth(this.currentLine())) > TextInputScreen.width) {
            this.scrollX = TextInputScreen.width - width;
         } else {
            this.scrollX = 0;
         }
      } else {
         this.moveToEnd();
      }

      this.refresh();
   }

   public final void pageLeft() {
      int width;
      // Moves ten characters left. The test column > 9 keeps column from going negative, and a
      // smaller column goes straight to 0.
      if (this.column > 9) {
         this.column -= 10;
         width = this.column == 0 ? 0 : AppConfig.font.substringWidth(this.currentLine(), 0, this.column);
         if (this.scrollX + width < 0) {
            this.scrollX = -width;
         } else if (this.scrollX + width == 0) {
            // Cursor on the left edge: the view scrolls right by the width of the ten characters
            // just passed. Example: moving from column 25 to 15 adds the width of characters 15 to
            // 24.
            this.scrollX += AppConfig.font.substringWidth(this.currentLine(), this.column, 10);
         }

         if (this.column == 0) {
            this.scrollX = 0;
         }
      } else {
         this.scrollX = 0;
         this.column = 0;
      }

      this.refresh();
   }

   /**
    * Moves one character right. At a line end it goes to column 0 of the next line, and at the
    * document end it wraps to the start through reset.
    */
   public final void moveRight() {
      int width;
      if (this.column < this.currentLine().length()) {
         ++this.column;
         width = AppConfig.font.substringWidth(this.currentLine(), 0, this.column);
         // If the cursor is past the right edge, the view scrolls so it sits exactly at
         // TextInputScreen.width. If it is exactly on the edge, the view scrolls left by the width
         // of the character just passed.
         if (this.scrollX + width > TextInputScreen.width) {
            this.scrollX = -width + TextInputScreen.width;
         } else if (this.scrollX + width == TextInputScreen.width) {
            this.scrollX -= AppConfig.font.charWidth(this.currentLine().charAt(this.column - 1));
         }
      } else if (this.topLine + this.lineOffset < this.lines.items.size() - 1) {
         ++this.lineOffset;
         if (this.lineOffset >= TextInputScreen.visibleLines) {
            --this.lineOffset;
            ++this.topLine;
         }

         this.scrollX = 0;
         this.column = 0;
      } else {
         this.reset();
      }

      this.refresh();
   }

   public final void pageRight() {
      int length = this.currentLine().length();
      int width;
      // column < length - 9 means at least ten characters remain; otherwise the cursor jumps to
      // the line end. Example: with length 15, column 4 becomes 14, while column 5 becomes 15.
      if (this.column < length - 9) {
         this.column += 10;
         width = AppConfig.font.substringWidth(this.currentLine(), 0, this.column);
         if (this.scrollX + width > TextInputScreen.width) {
            this.scrollX = -width + TextInputScreen.width;
         } else if (this.scrollX + width == TextInputScreen.width) {
            // substringWidth(line, column - 10, 10) is the width of the ten characters just passed
            // over.
            this.scrollX -= AppConfig.font.substringWidth(this.currentLine(), this.column - 10, 10);
         }
      } else {
         this.column = length;
         if ((width = AppConfig.font.stringWidth(this.currentLine())) > TextInputScreen.width) {
            this.scrollX = TextInputScreen.width - width;
         } else {
            this.scrollX = 0;
         }
      }

      this.refresh();
   }

   /**
    * Used after a vertical move. It cuts column to the new line's length, then scrolls only as far
    * as needed to bring the cursor back on screen: to x = 0 if it was left of the screen, or to
    * the right edge if it was past it. Then it refreshes.
    */
   private void clampCursor() {
      int length = this.currentLine().length();
      if (this.column > length) {
         this.column = length;
      }

      int x;
      // x is the cursor's screen x; subtracting a negative x moves the cursor to exactly 0.
      if ((x = this.scrollX + AppConfig.font.substringWidth(this.currentLine(), 0, this.column)) < 0) {
         this.scrollX -= x;
      } else if (x > TextInputScreen.width) {
         this.scrollX = TextInputScreen.width - AppConfig.font.substringWidth(this.currentLine(), 0, this.column);
      }

      this.refresh();
   }

   public final void reset() {
      this.topLine = this.lineOffset = 0;
      this.scrollX = this.column = 0;
      this.refresh();
   }

   public final void moveToEnd() {
      if (this.lines.items.size() > TextInputScreen.visibleLines) {
         this.topLine = this.lines.items.size() - TextInputScreen.visibleLines;
         this.lineOffset = TextInputScreen.visibleLines - 1;
      } else {
         this.topLine = 0;
         this.lineOffset = this.lines.items.size() - 1;
      }

      this.moveToLineEnd();
      this.refresh();
   }

   /**
    * Moves the cursor to column 0 and drops horizontal scroll; the selecting flag and the anchor
    * are not changed.
    */
   public final void clearSelection() {
      this.scrollX = 0;
      this.column = 0;
      this.refresh();
   }

   /**
    * Places the cursor after the last character. When the line is wider than the screen, the view
    * scrolls so the line end meets the right edge.
    */
   public final void moveToLineEnd() {
      this.column = this.currentLine().length();
      int width;
      if ((width = AppConfig.font.stringWidth(this.currentLine())) > TextInputScreen.width) {
         this.scrollX = TextInputScreen.width - width;
      } else {
         this.scrollX = 0;
      }

      this.refresh();
   }

   /**
    * Inserts text at the cursor, first deleting any selection, and leaves the cursor right after
    * the inserted text.
    */
   public final void insert(String text) {
      if (this.selecting) {
         this.deleteText();
         this.selecting = false;
      }

      // No line break: the text is spliced into the cursor line. A change of scrollX needs every
      // row rebuilt; otherwise only the cursor's row changed.
      if (text.indexOf("\n") == -1) {
         this.lines.set(insertAt(this.currentLine(), text, this.column), this.topLine + this.lineOffset);
         this.column += text.length();
         int width = AppConfig.font.substringWidth(this.currentLine(), 0, this.column);
         if (this.scrollX + width > TextInputScreen.width) {
            this.scrollX = TextInputScreen.width - AppConfig.font.substringWidth(this.currentLine(), 0, this.column);
            this.reloadRows();
         } else {
            this.fillRow(this.lineOffset);
         }
      } else {
         String line;
         String[] parts;
         int cursorLine;
         // A lone \n splits the cursor line at column into two lines. Rows are reloaded before
         // moveDown because every line below has shifted, and refresh alone would rebuild only the
         // rows newly scrolled in.
         if (text.equals("\n")) {
            line = this.currentLine();
            this.lines.set(line.substring(0, this.column), this.topLine + this.lineOffset);
            this.lines.insertAt(line.substring(this.column), this.topLine + this.lineOffset + 1);
            this.column = 0;
            this.reloadRows();
            this.moveDown();
         } else {
            // Text with line breaks is spliced whole into the cursor line and the result is split.
            // The first part stays on the cursor line, and the original tail follows the last
            // inserted part.
            StringList split = new StringList(insertAt(this.currentLine(), text, this.column), "\n");
            parts = split.toArray();
            this.lines.set(parts[0], this.topLine + this.lineOffset);

            for(int i = 1; i < parts.length; ++i) {
               this.lines.insertAt(parts[i], this.topLine + this.lineOffset + i);
            }

            this.lineOffset += parts.length - 1;
            if (this.lineOffset >= TextInputScreen.visibleLines) {
               cursorLine = this.lineOffset + this.topLine;
               this.lineOffset = TextInputScreen.visibleLines - 1;
               this.topLine = cursorLine - this.lineOffset;
            }

            // The cursor goes after the last inserted segment, whose length is the number of
            // characters after the last \n. Example: "ab\ncd" gives column 2.
            if (text.endsWith("\n")) {
               this.column = 0;
            } else {
               this.column = text.length() - text.lastIndexOf('\n') - 1;
            }

            // clampCursor refreshes, but the inserted lines shifted everything below them, so a
            // full reload follows.
            this.clampCursor();
            this.reloadRows();
         }
      }
   }

   /**
    * Deletes the selection if there is one. Otherwise it acts as a backspace, joining the cursor
    * line to the previous line when at column 0. At column 0 of the first line it does nothing.
    */
   public final void deleteText() {
      if (this.selecting) {
         this.selecting = false;
         if (this.selectEnd == this.topLine + this.lineOffset) {
            // Single-line selection: the characters between the two columns are removed. Nothing
            // is removed when the columns coincide or when the farther one is past the line end.
            if (this.selectStart != this.column && Math.max(this.selectStart, this.column) <= this.currentLine().length()) {
               String remaining = removeRange(this.currentLine(), Math.min(this.selectStart, this.column), Math.max(this.selectStart, this.column) - Math.min(this.selectStart, this.column));
               this.lines.set(remaining, this.selectEnd);
               // When the cursor was right of the anchor, it moves back to the anchor and
               // scrolling is adjusted as in moveLeft. Otherwise the cursor is already at the
               // start of the range, and only its row needs rebuilding.
               if (this.column > this.selectStart) {
                  this.column = this.selectStart;
                  if (this.column == 0) {
                     this.scrollX = 0;
                  } else {
                     int width = this.column == 0 ? 0 : AppConfig.font.substringWidth(this.currentLine(), 0, this.column);
                     if (this.scrollX + width < 0) {
                        this.scrollX = -width;
                     } else if (this.scrollX + width == 0 && this.column < this.currentLine().length()) {
                        this.scrollX += AppConfig.font.charWidth(this.currentLine().charAt(this.column));
                     }
                  }

                  this.reloadRows();
               } else {
                  this.fillRow(this.lineOffset);
               }
            }
         } else {
            int firstLine;
            int lastLine;
            int startColumn;
            int endColumn;
            // Orders the ends the same way selectedText does.
            if (this.selectEnd > this.topLine + this.lineOffset) {
               firstLine = this.topLine + this.lineOffset;
               lastLine = this.selectEnd;
               startColumn = this.column;
               endColumn = this.selectStart;
            } else {
               firstLine = this.selectEnd;
               lastLine = this.topLine + this.lineOffset;
               startColumn = this.selectStart;
               endColumn = this.column;
            }

            int count = lastLine - firstLine + 1;

            // Step 0 cuts the first line at startColumn. Each middle step removes line firstLine +
            // 1, since every removal shifts the next line into that place. The last step appends
            // what follows endColumn on the final line, then removes that line. Example: "abcd",
            // "xx", "efgh" with anchor (0, 2) and cursor (2, 1) leave "abfgh".
            for(int i = 0; i < count; ++i) {
               if (firstLine + i == firstLine) {
                  int length = this.getLine(firstLine + i).length();
                  this.lines.set(removeRange(this.getLine(firstLine), startColumn, length - startColumn), firstLine);
               } else if (firstLine + i == lastLine) {
                  if (this.getLine(firstLine + 1).length() > 0) {
                     this.lines.set(this.getLine(firstLine) + removeRange(this.getLine(firstLine + 1), 0, endColumn), firstLine);
                  }

                  this.lines.removeAt(firstLine + 1);
               } else {
                  this.lines.removeAt(firstLine + 1);
               }
            }

            // The cursor moves only when it was below the anchor, going to the anchor line and
            // column. A cursor above the anchor already sits at the start of the deleted range.
            if (this.topLine + this.lineOffset > this.selectEnd) {
               this.lineOffset = this.selectEnd - this.topLine;
               if (this.lineOffset >= 0) {
                  this.topLine = this.selectEnd - this.lineOffset;
               } else {
                  this.topLine = 0;

                  for(this.lineOffset = this.selectEnd; this.lineOffset >= TextInputScreen.visibleLines; this.lineOffset -= TextInputScreen.visibleLines) {
                     this.topLine += TextInputScreen.visibleLines;
                  }
               }

               this.column = this.selectStart;
               int width = this.column == 0 ? 0 : AppConfig.font.substringWidth(this.currentLine(), 0, this.column);
               // A cursor already on screen is only nudged off the left edge; a cursor off screen
               // is placed at x = 0.
               if (this.scrollX + width >= 0 && this.scrollX + width <= TextInputScreen.width) {
                  if (this.scrollX + width == 0 && this.column < this.currentLine().length()) {
                     this.scrollX += AppConfig.font.charWidth(this.currentLine().charAt(this.column));
                  }
               } else {
                  this.scrollX = -width;
               }

               if (this.column == 0) {
                  this.scrollX = 0;
               }
            }
         }

         this.reloadRows();
      } else if (this.column > 0) {
         // Backspace: the character before the cursor is removed, and the cursor moves left by
         // one.
         char removed = this.currentLine().charAt(this.column - 1);
         this.lines.set(removeRange(this.currentLine(), this.column - 1, 1), this.topLine + this.lineOffset);
         // If the text before the cursor is still wider than the screen, scrollX grows by the
         // removed character's width, so the cursor keeps its screen x. If the line now fits,
         // scroll is reset. Otherwise only the cursor's row is rebuilt.
         if (AppConfig.font.substringWidth(this.currentLine(), 0, --this.column) > TextInputScreen.width) {
            this.scrollX += AppConfig.font.charWidth(removed);
         } else if (this.scrollX != 0) {
            this.scrollX = 0;
         } else {
            this.fillRow(this.lineOffset);
         }

         this.refresh();
      } else if (this.topLine + this.lineOffset != 0) {
         // join the current line onto the end of the previous one
         this.moveLeft();
         // moveLeft has put the cursor at the end of the previous line, so column already marks
         // the join point; the following line is appended to it and then removed.
         this.lines.set(this.currentLine() + this.lines.get(this.topLine + this.lineOffset + 1), this.topLine + this.lineOffset);
         this.lines.removeAt(this.topLine + this.lineOffset + 1);
         // When the view was scrolled, it shifts a further half screen width left.
         if (this.scrollX != 0) {
            this.scrollX -= TextInputScreen.width / 2;
         }

         this.reloadRows();
      }
   }

   /**
    * Removes the cursor line, or blanks it when it is the only one; the cursor goes to column 0.
    */
   public final void deleteLine() {
      this.selecting = false;
      if (this.lines.items.size() == 1) {
         this.lines.set("", 0);
      } else {
         this.lines.removeAt(this.topLine + this.lineOffset);
         // If the removed line was the last one, the cursor moves up a line, or the view scrolls
         // up when the cursor was on the top row.
         if (this.topLine + this.lineOffset >= this.lines.items.size()) {
            if (this.lineOffset > 0) {
               --this.lineOffset;
            } else {
               --this.topLine;
            }
         }
      }

      this.scrollX = this.column = 0;
      this.reloadRows();
   }

   /**
    * Copies a non-empty selection to the shared clipboard; selection ends whether or not anything
    * was copied.
    */
   public final void copySelection() {
      if (this.selecting) {
         String selected = this.selectedText();
         if (selected.length() > 0) {
            clipboard = selected;
         }

         this.selecting = false;
      }
   }

   /**
    * Searches forward from the cursor and never wraps. On a match, the anchor goes to the match
    * start and the cursor after its end, so the next call continues past it. With no match it
    * returns false, with selection off.
    */
   public final boolean find(String query) {
      query = normalizeCase(query);
      this.selecting = false;
      boolean found = false;
      int width;
      if (query.indexOf("\n") == -1) {
         String line = normalizeCase(this.currentLine());
         int index;
         // When the query cannot fit between the cursor and the line end, the search starts on the
         // next line; otherwise the rest of the cursor line is tried first.
         if (this.column + query.length() > line.length()) {
            for(int lineIndex = this.lineOffset + this.topLine + 1; lineIndex < this.lines.items.size(); ++lineIndex) {
               if ((index = normalizeCase(this.getLine(lineIndex)).indexOf(query)) != -1) {
                  this.column = index + query.length();

                  // The match line is below the cursor line, so lineOffset is never negative; the
                  // view scrolls down one line at a time until the match line fits.
                  for(this.lineOffset = lineIndex - this.topLine; this.lineOffset >= TextInputScreen.visibleLines; --this.lineOffset) {
                     ++this.topLine;
                  }

                  this.selectStart = index;
                  this.selectEnd = lineIndex;
                  found = true;
                  this.selecting = true;
                  break;
               }
            }
         } else if ((index = line.indexOf(query, this.column)) == -1) {
            for(int lineIndex = this.lineOffset + this.topLine + 1; lineIndex < this.lines.items.size(); ++lineIndex) {
               int lineMatch;
               if ((lineMatch = normalizeCase(this.getLine(lineIndex)).indexOf(query)) != -1) {
                  this.column = lineMatch + query.length();

                  for(this.lineOffset = lineIndex - this.topLine; this.lineOffset >= TextInputScreen.visibleLines; --this.lineOffset) {
                     ++this.topLine;
                  }

                  this.selectStart = lineMatch;
                  this.selectEnd = lineIndex;
                  found = true;
                  this.selecting = true;
                  break;
               }
            }
         } else {
            this.column = index + query.length();
            this.selectStart = index;
            this.selectEnd = this.topLine + this.lineOffset;
            found = true;
            this.selecting = true;
         }

         if (!found) {
            return false;
         } else {
            // The cursor goes to the right edge if it lies beyond the screen; otherwise the line
            // is shown from its start.
            if ((width = AppConfig.font.substringWidth(this.currentLine(), 0, this.column)) > TextInputScreen.width) {
               this.scrollX = TextInputScreen.width - width;
            } else {
               this.scrollX = 0;
            }

            this.refresh();
            return true;
         }
      } else {
         // Multi-line query: a match needs as many consecutive lines as there are parts, starting
         // no earlier than the cursor line.
         StringList parts = new StringList(query, "\n");
         if (this.lines.items.size() < this.topLine + this.lineOffset + parts.items.size()) {
            return false;
         } else {
            int lineIndex = this.topLine + this.lineOffset;
            // Two parts: one line must end with the first part and the next line must start with
            // the second. The cursor line, from column on, is checked first, then later lines.
            if (parts.items.size() == 2) {
               if (!normalizeCase(this.getLine(lineIndex)).substring(this.column).endsWith(parts.get(0)) || !normalizeCase(this.getLine(lineIndex + 1)).startsWith(parts.get(1))) {
                  for(++lineIndex; lineIndex + 1 < this.lines.items.size(); ++lineIndex) {
                     if (normalizeCase(this.getLine(lineIndex)).endsWith(parts.get(0)) && normalizeCase(this.getLine(lineIndex + 1)).startsWith(parts.get(1))) {
                        found = true;
                        break;
                     }
                  }
               } else {
                  found = true;
               }

               if (!found) {
                  return false;
               }

               // The anchor goes where the first part starts on its line, and the cursor after the
               // second part on the next line.
               this.selectStart = this.getLine(lineIndex).length() - parts.get(0).length();
               this.selectEnd = lineIndex;
               this.column = parts.get(1).length();
               this.lineOffset = lineIndex + 1 - this.topLine;

               for(; this.lineOffset >= TextInputScreen.visibleLines; --this.lineOffset) {
                  ++this.topLine;
               }

               if ((width = AppConfig.font.substringWidth(this.currentLine(), 0, this.column)) > TextInputScreen.width) {
                  this.scrollX = TextInputScreen.width - width;
               } else {
                  this.scrollX = 0;
               }

               this.selecting = true;
               this.refresh();
               return true;
            } else {
               // Example: "ab\ncd\nef" gives middleCount 1. A match is a line L ending with "ab",
               // line L + 1 equal to "cd" and line L + 2 starting with "ef"; it is selected from
               // the "a" to just after "ef".
               int middleCount = parts.items.size() - 2;
               boolean matches = true;
               if (normalizeCase(this.getLine(lineIndex)).substring(this.column).endsWith(parts.get(0)) && normalizeCase(this.getLine(lineIndex + parts.items.size() - 1)).startsWith(parts.get(parts.items.size() - 1))) {
                  for(int part = 0; part < middleCount; ++part) {
                     if (!normalizeCase(this.getLine(lineIndex + part + 1)).equals(parts.get(part + 1))) {
                        matches = false;
                        break;
                     }
                  }
               } else {
                  matches = false;
               }

               // lineOffset advances with lineIndex during the scan and is restored from
               // savedOffset if nothing matches.
               int savedOffset = this.lineOffset;
               if (matches) {
                  found = true;
               } else {
                  // the first line must end with the first part, the last line start with the last part
                  // and every line in between must match exactly
                  while(lineIndex + parts.items.size() < this.lines.items.size()) {
                     ++lineIndex;
                     ++this.lineOffset;
                     if (normalizeCase(this.getLine(lineIndex)).endsWith(parts.get(0)) && normalizeCase(this.getLine(lineIndex + parts.items.size() - 1)).startsWith(parts.get(parts.items.size() - 1))) {
                        boolean candidate = true;

                        for(int part = 0; part < middleCount; ++part) {
                           if (!normalizeCase(this.getLine(lineIndex + part + 1)).equals(parts.get(part + 1))) {
                              candidate = false;
                              break;
                           }
                        }

                        if (candidate) {
                           found = true;
                           break;
                        }
                     }
                  }
               }

               if (!found) {
                  this.lineOffset = savedOffset;
                  return false;
               }

               this.selectStart = this.getLine(lineIndex).length() - parts.get(0).length();
               this.selectEnd = lineIndex;
               this.column = parts.get(parts.items.size() - 1).length();
               // The cursor goes on the last matched line, lineIndex + parts - 1, expressed as a
               // view row.
               this.lineOffset = lineIndex + parts.items.size() - this.topLine - 1;

               for(; this.lineOffset >= TextInputScreen.visibleLines; --this.lineOffset) {
                  ++this.topLine;
               }

               if ((width = AppConfig.font.substringWidth(this.currentLine(), 0, this.column)) > TextInputScreen.width) {
                  this.scrollX = TextInputScreen.width - width;
               } else {
                  this.scrollX = 0;
               }

               this.selecting = true;
               this.refresh();
               return true;
            }
         }
      }
   }

   /**
    * Copies a non-empty selection to the clipboard and deletes it; an empty selection leaves
    * selecting on.
    */
   public final void cutSelection() {
      if (this.selecting) {
         String selected = this.selectedText();
         if (selected.length() > 0) {
            clipboard = selected;
            this.deleteText();
         }

      }
   }

   /**
    * Pastes over any selection, since insert deletes it first; clipboard text with line breaks
    * goes through insert's split path.
    */
   public final void paste() {
      this.insert(clipboard);
   }

   /**
    * With ignoreCase false, both the query and the lines are lowercased before comparing; with it
    * true, the text is compared as it is.
    */
   private static String normalizeCase(String text) {
      return ignoreCase ? text : text.toLowerCase();
   }

   /**
    * position must be between 0 and the text length; an empty text ignores position and returns
    * insert.
    */
   private static String insertAt(String text, String insert, int position) {
      return text.length() == 0 ? insert : text.substring(0, position) + insert + text.substring(position);
   }

   /**
    * Removes count characters from start; when the range reaches the end, the last count
    * characters are dropped. Example: "hello" with start 3 and count 2 gives "hel". Empty text is
    * returned unchanged.
    */
   private static String removeRange(String text, int start, int count) {
      if (text.length() == 0) {
         return text;
      } else {
         return start + count < text.length() ? text.substring(0, start).concat(text.substring(start + count)) : text.substring(0, text.length() - count);
      }
   }
}
