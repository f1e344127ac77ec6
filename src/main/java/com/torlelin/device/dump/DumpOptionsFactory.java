package com.torlelin.device.dump;

/**
 * The dump options a plain dump takes.
 */
public class DumpOptionsFactory {

    /** Bounds and on-screen state, no web views. */
    public static DumpOptions defaults() {
        return DumpOptions.builder().includeBounds(true).includeOnScreen(true).build();
    }
}
