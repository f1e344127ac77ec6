package com.torlelin.image.layoutTest;

/**
 * An element of a layout: its name and its index among the elements of that name in its zone.
 */
public class LayoutElement {
    public String id;
    public int index;

    public LayoutElement(String id, int index) {
        this.id = id;
        this.index = index;
    }

    @Override
    public String toString() {
        return id + "[" + index + "]";
    }
}
