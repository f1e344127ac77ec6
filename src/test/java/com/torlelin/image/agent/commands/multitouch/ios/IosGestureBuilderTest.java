/*
 * Builds a two-finger gesture from coordinate, element-offset and wait events and turns it into
 * GestureEvents with an element resolver. It feeds them to IosGestureBuilder and checks the JSON:
 * one path per finger, times in seconds, and a touchUp added where a path lacks one.
 */
package com.torlelin.image.agent.commands.multitouch.ios;

import com.torlelin.image.agent.commands.multitouch.gesture.EventType;
import com.torlelin.image.agent.commands.multitouch.gesture.MultiGesture;
import com.torlelin.image.agent.commands.multitouch.gesture.event.CoordinateEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.ElementOffsetEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.GestureEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.WaitEvent;
import org.junit.Test;

import java.awt.Point;

import static org.junit.Assert.assertEquals;

public class IosGestureBuilderTest {

    @Test
    public void builtGestureBecomesOnePathPerFingerWithMissingTouchUpAdded() {
        MultiGesture gesture = new MultiGesture("pinch");
        gesture.addEvent(new CoordinateEvent(10, 20, 0, EventType.TOUCH_DOWN));
        // The lambda below resolves the element to (100,200), and the shift (5,-5) gives
        // (105,195). The click becomes a touchDown and touchUp on its own path, both at time 0.0.
        gesture.addEvent(new ElementOffsetEvent("NATIVE", "text=OK", 0, 5, -5, 1, EventType.CLICK));
        // The 1500 ms wait pushes the following move to time 1.5 in the JSON.
        gesture.addEvent(new WaitEvent(0, 1500));
        gesture.addEvent(new CoordinateEvent(30, 40, 0, EventType.TOUCH_MOVE));

        IosGestureBuilder builder = IosGestureBuilder.builder().setName(gesture.getName());
        for (GestureEvent event : gesture.buildGestures((zone, element, index) -> new Point(100, 200))) {
            builder.addEvent(event);
        }

        // The builder reports 2000 ms as its largest event offset.
        assertEquals(2000, builder.getMaxOffsetForEventInMs());
        // The first path had no touchUp, so one is appended at the time of its last event, 1.5,
        // with no coordinates.
        assertEquals("{\"name\":\"pinch\",\"paths\":["
                + "[{\"action\":\"touchDown\",\"x\":10,\"y\":20,\"time\":0.0},{\"action\":\"touchMove\",\"x\":30,\"y\":40,\"time\":1.5},"
                + "{\"action\":\"touchUp\",\"time\":1.5}],"
                + "[{\"action\":\"touchDown\",\"x\":105,\"y\":195,\"time\":0.0},{\"action\":\"touchUp\",\"time\":0.0}]]}",
                builder.toJson());
    }
}
