package com.torlelin.image.agent.commands.multitouch;

/**
 * A gesture step or perform call came before startMultiGesture.
 */
public class GestureNotStartedException extends RuntimeException {

    public GestureNotStartedException() {
        super("Gesture was not started");
    }
}
