/*
 * Lists the studio.properties keys read through StudioModel.getProperty, and each constant carries
 * the exact dotted key text it stands for.
 */
package com.torlelin.imagestudio.model;

/**
 * The studio properties the agent reads; each prints as its property key.
 */
public enum StudioPropertyKey {
    IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES("ios.non-instrumented.dump.escape.attributes"),
    IOS_NON_INSTRUMENTED_DUMP_PARAMETERS("ios.non-instrumented.dump.parameters"),
    ANDROID_INSTRUMENTATION_CAMERA("android.instrumentation.camera"),
    ANDROID_INSTRUMENT_FINGERPRINT_SECURE("android.instrument.fingerprint.secure"),
    SPLIT_VIEW_DUMP_IOS("split.view.dump.ios"),
    IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED("ios.close.keyboard.should.be.forced"),
    IOS_HYBRID_CONSIDER_NAVIGATION_BAR("ios.hybrid.consider.navigation.bar");

    private final String key;

    StudioPropertyKey(String key) {
        this.key = key;
    }

    /**
     * StudioModel looks properties up by this text, so toString must return the dotted key and not
     * the constant name.
     */
    @Override
    public String toString() {
        return key;
    }
}
