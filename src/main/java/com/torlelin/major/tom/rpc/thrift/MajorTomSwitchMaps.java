/*
 * Builds tables indexed by the ordinal of each `_Fields` constant, marking each listed constant
 * with case number 1 and leaving every other slot 0, so switch code can branch on a field without
 * depending on the raw ordinal values.
 */
package com.torlelin.major.tom.rpc.thrift;

/**
 * Ordinal lookup tables used when switching over the {@code _Fields} enums of the
 * MajorTom service argument and result structs.
 */
class MajorTomSwitchMaps {
    static final int[] pingArgsFields;
    static final int[] pingResultFields;
    static final int[] invokeArgsFields;
    static final int[] invokeResultFields;
    /**
     * Sized from `values().length` so every ordinal of the enum is a valid index; only
     * `INVOCATION` gets marked.
     */
    static final int[] invokeAndForgetArgsFields = new int[MajorTom.invokeAndForget_args._Fields.values().length];

    static {
        // A `NoSuchFieldError` is swallowed so that a missing constant leaves its slot at 0
        // instead of failing class initialization.
        try {
            invokeAndForgetArgsFields[MajorTom.invokeAndForget_args._Fields.INVOCATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        invokeResultFields = new int[MajorTom.invoke_result._Fields.values().length];
        try {
            invokeResultFields[MajorTom.invoke_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        invokeArgsFields = new int[MajorTom.invoke_args._Fields.values().length];
        try {
            invokeArgsFields[MajorTom.invoke_args._Fields.INVOCATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        pingResultFields = new int[MajorTom.ping_result._Fields.values().length];
        try {
            pingResultFields[MajorTom.ping_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // No constant is marked here, so every entry for `ping_args` stays 0.
        pingArgsFields = new int[MajorTom.ping_args._Fields.values().length];
    }
}
