package com.torlelin.image.agent;

import com.torlelin.image.ElementType;

/**
 * An element name as a click command gives it: an "nclick:" prefix on a web element asks for a native click at
 * the element's place (links included); a long click on a web element is native too.
 */
public class ElementNameEx {

    private static final String NATIVE_CLICK = "nclick:";

    private final Controller controller;
    private String elementName;
    private boolean forceNative;
    private boolean innerWeb;

    public ElementNameEx(Controller controller, String elementName) {
        this.controller = controller;
        this.elementName = elementName;
    }

    /** Reads the name for a click of clickTime ms on an element of the type. */
    public ElementNameEx resolve(int clickTime, ElementType type) {
        if (type == ElementType.WEB && elementName != null && elementName.toLowerCase().startsWith(NATIVE_CLICK)) {
            elementName = elementName.substring(NATIVE_CLICK.length());
            innerWeb = true;
            forceNative = true;
        }
        if (type == ElementType.WEB && clickTime == 2000) {
            forceNative = true;
        }
        return this;
    }

    public boolean isForceNative() {
        return forceNative;
    }

    public boolean isInnerWeb() {
        return innerWeb;
    }

    public String getElementName() {
        return elementName;
    }
}
