package com.torlelin.image.agent;

/**
 * How an image is saved: at its own size, or scaled to the report image width.
 */
public enum ImageSaveOptions {
    ORIGINAL, REPORT_WIDTH
}
