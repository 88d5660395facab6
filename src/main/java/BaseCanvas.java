/**
 * Turns raw key callbacks into overridable hooks: a press stores its time and code, starts a
 * thread on repeatTask and passes the mapped key to onKeyAction; a release counts itself, zeroes
 * lastKeyTime and calls onKeyRelease.
 */
public class BaseCanvas extends KeypadCanvas
{
  long lastKeyTime;
  int repeatDelay = 300;
  int lastKey;
  private Runnable repeatTask = new TimeoutWaiter(this);
  int releaseCount = 0;

  protected void onKeyAction(int key) {}
  protected void onHoldStart(int key) {}
  protected void onFireKey(int key) {}
  protected void onKeyRelease() {}

  protected void keyPressed(int keyCode)
  {
    lastKeyTime = System.currentTimeMillis();
    lastKey = keyCode;
    new Thread(repeatTask).start();
    onKeyAction(MemberSignature.mapKeyCode(keyCode));
  }

  protected void keyReleased(int keyCode)
  {
    releaseCount++;
    lastKeyTime = 0;
    onKeyRelease();
    lastKey = 888;
  }

  protected void keyRepeated(int keyCode)
  {
  }
}
