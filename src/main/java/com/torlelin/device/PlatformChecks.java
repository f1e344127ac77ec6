package com.torlelin.device;

import com.torlelin.image.UiHandler;

/**
 * Checks on the device and app in use.
 */
public class PlatformChecks {

    /**
     * Whether the app in front is instrumented.
     */
    public static boolean isInstrumented(UiHandler handler) {
        return handler != null && handler.isInstrumentedApp();
    }
}
