package com.torlelin.licenseutil;

import com.torlelin.device.DevicePlatform;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.CloudServerAPICaller;
import com.torlelin.image.agent.cloudserver.CloudServerRegistry;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's licence. Its only source is the licence API of the cloud server the agent works
 * with: a client is licensed once that server grants it a licence. With no cloud server, or when
 * the server refuses, there is no licence.
 */
public class LicenseManager {

    private static final Logger log = Logger.getLogger(LicenseManager.class);
    private static final LicenseManager INSTANCE = new LicenseManager();

    private final Map<String, Boolean> clients = new ConcurrentHashMap<>();
    private final AtomicLong usageCount = new AtomicLong();

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the cloud server grants a licence to this client; asked once per client.
     */
    private boolean isClientLicensed(String clientId) {
        return clients.computeIfAbsent(clientId == null ? "" : clientId, id -> {
            CloudServerAPICaller server = CloudServerRegistry.getInstance().getServer();
            if (server == null) {
                return false;
            }
            try {
                server.obtainLicense(true);
                return true;
            } catch (RuntimeException e) {
                log.warn("No licence from the cloud server: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Throws when the client has no licence to work on a device of this platform.
     */
    public void checkLicense(DevicePlatform platform, String clientId) {
        usageCount.incrementAndGet();
        if (!isClientLicensed(clientId)) {
            throw new InternalException(null, "No licence for " + platform + " devices", InternalException.OPERATION_FAILURE);
        }
    }

    public boolean hasLicense(LicenseDeviceType type, String owner) {
        return isClientLicensed(owner);
    }

    public boolean isLicensed(String feature, String scope) {
        return isClientLicensed(scope);
    }

    public boolean isOcrLicensed() {
        return isClientLicensed(null);
    }

    /**
     * The cloud server grants full licences only.
     */
    public boolean isEvaluation() {
        return false;
    }

    public long getUsageCount() {
        return usageCount.get();
    }

    public void releaseLicense(DevicePlatform platform, String clientId) {
        releaseClient(clientId);
    }

    public void releaseClient(String clientId) {
        clients.remove(clientId == null ? "" : clientId);
    }
}
