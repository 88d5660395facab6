/**
 * Repeats the held key's action every 150 ms for as long as the screen's tick count still equals
 * the value advanceTickCount returned when the loop started.
 */
final class KeyRepeatLoop implements Runnable {

	private final PagedListScreen screen;

	KeyRepeatLoop(final PagedListScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		final int tick = PagedListScreen.advanceTickCount(this.screen);
		while (tick == PagedListScreen.getTickCount(this.screen)) {
			this.screen.onKeyAction(PagedListScreen.getHeldKey(this.screen));
			try {
				Thread.sleep(150L);
			} catch (Exception exception) {
			}
		}
	}
}
