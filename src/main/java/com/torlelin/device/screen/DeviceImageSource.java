package com.torlelin.device.screen;

import com.torlelin.image.UiHandler;

import java.awt.image.BufferedImage;

/**
 * One screen image of a device, with the handler it was taken from.
 */
public class DeviceImageSource {
    private final BufferedImage image;
    private final UiHandler source;

    public DeviceImageSource(BufferedImage image, UiHandler source) {
        this.image = image;
        this.source = source;
    }

    public BufferedImage getImage() {
        return image;
    }

    public UiHandler getSource() {
        return source;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
