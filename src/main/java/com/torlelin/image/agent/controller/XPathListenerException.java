package com.torlelin.image.agent.controller;

/**
 * Thrown out of an element search when a dump holds the XPath of a listener.
 */
public class XPathListenerException extends RuntimeException {
    public XPathListener listener;

    @Override
    public String getMessage() {
        return "XPath listener identified: " + listener.type + ":" + listener.xpath;
    }
}
