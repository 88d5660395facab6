/*
 * Splash canvas that slices five images out of one bundled resource and starts a thread to build
 * the main canvas and editor, reporting each stage to Progress. When run finishes it sets
 * MainMidlet.canvasShown and repaints, which adds a ready arrow. A later key press or tap then
 * frees the images and switches the display to the main canvas. If AppConfig.storeMissing is set,
 * the same Runnable is started again with restarting set, and that second run shows the about
 * screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start screen shown while the main canvas is loading
 */
final public class MenuCanvas extends Canvas implements Runnable
{
   /**
    * Static handle to the splash while it is shown; cleared when the main canvas takes over.
    */
   static MenuCanvas instance;

   public MenuCanvas()
   {
      super.setFullScreenMode(true);

      instance = this;

      byte[] ds;
      try
      {
         if ((ds = MainMidlet.instance.readResource(new StringBuffer().append('/').append(0).toString()))==null ||
            ds.length!=11315 || ds[0]!='\u0012' || ds[1]!='4') throw new IOException("");
      }
      catch(IOException e)
      {
         String x = "a"; for(;;) { x+=x; retries = 5/retries; }
      }

      // The images are packed back to back at fixed offsets: 2+6177=6179, 6179+554=6733, and so
      // on. The last slice ends at 9208+2107=11315, the length checked above.
      imageTop = Image.createImage(ds, 2, 6177);
      imageLeft = Image.createImage(ds, 6179, 554);
      imageRight = Image.createImage(ds, 6733, 601);
      imageRightLower = Image.createImage(ds, 7334, 1874);
      imageBottom = Image.createImage(ds, 9208, 2107);

      Progress.step(0);

      // Loading runs on its own thread so the splash can paint in the meantime.
      new Thread(this).start();
   }

   /**
    * Star finishes the progress; any other key shows the main canvas once it is loaded
    *
    */
   protected final void keyPressed(int keyCode)
   {
      // Star works even before loading ends.
      if(keyCode==Canvas.KEY_STAR)
      {
         Progress.showMenu();
         return;
      }

      // Other keys do nothing until run has set canvasShown.
      if(MainMidlet.canvasShown)
      {
         // Dropping the images and the static instance lets System.gc reclaim them.
         imageBottom = null;
         imageRightLower = null;
         imageRight = null;
         imageLeft = null;
         imageTop = null;
         instance = null;
         FileManagerCanvas.fullRepaint = true;
         MainMidlet.display.setCurrent(MainMidlet.canvas);
         System.gc();
         if(AppConfig.storeMissing)
         {
            // The flag switches the same Runnable to its second branch in run.
            restarting = true;
            new Thread(this).start();
         }
      }
   }

   /**
    * Enables the virtual keypad and shows the main canvas once it is loaded
    *
    */
   protected final void pointerPressed(int x, int y)
   {
      // Set before the canvas height is read, because KeypadCanvas.getHeight subtracts the keypad
      // only while ready. AppConfig then recomputes its half height and row count for the smaller
      // area.
      KeypadCanvas.ready = true;
      if(MainMidlet.canvasShown)
      {
         imageBottom = null;
         imageRightLower = null;
         imageRight = null;
         imageLeft = null;
         imageTop = null;
         instance = null;
         FileManagerCanvas.fullRepaint = true;
         AppConfig.screenHeight = MainMidlet.canvas.getHeight();
         AppConfig.halfHeight = AppConfig.screenHeight/2;
         AppConfig.updateRowCount();
         MainMidlet.display.setCurrent(MainMidlet.canvas);
         System.gc();
         if(AppConfig.storeMissing)
         {
            restarting = true;
            new Thread(this).start();
         }
      }
   }

   protected final void paint(Graphics g)
   {
      g.setColor(0x00);
      g.fillRect(0, 0, getWidth(), getHeight());

      g.drawImage(imageTop, getWidth() , 0, Graphics.TOP | Graphics.RIGHT);
      g.drawImage(imageLeft, 5, getHeight()/2 -20, Graphics.TOP | Graphics.LEFT);
      g.drawImage(imageRight, getWidth() -5, getHeight()/2, Graphics.TOP | Graphics.RIGHT);
      g.drawImage(imageRightLower, getWidth() -20, getHeight()/2 +40, Graphics.TOP | Graphics.RIGHT);
      g.drawImage(imageBottom, 10, getHeight() -10 -imageBottom.getHeight(), Graphics.TOP | Graphics.LEFT);

      // White arrow in the lower-right corner once the main canvas is ready.
      if(MainMidlet.canvasShown)
      {
         g.setColor(0xf0f0f0);
         g.fillTriangle(getWidth()-2, getHeight()-20,
            getWidth()-12-2, getHeight()-26,
            getWidth()-12-2, getHeight()-14);
      }
   }

   public final void run()
   {
      // Second run after the switch: waits, forces the main canvas to paint, then opens the about
      // screen.
      if(restarting)
      {
         try{ Thread.sleep(500); }catch(InterruptedException ie){}
         MainMidlet.canvas.repaint();
         MainMidlet.canvas.serviceRepaints();
         AppConfig.showAbout();
         return;
      }

      Progress.step(1);
      MainMidlet.canvas = new FileManagerCanvas();
      Progress.step(2);
      MainMidlet.project = new AssemblyEditor();
      Progress.step(3);

      try{ Thread.sleep(100); }catch(InterruptedException ie){}

      MainMidlet.canvasShown = true;
      repaint();
   }

   private Image imageTop, imageLeft, imageRight, imageRightLower, imageBottom;
   private int retries = 0;
   private boolean restarting = false;
}
