/**
 * Menu 25: frees what the collector can take, then shows the memory figures on the canvas, which
 * repaints itself (showMemoryInfo).
 */
final class MemoryInfoTask implements Runnable {

    private final FileManagerCanvas canvas;

    MemoryInfoTask(final FileManagerCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // Collects first so that the figures include whatever was freed.
        System.gc();
        canvas.showMemoryInfo();
    }
}
