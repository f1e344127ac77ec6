package com.torlelin.image.format;

/**
 * The formats element images are kept in.
 */
public enum ImageFormats {
    PNG;

    public static ImageFormats defaultFormat() {
        return PNG;
    }
}
