/*
 * Deletes the active panel's selected entries, or the entry under its cursor, on a background
 * thread while a progress panel is shown. run first gathers every path into a list, walking
 * folders depth-first and adding each folder before its contents. It then deletes the list from
 * the end, so contents go before their folders. Back is checked between steps and, like an error,
 * stops the work. Each return path goes through updateState, which refreshes this panel and brings
 * the other panel in line.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileDeleteTask implements Runnable
{
  private FileBrowserModel panel;

  public FileDeleteTask()
  {
    FileManagerCanvas.dialog = null;
    // Cleared before the thread starts, so a Back press from before this task cannot cancel it.
    FileManagerCanvas.backPressed = false;
    new Thread(this).start();
  }

  private void updateState()
  {
    panel.refresh();
    FileBrowserModel otherPanel = FileManagerCanvas.inactivePanel();
    try
    {
      // Sync the other panel if it shows the same folder or its folder is gone
      if ((panel.directoryPath.equals(otherPanel.directoryPath) && otherPanel.provider == null) ||
          (otherPanel.directoryPath.length() > 1 && !ByteCodeWriter.exists(otherPanel.directoryPath)))
      {
        otherPanel.directoryPath = panel.directoryPath;
        otherPanel.entries = panel.entries;
        otherPanel.updateScrollbar();
        // If the copied listing is shorter than the other panel's current window, that view is
        // reset to the top so cursor and scroll stay inside the list.
        if (otherPanel.scrollOffset + AppConfig.visibleRowCount > otherPanel.entries.length)
        {
          otherPanel.scrollOffset = 0;
          otherPanel.cursor = 0;
        }
      }
    }
    catch (IOException e)
    {
    }

    MainMidlet.canvas.repaint();
  }

  private void collectPath(String name, StringList buffer) throws IOException
  {
    if (FileManagerCanvas.backPressed) return;
    if (name.endsWith("/"))
      collectDirectory(panel.directoryPath + name, buffer);
    else
      buffer.add(panel.directoryPath + name);
  }

  private void collectDirectory(String path, StringList buffer) throws IOException
  {
    if (FileManagerCanvas.backPressed) return;
    // The folder itself is added before anything under it, so the reverse pass in run removes its
    // contents first.
    buffer.add(path);
    Enumeration en;
    // A path of length 1 is taken as the filesystem root, whose children are the mounted roots.
    if (path.length() > 1)
    {
      FileConnection fc = ByteCodeWriter.openConnection(path);
      try
      {
        // The second argument asks for hidden files as well, so they are collected and deleted
        // too.
        en = fc.list("*", true);
      }
      finally
      {
        // The connection is closed whether or not listing succeeds; the enumeration it returned is
        // read after the close.
        fc.close();
      }
    }
    else
      en = FileSystemRegistry.listRoots();
    while (en.hasMoreElements())
    {
      String entry = (String) en.nextElement();
      if (entry.endsWith("/"))
      {
        if (FileManagerCanvas.backPressed) return;
        // The progress text is refreshed once per subfolder with the number of paths collected so
        // far.
        FileManagerCanvas.message.setText(AppConfig.helpStrings[79] + "\n" + buffer.items.size() + "\n" + AppConfig.helpStrings[68]);
        MainMidlet.canvas.repaint();
        collectDirectory(path + entry, buffer);
      }
      else
      {
        buffer.add(path + entry);
        if (FileManagerCanvas.backPressed) return;
      }
    }
  }

  public final void run()
  {
    FileManagerCanvas.pendingAction = 2;
    FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[79] + "\n" + AppConfig.helpStrings[68]);
    MainMidlet.canvas.repaint();
    StringList buffer = new StringList();

    panel = FileManagerCanvas.activePanel();    
    try
    {
      if (panel.countSelected() == 0)
        collectPath(panel.getCurrentEntry(), buffer);
      else
      {
        String[] selected = panel.getSelectedEntries();
        for (int index = 0; index < selected.length; index++)
        {
          if (FileManagerCanvas.backPressed)
          {
            FileManagerCanvas.message = null;
            updateState();
            return;
          }
          collectPath(selected[index], buffer);
        }
      }
    }
    catch (IOException e)
    {
      FileManagerCanvas.message = null;
      MainMidlet.canvas.repaint();
      MainMidlet.canvas.serviceRepaints();
      FileManagerCanvas.pendingAction = 0;
      // A listing failure drops the progress panel, clears pendingAction and shows the error in a
      // new panel before syncing the panels.
      FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[38] + ":\n" + e.toString(), true);
      updateState();
      return;
    }

    if (FileManagerCanvas.backPressed)
    {
      FileManagerCanvas.message = null;
      updateState();
      return;
    }

    // Delete in reverse order so that files go before their folders
    String[] collectedPaths = buffer.toArray();
    // size is the last index, so step index deletes collectedPaths[size - index]: with 3 paths,
    // steps 0, 1 and 2 delete indices 2, 1 and 0.
    int size = collectedPaths.length - 1;
    for (int index = 0; index < collectedPaths.length; index++)
    {
      if (FileManagerCanvas.backPressed) 
      {
        FileManagerCanvas.message = null;
        updateState();
        return;
      }
      
      try
      {
        // Progress shows the total and then the 1-based step, e.g. (3/1) for the first of three,
        // followed by the path being deleted.
        FileManagerCanvas.message.setText(AppConfig.helpStrings[80] + "(" + collectedPaths.length + "/" + (index + 1) + ")\n" + collectedPaths[size - index] + "\n" + AppConfig.helpStrings[68]);
        MainMidlet.canvas.repaint();
        ByteCodeWriter.deleteFile(collectedPaths[size - index]);
      }
      catch (IOException e)
      {
        FileManagerCanvas.message = null;
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();

        FileManagerCanvas.pendingAction = 0;
        FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[38] + ":\n" + e.toString(), true);
        updateState();
        return;
      }
    }

    FileManagerCanvas.message = null;
    updateState();
  }
}
