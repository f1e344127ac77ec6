/*
 * Declares, with no behaviour of its own, the calls an agent makes to its server; most of them
 * take a device id, a user name or both. installAppOnDevice returns a long, and
 * isInstallTaskFinished takes a long task id. reportFileTransferOperation carries a file piece by
 * piece, and each piece is tagged with a FileTransferOperation value.
 */
package com.torlelin.cloudagent.api.a2s;

import com.torlelin.cloudagent.api.CloudNvAgentInfoDto;
import com.torlelin.cloudagent.api.CloudNvProfile;
import com.torlelin.cloudagent.api.CloudServerSim;
import com.torlelin.cloudagent.api.DeviceConnectionMessage;
import com.torlelin.cloudagent.api.shapes.DrawShape;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface AgentToServerFacade {
    void releaseDevice(String userName, String token, String deviceId);

    void endSessionAndKeepDevice(String userName, String token, String deviceId);

    void sendLastDevicesInteractions(Map<String, Date> lastDevicesInteractions);

    void reportProblem(String deviceId, String problem, String userName);

    /**
     * timeSpentInBrowserSeconds is a boxed Long, so unlike a primitive argument its type admits
     * null.
     */
    void sendFeedback(String browser, Long timeSpentInBrowserSeconds, String deviceId, String comment, String userName);

    boolean isInstallTaskFinished(long taskId);

    /**
     * The three trailing flags are primitive booleans, so every caller must state each one.
     * appSize is a primitive long and cannot be absent.
     */
    void uploadAppToServer(final String appName, final String userName, final String tags, final String helpLink, final long appSize, boolean waitForInstallCompletion, boolean publicApp, boolean ignorePerfectoCapability);

    long installAppOnDevice(final String filePath, final String userName, boolean waitForTaskFinish);

    /**
     * appInstallationConfigurationId is a boxed Long, so the type admits null, while
     * waitToInstallingFinished must always be given.
     */
    void installServerApp(final String userName, final String appName, boolean waitToInstallingFinished, String deviceMachine, String appInstallationTag, Long appInstallationConfigurationId);

    void sendUpdatedApplicationList(String userName, String deviceMachine,long taskId,String deviceId, Long applicationInstallationConfigurationId);

    CloudNvAgentInfoDto getNvAgentInfo(final String userName);

    CloudNvProfile applyOrCancelNvProfile(final String userName, final String deviceId, final String profileUuid, final String scenarioName);

    void extendReservation(long additionalTimeInSeconds,final String userName, final String deviceId);

    void loadSimToDevice(String deviceId, long simCardId);

    void unLoadSimToDevice(String deviceId);

    List<CloudServerSim> getAvailableSimCardForDevice(String deviceId);

    CloudServerSim getDeviceSimCard(String deviceId);

    String getPasscode(String userName);

    boolean deviceWsIsLive(String userName);

    void sendDeviceCommand(String deviceId, String command);

    void sendDeviceShape(String deviceId, DrawShape shape);

    boolean isRunAdbEnabledForUser();

    /**
     * operation marks whether this call starts, continues or ends a transfer. offsetOnDevice is a
     * boxed Long, so its type admits null.
     */
    void reportFileTransferOperation(String deviceId, String fileName, FileTransferOperation operation, byte[] bytes,String token,Long offsetOnDevice);

    /**
     * This older overload has no height or rotation and is marked deprecated; the four-argument
     * overload below carries both.
     */
    @Deprecated
    void sendDeviceScreenshot(String deviceId, byte[] screenshot);

    void sendDeviceScreenshot(String deviceId, byte[] screenshot, int height, int rotation);

    String getSeeTestReporterUrl();

    void finishAppTest(String restServerURL);

    void reportDeviceRebooted(String deviceId);

    void runSTAWOnSTM(String deviceId,String bundleId,long configId);

    void createViewLink(String userName, String deviceId, long pendingDeviceId);
    void notifyDeviceStateChange(DeviceConnectionMessage message, String userName, int userId, boolean shouldForceLogoff);

    /**
     * These are the steps named in reportFileTransferOperation, declared in the order START,
     * CHUNK, END.
     */
    enum FileTransferOperation {
        START, CHUNK, END
    }
}
