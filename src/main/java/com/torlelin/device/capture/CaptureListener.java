package com.torlelin.device.capture;

/**
 * Told of each frame captured from a device.
 */
public interface CaptureListener {
    void onCapture(CapturedImage image);
}
