/*
 * Locates like an element step, then moves the found center by a fixed offset.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.commands.multitouch.gesture.EventType;

import java.awt.Point;

/**
 * An event at an offset from an element's center.
 */
public class ElementOffsetEvent extends ElementEvent {

    private final int offsetX;
    private final int offsetY;

    public ElementOffsetEvent(String zone, String element, int index, int offsetX, int offsetY, int finger, EventType type) {
        super(zone, element, index, finger, type);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected Point position(Point center) {
        // Example: a center of (100, 200) with offset (-10, 5) gives (90, 205).
        return new Point(center.x + offsetX, center.y + offsetY);
    }
}
