/**
 * Gives subclasses key repeat: onHoldStart stores the key and starts a PollingLoop thread that
 * ticks every 200 ms by default, and onKeyRelease bumps generation to stop it.
 */
public class PollingTimer extends BaseCanvas
{
    int sleepInterval;
    int heldKey;
    private Runnable loop;
    public int generation;
    
    public PollingTimer() {
        super();
        this.sleepInterval = 200;
        this.loop = new PollingLoop(this);
        this.generation = 0;
    }
    
    protected final void onHoldStart(final int key) {
        this.heldKey = key;
        new Thread(this.loop).start();
    }
    
    protected final void onKeyRelease() {
        ++this.generation;
    }
    
    protected void onTick(final int key) {
    }
}
