import javax.microedition.lcdui.Graphics;

public final class MenuHandler extends PopupMenu {	
	private final TextInputScreen owner;
	
	public MenuHandler(TextInputScreen owner, MenuItem[] menuItems) {
		super(AppConfig.spareCount, AppConfig.screenHeight);
		this.owner = owner;
		
		this.items = menuItems;
	}

	/**
	 * The owner's cursor is shown only while the menu is shown.
	 */
	protected final void onStateChanged(boolean show) {
		this.owner.cursorVisible = show;
	}

	/**
	 * Case 5 returns at once, skipping the shared repaint at the end; every other case falls
	 * through to it.
	 */
	protected final void onItemSelected(int index) {
		switch (index) {
			case 21:
				this.owner.editor.copy();
				break;
			case 22:
				this.owner.editor.cut();
				break;
			case 23:
				this.owner.editor.paste();
				break;
			case 24:
				this.owner.editor.deleteSelection();
				break;
			case 31:
				this.owner.editor.startSelection();
				break;
			case 32:
				this.owner.editor.selectAll();
				break;
			case 33:
				this.owner.editor.selectLine();
				break;
			case 34:
				this.owner.editor.clearSelection();
				break;
			case 25:
				this.owner.openTextBox();
				break;
			case 26:
				this.owner.openNewTextBox();
				break;
			case 41:
				owner.applyPendingOf();
				break;
			case 42:
				owner.openOptions();
				break;
			case 5:
				// A modified owner returns to the active menu screen and clears the flag.
				// Otherwise, with no callback it returns to the file canvas.
				if (this.owner.modified) {
					MainMidlet.display.setCurrent(Menu.activeScreen);
					this.owner.modified = false;
				} else if (owner.getCallback() == null) {
					MainMidlet.display.setCurrent(MainMidlet.canvas);
				} else {
					// Unsaved input opens a confirmation dialog and sets mode 1 instead of
					// leaving.
					if (owner.inputChanged) {
						this.owner.dialog = new TextPanel(new StringBuffer()
								.append(AppConfig.helpStrings[177]).append("\n[ask]\n[")
								.append(AppConfig.helpStrings[178]).append("]").toString());
						owner.modeIndex = 1;
						this.owner.repaint();
					} else
						owner.getCallback().select(3);
				}
				return;
			case 11:
				owner.getCallback().select(0);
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
				// Indices 121 to 129 map to 0 to 8 before building items; 131 to 139 do the same
				// and then open the edit dialog.
				owner.getCallback().children = CharsetDetector.createItems(index - 121);
				owner.getCallback().select(0);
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
				owner.getCallback().children = CharsetDetector.createItems(index - 131);
				owner.showEditDialog();
				break;
		}
		owner.repaint();
	}
	
	protected final void paintBackground(Graphics graphics, int x, int y, int width, int height) {
		DrawUtils.drawPanel(graphics, 0, y - 1, 0 + width, y - 1 + height);
	}
	
	/**
	 * Setting all three cursor entries to -1 clears the cursor when the menu closes.
	 */
	protected final void onClose() {
		owner.getCursor()[0] = owner.getCursor()[1] = owner
				.getCursor()[2] = -1;

		owner.clearMenuVisible(false);
	}
	
	public final void paint(Graphics gc, int x, int y) {
		setColors(AppConfig.colorTable[11], AppConfig.colorTable[12],
				AppConfig.colorTable[10]);
		paintItems(gc, 2, 3);
	}
}
