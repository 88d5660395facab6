/*
 * Full-screen canvas that shows the code and name of the last key pressed, centred on black below
 * a title taken from helpStrings. Each press and each release adds one to keyCount. A press also
 * repaints the canvas and starts a DelayedTask on a new thread.
 */
import javax.microedition.lcdui.Graphics;

public final class KeyTestCanvas extends KeypadCanvas {

	private String nameText;

	private String keyText;
	
	int keyCount = 0;

	public KeyTestCanvas() {

		this.keyText = "0";
		this.nameText = "name";

		setFullScreenMode(true);
		
	}

	protected final void paintKeys(final Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		graphics.setColor(250, 250, 250);

		graphics.drawString(AppConfig.helpStrings[225], getWidth() / 2, 5,
				Graphics.TOP | Graphics.HCENTER);
	
		// The code sits just above the vertical centre and the name just below it, so the two
		// lines do not overlap.
		graphics.drawString(this.keyText, getWidth() / 2, getHeight() / 2 - 1,
				Graphics.BOTTOM | Graphics.HCENTER);

		graphics.drawString(this.nameText, getWidth() / 2,
				getHeight() / 2 + 1, Graphics.TOP | Graphics.HCENTER);
	}

	protected final void keyPressed(final int keyCode) {
		this.keyCount++;
		this.keyText = String.valueOf(keyCode);
		this.nameText = "name:" + getKeyName(keyCode);
		
		repaint();
		new Thread(new DelayedTask(this)).start();
	}

	protected final void keyReleased(final int keyCode) {
		this.keyCount++;
	}
	
}
