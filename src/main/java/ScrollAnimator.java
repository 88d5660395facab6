final class ScrollAnimator implements Runnable {

	private final FileBrowserScreen screen;

	ScrollAnimator(final FileBrowserScreen screen) {
		this.screen = screen;
	}

	/**
	 * Polls every 150 ms. Once a pending scroll has had no key for over 700 ms, it steps
	 * fadeStep from 1 to 4 at 100 ms intervals; a new key press stops it early, and the step
	 * is always reset to 0.
	 */
	public final void run() {
		while (true) {
			try {
				Thread.sleep(150L);
			} catch (Exception e) {
			}

			if (screen.active && screen.fadeImages != null
					&& System.currentTimeMillis() - screen.lastMoveTime > 700L) {
				for (int i = 1; i < 5
						&& System.currentTimeMillis() - screen.lastMoveTime >= 700L; ++i) {
					screen.fadeStep = i;
					screen.repaint();
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}
					// Only a full run to step 4 clears the pending flag, so an interrupted run
					// tries again later.
					if (i == 4) {
						screen.active = false;
					}
				}
				screen.fadeStep = 0;
				screen.repaint();
			}
		}
	}
}
