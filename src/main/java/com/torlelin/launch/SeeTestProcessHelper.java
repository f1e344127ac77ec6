package com.torlelin.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Names and finds the desktop executable's process.
 */
public class SeeTestProcessHelper {
    private static final String EXECUTABLE = "studio";

    public static String executableFileName(Boolean isDemo) {
        return isDemo ? EXECUTABLE + "-demo" : EXECUTABLE;
    }

    public static String getProcessName() {
        return EXECUTABLE;
    }

    /**
     * Looks for the name among the command names of the OS process list (ps).
     */
    public static boolean isRunning(String processName, boolean ignoreCase) throws IOException {
        Process ps = new ProcessBuilder("ps", "-eo", "comm").start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(ps.getInputStream()))) {
            return in.lines().map(String::trim)
                    .anyMatch(name -> ignoreCase ? name.equalsIgnoreCase(processName) : name.equals(processName));
        }
    }
}
