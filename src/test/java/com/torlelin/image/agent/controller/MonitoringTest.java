/*
 * startMonitor starts background sampling of the device. Each test sleeps 1.5 s so samples
 * accumulate, then reads them through getMonitorsData or MonitoringService.getSamples, keyed by
 * the serial. Sampling stops when this client runs releaseClient. Releasing a different device
 * leaves it running.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.device.manager.DeviceManager;
import com.torlelin.monitor.MonitoringService;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Monitoring: startMonitor samples the device's CPU, memory and battery until the client is released, and
 * getMonitorsData writes the monitored application's samples as CSV.
 */
public class MonitoringTest extends StandInDeviceBase {

    @Test
    public void monitorDataHoldsTheSamplesOfTheMonitoredApplication() throws Throwable {
        // Rewrites device.json with processes and usage, so the sampler finds pid 1234 as
        // com.example.notes with CPU 12.5 and PSS 40960.
        FileUtils.write(new File(dir, "device.json"), """
                {"props": {"ro.product.model": "C phone", "ro.build.version.release": "11", "sys.boot_completed": "1"},
                 "processes": {"1234": "com.example.notes", "99": "system_server"}, "battery": 80,
                 "usage": {"com.example.notes": {"cpu": 12.5, "pss": 40960}, "system_server": {"cpu": 3, "pss": 100000}}}
                """, StandardCharsets.UTF_8);
        // The ":battery" suffix adds a battery series, which the CSV lists under the heading
        // "com.example.notes battery".
        assertEquals(true, run("startMonitor com.example.notes:battery").get("status"));
        Thread.sleep(1500);
        File csv = new File(tmp.getRoot(), "monitor.csv");
        String text = run("getMonitorsData \"" + csv + "\"").get("text").toString();
        // The CSV opens with the device's full name, then the header row, and each sample row
        // starts with its date.
        assertTrue(text, text.startsWith(name + ",\nDate,Application,CPU,Memory\n"));
        // Memory is written as a decimal, so the PSS value 40960 appears as 40960.0 beside the CPU
        // value 12.5.
        assertTrue(text, text.contains(",com.example.notes,12.5,40960.0\n"));
        assertTrue(text, text.contains("com.example.notes battery,\n"));
        assertTrue(text, text.contains(",80"));
        // The text in the response is exactly what was written to the file.
        assertEquals(text, FileUtils.readFileToString(csv, StandardCharsets.UTF_8));

        run("releaseClient");
        int samples = MonitoringService.getInstance().getSamples(serial, null).size();
        Thread.sleep(1500);
        // The count taken just after releaseClient is unchanged 1.5 s later, so no sampling
        // continues after release.
        assertEquals(samples, MonitoringService.getInstance().getSamples(serial, null).size());
    }

    @Test
    public void releasingAnotherDeviceLeavesThisOneMonitored() throws Throwable {
        FileUtils.write(new File(dir, "device.json"), """
                {"props": {"ro.product.model": "C phone", "ro.build.version.release": "11", "sys.boot_completed": "1"},
                 "processes": {"1234": "com.example.notes"}, "usage": {"com.example.notes": {"cpu": 12.5, "pss": 40960}}}
                """, StandardCharsets.UTF_8);
        // A second device folder named after the serial plus "-b" sits beside this one; getDevice
        // makes the manager know it by that name.
        File other = new File(dir.getParentFile(), serial + "-b");
        FileUtils.write(new File(other, "device.json"), """
                {"props": {"ro.product.model": "B phone", "ro.build.version.release": "11", "sys.boot_completed": "1"}}
                """, StandardCharsets.UTF_8);
        try {
            String otherName = DeviceManager.getInstance().getDevice(serial + "-b").getFullName();
            assertEquals(true, run("startMonitor com.example.notes").get("status"));
            assertEquals(true, run("releaseDevice \"" + otherName + "\" true false false").get("status"));
            int samples = MonitoringService.getInstance().getSamples(serial, null).size();
            Thread.sleep(1500);
            // The count still grows after the other device is released, so this device's monitor
            // is left running.
            assertTrue(MonitoringService.getInstance().getSamples(serial, null).size() > samples);
        } finally {
            // The second device's folder is outside the folder that tearDownDevice deletes, so it
            // is removed here.
            FileUtils.deleteDirectory(other);
        }
    }
}
