package com.torlelin.image.agent.bb.uinative;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;

/**
 * A field of the device's UI tree (Gson). Fields holds the child fields; scroll is the scroll position of a
 * container, by which the origins of its children are shifted on screen.
 */
public class BBField {
    Point origin;
    Dimension size;
    String text;
    String label;
    String clazz;
    List<String> options;
    Point scroll;
    List<BBField> Fields;

    /**
     * Shifts this field and its children by the scroll of their containers, (x, y) being that of this
     * field's containers.
     */
    public void poplateScroll(int x, int y) {
        if (origin != null) {
            origin.translate(-x, -y);
        }
        if (Fields != null) {
            for (BBField f : Fields) {
                f.poplateScroll(x + (scroll == null ? 0 : scroll.x), y + (scroll == null ? 0 : scroll.y));
            }
        }
    }
}
