package com.torlelin.saga.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One step of a video report: sent by the client, shown by the HTML report from metadata.js. A
 * "startStepsGroup" step holds the group's steps in subSteps.
 */
@Getter
@Setter
public class JsonStepReportDto implements Serializable {
    private int id;
    private String title;
    private String status;
    private long timestamp;
    private long endTimestamp;
    private List<JsonStepReportDto> subSteps = new ArrayList<>();

    public JsonStepReportDto(String title, String status, long timestamp, long endTimestamp) {
        this.title = title;
        this.status = status;
        this.timestamp = timestamp;
        this.endTimestamp = endTimestamp;
    }
}
