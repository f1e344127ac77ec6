package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.commands.multitouch.gesture.EventType;
import com.torlelin.image.agent.commands.multitouch.gesture.MultiGesture;

import java.awt.Point;

/**
 * One step of a multi-touch gesture: a finger (pointer), what it does and where, on the screen.
 */
public class GestureEvent {

    private final int pointer;
    private final EventType type;
    private final Point position;

    public GestureEvent(int pointer, EventType type, Point position) {
        this.pointer = pointer;
        this.type = type;
        this.position = position;
    }

    public int getPointer() {
        return pointer;
    }

    public EventType getType() {
        return type;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * The event with its screen position; only events given by element have to look it up.
     */
    public GestureEvent locate(MultiGesture.ElementLocator locator) {
        return this;
    }

    @Override
    public String toString() {
        return type + " finger " + pointer + (position != null ? " at " + position.x + "," + position.y : "");
    }
}
