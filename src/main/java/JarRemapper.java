/*
 * Asks for an archive and for paired from/to prefix lists. On a worker thread it then copies the
 * archive to an "-out" file, rewriting class entries that contain any from-prefix and copying
 * other entries raw. commandAction checks the lists and starts run. run selects a zip
 * implementation by AppConfig.gridMode: mode 2 uses patchArchive, and other modes use ZipArchive
 * with DeflateZipWriter, with mode 0 falling back to patchArchive when the archive cannot be
 * opened. Progress and errors appear in FileManagerCanvas.message, and failures reset
 * pendingAction to 0.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Rewrites package references inside the classes of an archive, replacing
// each "from" prefix with the matching "to" prefix (lists separated by "&%&")
//
public final class JarRemapper implements Runnable, CommandListener {
   private Form form;
   private TextField sourceField;
   private TextField fromPrefixField;
   private TextField toPrefixField;
   private FileBrowserModel panel = FileManagerCanvas.activePanel();
   /**
    * Static so the last entered prefixes become the defaults for the next form.
    */
   private static String fromPrefix = "[javax]lcdui/TextBox";
   private static String toPrefix   = "[javay]lcdui/TextBoz";

   private String[] fromPrefixes;
   private String[] toPrefixes;

   /**
    * A selection that fails archiveFilter shows helpStrings[90] and builds no form.
    */
   public JarRemapper() {
      if (!AppConfig.archiveFilter.matches
              (ByteCodeWriter.getExtension(panel.getCurrentEntry().toLowerCase()))) {
         FileManagerCanvas.message = new TextPanel
                 (AppConfig.helpStrings[90]);
         MainMidlet.canvas.repaint();
         FileManagerCanvas.pendingAction = 0;
         return;
      } else {
         form = new Form(AppConfig.helpStrings[5]);
         form.append(sourceField = new TextField
                 (AppConfig.helpStrings[53], panel.directoryPath
                         + panel.getCurrentEntry(), 2500, TextField.UNEDITABLE));
         form.append(fromPrefixField = new TextField
                 (AppConfig.helpStrings[54], fromPrefix, 2500, TextField.ANY));
         form.append(toPrefixField = new TextField
                 (AppConfig.helpStrings[91], toPrefix, 2500, TextField.ANY));
         form.append(AppConfig.helpStrings[58] + "\n[javax]=\njavax/microedition/\n[javay]=\njavay/microedition/");
         form.addCommand(new Command(AppConfig.helpStrings[60], Command.BACK, 2));
         form.addCommand(new Command(AppConfig.helpStrings[92], Command.OK, 1));
         form.setCommandListener(this);
         MainMidlet.display.setCurrent(form);
      }
   }

   public final void commandAction(Command command, Displayable displayable) {

      MainMidlet.display.setCurrent(MainMidlet.canvas);

      // Only the OK command has priority 1; BACK just returns to the canvas. An empty from field
      // does nothing.
      if (command.getPriority() == 1) {
         if (fromPrefixField.size() > 0) {

            fromPrefix = fromPrefixField.getString();
            toPrefix = toPrefixField.getString();

            // Shorthands are expanded before splitting on "&%&", and the two lists pair up by
            // position.
            fromPrefixes = new StringList
                    (remapPackageNames(fromPrefixField.getString()), "&%&").toArray();

            toPrefixes = new StringList
                    (remapPackageNames(toPrefixField.getString()), "&%&").toArray();

            // Lists of different length show an error alert, and no thread starts.
            if (fromPrefixes.length != toPrefixes.length) {
               MainMidlet.display.setCurrent(new Alert(AppConfig.helpStrings[38], "&%&" + AppConfig.helpStrings[93], null, AlertType.ERROR));
            } else {
               new Thread(this).start();
            }
         }
         return;
      }
   }

   public final void run() {
      // Lets the canvas replace the form on screen before the progress message appears.
      MainMidlet.canvas.repaint();
      MainMidlet.canvas.serviceRepaints();
      try {
         Thread.sleep(100);
      } catch (InterruptedException e) {
      }
      FileManagerCanvas.message = new TextPanel
              (AppConfig.helpStrings[62]);
      MainMidlet.canvas.repaint();

      try {
         // The output path is the source path minus its last four characters, plus "-out" and
         // getExtension of the source. Any earlier output is removed first; a failed delete is
         // ignored.
         ByteCodeWriter.deleteFile(sourceField.getString().substring(0, sourceField.size() - 4) + "-out"
                 + ByteCodeWriter.getExtension(sourceField.getString()));
      } catch (IOException ignored) {
      }

      if (AppConfig.gridMode == 2) {
         try {
            patchArchive();
         } catch (IOException e) {
            FileManagerCanvas.message = new TextPanel(e.toString(), true);
            FileManagerCanvas.pendingAction = 0;
            MainMidlet.canvas.repaint();
         }
      } else {

         ZipArchive file = null;
         try {
            file = new ZipArchive("file://" + sourceField.getString());
         } catch (IOException e2) {
            if (AppConfig.gridMode == 0) {
               try {
                  patchArchive();
               } catch (IOException e3) {
                  FileManagerCanvas.message = new TextPanel(new StringBuffer()
                          .append(AppConfig.helpStrings[49]).append("(chen)")
                          .append("\n").append(e2.toString()).append("\n").append
                          (e3.toString()).toString(), true);

                  FileManagerCanvas.pendingAction = 0;
                  MainMidlet.canvas.repaint();
               }
               return;
            }

            FileManagerCanvas.message = new TextPanel(new StringBuffer().append(AppConfig.helpStrings[49]).append("(chen)\n").append(e2.toString()).toString(), true);
            FileManagerCanvas.pendingAction = 0;
            MainMidlet.canvas.repaint();
            return;
         }

         DeflateZipWriter chan = null;
         try {
            chan = new DeflateZipWriter("file://"
                    + sourceField.getString().substring(0, sourceField.size() - 4)
                    + "-out" + ByteCodeWriter.getExtension(sourceField.getString()));
         } catch (IOException e3) {
            // When the output cannot be created, the reader is released and any partial file is
            // deleted.
            file.release();
            try {
               ByteCodeWriter.deleteFile(sourceField.getString().substring(0, sourceField.size() - 4)
                       + "-out" + ByteCodeWriter.getExtension(sourceField.getString()));
            } catch (IOException ignored) {
            }

            FileManagerCanvas.message = new TextPanel
                    (AppConfig.helpStrings[94] + "(chen)\n" + e3.toString(), true);
            FileManagerCanvas.pendingAction = 0;
            MainMidlet.canvas.repaint();

            return;
         }

         PathText entry = null;
         Vector entries = file.entries;

         if (entries != null) {
            int count = entries.size();
            // Skips the first element when it is the archive object itself, not an entry.
            for (int index = entries.elementAt(0) == file ? 1 : 0; index < count; index++) {
               entry = (PathText) entries.elementAt(index);
               FileManagerCanvas.message.setText(AppConfig.helpStrings[95] + ":\n"
                       + entry.path);
               MainMidlet.canvas.repaint();
               try {
                  if (entry.path.endsWith(".class")) {
                     // A null result means no prefix occurs, so the entry is copied raw instead.
                     byte[] bytecode = remapClassBytes(file.readEntryData(entry), fromPrefixes, toPrefixes);
                     if (bytecode != null) {
                        chan.openEntry(entry.path);
                        chan.write(bytecode);
                        chan.closeEntry();
                     } else {
                        chan.addRawEntry(entry, file);
                     }
                  } else {
                     chan.addRawEntry(entry, file);
                  }
               } catch (Exception e3) {
                  // Any failure in one entry deletes the partial output, reports the error and
                  // closes both archives.
                  try {
                     ByteCodeWriter.deleteFile(sourceField.getString().substring(0, sourceField.size() - 4) + "-out"
                             + ByteCodeWriter.getExtension(sourceField.getString()));
                  } catch (IOException ignored) {
                  }

                  FileManagerCanvas.message = new TextPanel("chen:\n" + e3.toString(), true);
                  FileManagerCanvas.pendingAction = 0;
                  MainMidlet.canvas.repaint();

                  file.release();
                  chan.finish();
                  return;
               }
            }
         }
         file.release();
         try {
            chan.finish();
         } catch (Exception e3) {
            FileManagerCanvas.message = new TextPanel("chen:\n" + e3.toString(), true);
            FileManagerCanvas.pendingAction = 0;
            MainMidlet.canvas.repaint();
            return;
         }
         // On success the new file is selected in the panel and the progress message cleared.
         panel.reload();
         panel.selectByName
                 (ByteCodeWriter.getFileName(sourceField.getString().substring
                         (0, sourceField.size() - 4) + "-out" + ByteCodeWriter.getExtension(sourceField.getString())));
         FileManagerCanvas.message = null;
         MainMidlet.canvas.repaint();
      }
   }

   // Remaps the class files of the archive using the ZipMe reader and writer
   private void patchArchive() throws IOException {

      ZipReader reader = null;
      try {
         reader = new ZipReader("file://" + sourceField.getString());
      } catch (Exception e1) {
         throw new IOException(AppConfig.helpStrings[49]
                 + "(ZipMe)" + "\n" + e1.toString());
      }

      ZipWriter writer = null;
      try {
         writer = new ZipWriter("file://" + sourceField.getString().substring
                 (0, sourceField.size() - 4) + "-out" + ByteCodeWriter.getExtension
                 (sourceField.getString()));
      } catch (Exception e1) {
         reader.close();
         throw new IOException(AppConfig.helpStrings[94] + "(ZipMe)"
                 + "\n" + e1.toString());
      }

      // Method 8 is deflate in the zip format, and level 9 is deflate's strongest compression.
      writer.setMethod(8);
      writer.setLevel(9);

      FileEntry entry = null;

      try {
         while ((entry = reader.nextEntry()) != null) {
            FileManagerCanvas.message.setText(AppConfig.helpStrings[95] + ":" + "\n" + entry.path);
            MainMidlet.canvas.repaint();
            if (entry.path.endsWith(".class")) {
               // readData returns the bytes of the entry that nextEntry just returned.
               byte[] buffer = remapClassBytes(reader.readData(), fromPrefixes, toPrefixes);
               if (buffer != null) {
                  writer.putEntry(entry.path);
                  writer.write(buffer);
                  // Skips the putRawEntry branch; the remapped bytes have already replaced this
                  // entry.
                  continue;
               } else {
                  writer.putRawEntry(entry, reader);
               }
            } else {
               writer.putRawEntry(entry, reader);
            }
         }
      } catch (Exception e2) {
         // Both files are closed and the partial output deleted before rethrowing.
         reader.close();
         writer.close();
         try {
            ByteCodeWriter.deleteFile(sourceField.getString().substring
                    (0, sourceField.size() - 4) + "-out" + ByteCodeWriter.getExtension
                    (sourceField.getString()));
         } catch (IOException ignored) {
         }
         throw new IOException("ZipMe:" + "\n" + e2.toString());
      }

      reader.close();
      writer.close();
      panel.reload();
      panel.selectByName(ByteCodeWriter.getFileName
              (sourceField.getString().substring(0, sourceField.size() - 4)
                      + "-out" + ByteCodeWriter.getExtension(sourceField.getString())));

      FileManagerCanvas.message = null;
      MainMidlet.canvas.repaint();
   }

   // Returns null when the class needs no remapping
   private static byte[] remapClassBytes(byte[] classFileBytes, String[] fromPrefixes, String[] toPrefixes) {
      if (!ClassFilter.acceptAny(classFileBytes, fromPrefixes)) {
         return null;
      }
      byte[] returnBytes = classFileBytes;
      for (int i = 0; i < fromPrefixes.length; i++) {
         returnBytes = ClassFilter.replaceBytes(returnBytes,
                 fromPrefixes[i], toPrefixes[i]);
      }
      return returnBytes;
   }

   /// Expands the [javax] and [javay] shorthands.
   ///
   /// @param anyString String
   /// @return String
   private static String remapPackageNames(String anyString) {
      // "[javay]" is expanded before "[javax]"; e.g. "[javax]lcdui/TextBox" becomes
      // "javax/microedition/lcdui/TextBox".
      return Node.replace(Node.replace(anyString, "[javay]", "javay/microedition/"), "[javax]", "javax/microedition/");
   }
}
