/*
 * A gesture step at a fixed screen point, so locating it leaves it unchanged.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.commands.multitouch.gesture.EventType;

import java.awt.Point;

public class CoordinateEvent extends GestureEvent {

    public CoordinateEvent(int x, int y, int finger, EventType type) {
        super(finger, type, new Point(x, y));
    }
}
