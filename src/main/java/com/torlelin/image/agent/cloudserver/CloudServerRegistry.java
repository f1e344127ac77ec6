/*
 * Holds one shared record of the cloud server client the agent uses. The field is volatile, so a
 * server set on one thread is seen by the others.
 */
package com.torlelin.image.agent.cloudserver;

/**
 * The cloud server this agent works with, if any.
 */
public class CloudServerRegistry {

    private static final CloudServerRegistry INSTANCE = new CloudServerRegistry();

    /**
     * Null means no server; ControllerStart sets it so when cloud.server.host is unset.
     */
    private volatile CloudServerAPICaller server;

    public static CloudServerRegistry getInstance() {
        return INSTANCE;
    }

    public CloudServerAPICaller getServer() {
        return server;
    }

    public void setServer(CloudServerAPICaller server) {
        this.server = server;
    }
}
