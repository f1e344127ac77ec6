package com.torlelin.image;

/**
 * A failed operation on an element, with its message.
 */
public class ErrorResult extends OperationResult {

    public ErrorResult(String message) {
        super(message, true);
    }
}
