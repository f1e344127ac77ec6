package com.torlelin.device;

/**
 * An iOS device handler: how its UI is read (instrumented app or not, element types, split view).
 */
public interface IosDevice {

    boolean isNonInstrumented();

    void setNonInstrumented(boolean nonInstrumented);

    void setNativeNonInstrumented(boolean nativeNonInstrumented);

    /**
     * Whether the dump carries each element's type; null leaves it to the device.
     */
    void setIncludeElementType(Boolean include);

    /**
     * Whether the dump covers both apps of a split view; null leaves it to the device.
     */
    void setSplitViewDump(Boolean splitView);
}
