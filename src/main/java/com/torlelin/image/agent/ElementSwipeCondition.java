package com.torlelin.image.agent;

import com.torlelin.image.ElementPosition;

import java.awt.Rectangle;

/**
 * Met when the element is found wholly inside the area (the container being swiped), so a
 * partly scrolled-in element is swiped further.
 */
public class ElementSwipeCondition extends SwipeCondition {

    public ElementSwipeCondition(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean accepts(ElementPosition found, Rectangle area) {
        return area.contains(found.getBounds());
    }
}
