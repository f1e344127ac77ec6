package com.torlelin.imagestudio.model;

/**
 * Studio features that the studio properties can turn off; each prints as its property key.
 */
public enum StudioFeature {
    CAPTURE_DEVICE_SCREEN("capture.device.screen");

    private final String key;

    StudioFeature(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
