/*
 * Runs the count on its own thread. A caller starts it, waits for it to finish, then reads
 * getCount. Reading earlier can give a count from a retry still under way. The count field is
 * volatile, so a reader sees the latest stored value.
 */
package com.torlelin.image.agent.appium;

import com.torlelin.image.agent.Controller;
import com.torlelin.logging.LogFactory;
import com.torlelin.utils.ThreadUtils;
import org.apache.log4j.Logger;

import java.awt.Rectangle;

/**
 * Counts the elements a locator selects in a zone, again every half second until some are there
 * or the timeout passes; a count that fails counts none.
 */
public class ElementCountThread extends Thread {

    private static final Logger log = LogFactory.getLogger(ElementCountThread.class);

    private final Controller controller;
    private final String zone;
    private final String locator;
    private final Rectangle window;
    private final int timeoutMs;
    private volatile int count;

    public ElementCountThread(Controller controller, String zone, String locator, Rectangle window, int timeoutMs) {
        this.controller = controller;
        this.zone = zone;
        this.locator = locator;
        this.window = window;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void run() {
        // The deadline is fixed before the first count; with timeoutMs 0 the count is made once
        // and never retried.
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while ((count = controller.getElementCountInt(zone, locator, window)) <= 0
                    && System.currentTimeMillis() < end) {
                ThreadUtils.sleep(500);
            }
        } catch (Throwable t) {
            log.warn("Failed to count " + locator + " in zone " + zone, t);
            count = 0;
        }
    }

    public int getCount() {
        // Clamps a negative result of getElementCountInt to 0.
        return Math.max(count, 0);
    }
}
