package com.torlelin.imagestudio.devicelog;

import com.torlelin.device.AndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.android.AndroidDeviceUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes an Android device's log to a file while it runs (adb logcat), one recording per device.
 */
public final class DeviceLogRecorder {
    private static final Logger log = Logger.getLogger(DeviceLogRecorder.class);
    private static final Map<String, Process> processes = new ConcurrentHashMap<>();
    private static final Map<String, String> paths = new ConcurrentHashMap<>();

    private DeviceLogRecorder() {
    }

    /**
     * Starts writing to the file, or to the device's log file in the folder; answers the file's
     * path, or null when the device's log cannot be recorded.
     */
    public static String startLogging(Device device, String path, boolean append) {
        String serial = device.getSerialNumber();
        if (!(device instanceof AndroidDevice) || processes.containsKey(serial)) {
            log.error("Cannot start recording the log of " + serial);
            return null;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            file = new File(file, Device.getLogFileName(device));
        }
        try {
            Process process = new ProcessBuilder(AndroidDeviceUtils.getAdbPath(), "-s", serial, "logcat", "-v", "time")
                    .redirectErrorStream(true)
                    .redirectOutput(append ? Redirect.appendTo(file) : Redirect.to(file))
                    .start();
            processes.put(serial, process);
            paths.put(serial, file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            log.error("Failed to record the log of " + serial, e);
            return null;
        }
    }

    /**
     * Stops the device's recording and answers its file, or null when none ran.
     */
    public static String stopLogging(Device device) {
        String serial = device.getSerialNumber();
        Process process = processes.remove(serial);
        if (process == null) {
            return null;
        }
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return paths.remove(serial);
    }
}
