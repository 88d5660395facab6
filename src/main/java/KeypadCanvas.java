/*
 * Canvas base that, once the static ready flag is set, reserves a strip at the bottom of the
 * screen for a drawn phone keypad and turns taps on it into key events. The strip is as tall as
 * half the screen width. Sizes are taken from the full-screen size in the constructor and in
 * setFullScreenMode. paint draws the subclass content through paintKeys and then the keypad. The
 * pointer handlers run keyAt and pass any hit to keyPressed or keyReleased. While ready, getHeight
 * shrinks by the keypad height so subclasses lay out above it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws virtual keypad
 */
public class KeypadCanvas extends Canvas
{
   /**
    * Static, so one flag turns the keypad on for every instance; it controls drawing, hit testing
    * and the reduced getHeight together.
    */
   public static boolean ready=false;

   // Screen dimensions
   private int screenWidth, screenHeight;

   // Keypad dimensions
   private int keypadWidth, keypadHeight, keyWidth, keyHeight;

   /**
    * Scratch field shared by keyAt and the pointer handlers; keyAt overwrites it on every call.
    */
   private int keyCode;

   /**
    * Labels are read four per number column, bottom row first: the first column shows *, 7, 4, 1
    * going up, then 0, 8, 5, 2, then #, 9, 6, 3. The twelve entries match three columns of four
    * rows.
    */
   private String[] keyName = {
      "*", "7PQRS",
      "4 GHI", " 1., ",
      "0", "8TUV",
      "5 JKL", "2 ABC",
      "#", "9WXYZ",
      "6 MNO", "3 DEF"};

   protected void paintKeys(Graphics g){} // Overridden by subclasses to paint their content

   /**
    * Paints the screen content, then the virtual keypad when it is enabled
    */
   protected void paint(Graphics g)
   {
      paintKeys(g);

      // Without the keypad the subclass content fills the whole frame.
      if(!ready) return;

      // Set screen clipping
      g.setClip(0, 0, screenWidth, screenHeight);
      // Cancels any translation the subclass left on g, so the keypad coordinates below are
      // absolute screen positions.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

      // Draw virtual keypad
      g.setColor(AppConfig.colorTable[34]);
      // While ready, getHeight() returns the top edge of the keypad, so this fills the keypad
      // background; the clip cuts off the oversized height.
      g.fillRect(0, getHeight(), screenWidth, screenHeight);

      int dx = 0;
      // Left block of square keys, keyHeight wide and tall with 2-pixel gaps, in three rows. For a
      // 240-pixel width, keypadHeight is 120 and keyHeight 38, so dx takes 0, 40, 80 and stops at
      // 120, which is not below 110.
      for(dx = 0; dx < keypadHeight-10; dx += keyHeight+2)
      {
         g.setColor(AppConfig.colorTable[35]);

         g.fillRoundRect(dx, screenHeight-(keyHeight+2), keyHeight, keyHeight, 10, 10);
         g.fillRoundRect(dx, screenHeight-(keyHeight+2)*2, keyHeight, keyHeight, 10, 10);
         g.fillRoundRect(dx, screenHeight-(keyHeight+2)*3, keyHeight, keyHeight, 10, 10);
      }

      int index = 0;
      // Number columns continue where the left block stopped, shifted by width % 6; at 240 the
      // shift is 0, giving columns at 120, 160 and 200.
      dx += screenWidth%6;
      for(; dx < screenWidth-10; dx += keyHeight+2)
      {
         g.setColor(AppConfig.colorTable[35]);

         // Number keys keep keyHeight as their width but use keyWidth (keypadHeight/4-2, which is
         // 28 at a 240 width) as their height, so four rows fit where the left block has three.
         g.fillRoundRect(dx, screenHeight-(keyWidth+2), keyHeight, keyWidth, 10, 10);
         g.fillRoundRect(dx, screenHeight-(keyWidth+2)*2, keyHeight, keyWidth, 10, 10);
         g.fillRoundRect(dx, screenHeight-(keyWidth+2)*3, keyHeight, keyWidth, 10, 10);
         g.fillRoundRect(dx, screenHeight-(keyWidth+2)*4, keyHeight, keyWidth, 10, 10);

         g.setColor(AppConfig.colorTable[36]);

         int cx = dx+(keyHeight+2)/2;

         g.drawString(keyName[index++], cx,
            screenHeight -(keyWidth+2) +(keyWidth-8)/2, Graphics.TOP | Graphics.HCENTER);
         g.drawString(keyName[index++], cx,
            screenHeight -(keyWidth+2)*2 +(keyWidth-8)/2, Graphics.TOP | Graphics.HCENTER);
         g.drawString(keyName[index++], cx,
            screenHeight -(keyWidth+2)*3 +(keyWidth-8)/2, Graphics.TOP | Graphics.HCENTER);
         g.drawString(keyName[index++], cx,
            screenHeight -(keyWidth+2)*4 +(keyWidth-8)/2, Graphics.TOP | Graphics.HCENTER);
      }

      // Draw navigation icons
      g.setColor(AppConfig.colorTable[36]);

      // Arrows on the left block: up in the middle column's top key, down in its bottom key, right
      // in the right column's middle key and left in the left column's middle key. Each is a
      // triangle 8 pixels across around the key centre.
      g.fillTriangle(keyHeight/2+(keyHeight+2)-4, screenHeight-(keyHeight+2)*3+(keyHeight-8)/2+8,
         4+keyHeight/2+(keyHeight+2), screenHeight-(keyHeight+2)*3+(keyHeight-8)/2+8,
         keyHeight/2+(keyHeight+2), screenHeight-(keyHeight+2)*3+(keyHeight-8)/2);

      g.fillTriangle(keyHeight/2+(keyHeight+2)-4, screenHeight-(keyHeight+2)+(keyHeight-8)/2,
         4+keyHeight/2+(keyHeight+2), screenHeight-(keyHeight+2)+(keyHeight-8)/2,
         keyHeight/2+(keyHeight+2), screenHeight-(keyHeight+2)+(keyHeight-8)/2+8);

      g.fillTriangle(keyHeight/2+(keyHeight+2)*2-4, screenHeight-(keyHeight+2)*2+(keyHeight-8)/2,
         keyHeight/2+(keyHeight+2)*2-4, screenHeight-(keyHeight+2)*2+(keyHeight+8)/2,
         4+keyHeight/2+(keyHeight+2)*2, screenHeight-(keyHeight+2)*2+(keyHeight)/2);

      g.fillTriangle(4+keyHeight/2, screenHeight-(keyHeight+2)*2+(keyHeight-8)/2,
         4+keyHeight/2, screenHeight-(keyHeight+2)*2+(keyHeight+8)/2,
         keyHeight/2-4, screenHeight-(keyHeight+2)*2+(keyHeight)/2);

      // Draw function key labels
      g.drawString("Call", (keyHeight+2)/2, screenHeight-(keyHeight+2)+(keyHeight-8)/2,
         Graphics.TOP | Graphics.HCENTER);

      // The remaining labels sit in the corner keys and the centre: Left at top-left, Right at
      // top-right ((keyHeight+2)*5/2), Del at bottom-right, and OK in the middle key at 3/2 of a
      // key step.
      g.drawString("Left", (keyHeight+2)/2, screenHeight-(keyHeight+2)*3+(keyHeight-8)/2,
         Graphics.TOP | Graphics.HCENTER);

      g.drawString("Right", (keyHeight+2)*5/2, screenHeight-(keyHeight+2)*3+(keyHeight-8)/2,
         Graphics.TOP | Graphics.HCENTER);

      g.drawString("Del", (keyHeight+2)*5/2, screenHeight-(keyHeight+2)+(keyHeight-8)/2,
         Graphics.TOP | Graphics.HCENTER);

      g.drawString("OK", (keyHeight+2)*3/2, screenHeight-(keyHeight+2)*2+(keyHeight-8)/2,
         Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Pointer has been pressed
    * @param x pointer x coordinate
    * @param y pointer y coordinate
    */
   protected void pointerPressed(int x, int y)
   {
      if(!ready) return;

      // 7777 is keyAt's no-hit value. A hit goes to keyPressed, so subclasses handle taps and
      // hardware keys in one place.
      if((keyCode=keyAt(x, y))!=7777) keyPressed(keyCode);
   }

   /**
    * Pointer has been released
    * @param x pointer x coordinate
    * @param y pointer y coordinate
    */
   protected void pointerReleased(int x, int y)
   {
      if(!ready) return;

      // The release is tested at the release point, so a finger that slides off the key gives no
      // keyReleased, or a release for a different key.
      if((keyCode=keyAt(x, y))!=7777) keyReleased(keyCode);
   }

   /**
    * Get key code at screen coordinates
    * @param x pointer x coordinate
    * @param y pointer y coordinate
    * @return Key code, or 7777 when no key is hit
    */
   private int keyAt(int x, int y)
   {
      keyCode = 7777;

      // Number area: columns split at 1/2, 4/6 and 5/6 of keypadWidth, and rows at quarters of
      // keypadHeight measured down from the keypad top. The comparisons are strict, so a tap
      // exactly on a boundary, e.g. x = 160 at a 240 width, hits no key. The bottom row has no
      // lower limit on y.
      if(x>keypadWidth/2 && x<keypadWidth/6*4)
      {
         if(y>screenHeight -keypadHeight +keypadHeight/4*3) keyCode = Canvas.KEY_STAR;
         if(y>screenHeight -keypadHeight +keypadHeight/2 && y<screenHeight -keypadHeight +keypadHeight/4*3) keyCode = Canvas.KEY_NUM7;
         if(y>screenHeight -keypadHeight +keypadHeight/4 && y<screenHeight -keypadHeight +keypadHeight/2) keyCode = Canvas.KEY_NUM4;
         if(y>screenHeight -keypadHeight && y<screenHeight -keypadHeight +keypadHeight/4) keyCode = Canvas.KEY_NUM1;
      }

      if(x>keypadWidth/6*4 && x<keypadWidth/6*5)
      {
         if(y>screenHeight -keypadHeight +keypadHeight/4*3) keyCode = Canvas.KEY_NUM0;
         if(y>screenHeight -keypadHeight +keypadHeight/2 && y<screenHeight -keypadHeight +keypadHeight/4*3) keyCode = Canvas.KEY_NUM8;
         if(y>screenHeight -keypadHeight +keypadHeight/4 && y<screenHeight -keypadHeight +keypadHeight/2) keyCode = Canvas.KEY_NUM5;
         if(y>screenHeight -keypadHeight && y<screenHeight -keypadHeight +keypadHeight/4) keyCode = Canvas.KEY_NUM2;
      }

      if(x>keypadWidth/6*5 && x<keypadWidth)
      {
         if(y>screenHeight -keypadHeight +keypadHeight/4*3) keyCode = Canvas.KEY_POUND;
         if(y>screenHeight -keypadHeight +keypadHeight/2 && y<screenHeight -keypadHeight +keypadHeight/4*3) keyCode = Canvas.KEY_NUM9;
         if(y>screenHeight -keypadHeight +keypadHeight/4 && y<screenHeight -keypadHeight +keypadHeight/2) keyCode = Canvas.KEY_NUM6;
         if(y>screenHeight -keypadHeight && y<screenHeight -keypadHeight +keypadHeight/4) keyCode = Canvas.KEY_NUM3;
      }

      // Function and navigation keys use raw device key codes
      if(x<keypadWidth/6)
      {
         // Left block in thirds of keypadHeight, with columns split at 1/6, 1/3 and 1/2 of
         // keypadWidth. Codes follow the drawing: -6 is top-left (Left), -3 the left arrow, -10
         // bottom-left (Call).
         if(y>screenHeight -keypadHeight +keypadHeight/3*2) keyCode = -10;
         if(y>screenHeight -keypadHeight +keypadHeight/3 && y<screenHeight -keypadHeight +keypadHeight/3*2) keyCode = -3;
         if(y>screenHeight -keypadHeight && y<screenHeight -keypadHeight +keypadHeight/3) keyCode = -6;
      }

      if(x>keypadWidth/6 && x<keypadWidth/3)
      {
         // Middle column: -1 under the up arrow, -5 under OK, -2 under the down arrow.
         if(y>screenHeight -keypadHeight +keypadHeight/3*2) keyCode = -2;
         if(y>screenHeight -keypadHeight +keypadHeight/3 && y<screenHeight -keypadHeight +keypadHeight/3*2) keyCode = -5;
         if(y>screenHeight -keypadHeight && y<screenHeight -keypadHeight +keypadHeight/3) keyCode = -1;
      }

      if(x>keypadWidth/3 && x<keypadWidth/2)
      {
         // Right column: -7 top-right (Right), -4 the right arrow, -8 bottom-right (Del).
         if(y>screenHeight -keypadHeight +keypadHeight/3*2) keyCode = -8;
         if(y>screenHeight -keypadHeight +keypadHeight/3 && y<screenHeight -keypadHeight +keypadHeight/3*2) keyCode = -4;
         if(y>screenHeight -keypadHeight && y<screenHeight -keypadHeight +keypadHeight/3) keyCode = -7;
      }

      return keyCode;
   }

   /**
    * Returns the height of the drawing area, less the height of the keypad.
    * @return Visible drawing height
    */
   public int getHeight()
   {
      // A layout sized from getHeight must read it again after ready changes.
      if(ready) return screenHeight -keypadHeight; else return screenHeight;
   }

   public KeypadCanvas()
   {
      // Every subclass goes full screen; doing it before the size is read matters on hosts that
      // keep the first size they report (MicroEmulator does), or the layout stays non-full-screen.
      super.setFullScreenMode(true);
      screenWidth  = super.getWidth();
      screenHeight = super.getHeight();

      keypadWidth = screenWidth;
      keypadHeight = keypadWidth/2;
      // keyHeight and keyWidth are a third and a quarter of keypadHeight, each less a 2-pixel gap;
      // e.g. 320x480 gives keypadHeight 160, keyHeight 51, keyWidth 38.
      keyHeight = keypadHeight/3-2;
      keyWidth = keypadHeight/4-2;
   }

   public void setFullScreenMode(boolean mode)
   {
      super.setFullScreenMode(mode);

      // The screen size changes with the mode, so every keypad dimension is recomputed the same
      // way as in the constructor.
      screenWidth  = super.getWidth();
      screenHeight = super.getHeight();

      keypadWidth = screenWidth;
      keypadHeight = keypadWidth/2;
      keyHeight = keypadHeight/3-2;
      keyWidth = keypadHeight/4-2;
   }
}
