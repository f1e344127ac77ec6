/*
 * Keeps a captured element's image with its format, quality, width and height, each set through
 * its own setter; release flushes the image and drops the reference.
 */
package com.torlelin.image;

import com.torlelin.image.format.ImageFormats;

import java.awt.image.BufferedImage;

/**
 * The image of a captured element.
 */
public class ElementImage {
    private BufferedImage image;
    private ImageFormats format;
    private int quality;
    private int width;
    private int height;

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public void setFormat(ImageFormats format) {
        this.format = format;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Frees the image's pixels.
     */
    public void release() {
        if (image != null) {
            image.flush();
            // With the field nulled, a second release skips the flush, and this object no longer
            // keeps the image reachable.
            image = null;
        }
    }
}
