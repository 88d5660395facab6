import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Details of the entry under the cursor (hold 2): full path, size, last change and the read, write
 * and hidden flags. The tooltip on tap 2 shows the short form.
 */
public final class ViewScreen implements CommandListener {

    public ViewScreen() {
        FileBrowserModel panel = FileManagerCanvas.activePanel();
        String entry = panel.getCurrentEntry();
        // The "..." entry opens no form; the constructor returns with the canvas still current.
        if (entry.equals("...")) return;
        Form form = new Form(entry);
        try {
            FileConnection fc = ByteCodeWriter.openConnection(panel.directoryPath + entry);
            // A folder reports the size of its contents including sub-folders (true); a file
            // reports its own size.
            long size = entry.endsWith("/") ? fc.directorySize(true) : fc.fileSize();
            Calendar c = Calendar.getInstance();
            // A lastModified of 0, meaning unknown to the file system, shows as the epoch in the
            // local zone.
            c.setTime(new Date(fc.lastModified()));
            form.append(AppConfig.helpStrings[53] + ":\n" + panel.directoryPath + entry + "\n");
            form.append(AppConfig.helpStrings[111] + ":\n" + ByteCodeWriter.formatSize(size) + "(" + size + ")\n");
            // MONTH is zero-based, hence the +1, so month 2 prints as 3. Only the minutes are
            // zero-padded, e.g. 9:07.
            form.append(AppConfig.helpStrings[112] + ":\n" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
                    + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "")
                    + c.get(Calendar.MINUTE) + "\n");
            form.append(AppConfig.helpStrings[35] + (fc.canRead() ? "O" : "X") + " " + AppConfig.helpStrings[36]
                    + (fc.canWrite() ? "O" : "X") + " " + AppConfig.helpStrings[37] + (fc.isHidden() ? "O" : "X"));
            fc.close();
        } catch (IOException e) {
            // The form is shown even when reading fails, with the error in place of the details.
            form.append(AppConfig.helpStrings[38] + ":\n" + e.toString());
        }
        form.addCommand(new Command(AppConfig.helpStrings[60], Command.BACK, 1));
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any command (only Back is added) returns to the file canvas.
        MainMidlet.display.setCurrent(MainMidlet.canvas);
    }
}
