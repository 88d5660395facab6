/*
 * Popup menu for a text input screen. It maps selected item ids to actions on the owner's text
 * editor or to TextInputScreen helpers, and shows or hides the owner's cursor with the menu. Ids
 * 121–129 and 131–139 pick an encoding by their offset from the start of their range: the first
 * range finishes the callback, and the second opens the save-as form. Closing resets the owner's
 * drawn state and hides the menu.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuHandler extends PopupMenu {	
	private final TextInputScreen owner;
	
	public MenuHandler(TextInputScreen owner, MenuItem[] menuItems) {
		super(AppConfig.screenWidth, AppConfig.screenHeight);
		this.owner = owner;
		
		this.items = menuItems;
	}

	protected final void onStateChanged(boolean show) {
		this.owner.showCursor = show;
	}

	protected final void onItemSelected(int index) {
		switch (index) {
			case 21:
				this.owner.textEditor.copySelection();
				break;
			case 22:
				this.owner.textEditor.cutSelection();
				break;
			case 23:
				this.owner.textEditor.paste();
				break;
			case 24:
				this.owner.textEditor.deleteText();
				break;
			case 31:
				this.owner.textEditor.pageLeft();
				break;
			case 32:
				this.owner.textEditor.pageRight();
				break;
			case 33:
				this.owner.textEditor.moveToLineEnd();
				break;
			case 34:
				this.owner.textEditor.clearSelection();
				break;
			case 25:
				TextInputScreen.openTextBox(this.owner);
				break;
			case 26:
				TextInputScreen.openNewTextBox(this.owner);
				break;
			case 41:
				TextInputScreen.findNextFor(owner);
				break;
			case 42:
				TextInputScreen.openSearchForm(owner);
				break;
			case 5:
				// An owner opened from the code editor returns to its screen and clears the flag.
				// Otherwise, with no callback it returns to the file canvas.
				if (this.owner.option) {
					MainMidlet.display.setCurrent(Menu.activeScreen);
					this.owner.option = false;
				} else if (TextInputScreen.getCallback(owner) == null) {
					MainMidlet.display.setCurrent(MainMidlet.canvas);
				} else {
					// With unsaved changes, a confirmation panel is shown and dialogMode is set to
					// 1 instead of finishing the callback; otherwise it finishes with 3.
					if (owner.modified) {
						this.owner.panel = new TextPanel(AppConfig.helpStrings[177] + "\n[ask]\n["
								+ AppConfig.helpStrings[178] + "]");
						owner.dialogMode = 1;
						this.owner.repaint();
					} else
						TextInputScreen.getCallback(owner).finish(3);
				}
				// Returns without the repaint at the end; only the unsaved-changes branch repaints
				// on its own.
				return;
			case 11:
				TextInputScreen.getCallback(owner).finish(0);
				break;
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 129:
				// Example: id 123 selects CharsetDetector.getName(2) and then finishes with 0.
				TextInputScreen.getCallback(owner).encoding = CharsetDetector.getName(index - 121);
				TextInputScreen.getCallback(owner).finish(0);
				break;
			case 131:
			case 132:
			case 133:
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 139:
				TextInputScreen.getCallback(owner).encoding = CharsetDetector.getName(index - 131);
				TextInputScreen.showSaveAsForm(owner);
				break;
		}
		// Every case that breaks ends here, so the owner is redrawn after the action.
		owner.repaint();
	}
	
	protected final void paintBackground(Graphics graphics, int x, int y, int width, int height) {
		// The given x is ignored: the fill starts at 0 and one pixel above y.
		DrawUtils.drawBackground(graphics, 0, y - 1, 0 + width, y - 1 + height);
	}
	
	protected final void onClose() {
		// All three drawn-state slots are set to -1 before the menu is hidden.
		TextInputScreen.getDrawnState(owner)[0] = TextInputScreen.getDrawnState(owner)[1] = TextInputScreen
				.getDrawnState(owner)[2] = -1;

		TextInputScreen.hideMenu(owner);
	}
	
	public final void draw(Graphics gc, int x, int y) {
		setColors(AppConfig.colorTable[11], AppConfig.colorTable[12],
				AppConfig.colorTable[10]);
		// The menu is always painted at (2, 3), whatever x and y are passed.
		paint(gc, 2, 3);
	}
}
