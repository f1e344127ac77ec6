/*
 * A runtime exception whose cause id, normally one of the string constants, classifies the failure
 * apart from its message. Because the id can be replaced after construction, a handler can
 * reclassify the exception before passing it on.
 */
package com.torlelin.image.agent;

/**
 * An error of the engine, carrying the id of its cause (one of the constants below).
 */
public class InternalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String USER_INPUT_ERROR = "USER_INPUT_ERROR";
    public static final String DEVICE_INTERACTION = "DEVICE_INTERACTION";
    public static final String OPERATION_FAILURE = "OPERATION_FAILURE";
    public static final String ELEMENT_IDENTIFICATION = "ELEMENT_IDENTIFICATION";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String STOP_BY_USER = "STOP_BY_USER";

    /**
     * Not final: setCauseId replaces it, and nothing here checks it against the constants, so any
     * string or null is kept.
     */
    private String causeId;

    public InternalException(Throwable cause, String message, String causeId) {
        super(message, cause);
        this.causeId = causeId;
    }

    public String getCauseId() {
        return causeId;
    }

    public void setCauseId(String causeId) {
        this.causeId = causeId;
    }
}
