import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The run-time resources as the program itself reads them: the splash /0 and /res/language.txt. */
public class ResourcesTest {

    @Test
    public void splashPassesMenuCanvasCheck() throws Exception {
        // The real start: new MainMidlet() shows a new MenuCanvas, which reads /0, checks its length
        // and first bytes, slices its five images and throws if any of that fails; the splash then
        // builds the main canvas.
        Emu.start();
        assertTrue(MainMidlet.canvasShown);
    }

    @Test
    public void stringTableHasALineForEveryIndexTheCodeReads() throws Exception {
        Emu.start(); // MainMidlet loads /res/language.txt into AppConfig.helpStrings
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
