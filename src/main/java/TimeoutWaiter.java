final class TimeoutWaiter
  implements Runnable
{
  private final BaseCanvas owner;
  
  TimeoutWaiter(BaseCanvas owner)
  {
    this.owner = owner;
  }
  
  /**
   * Waits until the long-press delay passes or a newer press bumps pressCount, polling every
   * millisecond.
   */
  public final void run()
  {
    long pressTime = this.owner.pressTime;
    int keyCode = this.owner.keyCode;
    // Each run claims a sequence number; a later press increments the counter and makes this run
    // report a short press.
    int sequence = ++this.owner.pressCount;
    while ((sequence == this.owner.pressCount) && (System.currentTimeMillis() - pressTime < this.owner.longPressDelay)) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
    // No newer key event arrived before the delay expired.
    if (sequence == this.owner.pressCount) {
      this.owner.onLongPress(MemberSignature.mapTypeCode(keyCode));
    } else {
      this.owner.onPress(MemberSignature.mapTypeCode(keyCode));
    }
  }
}
