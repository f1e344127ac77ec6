package com.torlelin.imagestudio.apps;

import com.torlelin.device.Device;

/**
 * What a launch argument names.
 */
public final class AppLaunchUtils {
    /** The agent's own helper apps on the device, which a test may not launch. */
    private static final String AGENT_PACKAGES = "com.torlelin.";

    private AppLaunchUtils() {
    }

    /**
     * A web address opens in the device's browser instead of starting an app.
     */
    public static boolean isHybridApp(String appName, Device device) {
        String name = appName.toLowerCase();
        return name.startsWith("http://") || name.startsWith("https://");
    }

    public static boolean isBlacklisted(String appName) {
        String name = appName.startsWith("cloud:") ? appName.substring("cloud:".length()) : appName;
        return name.startsWith(AGENT_PACKAGES);
    }
}
