/*
 * An element step has no position until locate asks the locator for the element's center. It then
 * returns a plain GestureEvent with that point, and subclasses can shift the point by overriding
 * position.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.commands.multitouch.gesture.EventType;
import com.torlelin.image.agent.commands.multitouch.gesture.MultiGesture;

import java.awt.Point;

/**
 * An event on an element, whose position is looked up when the gesture is built.
 */
public class ElementEvent extends GestureEvent {

    private final String zone;
    private final String element;
    private final int index;

    public ElementEvent(String zone, String element, int index, int finger, EventType type) {
        super(finger, type, null);
        this.zone = zone;
        this.element = element;
        this.index = index;
    }

    @Override
    public GestureEvent locate(MultiGesture.ElementLocator locator) {
        // The result carries its point, so locating it again returns it unchanged.
        return new GestureEvent(getPointer(), getType(), position(locator.locate(zone, element, index)));
    }

    protected Point position(Point center) {
        return center;
    }

    @Override
    public String toString() {
        return super.toString() + " on " + zone + ":" + element + "[" + index + "]";
    }
}
