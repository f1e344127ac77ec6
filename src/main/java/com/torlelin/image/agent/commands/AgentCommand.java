package com.torlelin.image.agent.commands;

import com.torlelin.image.agent.CommandContext;

/**
 * A command run on one device, named by its serial number, that records its outcome in a
 * {@link CommandContext}; the response is built from that context with the command's mode.
 */
public abstract class AgentCommand {
    private final CommandContext st;
    private final int responseMode;
    private String deviceId;
    private String serialNumber;

    protected AgentCommand(CommandContext st, int responseMode) {
        this.st = st;
        this.responseMode = responseMode;
    }

    public abstract void execute() throws Exception;

    public CommandContext getSt() {
        return st;
    }

    public int getResponseMode() {
        return responseMode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
