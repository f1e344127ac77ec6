/*
 * Checks that sleep blocks for at least the requested milliseconds, and that screen sync and
 * UI-dump sync both report found on a screen that does not change.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

/**
 * Waiting: sleep, and the screen and UI-dump syncs on a still stand-in screen.
 */
public class WaitAndSyncTest extends StandInDeviceBase {

    @Test
    public void sleepAndSyncOnAStillScreen() throws Throwable {
        long start = System.currentTimeMillis();
        assertEquals(true, run("sleep 700").get("status"));
        // Measuring wall-clock time shows the command blocked for the full 700 ms instead of
        // returning at once.
        assertTrue(System.currentTimeMillis() - start >= 700);
        // The screen sync answers with both a found flag and a status, and both must be true.
        Map<?, ?> screen = run("sync 300 10 10000");
        assertEquals(true, screen.get("found"));
        assertEquals(true, screen.get("status"));
        assertEquals(true, run("syncElements 300 10000").get("found"));
    }
}
