final class TimeoutWaiter
  implements Runnable
{
  private final BaseCanvas owner;
  
  TimeoutWaiter(BaseCanvas owner)
  {
    this.owner = owner;
  }
  
  /**
   * Waits until the long-press delay passes or a release bumps releaseCount, polling every
   * millisecond.
   */
  public final void run()
  {
    long pressTime = this.owner.lastKeyTime;
    int keyCode = this.owner.lastKey;
    // Each run claims a sequence number; a release increments the counter and makes this run
    // report a short press.
    int sequence = ++this.owner.releaseCount;
    while ((sequence == this.owner.releaseCount) && (System.currentTimeMillis() - pressTime < this.owner.repeatDelay)) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
    // No newer key event arrived before the delay expired.
    if (sequence == this.owner.releaseCount) {
      this.owner.onHoldStart(MemberSignature.mapKeyCode(keyCode));
    } else {
      this.owner.onFireKey(MemberSignature.mapKeyCode(keyCode));
    }
  }
}
