import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Shared test helper: starts MicroEmulator without a window (default device, record stores in
 * memory, the JSR-75 file system rooted in a fresh temporary folder that holds the root "c/"),
 * then starts MainMidlet the way the emulator does and leaves the splash with a key, so
 * MainMidlet.canvas is the running main canvas. Keys go to the canvas through its own hooks
 * (tap, hold); forms are answered through their commands.
 */
public final class Emu {
    private static File root;
    /**
     * Kept so that each start registers the same fsRoot again.
     */
    private static Map config = new HashMap();

    /**
     * Starts everything once and returns the folder that holds the file-system roots. Each call
     * registers that file system again, in case another test registered its own since.
     */
    public static synchronized File start() throws Exception {
        if (root != null) {
            // This only registers the file system again; the emulator and MainMidlet keep running
            // from the first call.
            new FileSystem().registerImplementation(config);
            return root;
        }
        Headless headless = new Headless();
        // Headless holds its Common in a private field, which is read here to set the emulator up
        // without a window.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(headless);
        // "--rms memory" keeps record stores in memory, so every run starts with none, as on a
        // first run.
        common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        // createTempFile yields a unique name; the file is deleted so that the name can become the
        // folder.
        File dir = File.createTempFile("emu-fs", "");
        dir.delete();
        new File(dir, "c").mkdirs();
        // fsRoot is the folder holding the roots, so "c" appears as the root c/.
        config.put("fsRoot", dir.getAbsolutePath());
        new FileSystem().registerImplementation(config);
        new MainMidlet();
        waitFor(new Check() { public boolean ok() { return MainMidlet.canvasShown; } });
        // Any key leaves the splash. The record stores start empty, so this is a first run: the
        // About box comes up, the next key shows the notice and the one after closes it.
        MenuCanvas.instance.keyPressed(-5);
        // The taps are sent only once the first key has taken effect.
        waitFor(new Check() { public boolean ok() { return FileManagerCanvas.pendingAction == 10; } });
        tap(19);
        tap(19);
        // Set last, so a start that fails partway is run in full by the next call.
        root = dir;
        return root;
    }

    /** The file for an emulator path such as "/c/a/b.txt". */
    public static File file(String path) {
        return new File(root, path);
    }

    public static File write(String path, byte[] data) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Points a pane at a folder of the emulated file system, as the bookmarks do. */
    public static void show(FileBrowserModel panel, String dir) {
        panel.provider = null;
        panel.directoryPath = dir;
        panel.reload();
    }

    /** A short press (tap) of one of the program's key codes, then a repaint of the canvas. */
    public static void tap(int key) {
        MainMidlet.canvas.onFireKey(key);
        paint();
    }

    /** A long press (hold) of one of the program's key codes, then a repaint. */
    public static void hold(int key) {
        MainMidlet.canvas.onHoldStart(key);
        paint();
    }

    /** The immediate action of a key press (moves, marks, menu keys), then a repaint. */
    public static void key(int key) {
        MainMidlet.canvas.onKeyAction(key);
        paint();
    }

    /** Paints the main canvas into an image, as the device does after a key. */
    public static void paint() {
        paint(MainMidlet.canvas);
    }

    public static void paint(KeypadCanvas canvas) {
        // Paints into an off-screen image of the canvas's size.
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    /** Closes whatever the last test left open and shows the main canvas, left pane active. */
    public static void home() throws Exception {
        // Static state outlives each test, so these are reset to keep a leftover menu, message or
        // dialog from catching the next key.
        FileManagerCanvas.leftPaneFirst = true;
        FileManagerCanvas.inMenu = false;
        FileManagerCanvas.skipNextKey = false;
        FileManagerCanvas.message = null;
        FileManagerCanvas.dialog = null;
        FileManagerCanvas.pendingAction = 0;
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        shown(MainMidlet.canvas);
    }

    /** Waits until d is the current screen (Display.setCurrent is queued). */
    public static void shown(final Displayable d) throws Exception {
        waitFor(new Check() { public boolean ok() { return MainMidlet.display.getCurrent() == d; } });
    }

    /** Waits until a screen other than the main canvas is shown (setCurrent is queued), and returns it. */
    public static Displayable screen() throws Exception {
        // Any screen but the canvas counts, including one left over from before.
        waitFor(new Check() { public boolean ok() { return MainMidlet.display.getCurrent() != MainMidlet.canvas; } });
        return MainMidlet.display.getCurrent();
    }

    /** The text field at index i of the form on screen. */
    public static TextField field(int i) throws Exception {
        return (TextField) ((Form) screen()).get(i);
    }

    /** Fires the command of the given priority of the screen shown, and waits for it to go. */
    public static void command(int priority) throws Exception {
        final Displayable d = screen();
        Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d, new Object[0]);
        m = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
        m.setAccessible(true);
        CommandListener listener = (CommandListener) m.invoke(d, new Object[0]);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // Takes the first command of that priority. If the screen stays the same, the wait
            // below times out after 10 s.
            if (c.getPriority() == priority) {
                listener.commandAction(c, d);
                waitFor(new Check() { public boolean ok() { return MainMidlet.display.getCurrent() != d; } });
                paint();
                return;
            }
        }
        throw new AssertionError("no command of priority " + priority + " on " + d);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to 10 s for the check to hold; a task runs on its own thread. */
    public static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The check runs before any sleep, so a check that already holds returns at once; an
        // exception from it ends the wait.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
