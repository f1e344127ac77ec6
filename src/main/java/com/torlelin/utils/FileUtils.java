package com.torlelin.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    public static boolean isUrl(String path) {
        return path != null && path.matches("(?i)(https?|ftp|file)://.+");
    }

    /**
     * Downloads the URL into the folder, under the URL's file name, and answers the local path.
     */
    public static String resolveUrl(String url, File folder) throws IOException {
        String name = new File(new URL(url).getPath()).getName();
        File target = new File(folder, name.isEmpty() ? "download" : name);
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target.getAbsolutePath();
    }

    /**
     * Zips the folder's files, named by their paths inside the folder. The files are listed before the zip is
     * opened, so a zip written inside the folder is not part of itself.
     */
    public static void zip(File folder, File zipFile) throws IOException {
        Path root = folder.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (Path p : files) {
                zip.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
    }
}
