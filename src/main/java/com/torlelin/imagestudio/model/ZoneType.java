package com.torlelin.imagestudio.model;

/**
 * The zones whose elements are found in a dump: the native one and the web one.
 */
public enum ZoneType {
    NATIVE, WEB;

    /** Whether the zone name (any case) is this zone. */
    public boolean is(String zone) {
        return name().equalsIgnoreCase(zone);
    }
}
