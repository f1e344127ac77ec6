/*
 * Collects touch events into one touch path per finger pointer and serializes them as a named
 * gesture. addEvent turns each event type into calls on that finger's TouchPath, creating the path
 * on first use; a click becomes a touch down followed by a touch up. getMaxOffsetForEventInMs
 * reports the latest path end, rounded up to whole seconds, in milliseconds. toJson first closes
 * every open, non-empty path and then passes the name and paths to ForJson.
 */
package com.torlelin.image.agent.commands.multitouch.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.multitouch.gesture.event.GestureEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.WaitEvent;
import com.torlelin.logging.LogFactory;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class IosGestureBuilder {

    protected final Logger _log = LogFactory.getLogger(IosGestureBuilder.class);


    private String name;

    /**
     * Keyed by pointer id. HashMap order is not guaranteed to match insertion order, so paths may
     * appear in the JSON in any order.
     */
    private final Map<Integer, TouchPath> paths = new HashMap<>();
    public static final int WAIT_TIME_FOR_CLICK = 100;

    private IosGestureBuilder() {
        // No other way to create an instance of the builder
    }

    public static IosGestureBuilder builder() {
        return new IosGestureBuilder();
    }

    /**
     * Returns the existing path when there is one, so every event for pointer 1 is appended to the
     * same TouchPath.
     */
    public TouchPath withFinger(int pointer) {
        TouchPath touchPath = paths.get(pointer);
        if (touchPath == null) {
            touchPath = TouchPath.create();
            paths.put(pointer, touchPath);
        }
        return touchPath;
    }


    public IosGestureBuilder addEvent(GestureEvent event) {
        _log.debug("iOS - add: " + event);
        TouchPath touchPath = withFinger(event.getPointer());
        // Any event type not handled below ends in the default branch, which throws.
        switch (event.getType()) {
            case TOUCH_DOWN: {
                Point position = event.getPosition();
                touchPath.addTouchDown(position.x, position.y);
                break;
            }
            case TOUCH_MOVE: {
                Point position = event.getPosition();
                touchPath.addTouchMove(position.x, position.y);
                break;
            }
            case TOUCH_UP: {
                touchPath.addTouchUp();
                break;
            }
            case CLICK: {
                Point position = event.getPosition();
                touchPath.addTouchDown(position.x, position.y);
                touchPath.addTouchUp();
                break;
            }
            case WAIT: {
                // Assumes every WAIT event is a WaitEvent; any other class causes a
                // ClassCastException.
                int time = ((WaitEvent) event).getWaitTime();
                touchPath.addWait(time);
                break;
            }
            default:
                throw new InternalException(null, "Unknown error while constructing gesture.", InternalException.UNKNOWN);
        }
        return this;
    }

    /**
     * Paths ending at 1.2 s and 0.4 s round up to 2 and 1; the maximum, 2, gives 2000 ms. The
     * result is a multiple of 1000, and an empty builder throws.
     */
    public int getMaxOffsetForEventInMs() {
        return paths.values().stream().
                map(TouchPath::getLastStepTimeInSec).
                map(Math::ceil).
                map(Double::intValue).
                max(Integer::compare).
                orElseThrow(() -> new InternalException(null, "No gesture events present.", InternalException.UNKNOWN)) * 1000;
    }

    /**
     * Modifies the stored paths by appending touch ups, so the change remains after this call.
     * Empty paths are left untouched.
     */
    public String toJson() {
        // Add touch up in cases where it is missing
        paths.values().stream().
                filter(p -> !p.isPathTerminated()).
                filter(p -> p.getPathSize() > 0).
                forEach(p -> {
                    _log.debug("Added a missing touch up to path.");
                    p.addTouchUp();
                });
        // The name stays null if setName was never called.
        return new ForJson(name, new ArrayList<>(paths.values())).toJson();
    }

    public IosGestureBuilder setName(String s) {
        name = s;
        return this;
    }
}
