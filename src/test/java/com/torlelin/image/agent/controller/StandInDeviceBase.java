/*
 * Gives each test a device folder named by a fresh serial, holding device.json, ui.xml, logcat.txt
 * and a black 1080x1920 screen.png that the adb script reads. It then builds a controller through
 * ExampleStart, with the test class's simple name as the client id. Subclasses send commands with
 * run and read device files with state. After each test the device folder and the client's work
 * folder are deleted.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.device.manager.DeviceManager;
import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.AgentPaths;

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
import org.junit.rules.TemporaryFolder;

/**
 * A stand-in Android device (stubs/bin/adb/adb) with a notes app, an SMS, and a Next button over a focused edit
 * field, and a Controller set on it through the start's proxy.
 */
public abstract class StandInDeviceBase {
    /**
     * JUnit 4 creates a new instance for every test method, so each test gets its own serial and
     * therefore its own state folder.
     */
    protected final String serial = "grpc-" + System.nanoTime();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File dir;
    protected ControllerInterface controller;
    protected String name;

    @Before
    public void setUpDevice() throws IOException {
        System.setProperty(AppEnvironment.BASE_DIR_PROPERTY, new File("stubs").getAbsolutePath());
        String state = System.getenv("ADB_STUB_STATE");
        dir = new File(state != null ? state : new File(System.getProperty("java.io.tmpdir"), "adb-stub-state").getPath(), serial);
        // Unlike StandInDevice, this folder is not cleared first; the unique serial keeps earlier
        // runs' files out of it.
        FileUtils.write(new File(dir, "device.json"), """
                {"props": {"ro.product.model": "C phone", "ro.build.version.release": "11", "sys.boot_completed": "1"},
                 "packages": {"com.example.notes": {"versionCode": 3, "versionName": "3.0", "activities": [".Main"]}},
                 "sms": [{"address": "123", "body": "hi there", "date": 1700000000000}]}
                """, StandardCharsets.UTF_8);
        // The Next button lies above the focused edit field, so focus moves and typed text can be
        // seen in the rewritten ui.xml.
        FileUtils.write(new File(dir, "ui.xml"), "<hierarchy rotation=\"0\"><node class=\"android.widget.FrameLayout\" bounds=\"[0,0][1080,1920]\">"
                + "<node class=\"android.widget.Button\" text=\"Next\" resource-id=\"next\" focusable=\"true\" focused=\"false\" bounds=\"[40,500][540,620]\" />"
                + "<node class=\"android.widget.EditText\" text=\"\" resource-id=\"edit\" focusable=\"true\" focused=\"true\" bounds=\"[40,700][540,820]\" />"
                + "</node></hierarchy>", StandardCharsets.UTF_8);
        FileUtils.write(new File(dir, "logcat.txt"), "01-01 10:00:00.000 I/Notes( 1000): ready\n", StandardCharsets.UTF_8);
        // A new TYPE_INT_RGB image has every pixel 0, so the screen is all black.
        ImageIO.write(new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "screen.png"));
        // The client id is the class's simple name, the same name whose work folder tearDownDevice
        // deletes.
        controller = ExampleStart.create(getClass().getSimpleName(), serial);
        // The device's full name, as the manager reports it, is kept for assertions such as the
        // first line of the monitor CSV.
        name = DeviceManager.getInstance().getDevice(serial).getFullName();
    }

    @After
    public void tearDownDevice() throws IOException {
        FileUtils.deleteDirectory(dir);
        FileUtils.deleteDirectory(new File(AgentPaths.workDir, getClass().getSimpleName()));
        System.clearProperty(AppEnvironment.BASE_DIR_PROPERTY);
    }

    protected Map<?, ?> run(String line) throws Throwable {
        return (Map<?, ?>) ControllerStart.run(controller, line);
    }

    /** The device's state file, without white space. */
    protected String state(String file) throws IOException {
        // All white space is removed, so assertions can match JSON or XML fragments whatever
        // formatting the script writes.
        return FileUtils.readFileToString(new File(dir, file), StandardCharsets.UTF_8).replaceAll("\\s", "");
    }
}
