package com.torlelin.device.wp.messages;

/**
 * The Windows Phone agent's reply to a method list request (Gson).
 */
public class WPGetMethodsMsg {
    private boolean error;
    private WPMethodMsg[] methods;

    public boolean isError() {
        return error;
    }

    public WPMethodMsg[] getMethods() {
        return methods;
    }
}
