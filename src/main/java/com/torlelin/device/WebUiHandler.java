package com.torlelin.device;

/**
 * A handler whose elements are web ones: swipes wait for the page to settle.
 */
public interface WebUiHandler {
}
