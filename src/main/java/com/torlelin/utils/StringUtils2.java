/*
 * Small string helpers for parsing a boolean with a default, substituting a default for null, and
 * testing prefixes.
 */
package com.torlelin.utils;

public class StringUtils2 {

    /**
     * "true" or "false" in any case; anything else gives the default.
     */
    public static boolean toBoolean(String value, boolean defaultValue) {
        return "true".equalsIgnoreCase(value) || (!"false".equalsIgnoreCase(value) && defaultValue);
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static boolean startsWithAny(String value, String[] prefixes) {
        for (String prefix : prefixes) {
            // A null value matches no prefix, and an empty prefix array answers false.
            if (value != null && value.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
