/*
 * Base class that, before each test, builds a stub adb device as files in a folder named by a
 * per-instance serial: device.json with properties, one package and its focus, ui.xml built from
 * node strings, and a screen.png drawn with text. Subclasses send command lines through run, and
 * read back the device's input list with input() and the hierarchy with ui(). After each test the
 * folder is deleted and the base-folder property is cleared.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.ControllerInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;

/**
 * A stand-in Android device (stubs/bin/adb/adb) showing a 480x800 form: a title, a name field, OK and Cancel
 * buttons, a table header and row, a list of eight items (four on the screen) and a number picker (00-07). The
 * screen image shows "HELLO" over the title and "SEVEN" in the table's cell.
 */
public abstract class ElementScreen {
    /**
     * Takes class, text, resource-id, focusable, scrollable and the four bounds numbers; the last
     * slot ends the tag, either self-closing or left open for children.
     */
    private static final String NODE = "<node class=\"android.widget.%s\" text=\"%s\" resource-id=\"%s\" content-desc=\"\" "
            + "focusable=\"%s\" focused=\"false\" scrollable=\"%s\" bounds=\"[%d,%d][%d,%d]\"%s";

    /**
     * JUnit makes a new instance per test, so the class name plus nanoTime gives each test its own
     * device folder.
     */
    protected final String serial = getClass().getSimpleName() + "-" + System.nanoTime();
    protected File dir;
    protected ControllerInterface controller;

    private static String node(String cls, String text, String id, boolean focusable, int x1, int y1, int x2, int y2) {
        // Fixes scrollable to false and closes the tag itself.
        return String.format(NODE, cls, text, id, focusable, false, x1, y1, x2, y2, " />");
    }

    private static String scrolling(String cls, String id, int x, String items) {
        // Opens a scrollable node 240 wide covering y 400 to 800 and puts eight 100-high children
        // under it from y 400: item i spans 400+100i to 500+100i, so items 0 to 3 fit above the
        // 800 bottom and items 4 to 7 (800 to 1200) lie below it.
        StringBuilder xml = new StringBuilder(String.format(NODE, cls, "", id, false, true, x, 400, x + 240, 800, ">"));
        for (int i = 0; i < 8; i++) {
            xml.append(node("TextView", String.format(items, i), "", true, x, 400 + 100 * i, x + 240, 500 + 100 * i));
        }
        return xml.append("</node>").toString();
    }

    @Before
    public void setUpDevice() throws IOException {
        System.setProperty(AppEnvironment.BASE_DIR_PROPERTY, new File("stubs").getAbsolutePath());
        String state = System.getenv("ADB_STUB_STATE");
        // Uses ADB_STUB_STATE when it is set, else adb-stub-state in the system temp folder.
        dir = new File(state != null ? state : new File(System.getProperty("java.io.tmpdir"), "adb-stub-state").getPath(), serial);
        FileUtils.write(new File(dir, "device.json"), """
                {"props": {"ro.product.model": "Form phone", "ro.build.version.release": "11", "sys.boot_completed": "1",
                           "gsm.sim.operator.alpha": "Home,Travel"},
                 "packages": {"com.a": {"activities": [".Main"]}}, "focus": "com.a/.Main"}
                """, StandardCharsets.UTF_8);
        // The list sits at x 0 and the picker at x 240, whose %02d items read 00 to 07.
        FileUtils.write(new File(dir, "ui.xml"), "<hierarchy rotation=\"0\"><node class=\"android.widget.FrameLayout\" bounds=\"[0,0][480,800]\">"
                + node("TextView", "Hello", "title", false, 0, 0, 480, 100)
                + node("EditText", "", "name", true, 0, 100, 480, 200)
                + node("Button", "OK", "ok", true, 40, 200, 200, 300)
                + node("Button", "Cancel", "cancel", true, 240, 200, 440, 300)
                + node("TextView", "Price", "price", false, 300, 300, 420, 340)
                + node("TextView", "Apple", "apple", false, 0, 340, 120, 380)
                + scrolling("ListView", "list", 0, "Item %d")
                + scrolling("NumberPicker", "picker", 240, "%02d")
                + "</node></hierarchy>", StandardCharsets.UTF_8);
        BufferedImage screen = new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = screen.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 800);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        // HELLO at baseline y 70 falls in the title's 0 to 100 band, and SEVEN at 290,375 lies
        // under the Price column inside the Apple row's 340 to 380 band.
        g.drawString("HELLO", 40, 70);
        g.drawString("SEVEN", 290, 375);
        g.dispose();
        ImageIO.write(screen, "png", new File(dir, "screen.png"));
        controller = ExampleStart.create("test", serial);
    }

    @After
    public void tearDownDevice() throws IOException {
        FileUtils.deleteDirectory(dir);
        System.clearProperty(AppEnvironment.BASE_DIR_PROPERTY);
    }

    protected Map<?, ?> run(String line) throws Throwable {
        return (Map<?, ?>) ControllerStart.run(controller, line);
    }

    /** The taps, swipes, keys and text the device was sent, without blanks. */
    protected String input() throws IOException {
        // Whitespace is stripped first, so the regex sees one line; it keeps only the input array,
        // taken up to its first ]] or as [] when empty, and returns the whole file unchanged if
        // there is no input key.
        return FileUtils.readFileToString(new File(dir, "device.json"), StandardCharsets.UTF_8).replaceAll("\\s", "")
                .replaceAll(".*\"input\":(\\[.*?\\]\\]|\\[\\]).*", "$1");
    }

    protected String ui() throws IOException {
        return FileUtils.readFileToString(new File(dir, "ui.xml"), StandardCharsets.UTF_8);
    }
}
