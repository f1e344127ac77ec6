package com.torlelin.cloudserver.api;

/**
 * A network-virtualisation profile of the cloud server.
 */
public class CloudServerNVProfile {

    private String name;

    public String getName() {
        return name;
    }
}
