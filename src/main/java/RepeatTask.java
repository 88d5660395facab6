/**
 * Takes a fresh tap serial from the screen and sleeps 800 ms. Then, if that serial is still
 * current and a tap is still pending, it resets the tap index, clears the pending flag and
 * repaints; an interrupt skips the reset.
 */
final class RepeatTask implements Runnable {
   private final TextInputScreen screen;

   public final void run() {
      int counter = TextInputScreen.nextTapSerial(this.screen);

      try {
         Thread.sleep(800L);
         // only reset when no other key press happened in the meantime
         if (counter == TextInputScreen.getTapSerial(this.screen) && TextInputScreen.isTapPending(this.screen)) {
            TextInputScreen.resetTapIndex(this.screen);
            TextInputScreen.clearTapPending(this.screen);
            this.screen.repaint();
         }
      } catch (InterruptedException e) {
      }

   }

   RepeatTask(TextInputScreen screen) {
      this.screen = screen;
   }
}
