package com.torlelin.image;

/**
 * How a web element is scrolled into view: when it needs scrolling, or even when it is reported off screen.
 */
public enum VisibilityMode {
    MAKE_VISIBLE, FORCE_MAKE_VISIBLE
}
