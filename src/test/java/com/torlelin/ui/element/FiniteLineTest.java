/*
 * Checks that FiniteLine's builder copies coordinates instead of keeping the caller's Point, and
 * that the constructor refuses a missing end point.
 */
package com.torlelin.ui.element;

import static org.junit.Assert.*;

import java.awt.Point;

import org.junit.Test;

public class FiniteLineTest {

    @Test
    public void builderCopiesCoordinatesIntoFreshPoints() {
        Point start = new Point(1, 2);
        FiniteLine.Builder builder = FiniteLine.builder().setStart(start).setEndX(30).setEndY(40);
        // Changing the caller's point after setStart must not reach the built line.
        start.x = 99;
        FiniteLine line = builder.build();
        assertEquals(new Point(1, 2), line.getStart());
        assertEquals(new Point(30, 40), line.getEnd());
        // Each build call gives a new start Point rather than a shared one.
        assertNotSame(line.getStart(), builder.build().getStart());
        assertEquals("Line from java.awt.Point[x=1,y=2] to java.awt.Point[x=30,y=40]", line.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aLineNeedsBothPoints() {
        new FiniteLine(new Point(), null);
    }
}
