package com.torlelin.image.agent;

import com.torlelin.device.dump.CodeLocation;
import com.torlelin.image.ElementPosition;

import java.awt.Rectangle;

/**
 * Met when the element is found in the area now, without waiting; the found element becomes the
 * command's found element.
 */
public class SwipeCondition implements ImageSwipeCondition {

    protected final Controller controller;

    public SwipeCondition(Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean matches(String zone, String element, int index, Rectangle area, CodeLocation codeLocation) {
        ElementPosition found = controller.waitForElementInt(zone, element, index, 0, area,
                controller.checkZoneAndElement(zone, element), 0, controller.getTextColor(), null, codeLocation);
        if (found == null || !accepts(found, area)) {
            return false;
        }
        controller.getSt().setFoundElement(found);
        return true;
    }

    protected boolean accepts(ElementPosition found, Rectangle area) {
        return true;
    }
}
