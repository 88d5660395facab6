/*
 * Copies, filters, renames and extracts the entries of zip archives, and reports each handled
 * entry on the shared FileManagerCanvas message before repainting MainMidlet's canvas. A caller
 * opens a source with openInput or openOutput and a destination with openWriter, runs one
 * operation, then calls the matching close methods. Every operation uses only the fields of the
 * mode fixed at construction. Operations poll the shared FileManagerCanvas.backPressed flag and
 * stop early when it is set, and entries already written stay in place.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * Wraps one archive session in one of two modes chosen at construction: fileMode uses ZipArchive
 * and DeflateZipWriter, otherwise entries are read and written sequentially through
 * ZipReader and ZipWriter. Each method touches only the fields of its mode.
 */
public final class FileSession {
  private ZipArchive inDir;
  private ZipArchive outDir;
  private ZipReader inFile;
  /**
   * Despite being opened by openOutput, this is a ZipReader: renameEntries reads from it and
   * copies into outStream.
   */
  private ZipReader outFile;
  ZipWriter outStream;
  private DeflateZipWriter jarWriter;
  private boolean fileMode;

  public FileSession(boolean fileMode) {
    this.fileMode = fileMode;
  }

  public final void openInput(final String path) throws IOException {
    if (fileMode) {
      this.inDir = new ZipArchive("file://" + path);
    } else {
      this.inFile = new ZipReader("file://" + path);
    }
  }

  public final void openOutput(final String path) throws IOException {
    if (fileMode) {
      this.outDir = new ZipArchive("file://" + path);
    } else {
      this.outFile = new ZipReader("file://" + path);
    }
  }

  public final void openWriter(final String path) throws IOException {
    if (fileMode) {
      this.jarWriter = new DeflateZipWriter("file://" + path);
    } else {
      // Compression method and level are set right after creation, before writeEntry or a raw copy
      // adds any entry.
      this.outStream = new ZipWriter("file://" + path);
      this.outStream.setMethod(8);
      this.outStream.setLevel(9);
    }
  }

  /**
   * File mode opens, writes and closes the entry in one call, while stream mode starts the entry
   * and writes content without closing it here. openWriter must have run first, or the writer
   * field is null.
   */
  public final void writeEntry(final String entryPath, final byte[] content) {
    if (fileMode) {
      jarWriter.openEntry(entryPath);
      jarWriter.write(content);
      jarWriter.closeEntry();
    } else {
      outStream.putEntry(entryPath);
      outStream.write(content);
    }
  }

  /**
   * Copies into the writer every source entry whose path the matcher rejects, so matching entries
   * are left out of the new archive. In file mode the message is set before the copy, in stream
   * mode after it.
   */
  public final void filterEntries(final NameSet matcher) {
    PathText lbh;
    if (fileMode) {
      ZipArchive lbm = inDir;
      Vector lv;
      if ((lv = lbm.entries) != null) {
        int ll = lv.size();
        // Index 0 is skipped when it holds the archive object itself rather than an entry; e.g.
        // with the archive plus three entries, i runs from 1 to 3.
        for (int i = (lv.elementAt(0) == inDir ? 1 : 0); i < ll; i++) {
          if (FileManagerCanvas.backPressed) break;
          lbh = (PathText)lv.elementAt(i);
          if (!matcher.matches(lbh.path)) {
            FileManagerCanvas.message.setText(
                AppConfig.helpStrings[146] + "\n" + lbh.path + "\n" + AppConfig.helpStrings[68]
            );
            MainMidlet.canvas.repaint();
            jarWriter.addRawEntry(lbh, inDir);
          }
        }
      }
    } else {
      FileEntry fe;
      while ((fe = inFile.nextEntry()) != null) {
        if (FileManagerCanvas.backPressed) break;
        if (!matcher.matches(fe.path)) {
          outStream.putRawEntry(fe, inFile);
          FileManagerCanvas.message.setText(
              AppConfig.helpStrings[146] + "\n" + fe.path + "\n" + AppConfig.helpStrings[68]
          );
          MainMidlet.canvas.repaint();
        }
      }
    }
  }

  /**
   * Copies into the writer only the entries whose path equals oldPrefix plus one of relativePaths,
   * renamed to newPrefix plus the same suffix; e.g. oldPrefix "a/", newPrefix "b/" and relative
   * "x.txt" turn "a/x.txt" into "b/x.txt". Entries with no match are not copied.
   */
  public final void renameEntries(final String[] relativePaths, final String oldPrefix,
      final String newPrefix) {
    if (fileMode) {
      ZipArchive lbm = outDir;
      Vector lv;
      if ((lv = lbm.entries) != null) {
        int ll = lv.size();
        for (int i = (lv.elementAt(0) == outDir ? 1 : 0); i < ll; i++) {
          PathText lbh = (PathText)lv.elementAt(i);
          for (int j = 0; j < relativePaths.length; j++) {
            if (FileManagerCanvas.backPressed) return;
            if (lbh.path.equals(oldPrefix + relativePaths[j])) {
              lbh.setText(newPrefix + relativePaths[j]);
              FileManagerCanvas.message.setText(
                  AppConfig.helpStrings[147] + "\n" + relativePaths[j] + "\n" + AppConfig.helpStrings[68]
              );
              MainMidlet.canvas.repaint();
              jarWriter.addRawEntry(lbh, outDir);
              // Comparing stops after the first match, so an entry is renamed and copied at most
              // once even if relativePaths holds duplicates.
              break;
            }
          }
        }
      }
    } else {
      FileEntry fe;
      while ((fe = outFile.nextEntry()) != null) {
        for (int i = 0; i < relativePaths.length; i++) {
          if (FileManagerCanvas.backPressed) return;
          if (fe.path.equals(oldPrefix + relativePaths[i])) {
            fe.setPath(newPrefix + relativePaths[i]);
            FileManagerCanvas.message.setText(
                AppConfig.helpStrings[147] + "\n" + relativePaths[i] + "\n" + AppConfig.helpStrings[68]
            );
            MainMidlet.canvas.repaint();
            outStream.putRawEntry(fe, outFile);
            break;
          }
        }
      }
    }
  }

  /**
   * Writes each source entry whose path equals the active panel's providerPath plus a relative
   * path to the inactive panel's directory plus that same relative path. The data comes through
   * the archive in file mode or through the stream in stream mode.
   */
  public final void extractFiles(final String[] relativePaths) throws IOException {
    String dstPath = FileManagerCanvas.inactivePanel().directoryPath;
    String srcPath = FileManagerCanvas.activePanel().providerPath;
    if (fileMode) {
      ZipArchive lbm = inDir;
      Vector lv;
      if ((lv = lbm.entries) != null) {
        int ll = lv.size();
        for (int i = (lv.elementAt(0) == inDir ? 1 : 0); i < ll; i++) {
          PathText lbh = (PathText)lv.elementAt(i);
          for (int j = 0; j < relativePaths.length; j++) {
            if (FileManagerCanvas.backPressed) return;
            if (lbh.path.equals(srcPath + relativePaths[j])) {
              // A relative path with a ".." segment is not extracted; the break skips only this
              // entry, and the loop goes on with the next one.
              if (!isContainedPath(relativePaths[j])) break;
              FileManagerCanvas.message.setText(
                  AppConfig.helpStrings[148] + "\n" +
                  relativePaths[j] + "\n" + AppConfig.helpStrings[68]
              );
              MainMidlet.canvas.repaint();
              ByteCodeWriter.writeAllBytes(dstPath + relativePaths[j], inDir.readEntryData(lbh));
              break;
            }
          }
        }
      }
    } else {
      FileEntry fe;
      while ((fe = inFile.nextEntry()) != null) {
        for (int i = 0; i < relativePaths.length; i++) {
          if (FileManagerCanvas.backPressed) return;
          if (fe.path.equals(srcPath + relativePaths[i])) {
            if (!isContainedPath(relativePaths[i])) break;
            FileManagerCanvas.message.setText(
                AppConfig.helpStrings[148] + "\n" +
                relativePaths[i] + "\n" + AppConfig.helpStrings[68]
            );
            MainMidlet.canvas.repaint();
            ByteCodeWriter.writeAllBytes(dstPath + relativePaths[i], inFile.readData());
            break;
          }
        }
      }
    }
  }

  /**
   * Treats backslashes as slashes, splits on "/" and rejects the path if any segment is exactly
   * ".."; e.g. "a\..\b" becomes "a/../b" and returns false, while "a/b..c" and "..x" return true.
   */
  private static boolean isContainedPath(final String relativePath) {
    final String rel = relativePath.replace('\\', '/');
    int start = 0;
    while (true) {
      int end = rel.indexOf('/', start);
      String segment = end < 0 ? rel.substring(start) : rel.substring(start, end);
      if (segment.equals("..")) return false;
      if (end < 0) return true;
      start = end + 1;
    }
  }

  /**
   * Works in stream mode only: scans inFile forward, compares paths case-insensitively and returns
   * the first match's data; e.g. "meta-inf/manifest.mf" matches "META-INF/MANIFEST.MF". Returns
   * null when no entry matches or backPressed stops the scan.
   */
  public final byte[] readEntry(final String entryPath) {
    FileEntry fe;
    String name = entryPath.toLowerCase();
    while ((fe = inFile.nextEntry()) != null) {
      if (FileManagerCanvas.backPressed) break;
      if (fe.path.toLowerCase().equals(name)) {
        return inFile.readData();
      }
    }
    return null;
  }

  /**
   * Finishing in file mode or closing in stream mode completes the archive; the field is then
   * nulled, so a second call does nothing.
   */
  public final void closeWriter() {
    if (fileMode) {
      if (jarWriter != null) {
        jarWriter.finish();
        jarWriter = null;
      }
    } else {
      if (outStream != null) {
        outStream.close();
        outStream = null;
      }
    }
  }

  public final void closeInput() throws IOException {
    if (fileMode) {
      if (inDir != null) {
        inDir.release();
        inDir = null;
      }
    } else {
      if (inFile != null) {
        inFile.close();
        inFile = null;
      }
    }
  }

  public final void closeOutput() throws IOException {
    if(fileMode){
      if (outDir != null) {
        outDir.release();
        outDir = null;
      }
    } else{
      if (outFile != null) {
        outFile.close();
        outFile = null;
      }
    }
  }

  /**
   * Copies every source entry into the writer and renames on the way. When oldPrefix ends with "/"
   * it is treated as a folder and replaced at the start of each path under it; otherwise only the
   * entry whose path equals oldPrefix is renamed. Entries that don't match are copied unchanged.
   */
  public final void renamePrefix(final String oldPrefix, final String newPrefix) {
    PathText lbh;
    boolean rename_folder = oldPrefix.endsWith("/");
    if (fileMode) {
      ZipArchive lbm = inDir;
      Vector lv;
      if ((lv = lbm.entries) != null) {
        int ll = lv.size();
        for (int i = (lv.elementAt(0) == inDir ? 1 : 0); i < ll; i++) {
          if (FileManagerCanvas.backPressed) break;
          lbh = (PathText)lv.elementAt(i);
          if (rename_folder) {
            if (lbh.path.startsWith(oldPrefix)) {
              // E.g. oldPrefix "res/", newPrefix "img/" and path "res/a/b.png" give "img/" +
              // "a/b.png" = "img/a/b.png".
              lbh.setText(newPrefix + lbh.path.substring(oldPrefix.length(), lbh.path.length()));
            }
          } else {
            if (lbh.path.equals(oldPrefix)) {
              lbh.setText(newPrefix);
            }
          }
          FileManagerCanvas.message.setText(AppConfig.helpStrings[146] + "\n" + lbh.path + "\n" + AppConfig.helpStrings[68]);
          MainMidlet.canvas.repaint();
          jarWriter.addRawEntry(lbh, inDir);
        }
      }
    } else {
      FileEntry fe;
      while ((fe = inFile.nextEntry()) != null) {
        if (FileManagerCanvas.backPressed) break;
        if (rename_folder) {
          if (fe.path.startsWith(oldPrefix)) {
            fe.setPath(newPrefix + fe.path.substring(oldPrefix.length(), fe.path.length()));
          }
        } else {
          if (fe.path.equals(oldPrefix)) {
            fe.setPath(newPrefix);
          }
        }
        FileManagerCanvas.message.setText(AppConfig.helpStrings[146] + "\n" + fe.path + "\n" + AppConfig.helpStrings[68]);
        MainMidlet.canvas.repaint();
        outStream.putRawEntry(fe, inFile);
      }
    }
  }
}
