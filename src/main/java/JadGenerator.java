/*
 * Builds a JAD descriptor on a background thread for the JAR selected in the active panel. It
 * reads META-INF/MANIFEST.MF through a stream-mode FileSession, appends MIDlet-Jar-Size and
 * MIDlet-Jar-URL lines, and writes the result beside the JAR. Each failure path sets an error
 * message, resets pendingAction to 0 and repaints.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.file.FileConnection;

// Creates JAD description file for selected JAR file.
public final class JadGenerator implements Runnable {
  private FileBrowserModel model;

  /**
   * The panel is captured before the thread starts, so later panel switches don't change which
   * file is used.
   */
  public JadGenerator() {
    model = FileManagerCanvas.activePanel();
    new Thread(this).start();
  }

  public final void run() {
    FileManagerCanvas.message = new TextPanel(
        AppConfig.helpStrings[96] + "\n" + AppConfig.helpStrings[68]
    );
    FileManagerCanvas.pendingAction = 2;
    // backPressed is cleared so an earlier press can't end readEntry's scan at once.
    FileManagerCanvas.backPressed = false;
    MainMidlet.canvas.repaint();
    final String jarFileName = model.getCurrentEntry();
    final String el = ByteCodeWriter.getExtension(jarFileName.toLowerCase());
    // Both ".jar" and "_jar" endings are accepted, and the comparison is done in lower case.
    if (el.equals(".jar") || el.equals("_jar")) {
      final FileSession session = new FileSession(false);
      byte[] manifestData;
      try {
        session.openInput(model.directoryPath + jarFileName);
        manifestData = session.readEntry("META-INF/MANIFEST.MF");
        session.closeInput();
      } catch (IOException e) {
        try {
          session.closeInput();
        } catch (IOException ignored) {
        }
        FileManagerCanvas.message.setText(AppConfig.helpStrings[50]);
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.canvas.repaint();
        return;
      }
      if (manifestData == null) {
        FileManagerCanvas.message.setText(AppConfig.helpStrings[97]);
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.canvas.repaint();
        return;
      }
      String jad = "";
      try {
        jad = new String(manifestData, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }
      try {
        FileConnection jar = ByteCodeWriter.openConnection(model.directoryPath + jarFileName);
        // The size is the JAR's length in bytes, and the URL is the bare file name without the
        // directory path.
        jad += "\nMIDlet-Jar-Size: " + jar.fileSize() +
            "\nMIDlet-Jar-URL: " + jarFileName;
        jar.close();
      } catch (IOException e) {
        FileManagerCanvas.message.setText(AppConfig.helpStrings[98]);
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.canvas.repaint();
        return;
      }
      // Dropping the last three characters keeps the separator, so "app.jar" gives "app.jad" and
      // "app_jar" gives "app_jad".
      String jadFileName = jarFileName.substring(0, jarFileName.length() - 3) + "jad";
      try {
        ByteCodeWriter.writeAllBytes(model.directoryPath + jadFileName, jad.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
      } catch (IOException e) {
        FileManagerCanvas.message.setText(AppConfig.helpStrings[99]);
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.canvas.repaint();
        return;
      }
      // On success the message is removed instead of set, and the new file is selected after the
      // listing reloads.
      FileManagerCanvas.message = null;
      model.reload();
      model.selectByName(jadFileName);
      MainMidlet.canvas.repaint();
    } else {
      FileManagerCanvas.message.setText(AppConfig.helpStrings[100]);
      FileManagerCanvas.pendingAction = 0;
      MainMidlet.canvas.repaint();
    }
  }
}
