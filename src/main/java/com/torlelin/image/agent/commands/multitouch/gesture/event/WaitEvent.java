/*
 * A wait step for one finger. It has no position and stays unchanged when the gesture is located,
 * and its time is in milliseconds.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.commands.multitouch.gesture.EventType;

/**
 * The finger stays as it is for the given time.
 */
public class WaitEvent extends GestureEvent {

    private final int waitTime;

    public WaitEvent(int finger, int timeMilli) {
        super(finger, EventType.WAIT, null);
        this.waitTime = timeMilli;
    }

    public int getWaitTime() {
        return waitTime;
    }

    @Override
    public String toString() {
        return super.toString() + " for " + waitTime + "ms";
    }
}
