/*
 * Names the command methods that belong to a multi-touch gesture, from startMultiGesture to
 * performMultiGesture, so callers can tell them apart by their name alone.
 */
package com.torlelin.image.agent.commands.multitouch.gesture;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The commands that may run between starting and performing a multi-touch gesture.
 */
public class MultiTouchGesture {

    private static final Set<String> GESTURE_METHODS = new HashSet<>(Arrays.asList(
            "startMultiGesture", "performMultiGesture", "multiTouchDown", "multiTouchDownCoordinate",
            "multiTouchMove", "multiTouchMoveCoordinate", "multiTouchUp", "multiClick", "multiClickOffset",
            "multiClickCoordinate", "multiSwipe", "multiWait"));

    /**
     * The match is exact and case-sensitive, and a null name gives false.
     */
    public static boolean isGestureMethod(String commandName) {
        return GESTURE_METHODS.contains(commandName);
    }
}
