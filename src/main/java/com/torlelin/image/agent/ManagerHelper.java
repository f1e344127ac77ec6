package com.torlelin.image.agent;

import java.util.Map;
import java.util.UUID;

/**
 * Holds the id of the test-management entry a test's results belong to.
 */
public class ManagerHelper {
    private String managerTestId;
    private boolean skipSend;

    public void setManagerTestId(String managerTestId) {
        this.managerTestId = managerTestId;
    }

    public void setSkipSend(boolean skipSend) {
        this.skipSend = skipSend;
    }

    /**
     * Opens a test entry for the capabilities, unless an id was set, and answers its id.
     */
    public String createTest(Map<String, Object> capabilities) {
        if (managerTestId == null) {
            managerTestId = UUID.randomUUID().toString();
        }
        return managerTestId;
    }

    /**
     * The id the results are sent under, or null when they are not sent.
     */
    public String getTestIdToSend() {
        return skipSend ? null : managerTestId;
    }
}
