/*
 * Describes the running JVM, the host OS, the processors, the heap and the application base
 * folder, one key=value line per item, for support data; callers share one instance.
 */
package com.torlelin.utils;

import com.torlelin.environment.AppEnvironment;

/**
 * What the agent runs on, for support data.
 */
public final class RuntimeInfo {
    private static final RuntimeInfo INSTANCE = new RuntimeInfo();

    private RuntimeInfo() {
    }

    public static RuntimeInfo getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        Runtime rt = Runtime.getRuntime();
        // Memory figures are in bytes and are read on each call, so each toString shows the heap
        // at that moment; an unset system property prints as null.
        return "java.version=" + System.getProperty("java.version") + "\n"
                + "java.home=" + System.getProperty("java.home") + "\n"
                + "os=" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "\n"
                + "processors=" + rt.availableProcessors() + "\n"
                + "memory.free=" + rt.freeMemory() + "\n"
                + "memory.total=" + rt.totalMemory() + "\n"
                + "memory.max=" + rt.maxMemory() + "\n"
                + "base.dir=" + AppEnvironment.getApplicationBaseDir().getAbsolutePath() + "\n";
    }
}
