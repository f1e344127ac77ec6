package com.torlelin.imagestudio.model;

/**
 * Keys of app.properties, written there under their constant names.
 */
public enum AppProperty {
    ASSERT_ELEMENT_DIMENSION,
    ELEMENT_IDLE_TIMEOUT,
    ASSERT_ELEMENT_IDLE
}
