package com.torlelin.image.agent.commands.multitouch.gesture;

import com.torlelin.image.agent.commands.multitouch.gesture.event.CoordinateEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.FingerEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.GestureEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.WaitEvent;
import com.torlelin.ui.element.FiniteLine;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * A named multi-touch gesture: the events of all fingers in the order they were added.
 */
public class MultiGesture {

    /** A swipe moves its finger once per this many milliseconds. */
    private static final int SWIPE_STEP_MS = 50;

    /**
     * Finds the center of an element on the screen.
     */
    public interface ElementLocator {
        Point locate(String zone, String element, int index);
    }

    private final String name;
    private final List<GestureEvent> events = new ArrayList<>();

    public MultiGesture(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addEvent(GestureEvent event) {
        events.add(event);
    }

    /**
     * A touch down at the line's start, moves along it spread over timeMilli, and a touch up at
     * its end.
     */
    public void addSwipe(int timeMilli, int finger, FiniteLine line) {
        Point start = line.getStart();
        Point end = line.getEnd();
        addEvent(new CoordinateEvent(start.x, start.y, finger, EventType.TOUCH_DOWN));
        int steps = Math.max(1, timeMilli / SWIPE_STEP_MS);
        for (int i = 1; i <= steps; i++) {
            int wait = i * timeMilli / steps - (i - 1) * timeMilli / steps;
            if (wait > 0) {
                addEvent(new WaitEvent(finger, wait));
            }
            addEvent(new CoordinateEvent(start.x + (end.x - start.x) * i / steps,
                    start.y + (end.y - start.y) * i / steps, finger, EventType.TOUCH_MOVE));
        }
        addEvent(new FingerEvent(finger, EventType.TOUCH_UP));
    }

    /**
     * The events with every element looked up to its screen position. A locator that throws
     * aborts the build.
     */
    public List<GestureEvent> buildGestures(ElementLocator locator) {
        List<GestureEvent> gestures = new ArrayList<>();
        for (GestureEvent event : events) {
            gestures.add(event.locate(locator));
        }
        return gestures;
    }
}
