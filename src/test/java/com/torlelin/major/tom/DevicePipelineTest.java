/*
 * Runs the per-device pipeline that GroundControl.getControlForDeviceSn returns, with the base
 * folder property pointing at the stubs folder. Each test first calls init through DeviceService,
 * then uses StatusService or DeviceLogService on the same control. Log tests write logcat.txt or
 * syslog.txt into a folder named by ADB_STUB_STATE or IOS_STUB_STATE plus the serial. After each
 * test, removeDevice deletes that folder.
 */
package com.torlelin.major.tom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.torlelin.device.DevicePlatform;
import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.agent.InternalException;
import com.torlelin.major.tom.interfaces.DeviceLogService;
import com.torlelin.major.tom.interfaces.DeviceService;
import com.torlelin.major.tom.interfaces.StatusService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The per-device pipeline through GroundControl.getControlForDeviceSn, against the stand-in devices.
 */
public class DevicePipelineTest {
    /**
     * A fresh random serial for each test instance, so every test gets its own control and device
     * folder.
     */
    private final String sn = UUID.randomUUID().toString();
    /**
     * Set only by device(), so tests that never call it leave nothing to delete.
     */
    private File deviceDir;

    @BeforeClass
    public static void useStandIns() {
        // A JVM-wide system property, so every test and every later call sees it until it is
        // changed.
        System.setProperty(AppEnvironment.BASE_DIR_PROPERTY, new File("stubs").getAbsolutePath());
    }

    @After
    public void removeDevice() throws Exception {
        if (deviceDir != null) {
            FileUtils.deleteDirectory(deviceDir);
        }
    }

    /** A device folder in the state folder the build gives the stand-in. */
    private File device(String stateVariable) {
        // The folder comes from the environment variable the caller names, with the serial as the
        // subfolder.
        deviceDir = new File(System.getenv(stateVariable), sn);
        return deviceDir;
    }

    @Test
    public void statusAfterInit() {
        GroundControl control = GroundControl.getControlForDeviceSn(sn);
        // init must run before the status and log services, since they depend on the initialised
        // device.
        control.createService(DeviceService.class).init(sn, "phone", DevicePlatform.ANDROID);
        Map<String, String> status = control.createService(StatusService.class).getStatus();
        assertEquals(sn, status.get("sn"));
        // After init the status carries the serial and "ALIVE".
        assertEquals("ALIVE", status.get("status"));
    }

    @Test
    public void initWithoutDeviceName() {
        GroundControl control = GroundControl.getControlForDeviceSn(sn);
        // A null device name is accepted, and the serial still appears in the status.
        control.createService(DeviceService.class).init(sn, null, DevicePlatform.ANDROID);
        assertEquals(sn, control.createService(StatusService.class).getStatus().get("sn"));
    }

    @Test
    public void androidLogReadAndClear() throws Exception {
        String lines = "01-02 10:00:00.000 I/App( 1000): first\n01-02 10:00:01.000 W/App( 1000): second\n";
        FileUtils.writeStringToFile(new File(device("ADB_STUB_STATE"), "logcat.txt"), lines, StandardCharsets.UTF_8);
        GroundControl control = GroundControl.getControlForDeviceSn(sn);
        control.createService(DeviceService.class).init(sn, "phone", DevicePlatform.ANDROID);
        DeviceLogService log = control.createService(DeviceLogService.class);
        // The log is returned exactly as written, both lines with their newlines.
        assertEquals(lines, log.getLog());
        log.clearLog();
        // After clearLog the Android log reads as an empty string, not null.
        assertEquals("", log.getLog());
    }

    @Test
    public void androidLogReadFailureSaysSo() {
        GroundControl control = GroundControl.getControlForDeviceSn(sn);
        control.createService(DeviceService.class).init(sn, "phone", DevicePlatform.ANDROID);
        // No adb under this base folder
        System.setProperty(AppEnvironment.BASE_DIR_PROPERTY, new File("target").getAbsolutePath());
        try {
            assertEquals("Unable to read log",
                    assertThrows(InternalException.class, control.createService(DeviceLogService.class)::getLog).getMessage());
        } finally {
            // Restored in finally, so the following tests find the tools again even if the
            // assertion fails.
            useStandIns();
        }
    }

    @Test
    public void iosLogReadAndClear() throws Exception {
        String lines = "Jan 02 10:00:00 iPhone App[12] <Notice>: first\nJan 02 10:00:01 iPhone App[12] <Notice>: second\n";
        FileUtils.writeStringToFile(new File(device("IOS_STUB_STATE"), "syslog.txt"), lines, StandardCharsets.UTF_8);
        GroundControl control = GroundControl.getControlForDeviceSn(sn);
        control.createService(DeviceService.class).init(sn, "iphone", DevicePlatform.IOS_APP);
        DeviceLogService log = control.createService(DeviceLogService.class);
        assertEquals(lines, log.getLog());
        // Clearing marks the last dated line; the device keeps its log, a read drops what came before.
        log.clearLog();
        // The line that was last at clear time is still returned, so only the lines before the
        // mark are dropped.
        assertEquals("Jan 02 10:00:01 iPhone App[12] <Notice>: second\n", log.getLog());
    }
}
