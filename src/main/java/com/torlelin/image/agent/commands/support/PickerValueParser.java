package com.torlelin.image.agent.commands.support;

/**
 * Reads a picker value "property=value" (split at the first '='); a bare value is a text.
 */
public class PickerValueParser {

    public static String[] parse(String value) {
        int index = value.indexOf('=');
        if (index < 0) {
            return new String[]{"text", value};
        }
        return new String[]{value.substring(0, index), value.substring(index + 1)};
    }
}
