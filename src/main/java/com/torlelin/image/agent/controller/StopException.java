/*
 * Signals a user-requested stop, carrying the STOP_BY_USER code and no cause.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.image.agent.InternalException;

public class StopException extends InternalException {

    public StopException() {
        super(null, "Stop by the user", STOP_BY_USER);
    }
}
