package com.torlelin.core.validation;

import org.apache.log4j.Logger;

public class Checks {

    /**
     * Logs the message and throws a NullPointerException with it when the value is null.
     */
    public static void requireNonNull(Object value, String message, Logger log) {
        if (value == null) {
            log.error(message);
            throw new NullPointerException(message);
        }
    }
}
