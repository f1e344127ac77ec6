package com.torlelin.imagestudio;

/**
 * The kinds of recorder a device can have.
 */
public enum RecorderType {
    VideoCore
}
