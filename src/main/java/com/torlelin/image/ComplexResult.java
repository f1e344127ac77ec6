package com.torlelin.image;

/**
 * How many matches each identification of a complex element found; -1 where the element has no
 * such identification.
 */
public class ComplexResult {
    public int imageCount = -1;
    public int nativeCount = -1;
    public int ocrCount = -1;
    public int webCount = -1;
}
