/*
 * Immutable duration stored as a count plus a TimeUnit, built through the factory methods and
 * converted to milliseconds or nanoseconds on demand. now() wraps the current wall-clock time in
 * milliseconds, so it can serve as the starting point passed to hasAlreadyPassed.
 */
package com.torlelin.utils.background;

import java.util.concurrent.TimeUnit;

public class DurationInUnit {

    public static DurationInUnit now() {
        return ms(System.currentTimeMillis());
    }

    public static DurationInUnit ms(long val) {
        return new DurationInUnit(val, TimeUnit.MILLISECONDS);
    }

    public static DurationInUnit sec(int val) {
        return new DurationInUnit(val, TimeUnit.SECONDS);
    }

    public static DurationInUnit min(int val) {
        return new DurationInUnit(val, TimeUnit.MINUTES);
    }

    public static DurationInUnit hour(int val) {
        return new DurationInUnit(val, TimeUnit.HOURS);
    }

    public static DurationInUnit day(int val) {
        return new DurationInUnit(val, TimeUnit.DAYS);
    }

    public final static DurationInUnit ZERO = DurationInUnit.ms(0);

    private DurationInUnit(long val, TimeUnit unit) {
        duration = val;
        this.unit = unit;
    }

    public long ms() {
        return unit.toMillis(duration);
    }

    public long toNanos() {
        return unit.toNanos(duration);
    }

    /**
     * True once the clock reaches since plus this duration; for example, with since at 1000 ms, a
     * 5-second duration passes from 6000 ms on.
     */
    public boolean hasAlreadyPassed(DurationInUnit since) {
        return System.currentTimeMillis() >= (since.ms() + ms());
    }

    /**
     * Multiplies the count within its own unit, so sec(3).times(4) prints as "12seconds"; very
     * large products overflow the long silently.
     */
    public DurationInUnit times(int nTimes) {
        return new DurationInUnit(duration * nTimes, unit);
    }

    @Override
    public String toString() {
        return "" + duration + unit.toString().toLowerCase();
    }

    private final long duration;
    private final TimeUnit unit;
}
