package com.torlelin.imagestudio.model;

/**
 * Studio options that the studio properties can turn on; each prints as its property key.
 */
public enum ModelOptions {
    MONITORING_DISABLE("monitoring.disable");

    private final String key;

    ModelOptions(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
