/*
 * An unchecked exception with a message only and no cause.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class ElementNotFoundException extends RuntimeException {

    public ElementNotFoundException(String message) {
        super(message);
    }
}
