/*
 * Checks DurationInUnit unit conversion and multiplication, and hasAlreadyPassed measured against
 * the current time.
 */
package com.torlelin.utils.background;

import static org.junit.Assert.*;

import org.junit.Test;

public class DurationInUnitTest {

    @Test
    public void durationsConvertMultiplyAndTellWhetherTheyPassed() {
        DurationInUnit d = DurationInUnit.sec(3).times(4);
        // 3 s times 4 gives 12000 ms, printed as 12seconds.
        assertEquals(12000, d.ms());
        assertEquals("12seconds", d.toString());
        assertEquals(60_000_000_000L, DurationInUnit.min(1).toNanos());

        assertTrue(DurationInUnit.ZERO.hasAlreadyPassed(DurationInUnit.now()));
        assertFalse(DurationInUnit.hour(1).hasAlreadyPassed(DurationInUnit.now()));
        // A start 6 s in the past has passed a 5 s duration.
        assertTrue(DurationInUnit.sec(5).hasAlreadyPassed(DurationInUnit.ms(System.currentTimeMillis() - 6000)));
    }
}
