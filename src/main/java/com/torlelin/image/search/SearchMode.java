package com.torlelin.image.search;

/**
 * How an element counts as visible: the legacy mode, or by its centre being on screen.
 */
public enum SearchMode {
    LEGACY_MODE, CENTER;

    /** The mode of a name (any case); an unknown name throws. */
    public static SearchMode getLevel(String name) {
        return valueOf(name.toUpperCase());
    }
}
