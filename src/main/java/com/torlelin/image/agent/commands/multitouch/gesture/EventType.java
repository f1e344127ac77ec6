/*
 * The kinds of gesture steps: the finger touches, a click and a wait.
 */
package com.torlelin.image.agent.commands.multitouch.gesture;

public enum EventType {
    TOUCH_DOWN, TOUCH_MOVE, TOUCH_UP, CLICK, WAIT
}
