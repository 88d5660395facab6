/*
 * Copies or moves the selected entries, or the current entry when none is selected, from the
 * active panel's directory to the inactive one on a background thread. run expands directories
 * into lists of relative paths, creates the target directories, then calls processNext, which
 * starts one FileTransfer per file with this object as its listener. onProgress at 100 percent
 * calls advance and then processNext, so the file loop runs through callbacks. Shared
 * FileManagerCanvas statics carry the state: backPressed cancels, message shows status and
 * pendingAction tracks the phase. When moving, source directories are deleted after the last file.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileCopier implements ProgressListener, Runnable {

        /**
         * Position in files of the file now being transferred or asked about; advance ends the job
         * when it reaches the list size.
         */
        private int currentIndex;

        /**
         * Source and target are the active and inactive panels when run starts; every path is a
         * relative path appended to their directoryPath.
         */
        private FileBrowserModel sourcePanel;

        private FileBrowserModel targetPanel;

        /**
         * Relative directory paths ending in a slash, in the order scanDirectory met them, so each
         * parent comes before its children; run creates them in this order and moving deletes them
         * in reverse.
         */
        private StringList directories;

        private StringList files;

        /**
         * Set by onError; once true, processNext and onProgress return without doing anything.
         */
        private boolean failed;

        /**
         * True to copy; false makes the source directories get deleted after the last file, and
         * the flag is also passed to each FileTransfer.
         */
        private boolean copying;

        private FileTransfer transfer;

        /**
         * Rule for a file whose target already exists: 0 shows a prompt and stops, 1 transfers
         * anyway once then reverts to 0, 2 transfers every file without checking, 3 skips the
         * current file once then reverts to 0, 4 skips each existing target.
         */
        public static int mode;

        /**
         * The running copier, reached by the static resume; set by the constructor and cleared by
         * finish.
         */
        private static FileCopier instance;


        /**
         * The shared cancel flag is reset before the worker thread starts, so an earlier back
         * press does not abort this job.
         */
        public FileCopier(boolean copying) {
                instance = this;
                FileManagerCanvas.dialog = null;
		this.copying = copying;
		FileManagerCanvas.backPressed = false;
		(new Thread(this)).start();
        }

        /**
         * Continues after the conflict prompt: processNext re-examines the same currentIndex under
         * whatever value mode now holds.
         */
        public static void resume() {
                FileManagerCanvas.pendingAction = 2;
                instance.processNext();
        }

        private void processNext() {
                // An empty file list, for example when only empty directories were chosen, goes
                // straight to cleanup.
                if (files.items.size() == 0) {
                        // When moving, directories are deleted from the end of the list backwards,
                        // so with a/ and a/b/ the child a/b/ goes first; a failed delete is
                        // ignored.
                        if (!copying) {
                                int i = directories.items.size();
                                for (int j = 0; j < i; j++) {
                                        try {
                                                FileManagerCanvas.message.setText(AppConfig.helpStrings[71] + "\n"
                                                                + sourcePanel.directoryPath
                                                                + directories.get(i - j - 1) + "\n"
                                                                + AppConfig.helpStrings[68]);
                                                MainMidlet.canvas.repaint();
                                                ByteCodeWriter.deleteFile(sourcePanel.directoryPath
                                                                + directories.get(i - j - 1));
                                        } catch (IOException e) {
                                        }
                                }

                        }
                        FileManagerCanvas.message = null;
                        finish();
                        return;
                }
                if (FileManagerCanvas.backPressed) {
                        FileManagerCanvas.message = null;
                        finish();
                        return;
                }
                if (failed)
                        return;
                try {
                        // Modes 1 and 2 skip the existence check; otherwise a missing target means
                        // no conflict and the file is transferred.
                        if (mode == 2 || mode == 1
                                        || !ByteCodeWriter.exists(targetPanel.directoryPath
                                                        + files.get(currentIndex))) {
                                transfer = new FileTransfer(sourcePanel.directoryPath
                                                + files.get(currentIndex),
                                                targetPanel.directoryPath
                                                                + files
                                                                                .get(currentIndex),
                                                copying, this);
                        } else {
                                switch (mode) {
                                case 0:
                                        // Mode 0 only shows the four-option prompt and returns;
                                        // processing waits until resume is called.
                                        FileManagerCanvas.pendingAction = 4;
                                        FileManagerCanvas.message.setText(AppConfig.helpStrings[72]
                                                        + "\n"
                                                        + targetPanel.directoryPath
                                                        + files.get(currentIndex)
                                                        + "\n[1]"
                                                        + AppConfig.helpStrings[73]
                                                        + "[2]"
                                                        + AppConfig.helpStrings[74] + "\n[3]"
                                                        + AppConfig.helpStrings[75] + " [4]"
                                                        + AppConfig.helpStrings[76]);
                                        MainMidlet.canvas.repaint();
                                        break;

                                case 3:
                                        // Mode 3 skips this file, then switches back to asking so
                                        // the next conflict prompts again; a true result means the
                                        // job already finished.
                                        if (!advance()) {
                                                mode = 0;
                                                processNext();
                                        }
                                        break;

                                // Mode 4 skips this file and stays 4, so every later conflict is
                                // skipped too.
                                case 4:
                                        if (!advance())
                                                processNext();
                                        break;

                                default:
                                        break;
                                }
                        }
                } catch (IOException e) {
                        onError(e.toString());
                }
                // Mode 1 covers one file: after its transfer starts, later conflicts prompt again.
                if (mode == 1)
                        mode = 0;
        }

        /**
         * Moves to the next file; when none remain it deletes source directories if moving,
         * finishes and returns true, so callers only call processNext on false.
         */
        private boolean advance() {
                if (++currentIndex == files.items.size()) {
                        if (!copying) {
                                int i = directories.items.size();
                                for (int j = 0; j < i; j++) {
                                        try {
                                                FileManagerCanvas.message.setText(AppConfig.helpStrings[71]
                                                                + "\n" + sourcePanel.directoryPath
                                                                + directories.get(i - j - 1) + "\n"
                                                                + AppConfig.helpStrings[68]);
                                                MainMidlet.canvas.repaint();
                                                ByteCodeWriter.deleteFile(sourcePanel.directoryPath
                                                                + directories.get(i - j - 1));
                                        } catch (IOException e) {
                                        }
                                }

                        }
                        FileManagerCanvas.message = null;
                        finish();
                        return true;
                } else {
                        return false;
                }
        }

        /**
         * Progress callback with a percentage; a back press cancels the running transfer through
         * its cancelled flag and ends the job.
         */
        public final void onProgress(int i) {
                if (failed)
                        return;
                if (FileManagerCanvas.backPressed) {
                        transfer.cancelled = true;
                        FileManagerCanvas.message = null;
                        finish();
                        return;
                }
                // The count line shows the total before the 1-based position, for example 5/2
                // while the second of five files runs.
                FileManagerCanvas.message.setText((copying ? AppConfig.helpStrings[77]
                                : AppConfig.helpStrings[78])
                                + i
                                + "%\n"
                                + files.items.size()
                                + "/"
                                + (currentIndex + 1) + "\n" + files.get(currentIndex) + "\n"
                                + AppConfig.helpStrings[68]);
                MainMidlet.canvas.repaint();
                // At 100 percent the loop moves on: advance ends the job after the last file,
                // otherwise processNext starts the next one.
                if (i == 100 && !advance())
                        processNext();
        }

        /**
         * serviceRepaints forces the cleared screen out before the error panel naming the current
         * file is set; failed then blocks any further callbacks.
         */
        public final void onError(String s) {
                FileManagerCanvas.message = null;
                MainMidlet.canvas.repaint();
                MainMidlet.canvas.serviceRepaints();
                FileManagerCanvas.message = new TextPanel(s + "\n"
                                + files.get(currentIndex), true);
                failed = true;
                FileManagerCanvas.pendingAction = 0;
                finish();
        }

        /**
         * Common end of every path: both panels reread their listings and the static instance is
         * cleared.
         */
        private void finish() {
                sourcePanel.refresh();
                targetPanel.refresh();
                MainMidlet.canvas.repaint();
                instance = null;
        }

        /**
         * A name ending in a slash is treated as a directory and expanded recursively; anything
         * else is taken as a single file.
         */
        private void copyEntry(String entry) throws IOException {
                if (FileManagerCanvas.backPressed)
                        return;
                if (entry.endsWith("/")) {
                        scanDirectory(sourcePanel.directoryPath + entry,
                                        entry);
                } else
                        files.add(entry);
        }

        // Collects the directory and, recursively, all files below it
        private void scanDirectory(String path, String relativePath) throws IOException {
                if (FileManagerCanvas.backPressed)
                        return;
                // Adding the directory before its contents puts each parent ahead of its children,
                // which run relies on when creating them.
                directories.add(relativePath);
                Enumeration enumeration;
                // A path of one character or less stands for the top level, so the file system
                // roots are listed instead of opening a connection.
                if (path.length() > 1) {
                        FileConnection fileconnection = ByteCodeWriter.openConnection(path);
                        try {
                                enumeration = fileconnection.list("*", true);
                        } finally {
                                fileconnection.close();
                        }
                } else {
                        enumeration = FileSystemRegistry.listRoots();
                }
                while (enumeration.hasMoreElements()) {
                        String name = (String) enumeration.nextElement();
                        if (name.endsWith("/")) {
                                if (FileManagerCanvas.backPressed)
                                        return;
                                FileManagerCanvas.message.setText(AppConfig.helpStrings[79]
                                                + "\n"
                                                + (files.items.size() + directories.items
                                                                .size()) + "\n"
                                                + AppConfig.helpStrings[68]);
                                MainMidlet.canvas.repaint();
                                scanDirectory(path + name, relativePath + name);
                        } else {
                                files.add(relativePath + name);
                                if (FileManagerCanvas.backPressed)
                                        return;
                        }
                }
        }

        /**
         * Worker thread body: gathers entries, creates target directories, then starts the
         * per-file loop with mode 0, index 0 and failed cleared.
         */
        public final void run() {
                FileManagerCanvas.pendingAction = 2;
                FileManagerCanvas.message = new TextPanel(AppConfig.helpStrings[62]);
                MainMidlet.canvas.repaint();
                files = new StringList();
                directories = new StringList();
                // Panels are fixed here, so switching panels during the job does not change source
                // or target.
                sourcePanel = FileManagerCanvas.activePanel();
                targetPanel = FileManagerCanvas.inactivePanel();
                try {
                        if (sourcePanel.countSelected() == 0) {
                                copyEntry(sourcePanel.getCurrentEntry());
                        } else {
                                String[] s = sourcePanel.getSelectedEntries();
                                for (int i = 0; i < s.length; i++) {
                                        if (FileManagerCanvas.backPressed) {
                                                FileManagerCanvas.message = null;
                                                finish();
                                                return;
                                        }
                                        copyEntry(s[i]);
                                }

                        }
                } catch (IOException ioexception) {
                        // A failure while scanning replaces the status with an error panel and
                        // ends the job before any directory is created.
                        FileManagerCanvas.pendingAction = 0;
                        FileManagerCanvas.message = new TextPanel(
                                        AppConfig.helpStrings[38] + ":\n"
                                                        + ioexception.toString(), true);
                        finish();
                        return;
                }
                if (FileManagerCanvas.backPressed) {
                        FileManagerCanvas.message = null;
                        finish();
                        return;
                }
                int j = directories.items.size();
                // The counter only advances after a successful create, and a failure returns, so
                // no directory after a failed one is attempted.
                for (int l = 0; l < j;) {
                        try {
                                FileManagerCanvas.message.setText(AppConfig.helpStrings[70]
                                                + "\n" + targetPanel.directoryPath
                                                + directories.get(l) + "\n"
                                                + AppConfig.helpStrings[68]);
                                MainMidlet.canvas.repaint();
                                ByteCodeWriter.makeDirectories(targetPanel.directoryPath
                                                + directories.get(l));
                        } catch (IOException e) {
                                FileManagerCanvas.pendingAction = 0;
                                FileManagerCanvas.message = new TextPanel(
                                                AppConfig.helpStrings[63] + ":\n"
                                                                + e.toString(),
                                                true);
                                finish();
                                return;
                        }
                        l++;
                }

                mode = 0;
                currentIndex = 0;
                failed = false;
                processNext();
        }

}
