package com.torlelin.image.agent.appiphone.uinative;

/**
 * Gson target for an element's color.
 */
public class IosColor {
}
