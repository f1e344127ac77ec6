/*
 * Hands out the log4j logger that is named after a given class.
 */
package com.torlelin.logging;

import org.apache.log4j.Logger;

public class LogFactory {
    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz);
    }
}
