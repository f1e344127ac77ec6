package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.commands.multitouch.gesture.EventType;

/**
 * An event with no position: the finger is lifted where it is.
 */
public class FingerEvent extends GestureEvent {

    public FingerEvent(int finger, EventType type) {
        super(finger, type, null);
    }
}
