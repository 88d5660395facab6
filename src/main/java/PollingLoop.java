final class PollingLoop implements Runnable
{
    private final PollingTimer timer;
    
    PollingLoop(final PollingTimer timer) {
        this.timer = timer;
    }
    
    public final void run() {
        PollingTimer current = this.timer;
        final PollingTimer owner = this.timer;
        current.generation = owner.generation + 1;
        final int generation = owner.generation;
        // keeps ticking until the timer's generation changes
        while (true) {
            current = this.timer;
            if (current.generation != generation) {
                return;
            }
            this.timer.onTick(this.timer.argument);
            try {
                Thread.sleep(this.timer.sleepInterval);
            }
            catch (InterruptedException ex) {}
        }
    }
}
