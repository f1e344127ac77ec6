package com.torlelin.imagestudio.model;

/**
 * XPath helpers.
 */
public class XPathUtils {

    /**
     * An XPath string literal for the text: quoted with the quote it lacks, or a concat() of parts when it has
     * both.
     */
    public static String generateConcatForXPath(String text) {
        if (!text.contains("'")) {
            return "'" + text + "'";
        }
        if (!text.contains("\"")) {
            return "\"" + text + "\"";
        }
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }

    /**
     * The XPath of an element name: "xpath=..." as given, "key=value" as //*[@key='value'], plain text as
     * //*[@text='text']; with startsWith the value need only begin the attribute.
     */
    public static String toXPath(String name, boolean startsWith) {
        if (name.toLowerCase().startsWith("xpath=")) {
            return name.substring("xpath=".length());
        }
        int i = name.indexOf('=');
        String key = i >= 0 ? name.substring(0, i) : "text";
        String value = generateConcatForXPath(i >= 0 ? name.substring(i + 1) : name);
        return startsWith ? "//*[starts-with(@" + key + "," + value + ")]" : "//*[@" + key + "=" + value + "]";
    }
}
