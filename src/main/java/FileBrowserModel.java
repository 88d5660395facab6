/*
 * Holds and draws one pane of a two-pane file manager: the current listing, the selection as
 * cursor (row on screen) plus scrollOffset (first visible entry), and a mark per entry. Listings
 * come from the file system through listDirectory or, while provider is set, from that provider at
 * providerPath. Loaded file-system listings are cached in static arrays shared by all panes, one
 * slot per path depth as counted by countSeparators. A thread started in the constructor fades out
 * and hides the scroll thumb after 700 ms without a move, and each move method restarts that
 * timer.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowserModel implements Runnable {

	public int cursor = 0; // 游标位置，0优先对焦到“...”目录
	public String directoryPath; // 目标当前打开的目录的路径（完全路径名）
	public String[] entries; // 目标当前的目录列表，仅仅file name不含路径
	public int scrollOffset = 0; // 目录滚动偏移

	private int leftX;
	private int rightX;
	/**
	 * Slot i holds the last listing loaded for a path with i slashes. cachedPaths[i] names that
	 * path and must match before reuse, because different folders at the same depth share one
	 * slot.
	 */
	public static String[][] listingCache = new String[200][]; // 目录列表缓存
	public static String[] cachedPaths = new String[200]; // 与listingCache对应的目录缓存
	private Image[] scrollThumbFrames; // 滚动条滚块影像帧列表
	private int thumbHeight; // 滚块高度
	private int thumbFrame = 0; // 当前滚动条帧索引
	private boolean thumbVisible;

	public FileBrowserModel(boolean isLeftPane) {
		leftPane = isLeftPane;
		// leftX and rightX bound this pane's half of the screen; the right pane starts one pixel
		// past the middle.
		leftX = isLeftPane ? 0 : AppConfig.halfWidth + 1;
		rightX = isLeftPane ? AppConfig.halfWidth : AppConfig.screenWidth;
		new Thread(this).start();
	}

	public final void paint(Graphics g) {
		g.setClip(leftX, AppConfig.lineHeight, rightX,
				AppConfig.screenHeight - AppConfig.lineHeight);
		g.setColor(AppConfig.colorTable[5]);
		g.fillRect(leftX, AppConfig.lineHeight, rightX,
				AppConfig.screenHeight - AppConfig.lineHeight);
		// The cursor bar is drawn only when FileManagerCanvas.leftPaneFirst matches this pane's
		// side.
		if (FileManagerCanvas.leftPaneFirst == leftPane)
			DrawUtils.drawBackground(g, leftX, AppConfig.rowStride + cursor
					* AppConfig.lineHeight, rightX, AppConfig.rowStride + cursor
					* AppConfig.lineHeight + AppConfig.lineHeight - 1);
		int max = Math.min(AppConfig.visibleRowCount, entries.length);
		for (int i = 0; i < max; i++)
			try {
				// Marked entries take one color. The rest are colored by extension, tested in this
				// order, so a name that matches several filters takes the first. Any exception on
				// a row is swallowed and that row is skipped.
				if(selected.length>=scrollOffset + i && selected[scrollOffset + i]) {
					g.setColor(AppConfig.colorTable[24]);
				}
				else {
					String currExt = ByteCodeWriter.getExtension(entries[i + scrollOffset]);
					if (AppConfig.archiveFilter.matches(currExt))
						g.setColor(AppConfig.colorTable[19]);
					else if (AppConfig.imageFilter.matches(currExt))
						g.setColor(AppConfig.colorTable[21]);
					else if (AppConfig.textFilter.matches(currExt))
						g.setColor(AppConfig.colorTable[20]);
					else if (currExt.equals(".mtsk"))
						g.setColor(AppConfig.colorTable[18]);
					else if (currExt.equals(".class"))
						g.setColor(AppConfig.colorTable[17]);
					else if (currExt.equals("/"))
						g.setColor(AppConfig.colorTable[23]);
					else
						g.setColor(AppConfig.colorTable[22]);
				}
				g.drawString(entries[i + scrollOffset], leftX,
						AppConfig.rowStride + AppConfig.lineHeight * i, 20);
			} catch (Exception exception) {
				// do nothing
			}
		g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
		// The thumb's top moves from just under the title row to the bottom edge in proportion to
		// the selected index: with screenHeight 320, lineHeight 20, thumbHeight 30 and index 50 of
		// 101 entries it sits at 20 + 270 * 50 / 100 = 155.
		if (scrollThumbFrames != null&&thumbVisible)
			g.drawImage(scrollThumbFrames[thumbFrame], rightX - 4,
					AppConfig.lineHeight
							+ (AppConfig.screenHeight - AppConfig.lineHeight
									- thumbHeight)
							* (cursor + scrollOffset) / (entries.length - 1),
					20);
	}

	public final String getCurrentEntry() {
		// The absolute index of the selection is cursor + scrollOffset.
		return entries[cursor + scrollOffset];
	}

	public CompletionIndex provider;
	public String providerPath;
	public String providerRoot;
	public int archiveReader = 0;
	private boolean[] selected;

	public final void reload() {
		// In provider mode the listing does not come from the file system, and the early return
		// leaves the depth cache untouched.
		if (provider != null) {
			if (AppConfig.wrapMode == 3)
				entries = provider.completeInto(providerPath, this);
			else
				entries = provider.getCompletions(providerPath);
			scrollOffset = 0;
			cursor = 0;
			updateScrollbar();
			return;
		} else {
			try {
				entries = listDirectory(directoryPath);
			} catch (IOException e) {
				// As in refresh(), an unreadable folder falls back to the roots listing.
				directoryPath = "/";
				reload();
				return;
			}
			scrollOffset = 0;
			cursor = 0;
			updateScrollbar();
		}
		// Only file-system listings reach this point and fill the depth cache.
		int j = countSeparators(directoryPath);
		cachedPaths[j] = directoryPath;
		listingCache[j] = entries;
	}

	public final void updateScrollbar() {
		// Rebuilding the mark array to the new length clears every mark whenever a listing is
		// loaded.
		selected=new boolean[entries.length];
		thumbVisible=true;
		if (entries.length <= AppConfig.visibleRowCount)
			scrollThumbFrames = null;
		else {
			// Thumb height follows the share of entries on screen, halved, with a floor of 10:
			// screenHeight 320, rowStride 40, 14 visible rows and 100 entries give 280 * 14 / 100
			// / 2 = 19.
			thumbHeight = (AppConfig.screenHeight - AppConfig.rowStride)
					* AppConfig.visibleRowCount / entries.length / 2;
			if (thumbHeight < 10)
				thumbHeight = 10;
			thumbFrame = 0;
			scrollThumbFrames = DrawUtils.createAlphaImages(thumbHeight);
		}
		// Restarting the idle timer keeps the thumb fully shown for another 700 ms.
		lastMoveTime = System.currentTimeMillis();
	}

	/**
	 * Re-reads the same folder and keeps the selected index where it can, clamping it when the
	 * listing has shrunk.
	 */
	public final void refresh() {
		try {
			entries = listDirectory(directoryPath);
			int j = countSeparators(directoryPath);
			cachedPaths[j] = directoryPath;
			listingCache[j] = entries;
			updateScrollbar();
			// For a list shorter than a page, the whole offset folds into cursor, and cursor is
			// clamped to the last entry.
			if (entries.length < AppConfig.visibleRowCount) {
				cursor += scrollOffset;
				scrollOffset = 0;
				if (cursor < entries.length)
					return;
				cursor = entries.length - 1;
			} else {
				// The selected index still exists, so only the window is pulled back to keep the
				// last page full.
				if (scrollOffset + cursor < entries.length) {
					if (scrollOffset + AppConfig.visibleRowCount > entries.length)
						scrollOffset = entries.length
								- AppConfig.visibleRowCount;
					return;
				}
				// The old index is past the end, so the last entry is selected on the bottom row:
				// 25 entries and 10 rows give cursor 9 and scrollOffset 15.
				cursor = AppConfig.visibleRowCount - 1;
				scrollOffset = (entries.length - cursor) - 1;
			}
		} catch (Throwable ex) {
			directoryPath = "/";
			reload();
		}
	}

	private String[] listDirectory(String s) throws IOException {
		DirectoryListing listing;
		Enumeration enumeration;
		// Loops at most twice: a missing folder resets both the pane's path and s to "/", and the
		// second pass lists the roots.
		for (;;) {
			listing = new DirectoryListing();
			// Paths of length 0 or 1 list the file system roots. The listing is made fresh before
			// this test, so roots get no "..." entry.
			if (s.length() <= 1) {
				enumeration = FileSystemRegistry.listRoots();
				break;
			}
			listing.addDirectory("...");
			FileConnection fileConnection = ByteCodeWriter.openConnection(s);
			if (fileConnection.exists()) {
				try {
					// The true flag includes hidden entries, and the connection is closed even
					// when listing fails.
					enumeration = fileConnection.list("*", true);
				} finally {
					fileConnection.close();
				}
				break;
			}
			// 目录不存在时退回到根目录
			fileConnection.close();
			directoryPath = "/";
			s = "/";

		}
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			if (name.endsWith("/"))
				listing.addDirectory(name);
			else
				listing.addFile(name);
		}

		if (AppConfig.wrapMode == 3)
			return listing.toArrayFor(this);
		else
			return listing.toArray();
	}

	/**
	 * Moves the selection up one and wraps from the first entry to the last. On a long list the
	 * cursor stays on row 0 while the window scrolls, and past the top the last page is shown with
	 * the cursor on its bottom row.
	 */
	public final void moveUp() {
		if (entries.length <= AppConfig.visibleRowCount) {
			cursor--;
			if (cursor < 0)
				cursor = entries.length - 1;
		} else {
			cursor--;
			if (cursor < 0) {
				scrollOffset--;
				cursor = 0;
				if (scrollOffset < 0) {
					scrollOffset = entries.length - AppConfig.visibleRowCount;
					cursor = AppConfig.visibleRowCount - 1;
				}
			}
		}
		lastMoveTime = System.currentTimeMillis();
		thumbVisible=true;
	}

	/**
	 * Mirror of moveUp: past the last entry both cursor and scrollOffset return to 0.
	 */
	public final void moveDown() {
		if (entries.length <= AppConfig.visibleRowCount) {
			cursor++;
			if (cursor > entries.length - 1)
				cursor = 0;
		} else {
			cursor++;
			if (cursor > AppConfig.visibleRowCount - 1) {
				scrollOffset++;
				cursor = AppConfig.visibleRowCount - 1;
				if (scrollOffset > entries.length - AppConfig.visibleRowCount) {
					scrollOffset = 0;
					cursor = 0;
				}
			}

		}
		lastMoveTime = System.currentTimeMillis();
		thumbVisible=true;
	}

	/**
	 * The first press jumps to the top row of the window, and a second press scrolls back one
	 * page, clamped at 0.
	 */
	public final void pageUp() {
		if (cursor != 0)
			cursor = 0;
		else if (entries.length > AppConfig.visibleRowCount) {
			scrollOffset -= AppConfig.visibleRowCount;
			if (cursor + scrollOffset < 0)
				scrollOffset = 0;
		}
		lastMoveTime = System.currentTimeMillis();
		thumbVisible=true;
	}

	/**
	 * The first press jumps to the bottom row, and a second press scrolls one page on, clamped so
	 * the last page stays full: with 25 entries and 10 rows, offset 10 becomes 20 and then 15.
	 */
	public final void pageDown() {
		if (entries.length > AppConfig.visibleRowCount) {
			if (cursor != AppConfig.visibleRowCount - 1) {
				cursor = AppConfig.visibleRowCount - 1;
			} else {
				scrollOffset += AppConfig.visibleRowCount;
				if (scrollOffset + AppConfig.visibleRowCount >= entries.length)
					scrollOffset = entries.length - AppConfig.visibleRowCount;
			}
		} else {
			cursor = entries.length - 1;
		}
		lastMoveTime = System.currentTimeMillis();
		thumbVisible=true;
	}

	/**
	 * Opens the selected folder or, for "...", goes up one level. Other entries leave the listing
	 * as it is.
	 */
	public final void enterSelected() {
		int i;
		String s;
		lastMoveTime = System.currentTimeMillis();

		if (getCurrentEntry().endsWith("/")) {
			if (provider != null) {
				// Provider mode only extends providerPath, and reload then lists from the
				// provider.
				providerPath += getCurrentEntry();
			} else {
				directoryPath += getCurrentEntry();
				i = countSeparators(directoryPath);
				// A cached listing for this exact path is reused without touching the file system,
				// and the selection goes back to the top.
				if (cachedPaths[i] != null
						&& cachedPaths[i].equals(directoryPath)) {
					entries = listingCache[i];
					updateScrollbar();
					scrollOffset = 0;
					cursor = 0;
					return;
				}
			}
			reload();
		} else if (getCurrentEntry().equals("...")) {
			if (provider != null) {
				if (providerPath.length() != 0) {
					// s keeps the last path part with its slash so the parent listing can reselect
					// the folder just left: "a/b/" gives s "b/" and path "a/", and "a/" gives s
					// "a/" and an empty path.
					s = providerPath
							.substring(providerPath.lastIndexOf('/',
									providerPath.length() - 2) + 1,
									providerPath.length());
					providerPath = providerPath.substring(0, providerPath
							.lastIndexOf('/', providerPath.length() - 2) + 1);
				} else {
					// At the provider's top level, "..." leaves provider mode, goes back to
					// directoryPath and selects providerRoot there.
					provider = null;
					s = providerRoot;
					i = countSeparators(directoryPath);
					if (cachedPaths[i] != null
							&& cachedPaths[i].equals(directoryPath)) {
						entries = listingCache[i];
						updateScrollbar();
						selectByName(s);
						return;
					}
				}
			} else {
				// For "/e:/src/" this gives s "src/" and directoryPath "/e:/".
				s = directoryPath.substring(directoryPath.lastIndexOf('/',
						directoryPath.length() - 2) + 1,
						directoryPath.length());
				directoryPath = directoryPath.substring(0, directoryPath
						.lastIndexOf('/', directoryPath.length() - 2) + 1);
				i = countSeparators(directoryPath);
				if (cachedPaths[i] != null
						&& cachedPaths[i].equals(directoryPath)) {
					entries = listingCache[i];
					updateScrollbar();
					selectByName(s);
					return;
				}
			}
			reload();
			selectByName(s);
		}
		System.gc();
	}

	private boolean leftPane;
	private long lastMoveTime;

	/**
	 * Action 0 toggles the mark on the selected entry (except "...") and moves down. Action 1
	 * marks exactly the entries whose extension matches a marked one, action 2 inverts every mark,
	 * and action 3 clears all marks. Actions 1 and 2 skip a leading "...".
	 */
	public final void handleAction(int action) {
		switch (action) {
		case 0:
			if (!getCurrentEntry().equals("..."))
				selected[cursor+scrollOffset]=!selected[cursor+scrollOffset];
			moveDown();
			break;
		case 3:	// 全不选
			selected=new boolean[entries.length];
			break;
		case 1:	// 同后缀
			// With nothing marked, action 1 acts as action 2 and so marks every entry.
			if(countSelected()==0) {
				handleAction(2);
				break;//	反选一个都不选的情况
			}
			String[] tmpList=getSelectedEntries();
			NameSet tmpExtFilter=new NameSet("*");
			for(int i=0;i<tmpList.length;i++) {
				String tmpExt=ByteCodeWriter.getExtension(tmpList[i]);
				tmpExtFilter.add(tmpExt);
			}
			tmpExtFilter.build();
			int startIndex=(entries[0].equals("..."))?1:0;
			for(int j=startIndex;j<entries.length;j++) {
				String tmpExt=ByteCodeWriter.getExtension(entries[j]);
				selected[j]=tmpExtFilter.matches(tmpExt);
			}
			break;
		case 2:	// 反选
			startIndex=(entries[0].equals("..."))?1:0;
			for(int j=startIndex;j<selected.length;j++)
				selected[j]=!selected[j];
			break;
		}
	}
	
	public final String[] getSelectedEntries() {
		StringList tmpList = new StringList();
		for (int i = 0; i < entries.length; i++)
			if(selected[i])	tmpList.add(entries[i]);
		return tmpList.toArray();
	}
	public final int countSelected() {
		int tmpCnt=0;
		for (int i = 0; i < entries.length; i++)
			if(selected[i])	tmpCnt++;
		return tmpCnt;
	}

	/**
	 * Finds the entry equal to s, ignoring case and the spaces trimmed from s. It picks the first
	 * page when the entry fits there, the last page when the entry is near the end, and a
	 * page-aligned window otherwise. With 10 rows and 50 entries, index 23 gives scrollOffset 20
	 * and cursor 3. With 25 entries, index 18 gives 15 and 3. No match selects the top.
	 */
	public final void selectByName(String s) {
		s = s.trim().toLowerCase();
		for (int i = 0; i < entries.length; i++)
			if (entries[i].toLowerCase().equals(s)) {
				if (entries.length < AppConfig.visibleRowCount
						|| i < AppConfig.visibleRowCount) {
					scrollOffset = 0;
					cursor = i;
					return;
				}
				if (i + AppConfig.visibleRowCount > entries.length) {
					scrollOffset = entries.length - AppConfig.visibleRowCount;
					cursor = i - scrollOffset;
					return;
				}
				scrollOffset = (i / AppConfig.visibleRowCount)
						* AppConfig.visibleRowCount;
				cursor = i - scrollOffset;
				return;
			}
		scrollOffset = 0;
		cursor = 0;
	}

	/**
	 * Counts the '/' characters: "/e:/src/" gives 3.
	 */
	public static int countSeparators(String s) {
		int i = 0;
		for (int j = -1; (j = s.indexOf("/", j + 1)) != -1; i++)
			;
		return i;
	}

	/**
	 * Every 150 ms, once the thumb has been idle for more than 700 ms, steps through frames 1 to 4
	 * at 100 ms each and then hides the thumb. A move during the fade stops it early and leaves
	 * the thumb shown, and frame 0 is restored either way.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(150);
			} catch (Exception e) {
			}
			if (thumbVisible && scrollThumbFrames != null
					&& System.currentTimeMillis() - lastMoveTime > 700) {
				for (int i = 1; i < 5; i++) {
					if (System.currentTimeMillis() - lastMoveTime < 700)
						break;
					thumbFrame = i;
					MainMidlet.canvas.repaint();
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					if (i == 4) {
						thumbVisible = false;
					}
				}
				thumbFrame = 0;
				MainMidlet.canvas.repaint();
			}
		}
	}
}
