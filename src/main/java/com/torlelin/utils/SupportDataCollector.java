package com.torlelin.utils;

import com.torlelin.device.Device;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
            zip(dir, new File(saveDir, dir.getName() + ".zip"));
        }
        if (outFile != null) {
            zip(saveDir, outFile);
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

    private static void zip(File dir, File zipFile) throws IOException {
        Path root = dir.toPath();
        List<Path> entries;
        try (Stream<Path> walk = Files.walk(root)) {
            entries = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (OutputStream os = Files.newOutputStream(zipFile.toPath()); ZipOutputStream zip = new ZipOutputStream(os)) {
            for (Path p : entries) {
                zip.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
    }
}
