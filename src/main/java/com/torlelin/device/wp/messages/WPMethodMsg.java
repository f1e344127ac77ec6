package com.torlelin.device.wp.messages;

/**
 * One method of a Windows Phone UI element, as its agent sends it (Gson).
 */
public class WPMethodMsg {
    private String prototype;

    public String getPrototype() {
        return prototype;
    }
}
