/*
 * Lets the user browse folders, starting at the active file panel's folder, and pick a ".i" file
 * to open in the owner's editor. The constructor keeps the start folder in root and loads it. Each
 * folder change goes through changeDirectory, which edits curr and the title, and then through
 * loadDirectory, which runs the listing in run on a new thread and waits for it. Opening a file or
 * closing puts curr back to root.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FileBrowserForm extends PagedListScreen implements Runnable,
		CommandListener {

	private Command closeCommand;
	private Command openCommand;
	private Command parentCommand;
	private String curr;
	private String root;
	private final AssemblyEditor owner;
	private Enumeration listing;

	public FileBrowserForm(AssemblyEditor assemblyEditor) {
		super(null);
		owner = assemblyEditor;
		closeCommand = new Command(AppConfig.helpStrings[31], Command.HELP, 1);
		parentCommand = new Command(AppConfig.helpStrings[60], Command.BACK, 0);
		openCommand = new Command(AppConfig.helpStrings[82], Command.OK, 0);
		root = "";
		curr = FileManagerCanvas.activePanel().directoryPath;
		setSelectCommand(openCommand);
		// root keeps the starting folder so that opening a file or closing can reset curr to it.
		setTitle(root = curr);
		super.setCommands(new Command[] { closeCommand, parentCommand });
		setCommandListener(this);
		loadDirectory();
	}

	public final void run() {
		try {
			clear();
			// At "/" the entries are the file system roots, with no "..." entry.
			if ("/".equals(curr)) {
				listing = FileSystemRegistry.listRoots();
				while (listing.hasMoreElements())
					addItem((String) listing.nextElement());
			} else {
				FileConnection fc = (FileConnection) Connector.open("file://"
						+ curr, Connector.READ);
				try {
					listing = fc.list();
				} finally {
					fc.close();
				}
				addItem("...");
				// 目录插在 "..." 之后、文件之前
				for (int j = 1; listing.hasMoreElements();) {
					String s = (String) listing.nextElement();

					if (s.endsWith("/"))
						insertItem(j++, s);
					else if (s.endsWith(".i"))
						addItem(s);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void changeDirectory(String s) {
		if (curr.equals("/") && !s.equals("...")) {
			curr += s;
		} else if (s.equals("...")) {
			// Searching from length - 2 skips the trailing slash, so the cut keeps the parent with
			// its slash: "/e:/src/" gives index 3 and "/e:/", and "/e:/" gives index 0 and "/".
			int i = curr.lastIndexOf('/', curr.length() - 2);
			if (i != -1)
				curr = curr.substring(0, i + 1);
			else
				curr = "/";
		} else {
			curr += s;
		}
		setTitle(curr);
	}

	private void loadDirectory() {
		Thread thread = new Thread(this);
		thread.start();
		try {
			// join makes the caller wait until the list is filled, so the listing is complete when
			// loadDirectory returns.
			thread.join();
		} catch (Exception ex) {
			
		}
	}

	public final void commandAction(Command command, Displayable disp) {

		if (command.equals(openCommand)) {
			// endsWith("..") also matches the "..." entry, which goes up one level.
			if (getSelectedName().endsWith("/")
					|| getSelectedName().endsWith("..")) {
				changeDirectory(getSelectedName());
				loadDirectory();
			} else if (owner.editor != null
					&& getSelectedName().endsWith(".i")) {
				String pathName = "/" + curr + getSelectedName();
				curr = root;
				owner.editor.openFile(pathName);
				return;
			}
		} else if (command.equals(closeCommand)) {
			curr = root;
			owner.editor.display.setCurrent(owner.editor.mainScreen);
		} else if (command.equals(parentCommand)) {
			changeDirectory("...");
			loadDirectory();
		}

	}

	private String getSelectedName() {
		return getItem(getIndex());
	}

}
