/**
 * Started once the main canvas is built. It watches lastTick (the last key release) and, once the
 * user has left the keys alone for a while, runs the collector once for that idle spell.
 */
final class StartupTask implements Runnable {

    private final FileManagerCanvas canvas;

    StartupTask(final FileManagerCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        long collected = 0;
        while (true) {
            try {
                // An interrupt only cuts one wait short; the loop never ends.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            // collected remembers which release was already handled, so each idle spell runs one
            // gc. E.g. a release at 10000 ms fires once, at the first check after 13000 ms.
            if (canvas.lastTick != collected && System.currentTimeMillis() - canvas.lastTick > 3000L) {
                collected = canvas.lastTick;
                System.gc();
            }
        }
    }
}
