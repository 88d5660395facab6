import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Key 3 on marked .class files in the running program (RunClassTask) rebuilds each one
 * through FileBackup, ClassReader and ConstantPool(3) into prev/ beside it; a damaged class shows
 * its error and the others still go through.
 */
public class ClassBackupTest {

	@Test
	public void rewritesEachClassIntoPrevWithFramesRecomputed() throws Exception {
		Emu.start();
		File dir = Emu.file("/c/cls");
		dir.mkdirs();
		// The source goes in /c, the parent of cls, so the class folder holds only compiled
		// classes.
		File root = dir.getParentFile();
		File src = new File(root, "A.java");
		FileWriter w = new FileWriter(src);
		w.write("public class A { public static Object pick(int i, long l) { Object o;"
				+ " if (i > 0) o = \"s\" + i; else o = Integer.valueOf(i);"
				+ " for (int k = 0; k < 3; k++) try { if (l > k) o = new StringBuilder().append(1.5d); }"
				+ " catch (RuntimeException e) { o = e; } if (l > 9) o = new C(); else if (l > 8) o = new D(); return o; } }\n"
				+ "class B { static final long BIG = 1234567890123L; static double twice(double d) { return d * 2; } }\n"
				+ "class C extends B { } class D extends B { }\n");
		w.close();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"--release", "8", "-d", dir.getPath(), src.getPath()));
		// A loses its stack-map frames (the attribute is renamed), so only a rebuild that
		// recomputes them gives a class the JVM accepts.
		byte[] a = Files.readAllBytes(new File(dir, "A.class").toPath());
		String text = new String(a, "ISO-8859-1");
		// ISO-8859-1 maps each byte to one char, so a string index equals the byte offset. Offset
		// +12 is the last letter of the 13-letter name, which becomes "StackMapTablX".
		a[text.indexOf("StackMapTable") + 12] = 'X';
		Files.write(new File(dir, "A.class").toPath(), a);
		// Bad.class is only nine bytes, far short of a whole class, so its rebuild fails.
		Files.write(new File(dir, "Bad.class").toPath(), new byte[] { (byte) 0xCA, (byte) 0xFE, 0, 0, 0, 52, 0, 9, 1 });
		try {
			// Checks that the damage took: before the rebuild, A must not verify.
			load(dir, "A");
			fail("A without frames should not verify");
		} catch (VerifyError expected) {
		}

		Emu.home();
		FileBrowserModel pane = FileManagerCanvas.leftPanel;
		Emu.show(pane, "/c/cls/");
		// Bad.class sits between the two good ones, so B still being rebuilt shows that one
		// failure does not stop the task.
		for (String name : new String[] { "A.class", "Bad.class", "B.class" }) {
			pane.selectByName(name);
			Emu.key(0);
		}
		Emu.tap(3);
		// The task ends with the error panel for Bad.class.
		Emu.waitFor(new Emu.Check() { public boolean ok() {
			return FileManagerCanvas.pendingAction == 0 && FileManagerCanvas.message != null; } });
		File prev = new File(dir, "prev");
		// The frames of A merge C and D: their common superclass B is read from the class files.
		Files.copy(new File(dir, "C.class").toPath(), new File(prev, "C.class").toPath());
		Files.copy(new File(dir, "D.class").toPath(), new File(prev, "D.class").toPath());
		assertFalse(new File(prev, "Bad.class").exists());
		// pick(1, 0): i > 0 gives "s1", and l = 0 exceeds neither k nor 8, so "s1" is returned.
		assertEquals("s1", load(prev, "A").getMethod("pick", int.class, long.class).invoke(null, 1, 0L));
		Method twice = load(prev, "B").getDeclaredMethod("twice", double.class);
		twice.setAccessible(true);
		assertEquals(3.0, twice.invoke(null, 1.5));
	}

	private static Class<?> load(File dir, String name) throws Exception {
		// A null parent means only dir and the boot classes are searched, so the class comes from
		// dir and never from the test class path.
		return Class.forName(name, true, new URLClassLoader(new URL[] { dir.toURI().toURL() }, null));
	}
}
