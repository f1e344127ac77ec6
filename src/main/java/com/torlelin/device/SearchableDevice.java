package com.torlelin.device;

/**
 * A device with its own app search: an app is launched by searching for it.
 */
public interface SearchableDevice {

    void launchSearch(String app, boolean launch);
}
