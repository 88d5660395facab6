import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** The run-time resources as the program itself reads them: /res/language.txt and the splash /0. */
public class ResourcesTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless headless = new Headless();
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(headless)).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Reads /res/language.txt, then shows the splash: MenuCanvas checks /0 and slices its images,
        // and throws if the check fails.
        new MainMidlet();
    }

    @AfterClass
    public static void waitForStart() throws InterruptedException {
        // The splash builds the main canvas on its own thread; let it end before other tests run.
        for (int i = 0; i < 100 && !MainMidlet.canvasShown; i++) Thread.sleep(100);
    }

    @Test
    public void splashPassesMenuCanvasCheckAndGivesFiveImages() throws Exception {
        assertNotNull(MenuCanvas.instance);
        for (String name : new String[] { "imageTop", "imageLeft", "imageRight", "imageRightLower", "imageBottom" }) {
            Field image = MenuCanvas.class.getDeclaredField(name);
            image.setAccessible(true);
            assertNotNull(name, image.get(MenuCanvas.instance));
        }
    }

    @Test
    public void stringTableHasALineForEveryIndexTheCodeReads() throws Exception {
        Pattern use = Pattern.compile("helpStrings\\[\\s*(\\d+)\\s*\\]");
        for (File source : new File("src/main/java").listFiles()) {
            Matcher m = use.matcher(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                int index = Integer.parseInt(m.group(1));
                assertTrue(source.getName() + " reads " + index, index < AppConfig.helpStrings.length
                        && AppConfig.helpStrings[index].length() > 0 && !AppConfig.helpStrings[index].equals("(unused)"));
            }
        }
        assertTrue(AppConfig.helpStrings.length > 237);
        // ColorPickerScreen splits [101] on spaces: four actions, then one name per skin colour.
        assertEquals(4 + AppConfig.colorTable.length, AppConfig.helpStrings[101].split(" ").length);
    }
}
