package com.torlelin.device.capture;

import com.torlelin.image.UiHandler;

import java.awt.image.BufferedImage;

/**
 * A screen image read from a file or URL rather than from a device.
 */
public class ImageScreenCapture extends ScreenCapture {
    private final String path;

    public ImageScreenCapture(BufferedImage image, int frame, UiHandler source, String path) {
        super(image, frame, source);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
