/*
 * Serializable holder for NV server connection details: host, port and proxy port kept as strings,
 * the list of profile names and the active profile. Every value is set once in the constructor and
 * only read back through getters, with no setters.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.List;

public class CloudNvAgentInfoDto implements Serializable {
    private String NvServerHost, NvServerPort, NvServerProxyPort;
    private List<String> NvProfiles;
    private CloudNvProfile activeProfile;

    public CloudNvAgentInfoDto(String nvServerHost, String nvServerPort, String nvServerProxyPort, List<String> nvProfiles, CloudNvProfile activeProfile) {
        NvServerHost = nvServerHost;
        NvServerPort = nvServerPort;
        NvServerProxyPort = nvServerProxyPort;
        // The list is stored as given, so later changes the caller makes to it show through
        // getNvProfiles.
        NvProfiles = nvProfiles;
        this.activeProfile = activeProfile;
    }

    public String getNvServerHost() {
        return NvServerHost;
    }

    public String getNvServerPort() {
        return NvServerPort;
    }

    public String getNvServerProxyPort() {
        return NvServerProxyPort;
    }

    public List<String> getNvProfiles() {
        return NvProfiles;
    }

    public CloudNvProfile getActiveProfile() {
        return activeProfile;
    }
}
