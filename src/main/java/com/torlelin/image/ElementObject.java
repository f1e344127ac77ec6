package com.torlelin.image;

/**
 * One object of an element: its image.
 */
public class ElementObject {
    private final ElementImage imageData;

    public ElementObject(ElementImage imageData) {
        this.imageData = imageData;
    }

    public ElementImage getImageData() {
        return imageData;
    }
}
