/*
 * Tracks a cursor over items shown in a window of visibleRows rows. firstVisible is the first item
 * shown, cursorRow is the row within the window, and column is a character position in the current
 * item's string. order maps each shown position to an index in the original list and starts as the
 * identity. moveCursor steps by one and scrolls at the window edges, scrollTo jumps to a line, and
 * filterStrings narrows the items to those referenced by String_Info entries.
 */
import java.util.Vector;

public final class ListCursor {
	public Vector items;

	public int firstVisible;
	public int topRow;
	public int column;
	public int cursorRow;
	private int visibleRows;
	public int[] order;

	public ListCursor(Vector items, int height) {
		this.visibleRows = height;
		int size = items.size();
		this.order = new int[size];
		this.items = items;
		for (int i = 0; i < size; i++) {
			this.order[i] = i;
		}
		this.firstVisible = this.topRow = this.column = this.cursorRow = 0;
	}

	/** Directions: 0 left, 1 up, 2 right, 3 down. */
	public final void moveCursor(int direction) {
		switch (direction) {
		case 1: {
			if (getIndex() > 0) {
				cursorRow--;
				// Moving up from row 0 scrolls the window up by one. getIndex() > 0 with row 0
				// means firstVisible is already above 0.
				if (cursorRow < 0 && firstVisible > 0) {
					cursorRow = 0;
					firstVisible--;
				}
				// column is clamped to the length of the newly current item's string.
				if (column > items.elementAt(getIndex()).toString().length()) {
					column = items.elementAt(getIndex()).toString().length();
				}

			}
			break;
		}
		case 3: {
			if (getIndex() < items.size() - 1) {
				cursorRow++;
				// Example: with visibleRows 5, moving down from row 4 keeps row 4 and adds one to
				// firstVisible.
				if (cursorRow == visibleRows) {
					cursorRow = visibleRows - 1;
					firstVisible++;
				}
				if (column > items.elementAt(getIndex()).toString().length()) {
					column = items.elementAt(getIndex()).toString().length();
				}

			}
			break;
		}
		case 0: {
			if (column > 0) {
				column--;
			} else if (getIndex() > 0) {
				// At column 0, left wraps to the end of the previous item.
				column = items.elementAt(getIndex() - 1).toString().length();
				moveCursor(1);
			}
			break;
		}
		case 2: {
			if (column < items.elementAt(getIndex()).toString().length()) {
				column++;
			} else if (items.size() > getIndex() + 1 && getIndex() < items.size()) {
				column = 0;
				moveCursor(3);
			}
			break;
		}
		}
	}

	public final void scrollTo(final int column, final int startLine) {
		this.column = column;

		if (startLine < this.firstVisible) {
			this.cursorRow = 0;
			this.firstVisible = startLine;
		} else if (startLine > this.firstVisible + visibleRows - 1) {
			this.cursorRow = visibleRows - 1;
			this.firstVisible = startLine - visibleRows + 1;
		} else {
			this.cursorRow = startLine - this.firstVisible;
		}

	}

	/** Item at absolute position */
	public final int getIndex() {
		return cursorRow + firstVisible;
	}

	public final void setVisibleRows(int count) {
		this.visibleRows = count;
		// After a resize the current item is placed again so that it stays inside the new window.
		scrollTo(this.column, getIndex());
	}

	public final void filterStrings() {
		// Moves the cursor to the top first. For each String_Info entry, it then keeps the item at
		// the index written after its "=" and records that index in order. If no entry matches,
		// items and order are left as they were.
		scrollTo(0, 0);
		int size = items.size();
		Vector newVector = new Vector();
		IntList order = new IntList(256);
		for (int i = 0; i < size; i++) {
			String s = items.elementAt(i).toString();
			if (s.startsWith("String_Info:")) {
				int index = Integer
						.parseInt(s.substring(s.indexOf("=") + 1));
				newVector.addElement(items.elementAt(index));
				order.add(index);
			}
		}
		if (newVector.size() > 0) {
			this.items = newVector;
			this.order = order.toArray();
		}
	}

}
