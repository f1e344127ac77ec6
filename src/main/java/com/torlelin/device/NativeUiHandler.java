package com.torlelin.device;

/**
 * A handler whose elements are native ones: after a swipe the element is searched again.
 */
public interface NativeUiHandler {
}
