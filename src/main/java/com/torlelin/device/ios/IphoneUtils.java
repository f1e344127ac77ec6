package com.torlelin.device.ios;

import com.torlelin.environment.AppEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class IphoneUtils {
    /**
     * The leading "major.minor" of an OS version, e.g. 10.3 for "10.3.1"; 0 when it has none ("N/A").
     */
    public static double getVersionNumber(String version) {
        Matcher m = Pattern.compile("^\\d+(\\.\\d+)?").matcher(version);
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }

    /**
     * Appends the device's log, as the tool <base>/bin/ios/devicelog prints it, to out. Waits for the
     * tool to end, at most timeoutMs when that is above 0.
     */
    public static void getDeviceLog(String serial, long timeoutMs, StringBuilder out) throws InterruptedException {
        File tool = new File(new File(new File(AppEnvironment.getApplicationBaseDir(), "bin"), "ios"), "devicelog");
        try {
            File logFile = File.createTempFile("device_log", ".txt");
            Process p = new ProcessBuilder(tool.getAbsolutePath(), serial).redirectErrorStream(true).redirectOutput(logFile).start();
            if (timeoutMs > 0) {
                p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            } else {
                p.waitFor();
            }
            p.destroy();
            out.append(FileUtils.readFileToString(logFile, StandardCharsets.UTF_8));
            logFile.delete();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
