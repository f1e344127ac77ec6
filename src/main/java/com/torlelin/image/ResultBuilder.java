package com.torlelin.image;

import java.awt.Point;

/**
 * Builds a found element from a point of the screen or a captured image.
 */
public class ResultBuilder {
    private final ElementPosition.Builder builder = ElementPosition.builder();

    public static ResultBuilder create() {
        return new ResultBuilder();
    }

    public ResultBuilder location(Point location) {
        builder.withLocation(location);
        return this;
    }

    public ResultBuilder width(int width) {
        builder.withWidth(width);
        return this;
    }

    public ResultBuilder height(int height) {
        builder.withHeight(height);
        return this;
    }

    /** The found element has no colour slot: nothing reads it, the colour is in the command's text. */
    public ResultBuilder color(int rgb) {
        return this;
    }

    /** The found element has no image slot: the image is kept with the captured element. */
    public ResultBuilder image(ElementImage image) {
        return this;
    }

    public ElementPosition build() {
        return builder.build();
    }
}
