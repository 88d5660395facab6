/*
 * Renders a speech-bubble tooltip into a translucent image once, in the constructor, so paint only
 * has to draw it. The text is split on newlines, and when a line is wider than two thirds of the
 * screen less 4, the text is rewrapped character by character. The bubble has a triangular arrow
 * on its top or bottom edge, near its left or right side. paint places the image so that the arrow
 * tip lands on the given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tooltip {

	private Image image;
	private String[] lines;
	private boolean arrowOnTop;
	private int arrowHeight;
	private int bodyHeight;
	private int imageWidth;
	private int imageHeight;
	private int arrowX;
	private boolean centerText=false;

	public final void paint(Graphics g, int x, int y) {
		x -= arrowX;
		// (x, y) is the arrow tip; the image is shifted by arrowX and, when the arrow is below,
		// moved up by its whole height.
		if(!arrowOnTop) y-=imageHeight;
		g.drawImage(image, x, y, 20);
		g.translate(x + 3, (arrowOnTop ? y + arrowHeight : y) + 1);
		g.setColor(AppConfig.colorTable[14]);
		// A line equal to "[ask]" is drawn as an "O" at a quarter of the width and an "X" at three
		// quarters, in place of its text.
		for (int k = 0; k < lines.length; k++)
			if(!lines[k].equals("[ask]")) {
				if (centerText)
					g.drawString(lines[k], imageWidth / 2 - 2, k
							* AppConfig.lineHeight, 17);
				else
					g.drawString(lines[k], 0, k * AppConfig.lineHeight, 20);
			}
			else {
				g.drawString("O", imageWidth / 4 - 3, k * AppConfig.lineHeight, 17);
				g.drawString("X", imageWidth / 4 * 3 - 3, k * AppConfig.lineHeight, 17);			
			}
		// Subtracting the current translation puts the origin back at 0, 0.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	public Tooltip(String s, boolean arrowLeft, boolean onTop) {
		this(s, arrowLeft, onTop, false);

	}

	public Tooltip(String s, boolean arrowLeft, boolean onTop,
			boolean centerText) {
		this.centerText = centerText;
		arrowOnTop = onTop;
		StringList list = new StringList(s, "\n");
		int maxWidth = (AppConfig.screenWidth * 2) / 3 - 4;
		arrowX = AppConfig.screenWidth / 8;
		arrowHeight = (AppConfig.lineHeight * 2) / 3;
		// lineCount adds width / maxWidth extra lines for each source line. If it still equals the
		// source count, no line is too wide and the text is not wrapped.
		int lineCount = list.items.size();
		int widest = 0;
		int sourceLines = lineCount;
		for (int k = 0; k < sourceLines; k++) {
			int width = DrawUtils.stringWidth(list.get(k));
			lineCount += width / maxWidth;
			widest = Math.max(widest, width);
		}

		int textWidth = Math.min(widest, maxWidth) + 1;
		if (lineCount != list.items.size()) {
			// 过长的行按宽度折行
			textWidth += 4;
			int leftPad = 3;
			StringList wrapped = new StringList();
			for (int lineIndex = 0; lineIndex < list.items.size(); lineIndex++) {
				String line = list.get(lineIndex);
				String current = "";
				for (int charIndex = 0; charIndex < line.length(); charIndex++) {
					int charWidth = AppConfig.font.charWidth(line.charAt(charIndex));
					// Each wrapped line counts 3 px of padding first, and a character that would
					// push it past textWidth starts a new line.
					if (leftPad + charWidth > textWidth) {
						leftPad = 3;
						wrapped.add(current);
						current = "";
					}
					current += line.charAt(charIndex);
					leftPad += charWidth;
				}

				leftPad = 3;
				wrapped.add(current);
			}

			lines = wrapped.toArray();
			lineCount = lines.length;
		} else {
			lines = list.toArray();
		}
		// An arrow offset beyond a narrow bubble is pulled inside by one arrow height.
		if (arrowX > textWidth)
			arrowX = textWidth - arrowHeight;
		bodyHeight = lineCount * AppConfig.lineHeight + 2;
		Image canvas;
		Graphics g;
		canvas = Image.createImage(
				imageWidth = textWidth + 6,
				imageHeight = bodyHeight + arrowHeight
		);
		g = canvas.getGraphics();
		g.setColor(0xf0f0f0);
		g.fillRect(0, 0, imageWidth, imageHeight);
		g.setColor(AppConfig.colorTable[13]);
		if (arrowOnTop)
			g.fillRoundRect(0, arrowHeight, imageWidth, bodyHeight,
					AppConfig.baselineOffset, AppConfig.baselineOffset);
		else
			g.fillRoundRect(0, 0, imageWidth, bodyHeight, AppConfig.baselineOffset,
					AppConfig.baselineOffset);
		// For a right-side arrow the offset is mirrored from the text's right edge.
		if (!arrowLeft)
			arrowX = textWidth - arrowX;
		if (arrowOnTop)
			g.fillTriangle(arrowX, 0, arrowLeft ? arrowX
					: arrowX - arrowHeight / 2, arrowHeight, arrowLeft ? arrowX
					+ arrowHeight / 2 : arrowX, arrowHeight);
		else
			g.fillTriangle(arrowX, bodyHeight + arrowHeight, arrowLeft ? arrowX
					: arrowX - arrowHeight / 2, bodyHeight, arrowLeft ? arrowX
					+ arrowHeight / 2 : arrowX, bodyHeight);
		image = DrawUtils.makeBackgroundTransparent(canvas, 180);
	}
}
