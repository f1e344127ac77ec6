/*
 * Android location providers, each paired with the provider name the platform uses.
 */
package com.torlelin.device.android;

/**
 * An Android location provider.
 */
public enum LocationService {
    GPS("gps"), NETWORK("network");

    private final String provider;

    LocationService(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}
