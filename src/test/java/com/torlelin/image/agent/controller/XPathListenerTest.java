/*
 * Registers an XPath listener and shows that an element search ends with an error naming the
 * listener when its XPath matches the screen. Removing the listener, by its "NATIVE:" key or by
 * the bare XPath, lets the same click go through.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

/**
 * XPath listeners: an element search that meets a listener's XPath on the screen ends with it.
 */
public class XPathListenerTest extends StandInDeviceBase {

    @Test
    public void listenerHitEndsTheSearchUntilRemoved() throws Throwable {
        run("addXPathListener NATIVE \"xpath=//*[@text='Next']\"");
        // 'Next' is on screen, so the listener matches before the 'edit' element is clicked.
        Map<?, ?> hit = run("click NATIVE \"xpath=//*[@resource-id='edit']\" 0 1");
        assertEquals(false, hit.get("status"));
        assertTrue(String.valueOf(hit.get("errorMessage")).endsWith("XPath listener identified: NATIVE:xpath=//*[@text='Next']"));
        // The device's input list is still empty, so the failed click sent nothing.
        assertTrue(state("device.json").contains("\"input\":[]"));
        run("removeXPathListener \"NATIVE:xpath=//*[@text='Next']\"");
        assertEquals(true, run("click NATIVE \"xpath=//*[@resource-id='edit']\" 0 1").get("status"));
        // Once the listener is gone, the click reaches the device as a swipe starting at 290,760.
        assertTrue(state("device.json").contains("\"input\":[[\"swipe\",\"290\",\"760\""));
    }

    @Test
    public void listenerIsRemovedByItsXPath() throws Throwable {
        run("addXPathListener NATIVE \"xpath=//*[@text='Next']\"");
        // Giving the XPath without the "NATIVE:" prefix also removes the listener, as the
        // successful click on the next line shows.
        run("removeXPathListener \"xpath=//*[@text='Next']\"");
        assertEquals(true, run("click NATIVE \"xpath=//*[@resource-id='edit']\" 0 1").get("status"));
    }
}
