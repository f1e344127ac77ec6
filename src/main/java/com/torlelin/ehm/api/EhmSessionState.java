/*
 * Extends the session description with runtime state: start and last-use times, ports, liveness
 * and the agent clock at capture. The short constructor fixes heap memory at 256 and leaves the
 * runtime fields at their defaults. The full constructor copies an existing session info and adds
 * the runtime values.
 */
package com.torlelin.ehm.api;

public class EhmSessionState extends EhmSessionInfo {
    private long staredTime;
    private long lastUsed;
    private int port;
    private boolean isAlive;
    /**
     * Boxed so it can be absent; the short constructor leaves it null.
     */
    private Integer socketPort;
    private long agentCurrentTime;

    public EhmSessionState(String sessionId, String deviceId, String dhmHost, int dhmPort, long staredTime, long lastUsed, String username, Long projectId, ExecutionType executionType) {
        // Port stays 0, isAlive false, socketPort null and agentCurrentTime 0 on this path.
        super(dhmHost, dhmPort, deviceId, sessionId, username, projectId, 256, executionType);
        this.staredTime = staredTime;
        this.lastUsed = lastUsed;
    }

    /**
     * The executionType argument replaces the one in ehmSessionInfo, while heap memory is carried
     * over.
     */
    public EhmSessionState(EhmSessionInfo ehmSessionInfo, long staredTime, long lastUsed, int port, boolean isAlive, ExecutionType executionType, Integer socketPort) {
        // Passing the source's fields through the super constructor re-runs its validation; a null
        // ehmSessionInfo throws NullPointerException here.
        super(ehmSessionInfo.dhmHost, ehmSessionInfo.dhmPort, ehmSessionInfo.deviceId, ehmSessionInfo.sessionId, ehmSessionInfo.username, ehmSessionInfo.projectId, ehmSessionInfo.heapMemory, executionType);
        this.staredTime = staredTime;
        this.lastUsed = lastUsed;
        this.port = port;
        this.isAlive = isAlive;
        this.socketPort = socketPort;
        // Records when this snapshot was built on the agent, not when the session started.
        this.agentCurrentTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Username, project, port and liveness are left out of this text.
        return "EhmSessionState{" +
                "sessionId='" + sessionId + '\'' +
                ", staredTime=" + staredTime +
                ", lastUsed=" + lastUsed +
                ", deviceId='" + deviceId + '\'' +
                ", dhmHost='" + dhmHost + '\'' +
                ", dhmPort=" + dhmPort +
                ", socketPort=" + socketPort +
                '}';
    }

    public long getStaredTime() {
        return staredTime;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public int getPort() {
        return port;
    }

    public boolean isAlive() {
        return isAlive;
    }

    public Integer getSocketPort() {
        return socketPort;
    }

    public long getAgentCurrentTime() {
        return agentCurrentTime;
    }
}
