package com.torlelin.utils;

import com.torlelin.device.Device;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Gathers what support needs about a run into one folder (and optionally one zip): the runtime,
 * the device's description and log, and the crash reports, logs and folders a client names.
 */
public final class SupportDataCollector {
    private static final Logger log = Logger.getLogger(SupportDataCollector.class);

    private SupportDataCollector() {
    }

    /**
     * A new folder for the support data under the given folder, or under the temporary folder.
     */
    public static String prepareDirectory(String parent) throws IOException {
        File base = parent == null || parent.isEmpty() ? FileUtils.getTempDirectory() : new File(parent);
        File dir = new File(base, "support_data_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()));
        Files.createDirectories(dir.toPath());
        return dir.getAbsolutePath();
    }

    /**
     * Writes the support data to saveDir. Paths are lists separated by ';' or ','. With outFile
     * the folder is zipped to it too. Network logs have no source in this agent.
     */
    public static void collect(boolean quiet, File saveDir, File outFile, Device device, String crashReportsPaths,
                               String customLogsPaths, String zipDirsPath, RuntimeInfo runtimeInfo, boolean deviceLogs,
                               boolean networkLogs, boolean deviceInfo, boolean deviceScreen) throws IOException {
        FileUtils.writeStringToFile(new File(saveDir, "runtime.txt"), runtimeInfo.toString(), StandardCharsets.UTF_8);
        if (device != null && deviceInfo) {
            FileUtils.writeStringToFile(new File(saveDir, "device.txt"), device.getDeviceInfo().getSummary() + "\n"
                    + device.getDeviceInfo().getProperties(), StandardCharsets.UTF_8);
        }
        if (device != null && deviceLogs) {
            try {
                FileUtils.writeStringToFile(new File(saveDir, Device.getLogFileName(device)), device.getLog(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                log.warn("Could not read the log of " + device.getSerialNumber(), e);
            }
        }
        copyAll(crashReportsPaths, new File(saveDir, "crash"));
        copyAll(customLogsPaths, new File(saveDir, "logs"));
        for (File dir : files(zipDirsPath)) {
            com.torlelin.utils.FileUtils.zip(dir, new File(saveDir, dir.getName() + ".zip"));
        }
        if (outFile != null) {
            com.torlelin.utils.FileUtils.zip(saveDir, outFile);
        }
    }

    private static List<File> files(String paths) {
        return paths == null ? List.of() : Stream.of(paths.split("[;,]")).map(String::trim).filter(p -> !p.isEmpty())
                .map(File::new).filter(File::exists).collect(Collectors.toList());
    }

    private static void copyAll(String paths, File target) throws IOException {
        for (File f : files(paths)) {
            if (f.isDirectory()) {
                FileUtils.copyDirectoryToDirectory(f, target);
            } else {
                FileUtils.copyFileToDirectory(f, target);
            }
        }
    }
}
