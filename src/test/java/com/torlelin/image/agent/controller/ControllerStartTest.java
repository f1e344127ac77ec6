/*
 * Runs a whole session against a stub adb device whose state lives in files: setUp writes
 * device.json, ui.xml, logcat.txt and a black screen.png into a folder named by the serial, then
 * creates the controller, and tearDown deletes the folder. Each test sends text command lines
 * through ControllerStart.run, which parses them and returns a response map, and checks both that
 * map and the state files the commands change. Further tests cover the stop flag, commands with no
 * registered handler, an element that is never found and an argument that cannot be parsed.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import com.torlelin.device.manager.DeviceManager;
import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.controller.wrapper.CommandsRegistry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Controller through the start's proxy on a stand-in Android device (stubs/bin/adb/adb): a notes app with a
 * title, an edit field and a Save button.
 */
public class ControllerStartTest {
    /**
     * One serial serves the whole class; each test rewrites the files in setUp and removes them in
     * tearDown, so tests do not see each other's input.
     */
    private static final String SERIAL = "join-" + System.nanoTime();
    /**
     * Format for one self-closing ui.xml node, filled with class, text, resource-id, focusable and
     * bounds in that order.
     */
    private static final String NODE = "<node class=\"%s\" text=\"%s\" resource-id=\"%s\" focusable=\"%s\" focused=\"false\" bounds=\"%s\" />";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private ControllerInterface controller;

    @Before
    public void setUp() throws IOException {
        // Points the app's base folder at the stubs directory; the property is cleared again in
        // tearDown.
        System.setProperty(AppEnvironment.BASE_DIR_PROPERTY, new File("stubs").getAbsolutePath());
        String state = System.getenv("ADB_STUB_STATE");
        // The device folder sits under ADB_STUB_STATE when that variable is set, else under
        // adb-stub-state in the system temp folder.
        dir = new File(state != null ? state : new File(System.getProperty("java.io.tmpdir"), "adb-stub-state").getPath(), SERIAL);
        FileUtils.write(new File(dir, "device.json"), """
                {"props": {"ro.product.model": "Notes phone", "ro.build.version.release": "11", "sys.boot_completed": "1"},
                 "packages": {"com.example.notes": {"versionCode": 3, "versionName": "3.0", "activities": [".Main"]}}}
                """, StandardCharsets.UTF_8);
        FileUtils.write(new File(dir, "ui.xml"), "<hierarchy rotation=\"0\"><node class=\"android.widget.FrameLayout\" bounds=\"[0,0][1080,1920]\">"
                + String.format(NODE, "android.widget.TextView", "Notes", "title", "false", "[40,100][1040,200]")
                + String.format(NODE, "android.widget.EditText", "", "note", "true", "[40,300][1040,450]")
                + String.format(NODE, "android.widget.Button", "Save", "save", "true", "[40,500][540,620]")
                + "</node></hierarchy>", StandardCharsets.UTF_8);
        FileUtils.write(new File(dir, "logcat.txt"), "01-01 10:00:00.000 I/Notes( 1000): ready\n", StandardCharsets.UTF_8);
        ImageIO.write(new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "screen.png"));
        controller = ExampleStart.create("test", SERIAL);
    }

    @After
    public void tearDown() throws IOException {
        FileUtils.deleteDirectory(dir);
        System.clearProperty(AppEnvironment.BASE_DIR_PROPERTY);
    }

    private Map<?, ?> run(String line) throws Throwable {
        return (Map<?, ?>) ControllerStart.run(controller, line);
    }

    private String state(String file) throws IOException {
        return FileUtils.readFileToString(new File(dir, file), StandardCharsets.UTF_8);
    }

    @Test
    public void sessionOnTheDevice() throws Throwable {
        String name = DeviceManager.getInstance().getDevice(SERIAL).getFullName();
        assertEquals(true, run("setDevice \"" + name + "\"").get("status"));
        String report = (String) run("setReporter xml \"" + tmp.getRoot() + "\" notes").get("text");
        assertEquals(true, run("launch com.example.notes/.Main false false").get("status"));
        assertTrue(state("device.json").contains("\"focus\": \"com.example.notes/.Main\""));
        assertEquals(true, run("click NATIVE \"xpath=//*[@text='Save']\" 0 1").get("status"));
        // A click is sent as a zero-length swipe at the centre of Save's bounds [40,500][540,620]:
        // x = (40+540)/2 = 290 and y = (500+620)/2 = 560.
        assertTrue(state("device.json").replaceAll("\\s", "").contains("[\"swipe\",\"290\",\"560\",\"290\",\"560\""));
        assertEquals(true, run("elementSendText NATIVE \"xpath=//*[@resource-id='note']\" 0 \"hello world\"").get("status"));
        // Sent text lands in the node's text attribute in ui.xml, and elementGetText then returns
        // it.
        assertTrue(state("ui.xml").contains("text=\"hello world\""));
        assertEquals("hello world", run("elementGetText NATIVE \"xpath=//*[@resource-id='note']\" 0").get("text"));
        assertEquals(true, run("swipe Down 300").get("status"));
        // The swipe becomes a drag starting at x 540, the middle of the 1080-wide screen.
        assertTrue(state("device.json").replaceAll("\\s", "").contains("[\"draganddrop\",\"540\",\"1619\",\"540\""));
        assertEquals("group", run("startStepsGroup group").get("caption"));
        run("report \"checked the note\" true");
        run("stopStepsGroup");
        // generateReport answers with the same folder setReporter gave, and report.json there
        // holds both the manual step and the launch step.
        assertEquals(report, run("generateReport false").get("text"));
        String json = FileUtils.readFileToString(new File(report, "report.json"), StandardCharsets.UTF_8);
        assertTrue(json.contains("checked the note") && json.contains("Launch native activity com.example.notes/.Main"));
    }

    @Test
    public void stopFlagStopsTheNextCommandOnly() {
        // The flag fails exactly the next command with StopException, and the call after it
        // succeeds, so one use spends the flag.
        Controller.setStop(true);
        assertThrows(StopException.class, controller::getConnectedDevices);
        assertEquals(true, controller.getConnectedDevices().get("status"));
    }

    @Test
    public void commandsWithoutHandlerGoToTheController() throws Throwable {
        // getConnectedDevices has no registered handler, yet run below still answers it, so such
        // commands fall through to the controller's own method.
        assertFalse(CommandsRegistry.getInstance().haveHandlerFor("getConnectedDevices"));
        assertTrue(String.valueOf(run("getConnectedDevices").get("text")).contains(SERIAL));
        // Looking up an unknown controller method throws IllegalStateException, while run turns an
        // unknown command into an IllegalArgumentException that names the argument count.
        assertThrows(IllegalStateException.class, () -> CommandsRegistry.getInstance().findControllerMethodFor("noSuchCommand", 0, new Class<?>[0]));
        assertEquals("No command noSuchCommand with 1 arguments",
                assertThrows(IllegalArgumentException.class, () -> run("noSuchCommand 1")).getMessage());
    }

    @Test
    public void elementNotFoundFailsTheCommand() throws Throwable {
        // Lowers the default timeout so the missing element fails quickly.
        run("setDefaultTimeout 500");
        Map<?, ?> response = run("click NATIVE \"xpath=//*[@text='Delete']\" 0 1");
        assertEquals(false, response.get("status"));
        assertTrue(String.valueOf(response.get("errorMessage")).startsWith("Element was not identified: 'xpath=//*[@text='Delete']'"));
    }

    @Test
    public void badArgumentIsRefused() {
        // An argument that does not parse as a number throws NumberFormatException out of run
        // instead of returning a failed response.
        assertThrows(NumberFormatException.class, () -> run("click NATIVE Save 0 once"));
    }
}
