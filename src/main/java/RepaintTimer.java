/**
 * Thread that waits 600 ms, then clears the editor's key highlight and repaints; cancel interrupts
 * it, so the sleep throws and the clearing is skipped.
 */
final class RepaintTimer extends Thread {

        final Object lock;
        private final EditorScreen canvas;

        RepaintTimer(EditorScreen canvas) {
                this.canvas = canvas;
                // String literals are interned, so every RepaintTimer locks on the same object.
                lock = "killtoken";
        }

        public final void cancel() {
                synchronized (lock) {
                        interrupt();
                }
        }

        // After a short delay, clears the canvas highlight and redraws it
        public final void run() {
                try {
                    Thread.sleep(600L);
                    EditorScreen.clearKeyIndex(canvas);
                    EditorScreen.clearKeyPosition(canvas);
                    canvas.repaint();
                } catch(Exception e) {
                }
        }
    
}
