package com.torlelin.device.capture;

import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.UiHandler;

import java.awt.image.BufferedImage;

/**
 * A screen image with the number of the frame it came from (-1 when it is not a device frame).
 */
public class ScreenCapture extends DeviceImageSource {
    private final int frame;

    public ScreenCapture(BufferedImage image, int frame, UiHandler source) {
        super(image, source);
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }
}
