package com.torlelin.launch;

public class Config {
    /**
     * Leads from a macOS application bundle to the executable inside it.
     */
    public static final String OSX_EXECUTABLE_SUFFIX = ".app/Contents/MacOS/JavaAppLauncher";
}
