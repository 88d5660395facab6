/*
 * Full-screen popup menu for the file manager: items 5 and 6 open the help text and the about
 * screen, and every other index is passed to the canvas's runMenuAction.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends PopupMenu implements Runnable {

	public MainMenuScreen(MenuItem[] items) {
		super(AppConfig.screenWidth, AppConfig.screenHeight);
		this.items = items;
	}

	protected final void onStateChanged(boolean showing) {
		// The canvas's fullRepaint flag follows whether the menu is showing.
		FileManagerCanvas.fullRepaint = showing;
	}

	protected final void onItemSelected(int i) {
		if (i == 5)
			MainMidlet.display.setCurrent(new TextInputScreen(AppConfig
					.readHelpText()));
		else if (i == 6)
			AppConfig.showAbout();
		else
			MainMidlet.canvas.runMenuAction(i);
		System.gc();
	}

	protected final void paintBackground(Graphics g, int x, int y, int width, int height) {
		DrawUtils.drawBackground(g, 0, y - 1, width, y + height - 1);
	}

	protected final void onClose() {
		// skipNextKey stays true for 300 ms after the menu closes, and run clears it on its own
		// thread.
		FileManagerCanvas.inMenu = false;
		FileManagerCanvas.skipNextKey = true;
		new Thread(this).start();
	}

	public final void paintMenu(Graphics g, int i, int j) {
		setColors(AppConfig.colorTable[11], AppConfig.colorTable[12],
				AppConfig.colorTable[10]);
		paint(g, i, j);
	}

	public final void run() {
		try {
			Thread.sleep(300L);
		} catch (InterruptedException ex) {
		}
		FileManagerCanvas.skipNextKey = false;
	}

}
