package com.torlelin.image.agent.appiphone;

/**
 * An iOS device read without instrumentation: how text is sent and how its dump is taken.
 */
public interface NativeReflectionDevice {

    boolean isAtomicSendText();

    void setAtomicSendText(boolean atomic);

    void setEscapeDumpAttributes(boolean escape);

    void setDumpParameters(String parameters);
}
