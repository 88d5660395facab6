/*
 * Shows the saved path history in a paged list and lets the user open, add or delete entries,
 * writing every change back to AppConfig.historyList. The static block fills the shared screen
 * once per class load. Each constructor only registers itself as listener and shows that screen.
 * Opening entry 0 always goes to "/". A path that no longer exists is removed by re-dispatching
 * the delete command.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class BookmarkList
  implements CommandListener
{
  /**
   * A single screen shared by every instance, so items persist between openings.
   */
  private static PagedListScreen list = new PagedListScreen(AppConfig.helpStrings[28]);
  private static Command openCommand;
  private static Command addCommand;
  private static Command deleteCommand;
  
  static
  {
    // The Back command is the only one without a field; commandAction reaches it through its final
    // else.
    Command[] commands = { openCommand = new Command(AppConfig.helpStrings[123], Command.OK, 0), addCommand = new Command(AppConfig.helpStrings[124], Command.OK, 1), deleteCommand = new Command(AppConfig.helpStrings[125], Command.OK, 2), new Command(AppConfig.helpStrings[60], Command.BACK, 0) };
    list.setCommands(commands);
    int size = AppConfig.historyList.items.size();
    for (int j = 0; j < size; j++) {
      // Empty history strings are skipped, so list positions need not match history positions.
      if (AppConfig.historyList.get(j).length() > 0) {
        list.addItem(AppConfig.historyList.get(j));
      }
    }
  }
  
  public BookmarkList()
  {
    list.setCommandListener(this);
    MainMidlet.display.setCurrent(list);
  }
  
  /**
   * Rebuilds the history from the whole list and saves it.
   */
  private static void saveBookmarks()
  {
    int count = list.getItemCount();
    // The history is replaced by the list's current order; with zero items the new empty list is
    // not saved.
    AppConfig.historyList = null;
    AppConfig.historyList = new StringList();
    if (count > 0)
    {
      for (int j = 0; j < count; j++) {
        AppConfig.historyList.add(list.getItem(j));
      }
      AppConfig.saveSettings();
    }
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    int index = list.getIndex();
    FileBrowserModel panel = FileManagerCanvas.activePanel();
    if ((command == PagedListScreen.defaultSelectCommand) || (command == openCommand))
    {
      // Position 0 is treated as the root whatever its text.
      String path = index == 0 ? "/" : list.getItem(index);
      try
      {
        // A one-character path such as "/" skips the file-system check.
        if ((path.length() == 1) || (ByteCodeWriter.exists(path)))
        {
          panel.provider = null;
          panel.directoryPath = path;
          panel.reload();
          MainMidlet.canvas.repaint();
          MainMidlet.display.setCurrent(MainMidlet.canvas);
        }
        else
        {
          // Reuses the delete branch on the same selected index; since "/" never reaches here,
          // index 0 is not affected.
          commandAction(deleteCommand, null);
        }
      }
      catch (IOException e) {}
    }
    else if (command == addCommand)
    {
      list.addItem(panel.directoryPath);
      saveBookmarks();
    }
    else if (command == deleteCommand)
    {
      // The first entry can never be removed.
      if (index != 0)
      {
        list.removeItem(index);
        saveBookmarks();
      }
    }
    else {
      MainMidlet.display.setCurrent(MainMidlet.canvas);
    }
  }
}
