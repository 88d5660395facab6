import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class FileLoadTask implements Runnable {

	private final String path;

	private final AssemblyEditor project;

	FileLoadTask(final AssemblyEditor project, final String path) {
		this.project = project;
		this.path = path;
	}

	/**
	 * The file size is recorded in loadedSize before parsing. Any failure shows an error alert with
	 * the exception message; the finally block closes whatever was opened, ignoring errors.
	 */
	public final void run() {
		FileConnection conn = null;
		InputStream in = null;
		try {
			conn = (FileConnection) Connector.open("file://" + this.path);
			this.project.loadedSize = (int) conn.fileSize();
			in = conn.openInputStream();
			final DataInputStream dataIn = new DataInputStream(
					new BufferedPushbackStream(in, 16384));
			this.project.project.read(dataIn);
			in.close();
			conn.close();
			dataIn.close();
			// The menu title is the file name after the last '/'; with no '/', the whole path.
			this.project.mainMenu.setTitle((this.path.substring(this.path
					.lastIndexOf('/') + 1)));
			this.project.display.setCurrent(this.project.mainMenu);
		} catch (Exception e) {
			this.project.display.setCurrent(new Alert("", e.toString(),
					null, AlertType.ERROR));
		} finally {
			try {
				conn.close();
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
