package com.torlelin.launch;

public class Config {
    /**
     * Leads from a macOS application bundle to the executable inside it.
     */
    public static final String OSX_EXECUTABLE_SUFFIX = ".app/Contents/MacOS/JavaAppLauncher";

    /**
     * The agent runs for clients on other machines: their file paths are mapped to local ones.
     */
    public static boolean headless;
    public static boolean useExternalFileMapping;
    public static boolean debugLogging;
    public static boolean appiumContextNames;
}
