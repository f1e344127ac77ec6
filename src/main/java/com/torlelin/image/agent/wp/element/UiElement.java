package com.torlelin.image.agent.wp.element;

/**
 * An element on a Windows Phone device.
 */
public interface UiElement {

    /**
     * Reads an attribute; some names ("set.click.offset:dx,dy") set a value instead.
     */
    String getAttribute(String name);

    void click();
}
