package com.torlelin.image;

/**
 * The outcome of an operation on an element: its text, or an error.
 */
public class OperationResult {

    private final String result;
    private final boolean error;

    public OperationResult(String result, boolean error) {
        this.result = result;
        this.error = error;
    }

    public String getResult() {
        return result;
    }

    public boolean isError() {
        return error;
    }
}
