/*
 * Looks up user messages in a resource bundle loaded once, when the class is initialised; a
 * missing key comes back wrapped in exclamation marks.
 */
package com.torlelin.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user messages, from com/torlelin/utils/messages.properties.
 */
public class Messages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.torlelin.utils.messages");

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // For example, a missing key "a.b" answers "!a.b!" instead of throwing.
            return '!' + key + '!';
        }
    }
}
