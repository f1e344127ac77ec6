/*
 * Parses element method lists from JSON and checks their readable signatures and the call scripts
 * each platform gets. Every parameter type maps to a fixed default argument, and the mapping
 * differs by platform.
 */
package com.torlelin.nativeuiapi;

import static org.junit.Assert.*;

import com.torlelin.device.DevicePlatform;

import org.junit.Test;

public class UiElementMethodTest {

    @Test
    public void methodListGivesCallScriptsForAndroidAndIos() {
        // In this JSON, "mn" holds the method name, "r" the return type and "p" the parameter
        // types. The second method has no "r" and no "p".
        UiElementMethod[] methods = UiElementMethod.initFromJSon(
                "[{\"mn\":\"setText\",\"r\":\"java.lang.String\",\"p\":[\"int\",\"double\",\"char\",\"boolean\",\"java.lang.Integer\"]},"
                        + "{\"mn\":\"tap\"}]");
        UiElementMethod m = methods[0];
        // Package prefixes are dropped from the return and parameter types.
        assertEquals("String setText(int, double, char, boolean, Integer)", m.toString());
        // On Android the defaults are 0, 0.0, 'a', true and null for int, double, char, boolean
        // and Integer.
        assertEquals("view.setText(0, 0.0, 'a', true, null);", m.getCallScript(DevicePlatform.ANDROID));
        // With no return type the method shows as void, and with no parameters it has empty
        // parentheses.
        assertEquals("void tap()", methods[1].toString());

        m.setP(new String[] {"unsigned int", "float", "char", "id", "bool", "CGRect"});
        // On iOS the defaults are quoted strings: "0" for unsigned int, "0.0" for float, "true"
        // for char and bool, "string" for id. CGRect gets null.
        assertEquals("invokeMethod:'{\"selector\":\"setText\",\"arguments\":[\"0\", \"0.0\", \"true\", \"string\", \"true\", null]}'",
                m.getCallScript(DevicePlatform.IOS_APP));
        // A platform with no script format gets an empty string.
        assertEquals("", m.getCallScript(DevicePlatform.BB));
    }

    @Test
    public void windowsPhoneMethodsAreParsedFromTheirPrototypes() {
        UiElementMethod[] methods = UiElementMethod.initFromJSonWP("{\"error\":false,\"methods\":["
                + "{\"prototype\":\"String GetText(Int32 index, Boolean flag, Char c, Double d, Object o)\"},"
                + "{\"prototype\":\"Void Clear()\"}]}");
        assertEquals(2, methods.length);
        // Parameter names in the prototype are dropped from the displayed signature.
        assertEquals("String GetText(Int32, Boolean, Char, Double, Object)", methods[0].toString());
        assertEquals("{\"name\":\"String GetText(Int32 index, Boolean flag, Char c, Double d, Object o)\","
                + "\"arguments\":[\"0\", \"true\", 'a', \"0.0\", null]}", methods[0].getCallScript(DevicePlatform.WP8));
        assertEquals("{\"name\":\"Void Clear()\",\"arguments\":[]}", methods[1].getCallScript(DevicePlatform.WP8));

        // A reply with "error" set to true yields an empty array, not null.
        assertEquals(0, UiElementMethod.initFromJSonWP("{\"error\":true}").length);
    }
}
