package com.torlelin.device.capture;

import com.torlelin.image.UiHandler;

import java.awt.image.BufferedImage;

/**
 * A frame captured from a device, as handed to capture listeners.
 */
public class CapturedImage extends ScreenCapture {

    public CapturedImage(BufferedImage image, int frame, UiHandler source) {
        super(image, frame, source);
    }
}
