/*
 * Answers whether the JVM runs on macOS, using Commons Lang's SystemUtils; both negating methods
 * return the same value.
 */
package com.torlelin.utils;

import org.apache.commons.lang3.SystemUtils;

public class Platform {
    public static boolean isOsx() {
        return SystemUtils.IS_OS_MAC;
    }

    public static boolean isNotOsx() {
        return !isOsx();
    }

    public static boolean isNotMacOs() {
        return !isOsx();
    }
}
