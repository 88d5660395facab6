import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Deletes the active panel's selected entries, or the current entry if none is selected, on a
 * background thread started by the constructor.
 */
public final class FileScanner implements Runnable
{
  private FileBrowserModel fileRequest;

  public FileScanner()
  {
    FileManagerCanvas.dialog = null;
    // Cleared before the thread starts, or a leftover cancel would stop the deletion at once.
    FileManagerCanvas.backPressed = false;
    new Thread(this).start();
  }

  private void updateState()
  {
    fileRequest.refresh();
    FileBrowserModel def = FileManagerCanvas.inactivePanel();
    try
    {
      // Sync the other panel if it shows the same folder or its folder is gone
      if ((fileRequest.directoryPath.equals(def.directoryPath) && def.provider == null) ||
          (def.directoryPath.length() > 1 && !ByteCodeWriter.exists(def.directoryPath)))
      {
        def.directoryPath = fileRequest.directoryPath;
        // Both panels now share the same entries array.
        def.entries = fileRequest.entries;
        def.updateScrollbar();
        // If the list got shorter and the old scroll position runs past it, restart at the top.
        if (def.scrollOffset + AppConfig.visibleRowCount > def.entries.length)
        {
          def.scrollOffset = 0;
          def.cursor = 0;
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
    // Cancel is checked at every level, and run() then deletes nothing.
    if (FileManagerCanvas.backPressed) return;
    if (name.endsWith("/"))
      collectDirectory(fileRequest.directoryPath + name, buffer);
    else
      buffer.add(fileRequest.directoryPath + name);
  }

  private void collectDirectory(String path, StringList buffer) throws IOException
  {
    if (FileManagerCanvas.backPressed) return;
    // A directory is added before its contents, so deleting in reverse order removes the contents
    // first.
    buffer.add(path);
    Enumeration en;
    // A one-character path lists the file system roots instead of opening a connection.
    if (path.length() > 1)
    {
      FileConnection fc = ByteCodeWriter.openConnection(path);
      // The second argument asks for hidden entries as well.
      try
      {
        en = fc.list("*", true);
      }
      finally
      {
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
        FileManagerCanvas.message.setText(new StringBuffer().append(AppConfig.helpStrings[79]).append("\n").append(buffer.items.size()).append("\n").append(AppConfig.helpStrings[68]).toString());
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
    FileManagerCanvas.message = new TextPanel(new StringBuffer().append(AppConfig.helpStrings[79]).append("\n").append(AppConfig.helpStrings[68]).toString());
    MainMidlet.canvas.repaint();
    StringList buffer = new StringList();

    fileRequest = FileManagerCanvas.activePanel();    
    try
    {
      if (fileRequest.countSelected() == 0)
        collectPath(fileRequest.getCurrentEntry(), buffer);
      else
      {
        String[] selected = fileRequest.getSelectedEntries();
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
      // A failure stops the whole operation; entries deleted before it stay deleted.
      FileManagerCanvas.message = new TextPanel(new StringBuffer().append(AppConfig.helpStrings[38]).append(":\n").append(e.toString()).toString(), true);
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
    // size is the last index. With 3 paths the loop deletes indices 2, 1, 0.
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
        // The progress line shows the total count, then the count reached so far.
        FileManagerCanvas.message.setText(new StringBuffer().append(AppConfig.helpStrings[80]).append("(").append(collectedPaths.length).append("/").append(index + 1).append(")\n").append(collectedPaths[size - index]).append("\n").append(AppConfig.helpStrings[68]).toString());
        MainMidlet.canvas.repaint();
        ByteCodeWriter.deleteFile(collectedPaths[size - index]);
      }
      catch (IOException e)
      {
        FileManagerCanvas.message = null;
        MainMidlet.canvas.repaint();
        MainMidlet.canvas.serviceRepaints();

        FileManagerCanvas.pendingAction = 0;
        FileManagerCanvas.message = new TextPanel(new StringBuffer().append(AppConfig.helpStrings[38]).append(":\n").append(e.toString()).toString(), true);
        updateState();
        return;
      }
    }

    FileManagerCanvas.message = null;
    updateState();
  }
}
