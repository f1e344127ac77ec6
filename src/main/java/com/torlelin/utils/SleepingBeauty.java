package com.torlelin.utils;

import com.torlelin.utils.background.DurationInUnit;

import java.util.function.BooleanSupplier;

public class SleepingBeauty {
    /**
     * Sleeps pollInterval at a time until the condition holds or timeout has passed since startMillis.
     */
    public static void sleepWhileNotPassed(long startMillis, DurationInUnit timeout, DurationInUnit pollInterval, BooleanSupplier condition) {
        while (!condition.getAsBoolean() && !timeout.hasAlreadyPassed(DurationInUnit.ms(startMillis))) {
            ThreadUtils.sleep(pollInterval.ms());
        }
    }
}
