/*
 * Holds the property names a caller asks for and tells whether a given key is among them, ignoring
 * case.
 */
package com.torlelin.device.dump;

import java.util.Arrays;
import java.util.List;

/**
 * The property names asked of a dump node, matched case-insensitively.
 */
public class PropertyRequest {

    private final List<String> names;

    private PropertyRequest(List<String> names) {
        this.names = names;
    }

    public static PropertyRequest of(String... names) {
        return new PropertyRequest(Arrays.asList(names));
    }

    public boolean includes(String name) {
        // Any single match passes; a request built with no names includes nothing.
        return names.stream().anyMatch(name::equalsIgnoreCase);
    }
}
