package com.torlelin.device;

/**
 * The device shows no web view that can be inspected, so web elements can't be read or acted on.
 */
public class NoWebInspectorDetected extends RuntimeException {

    public NoWebInspectorDetected(String message) {
        super(message);
    }
}
