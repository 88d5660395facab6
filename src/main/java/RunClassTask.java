import java.io.IOException;

/**
 * Key 3 in a plain folder: rebuilds the current .class entry, or each marked entry, through
 * FileBackup into a "prev/" folder beside it. Progress shows in the message panel; a class that
 * fails is listed with its error at the end while the others still go through. Key 0 cancels
 * between classes.
 */
public final class RunClassTask implements Runnable
{
  public final void run()
  {
    FileBrowserModel panel = FileManagerCanvas.activePanel();
    // With nothing marked, only the entry under the cursor is rebuilt.
    String[] names = panel.countSelected() == 0 ? new String[] { panel.getCurrentEntry() } : panel.getSelectedEntries();
    // Cleared before the loop, whose condition reads it, so an earlier key 0 does not stop this
    // run before its first class.
    FileManagerCanvas.backPressed = false;
    FileManagerCanvas.pendingAction = 2;
    FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[68]);
    MainMidlet.canvas.repaint();
    StringBuffer errors = new StringBuffer();
    try
    {
      // The folder is made once, before any class. If that fails, no class is tried and the
      // exception text is the only error listed.
      ByteCodeWriter.makeDirectories(panel.directoryPath + "prev/");
      for (int index = 0; index < names.length && !FileManagerCanvas.backPressed; index++)
      {
        // Progress reads "(total/current)", e.g. "(5/2)" for the second of five classes.
        FileManagerCanvas.message.setText(new StringBuffer().append("(").append(names.length).append("/").append(index + 1).append(")\n").append(names[index]).append("\n").append(AppConfig.helpStrings[68]).toString());
        MainMidlet.canvas.repaint();
        if (!FileBackup.backupFile(panel.directoryPath + names[index]))
          errors.append(names[index]).append(":\n").append(FileBackup.lastError).append("\n");
      }
    }
    catch (IOException e)
    {
      errors.append(e.toString());
    }
    // Refresh runs on every path, so the panel shows whatever was written before a failure.
    panel.refresh();
    FileManagerCanvas.message = null;
    FileManagerCanvas.pendingAction = 0;
    if (errors.length() > 0)
      FileManagerCanvas.message = new TextPanel(new StringBuffer().append(AppConfig.helpStrings[38]).append(":\n").append(errors.toString()).toString(), true);
    MainMidlet.canvas.repaint();
  }
}
