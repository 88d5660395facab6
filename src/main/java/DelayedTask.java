/**
 * Waits 300 ms and, if the owner's keyCount has not changed meanwhile, switches the display back
 * to MainMidlet.canvas and requests garbage collection.
 */
final class DelayedTask implements Runnable
{
    private final KeyTestCanvas owner;

    DelayedTask( KeyTestCanvas canvas )
    {
        owner = canvas;
    }

    public final void run()
    {
        int countBefore = owner.keyCount;
        try
        {
            Thread.sleep(300L);
        }
        catch (Exception ignored) {}
        if (countBefore == owner.keyCount)
        {
            MainMidlet.display.setCurrent(MainMidlet.canvas);
            System.gc();
        }
    }
}
