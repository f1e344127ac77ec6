package com.torlelin.image.agent.bb.uinative;

/** A request to the device (Gson): the field located by method, value and index, and the operation on it. */
public class BBLocatorCommand {
    String method;
    String value;
    int index;
    String operation;
    String newValue;
}
