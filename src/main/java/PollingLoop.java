/**
 * Claims a fresh generation from the shared timer, then repeatedly calls onTick with the held key
 * and sleeps sleepInterval milliseconds. A key release, or a newer loop bumping the generation,
 * ends it.
 */
final class PollingLoop implements Runnable
{
    private final PollingTimer timer;
    
    PollingLoop(final PollingTimer timer) {
        this.timer = timer;
    }
    
    public final void run() {
        final int generation = ++this.timer.generation;
        // keeps ticking until the timer's generation changes
        while (true) {
            if (this.timer.generation != generation) {
                return;
            }
            this.timer.onTick(this.timer.heldKey);
            try {
                Thread.sleep(this.timer.sleepInterval);
            }
            catch (InterruptedException ex) {}
        }
    }
}
