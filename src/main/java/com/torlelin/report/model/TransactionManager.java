package com.torlelin.report.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times the named transactions of a test and writes them to {@code transactions.csv} in the report
 * folder: name, start, end and duration in milliseconds.
 */
public class TransactionManager {
    private static final String FILE_NAME = "transactions.csv";

    private final Map<String, Long> started = new LinkedHashMap<>();

    public synchronized boolean isStarted(String name) {
        return started.containsKey(name);
    }

    public synchronized void start(String name) {
        started.put(name, System.currentTimeMillis());
    }

    public synchronized void finish(File reportFolder, String name) {
        Long start = started.remove(name);
        long end = System.currentTimeMillis();
        append(reportFolder, name + "," + start + "," + end + "," + (end - start));
    }

    /**
     * Writes the transactions still open as unfinished and forgets them.
     */
    public synchronized void saveTo(File reportFolder) {
        started.forEach((name, start) -> append(reportFolder, name + "," + start + ",,"));
        started.clear();
    }

    private static void append(File reportFolder, String line) {
        if (reportFolder == null) {
            return;
        }
        try {
            Files.write(new File(reportFolder, FILE_NAME).toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write transactions to " + reportFolder, e);
        }
    }
}
