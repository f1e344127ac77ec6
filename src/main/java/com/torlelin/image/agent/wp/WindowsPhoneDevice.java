package com.torlelin.image.agent.wp;

/**
 * A Windows Phone device: the objects it reads without instrumentation.
 */
public interface WindowsPhoneDevice {

    String getNonInstrumentedObjects();

    void setNonInstrumentedObjects(String objects);
}
