/*
 * Checks loops that press one element, or send text, until another element is found, and how they
 * end when the element to press is missing or the time runs out.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

/**
 * Element loops: press (or send text) until an element shows. On the stand-in a tap focuses the button under it and
 * typed text goes to the focused field.
 */
public class ElementLoopsTest extends StandInDeviceBase {

    @Test
    public void pressAndSendUntilFound() throws Throwable {
        Map<?, ?> pressed = run("pressWhileNotFound NATIVE \"xpath=//*[@text='Next']\" \"xpath=//*[@resource-id='next' and @focused='true']\" 30000 100");
        assertEquals(true, pressed.get("status"));
        // The press shows as a zero-length swipe at 290,560 in device.json.
        assertTrue(state("device.json").contains("[\"swipe\",\"290\",\"560\",\"290\",\"560\",\"100\"]"));
        // Focuses the edit field so the sent text goes into it.
        run("click NATIVE \"xpath=//*[@resource-id='edit']\" 0 1");
        Map<?, ?> sent = run("sendWhileNotFound ab NATIVE \"xpath=//*[@text='ababab']\" 30000 100");
        assertEquals(true, sent.get("status"));
        assertEquals(true, sent.get("found"));
        // Text is appended on each round, so ab is sent three times before ababab appears.
        assertTrue(state("ui.xml").contains("text=\"ababab\""));
    }

    @Test
    public void loopsEndWhenThePressedElementIsMissingOrTimeIsUp() throws Throwable {
        // This form takes a number after each query; the press target does not exist, so the loop
        // fails with the not-identified message.
        Map<?, ?> missing = run("pressWhileNotFound NATIVE \"xpath=//*[@text='Back']\" 0 \"xpath=//*[@text='Done']\" 0 30000 100");
        assertEquals(false, missing.get("status"));
        assertEquals("Element was not identified: 'xpath=//*[@text='Back']'", missing.get("errorMessage"));
        // A limit of 1 ends the loop with the timeout message.
        Map<?, ?> timeout = run("sendWhileNotFound x NATIVE \"xpath=//*[@text='Done']\" 0 1 100");
        assertEquals(false, timeout.get("status"));
        assertEquals("Timeout while waiting for element: 'xpath=//*[@text='Done']", timeout.get("errorMessage"));
    }
}
