/*
 * Holds one test run's report: its name, duration, status, step list, free-form extra and device
 * info, and the video's file name and first-frame time. Callers fill it through plain getters and
 * setters while the run goes on, then serialize it once at the end, so its fields make up the
 * output.
 */
package com.torlelin.saga.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class JsonReportDto implements Serializable
{
    private String name;

    /**
     * Milliseconds; starts at the constructor's value and is overwritten with the elapsed run time
     * when the report is generated.
     */
    private long duration;
    /**
     * Zero means no frame has arrived yet; the first image handled sets it to that frame's
     * timestamp.
     */
    private long videoStartTimestamp;
    private Collection<JsonStepReportDto> steps;

    private String status;

    /**
     * Both maps start empty, so callers can merge into them without a null check.
     */
    private Map<String,String> extraInfo = new HashMap<>();

    private Map<String, String> deviceInfo = new HashMap<>();

    private String videoFilename;


    public JsonReportDto(String name, long duration)
    {
        this.name = name;
        this.duration = duration;
        steps = new ArrayList<>();
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public String getVideoFilename()
    {
        return videoFilename;
    }

    public void setVideoFilename(String videoFilename)
    {
        this.videoFilename = videoFilename;
    }

    public String getName()
    {
        return name;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setSteps(Collection<JsonStepReportDto> steps)
    {
        this.steps = steps;
    }

    public Collection<JsonStepReportDto> getSteps()
    {
        return steps;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }

    public void setExtraInfo(Map<String, String> extraInfo)
    {
        this.extraInfo = extraInfo;
    }

    public Map<String, String> getExtraInfo()
    {
        return extraInfo;
    }

    public long getVideoStartTimestamp()
    {
        return videoStartTimestamp;
    }

    public void setVideoStartTimestamp(long videoStartTimestamp)
    {
        this.videoStartTimestamp = videoStartTimestamp;
    }

    public void setDeviceInfo(Map<String, String> deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    public Map<String, String> getDeviceInfo()
    {
        return deviceInfo;
    }
}
