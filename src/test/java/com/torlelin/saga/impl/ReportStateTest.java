/*
 * Feeds a flat run of steps through ReportState.addStep and checks the tree the test expects from
 * it. A startStepsGroup step opens a group that takes the following steps as sub-steps, and
 * stopStepsGroup closes the innermost open group, so groups nest.
 */
package com.torlelin.saga.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReportStateTest {
    private final JsonReportDto report = new JsonReportDto("report", 0);
    private final ReportState state = new ReportState(report, null);

    private JsonStepReportDto add(String title, String status, long start, long end) {
        JsonStepReportDto step = new JsonStepReportDto(title, status, start, end);
        state.addStep(step);
        return step;
    }

    @Test
    public void groupsNestAndAFailureMarksTheReportAndTheInnermostGroup() {
        JsonStepReportDto first = add("first", "Passed", 0, 50);
        JsonStepReportDto outer = add("startStepsGroup", "Passed", 60, 60);
        JsonStepReportDto inOuter = add("in outer", "Passed", 100, 150);
        JsonStepReportDto inner = add("startStepsGroup", "Passed", 155, 155);
        JsonStepReportDto failed = add("in inner", "Failed", 160, 200);
        JsonStepReportDto innerStop = add("stopStepsGroup", "Passed", 210, 210);
        JsonStepReportDto outerStop = add("stopStepsGroup", "Passed", 220, 220);
        JsonStepReportDto last = add("last", "Passed", 300, 350);

        assertEquals(Arrays.asList(first, outer, last), new ArrayList<>(report.getSteps()));
        assertEquals(Arrays.asList(inOuter, inner, outerStop), outer.getSubSteps());
        assertEquals(Arrays.asList(failed, innerStop), inner.getSubSteps());
        List<Integer> ids = Arrays.asList(first.getId(), outer.getId(), inOuter.getId(), inner.getId(), failed.getId(), last.getId());
        // Ids count every added step in order, so the two stop steps added between failed and last
        // make last 7 rather than 5.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 7), ids);
        // A closed group spans its steps, stop step included.
        assertEquals(100, outer.getTimestamp());
        // The start of 100 is the start of inOuter, not outer's own 60, and the end of 220 is the
        // end of outerStop.
        assertEquals(220, outer.getEndTimestamp());
        assertEquals("Failed", report.getStatus());
        assertEquals("Failed", inner.getStatus());
        // The enclosing outer group stays Passed.
        assertEquals("Passed", outer.getStatus());
    }

}
