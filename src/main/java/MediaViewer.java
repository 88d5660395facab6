/*
 * The constructor reads the bytes of the active pane's current entry, decodes them into an Image
 * and shows itself. If either step fails, it posts a message panel instead and never becomes
 * current. Painting fills the background, centres the image and writes the name with its width and
 * height at the bottom left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the image under the cursor of the active pane (from its folder or its archive), centred;
 * any key returns to the file canvas.
 */
public final class MediaViewer extends BaseCanvas {
    private Image image;
    private String name;

    public MediaViewer() {
        FileBrowserModel panel = FileManagerCanvas.activePanel();
        name = panel.getCurrentEntry();
        try {
            byte[] data = ScreenCallback.readEntry(panel, name);
            image = Image.createImage(data, 0, data.length);
            // The viewer becomes current only after decoding succeeds, so paintKeys always has an
            // image.
            MainMidlet.display.setCurrent(this);
        } catch (Exception e) {
            FileManagerCanvas.message = new TextPanel(name + "\n" + e.toString(), true);
            FileManagerCanvas.pendingAction = 0;
        }
    }

    protected final void paintKeys(Graphics g) {
        g.setColor(AppConfig.colorTable[25]);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(AppConfig.font);
        g.setColor(AppConfig.colorTable[26]);
        // The name and the size in pixels appear together, as in "cat.png 120x80".
        g.drawString(name + " " + image.getWidth() + "x" + image.getHeight(), 1, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    }

    protected final void onKeyAction(int key) {
        // Drops the image so its memory can be reclaimed once the canvas is back.
        image = null;
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        MainMidlet.canvas.repaint();
    }
}
