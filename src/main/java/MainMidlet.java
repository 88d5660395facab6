import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet{
	public static MainMidlet instance;
	public static Display display;
	public static FileManagerCanvas canvas;
	public static boolean canvasShown = false;
	public static AssemblyEditor project;

	public MainMidlet() {
        instance = this;
        display = Display.getDisplay(this);
        
		String Platform = System.getProperty("microedition.platform") ;
		
        // The file-root probe runs only when the platform property is missing or does not mention
        // "nokia"; any failure in it is swallowed so startup continues.
        if  (Platform == null || Platform.toLowerCase().indexOf("nokia") == -1) {
            Enumeration enumeration = FileSystemRegistry.listRoots(); 
            
 			if(enumeration.hasMoreElements())
				try {					
					// Only the first listed root is used; the path is that root with "x" appended.
					ByteCodeWriter.openConnection("/" + (String)enumeration.nextElement() + "x");
				} catch (Throwable e) {}
 		}

		try {
			// If the resource is missing or unreadable, helpStrings keeps its prior value and
			// startup still reaches showSplash.
			AppConfig.helpStrings = new StringList(new String(this.readResource("/res/language.txt"), "UTF-8"), "\n").toArray();
		} catch (Exception e) {		}		
		
		FileManagerCanvas.showSplash();
	}

	protected void startApp() {
		// Both start and pause ask for a full repaint, so a resumed app redraws the whole screen
		// rather than only the active panel.
		FileManagerCanvas.fullRepaint = true;
		if (canvasShown) {			canvas.repaint();		}
	}
	
	protected void pauseApp() {
		FileManagerCanvas.fullRepaint = true;
		if (canvasShown) {			canvas.repaint();		}
	}
	
	protected void destroyApp(boolean unconditional) {
		AppConfig.saveSettings();
		notifyDestroyed();
	}
	
	public static void exit() {
		instance.destroyApp(true);
	}
	
 	/**
 	 * Any failure, including a missing resource, is rethrown unchecked to the caller.
 	 */
 	public final void loadResource(final int index) {
 		try {
 			AppConfig.loadColors(new String(this.readResourceIndex(index) , "UTF-8"));
 		} catch(Throwable t) {
 			throw sneakyThrow(t);
 		}
	}
 	
 	public final byte[] readResourceIndex(final int resId) {
 		return this.readResource("/res/" + resId + ".mtsk");
	}
 	
 	public final byte[] readResource(final String fileName) {
 		try {
	 		InputStream inputStream;
	 		if ((inputStream = getClass().getResourceAsStream(fileName)) != null) {
	 			// Sizes the buffer from available() and fills it; the returned array is exactly
	 			// that length.
	 			byte [] buffer = new byte[inputStream.available()];
				new DataInputStream(inputStream).readFully(buffer);
				inputStream.close();
			 	return buffer;
	 		}
	 		// A missing resource becomes an IOException, rethrown unchecked like every other
	 		// failure here.
	 		throw new IOException();
 		}
 		catch(Throwable t) {
 			throw sneakyThrow(t);
 		}
 	}
 	
 	/**
 	 * On any failure the file is abandoned and resource 0 is loaded instead; startupMode and
 	 * the menu selection are then left unchanged.
 	 */
 	public final void loadBundle(final String fileName) {
		try {
			// The text becomes the custom skin only once it has loaded: a bad file must not be kept.
			final String text = new String(ByteCodeWriter.readAllBytes(fileName) , "UTF-8");
			AppConfig.loadColors(text);
			AppConfig.resourceText = text;
			final MenuItem sub = FileManagerCanvas.menu.items[2].children[0];
			AppConfig.startupMode = 2;
			sub.select(2);
		} catch (Exception ex) {
			this.loadResource(0);
		}
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
