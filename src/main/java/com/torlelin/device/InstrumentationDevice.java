package com.torlelin.device;

/**
 * A device whose apps are instrumented; the security level of the instrumentation can be set.
 */
public interface InstrumentationDevice {

    void setInstrumentationSecurity(String security);
}
