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
}
