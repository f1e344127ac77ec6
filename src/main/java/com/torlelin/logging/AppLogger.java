package com.torlelin.logging;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * A log4j logger whose debug message is built only when debug is on.
 */
public class AppLogger {
    private final Logger logger;

    private AppLogger(Logger logger) {
        this.logger = logger;
    }

    public static AppLogger getLogger(Class<?> clazz) {
        return new AppLogger(LogFactory.getLogger(clazz));
    }

    public void d(Supplier<String> message) {
        if (logger.isDebugEnabled()) {
            logger.debug(message.get());
        }
    }
}
