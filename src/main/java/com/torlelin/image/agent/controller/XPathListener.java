package com.torlelin.image.agent.controller;

/**
 * An XPath a client listens for in the dumps of a zone type (NATIVE or WEB).
 */
public class XPathListener {
    public String xpath;
    public String type;
}
