package com.torlelin.device;

import com.torlelin.image.UiHandler;

/**
 * What an Android device supports.
 */
public class AndroidSupport {

    /**
     * A list is scrolled by its dump on Android devices that run UiAutomator (4.1 and later).
     */
    public static boolean supportsDumpScroll(UiHandler handler) {
        return handler instanceof AndroidDevice && ((AndroidDevice) handler).supportsNativeNonInstrumented();
    }
}
