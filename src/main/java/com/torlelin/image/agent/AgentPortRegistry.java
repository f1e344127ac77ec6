package com.torlelin.image.agent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Free local ports for an agent.
 */
public class AgentPortRegistry {

    private static final AgentPortRegistry INSTANCE = new AgentPortRegistry();

    public static AgentPortRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * A port free on this machine now, or -1 when none can be had.
     */
    public int getAgentPort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }
}
