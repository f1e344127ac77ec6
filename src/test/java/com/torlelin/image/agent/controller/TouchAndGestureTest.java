/*
 * Drives tap, long press, single-finger touch, force touch, multi-finger gestures, drags, flicks
 * and swipes as text commands through run(), then checks what reached the device. input() returns
 * every recorded input as a JSON array string, and each test compares it as a whole. The OK
 * element's centre is 120,250 and Cancel's is 340,250, as the expected events show. ui() returns
 * the UI dump, so a test can check focus or whether an element moved away from its earlier bounds.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Click and touch, multi-touch gestures, drag, swipe, flick and swipe-until-found: through the start's proxy on
 * the stand-in device.
 */
public class TouchAndGestureTest extends ElementScreen {
    /**
     * The XPath locator sits inside double quotes so that the command line passes it as one
     * argument.
     */
    private static final String OK = "\"xpath=//*[@text='OK']\"";
    private static final String CANCEL = "\"xpath=//*[@text='Cancel']\"";

    @Test
    public void clicksAndTouches() throws Throwable {
        // A coordinate click is recorded as a zero-length swipe at 100,150 that lasts the given
        // 300 ms.
        run("clickCoordinate 100 150 300");
        // The press at 100,150 focused the name field.
        assertTrue(ui().contains("resource-id=\"name\" content-desc=\"\" focusable=\"true\" focused=\"true\""));
        // The long press becomes a swipe that starts and ends at OK's centre and lasts 2000 ms.
        run("longClick NATIVE " + OK + " 0 1 0 0");
        run("touchDown NATIVE " + OK + " 0");
        // touchMove goes to Cancel's centre, 340,250, and the next line's touchUp, which names no
        // element, lifts at that last point.
        run("touchMove NATIVE " + CANCEL + " 0");
        run("touchUp");
        // The force touch is expected as a swipe from 120,250 to 130,270, which is the 10 and 20
        // offsets added to the centre, over 800 ms, the sum of the 500 and 300 arguments.
        assertEquals(true, run("forceTouch NATIVE " + OK + " 0 500 50 10 20 300").get("status"));
        assertEquals("[[\"swipe\",\"100\",\"150\",\"100\",\"150\",\"300\"],[\"swipe\",\"120\",\"250\",\"120\",\"250\",\"2000\"],"
                + "[\"motionevent\",\"DOWN\",\"120\",\"250\"],[\"motionevent\",\"MOVE\",\"340\",\"250\"],[\"motionevent\",\"UP\",\"340\",\"250\"],"
                + "[\"swipe\",\"120\",\"250\",\"130\",\"270\",\"800\"]]", input());
    }

    @Test
    public void multiTouchGestureRunsWhenPerformed() throws Throwable {
        // multiTouchDown fails with status false until startMultiGesture has opened a gesture.
        assertEquals(false, run("multiTouchDown NATIVE " + OK + " 0 0").get("status"));
        run("startMultiGesture pinch");
        run("multiTouchDown NATIVE " + OK + " 0 0");
        run("multiTouchDown NATIVE " + CANCEL + " 0 1");
        run("multiTouchUp 0");
        run("multiTouchUp 1");
        // While a gesture is open, downs and ups are only collected, so nothing has reached the
        // device yet.
        assertEquals("[]", input());
        assertEquals(true, run("performMultiGesture").get("status"));
        // performMultiGesture replays the steps in call order, and each finger lifts where it went
        // down: finger 0 at OK, finger 1 at Cancel.
        assertEquals("[[\"motionevent\",\"DOWN\",\"120\",\"250\"],[\"motionevent\",\"DOWN\",\"340\",\"250\"],"
                + "[\"motionevent\",\"UP\",\"120\",\"250\"],[\"motionevent\",\"UP\",\"340\",\"250\"]]", input());
    }

    @Test
    public void dragsSwipesAndFlicks() throws Throwable {
        run("drag NATIVE " + OK + " 0 50 60");
        run("dragCoordinates 10 20 30 40");
        run("flick Up 100");
        // The drag adds its 50,60 offset to OK's centre and takes 2000 ms, while dragCoordinates
        // passes its points through with 100 ms. The flick Up is expected as a 50 ms swipe from
        // 240,100 to 240,790.
        assertEquals("[[\"draganddrop\",\"120\",\"250\",\"170\",\"310\",\"2000\"],"
                + "[\"draganddrop\",\"10\",\"20\",\"30\",\"40\",\"100\"],[\"swipe\",\"240\",\"100\",\"240\",\"790\",\"50\"]]", input());
        // The screen is swiped until the picker's last value shows (the swipes start in the picker).
        assertEquals("Found: true", run("swipeWhileNotFound Down 200 NATIVE \"xpath=//*[@text='07']\" 100 5 false").get("text"));
        // The '07' element no longer starts at its earlier bounds of 240,1100, so the swipes
        // really moved the picker.
        assertFalse(ui().contains("text=\"07\" resource-id=\"\" content-desc=\"\" focusable=\"true\" focused=\"false\" scrollable=\"false\" bounds=\"[240,1100]"));
        // The swipe runs inside the element at index 0 of the list, and Item 0 then leaves its
        // bounds starting at 0,400.
        assertEquals(true, run("elementSwipe NATIVE \"xpath=//*[@resource-id='list']\" 0 Down 100 300").get("status"));
        assertFalse(ui().contains("text=\"Item 0\" resource-id=\"\" content-desc=\"\" focusable=\"true\" focused=\"false\" scrollable=\"false\" bounds=\"[0,400]"));
    }
}
