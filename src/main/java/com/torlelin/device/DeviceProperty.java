package com.torlelin.device;

/**
 * The device properties the Controller reads and sets, by their keys.
 */
public enum DeviceProperty {
    CHROME_LOAD_TIMEOUT("chrome.load.timeout"),
    IMAGE_RATE_IOS("image.rate.ios"),
    IMAGE_RATE_OTHER("image.rate"),
    WINDOW_SIZE("window.size");

    private final String key;

    DeviceProperty(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The property's value on the device as a number, or -1 when it is not set.
     */
    public int readAsIntProperty(DeviceInfo deviceInfo) {
        String value = deviceInfo.getProperties().getProperty(key);
        return value == null ? -1 : Integer.parseInt(value.trim());
    }
}
