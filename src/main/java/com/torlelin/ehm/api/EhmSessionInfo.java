/*
 * Describes one session: the device it runs on, the DHM host and port, the owning user and
 * project, the heap size and the execution type. The constructor validates the identifiers and
 * port before storing anything. Because subclasses must call it too, no instance exists with a
 * blank host, device, session or user.
 */
package com.torlelin.ehm.api;

import java.io.Serializable;

import org.springframework.util.Assert;

public class EhmSessionInfo implements Serializable {
    /**
     * Fields are protected so the state subclass can copy them straight from another instance.
     */
    protected String sessionId;
    protected String deviceId;
    protected String dhmHost;
    protected int dhmPort;
    protected String username;
    protected Long projectId;
    protected int heapMemory;
    protected ExecutionType executionType;

    /**
     * The parameter order differs from the field order (host, port, device, session...), so
     * positional callers must follow this signature.
     */
    public EhmSessionInfo(String dhmHost, int dhmPort, String deviceId, String sessionId, String username, Long projectId, int heapMemory, ExecutionType executionType) {
        // Assert.hasText throws IllegalArgumentException for null, empty or whitespace-only text,
        // so a bad value stops construction before any field is set.
        Assert.hasText(dhmHost, "dhmHost should not be empty");
        Assert.hasText(deviceId, "deviceId should not be empty");
        Assert.hasText(sessionId, "sessionId should not be empty");
        Assert.hasText(username, "username should not be empty");
        // Zero is rejected as well as negatives.
        Assert.isTrue(dhmPort > 0, "DHM  port is negative");

        this.dhmHost = dhmHost;
        this.dhmPort = dhmPort;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.username = username;
        // Project id, heap memory and execution type are stored unchecked, so projectId may be
        // null.
        this.projectId = projectId;
        this.heapMemory = heapMemory;
        this.executionType = executionType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDhmHost() {
        return dhmHost;
    }

    public int getDhmPort() {
        return dhmPort;
    }

    public String getUsername() {
        return username;
    }

    public Long getProjectId() {
        return projectId;
    }

    public int getHeapMemory() {
        return heapMemory;
    }

    public ExecutionType getExecutionType() {
        return executionType;
    }

    /**
     * A null execution type yields false.
     */
    public boolean isAppiumGridSession() {
        return executionType == ExecutionType.APPIUM_GRID;
    }

    @Override
    public String toString() {
        return "EhmSessionInfo{" +
                "sessionId='" + sessionId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", dhmHost='" + dhmHost + '\'' +
                ", dhmPort=" + dhmPort +
                ", username='" + username + '\'' +
                ", projectId=" + projectId +
                ", heapMemory=" + heapMemory +
                ", executionType=" + executionType +
                '}';
    }
}
