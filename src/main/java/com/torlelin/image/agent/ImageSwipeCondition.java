package com.torlelin.image.agent;

import com.torlelin.device.dump.CodeLocation;

import java.awt.Rectangle;

/**
 * What a swipe loop waits for after each swipe.
 */
public interface ImageSwipeCondition {

    boolean matches(String zone, String element, int index, Rectangle area, CodeLocation codeLocation);
}
