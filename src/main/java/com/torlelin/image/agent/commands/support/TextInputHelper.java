package com.torlelin.image.agent.commands.support;

import com.torlelin.device.dump.DumpNode;

import java.util.regex.Pattern;

/**
 * Tells the dump nodes that take typed text (edit fields) by their class.
 */
public class TextInputHelper {

    private static final Pattern TEXT_INPUT = Pattern.compile(".*(EditText|TextField|SearchField)$|^(XCUIElementType|UIA)TextView$");

    public static boolean supportsTextInput(DumpNode node) {
        String type = node.getPropertyValue("class");
        return TEXT_INPUT.matcher(type != null ? type : node.getName()).matches();
    }
}
