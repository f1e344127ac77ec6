/*
 * Contract for cloud server operations, declared without behavior. It covers version and client
 * checks, device reservation and release, licenses, and application signing, install and
 * uninstall. It also covers network-virtualization profiles and stats, audio lines, SIM and MSSB
 * handling, SMS and calls, and packet capture. Most calls take a device UDID. Reservation and
 * device-listing calls also take a numeric project id.
 */
package com.torlelin.cloudserver.api;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface CloudServerFacade {
	/**
	 * Return Cloud version
	 * 
	 * @return version of the Cloud
	 */
	public abstract String getVersion();

	public boolean isClientVersionSupported(final String clientVersion);

	/**
	 * The reservation window is given as a Joda DateTime start and end. The project id is a
	 * primitive long, so there is no null value for it.
	 */
	public abstract void reserveDevice(final String username, final String deviceUDID, final String reason,
			final DateTime reservationStartDateTime, final DateTime reservationEndDateTime, final long projectId);

	/**
	 * A five-argument overload further down adds the undoLastTestReservation flag.
	 */
	public abstract void releaseDevice(final String username, final String deviceUDID, final String reason,
			final long projectId);

	public abstract Collection<CloudServerReservationInfo> getDeviceReservations(final String username,
			final long projectId);

	public abstract Collection<CloudServerDeviceInfo> getDevices(final long projectId);

	public void deleteReservation(final String username, final DateTime startDateTime, final DateTime endDateTime,
			final long projectId);

	/**
	 * This is deprecated and returns a bare count, while checkLicense and checkLicenseExpiration
	 * return a CloudServerLicenseInfo.
	 */
	@Deprecated
	public abstract Long getAvailibleLicenses();

	public CloudServerLicenseInfo checkLicense(Map<String, String> headers);

	public CloudServerLicenseInfo checkLicenseExpiration();

	public abstract byte[] getSigningDataFor(final String applicationName);

	public abstract Collection<CloudServerApplicationInfo> getApplications();

	public Collection<CloudServerApplicationInfo> getAllApplications();

	/**
	 * The two overloads differ only in the trailing testenv string.
	 */
	public abstract void installCloudApplication(final String applicationPath, final String applicationName,
			final boolean resign, final boolean instrument, final String testenv);

	public abstract void installCloudApplication(final String applicationPath, final String applicationName,
			final boolean resign, final boolean instrument);

	/**
	 * installCloudApplicationByID has four overloads. The two-argument and three-argument forms
	 * are deprecated. The other two take instrument, and one of those also takes testenv.
	 */
	@Deprecated
	public abstract void installCloudApplicationByID(final long applicationID, final String deviceUDID,
			final boolean resign);

	public abstract void installCloudApplicationByID(final long applicationID, final String deviceUDID,
			final boolean resign, final boolean instrument, final String testenv);
	
	/**
	 * Selects the application by name and version strings rather than by numeric id.
	 */
	public void installCloudApplicationByNameAndVersion(final String applicationName, final String version , final String deviceUDID,
			final boolean resign, final boolean instrument, final String testEnv);

	public abstract void installCloudApplicationByID(final long applicationID, final String deviceUDID,
			final boolean resign, final boolean instrument);

	@Deprecated
	public abstract void installCloudApplicationByID(final long applicationID, final String deviceUDID);

	public abstract void uninstallCloudApplication(final String deviceUDID, final String applicationBundle,
			final boolean keepData);

	public abstract String getBundleIdForApplication(final String applicationPath, final String applicationName);

	public abstract String extractRemoteLangfilesForApplication(final String applicationPath, final String applicationName);

	public abstract void updateDeviceInfo(final CloudServerDeviceInfo deviceToUpdate);

	/**
	 * The default reservation time is offered in hours here and in minutes in the next method,
	 * both as int.
	 */
	public abstract int getDefualtReservationTimeInHours();
	
	public abstract int getDefaultReservationTimeInMinutes();

	/**
	 * The applyProfile overloads differ by an optional reservationID. cancelProfileApply likewise
	 * has a device-only form and a form that also names the profile path.
	 */
	public abstract void applyProfile(final String fullDeviceId, final String profileFullPath,
			final String runningTestName);

	public abstract void applyProfile(final String fullDeviceId, final String profileFullPath,
			final String runningTestName, final String reservationID);

	public abstract void cancelProfileApply(final String fullDeviceId);

	public abstract void cancelProfileApply(final String fullDeviceId, final String profileFullPath);

	public Collection<CloudServerNVProfile> getNVProfiles();

	public Map<String, String> getCloudServerConfiguration();

	/**
	 * Overload of the earlier releaseDevice with an added undoLastTestReservation flag.
	 */
	public void releaseDevice(final String username, final String deviceUDID, final String reason,
			final long projectId, boolean undoLastTestReservation);

	public AudioLineInfo getAudioLineInfo(final String deviceId);

	public NVStats getNVStats(final String deviceId);

	/**
	 * Uses java.util.Date values, unlike the Joda DateTime taken by the reservation methods.
	 */
	public void sendLastDevicesInteractions(final Map<String, Date> lastInteractions);

	public Collection<CloudServerProjectInfo> getCurrentUserProjects();

	public Collection<RestrictedAppInfo> getCurrentUserAndroidRestrictedApplications();

	public CloudServerUserInfo getCurrentUser();

	public boolean isCollectSupportDataAllowedForAnyUser();

	public void setCurrentReservationHost(final String deviceUDID, final String host);

	/**
	 * Keyed by a host string (dhmHost) rather than by a device UDID.
	 */
	public List<CloudServerSim> getAllSimCardForAgent(String dhmHost);

	public void loadSimToDevice(String deviceUDID, CloudServerSim sim);

	public void unLoadSimToDevice(String deviceUDID);
	
	public List<CloudServerMssbTerminal> listMssbDevicesForDHM(String dhmHost);
	
	public void makeSureIosDeviceInitialized(String deviceUdid);

	public boolean isMssbSupportForAgent(String agentHost);

	public void initiateSMSToDevice(String deviceId, String contentText, String receiver, String messageId);

	public void initiateCallToDevice(String deviceUdid, String sourceAddress, String targetAddress, int durationInSec);

	public String getSeeTestReporterUrl();
	
	/**
	 * Single-device lookup that takes both a UDID and a project id, in line with getDevices
	 * listing by project id.
	 */
	public CloudServerDeviceInfo getDevice(String deviceUdid, long projectId);
	
	/**
	 * register the token for test result reporting
	 */
	public void setReportToTestRequest(String agentHost, String testName, String reportToken);
	
	/**
	 * Start and stop take the same pair of device UDID and suggested file name.
	 */
	public void startPcapCapture(String deviceUdid, String suggestedFileName);

    public void stopPcapCapture(String deviceUdid, String suggestedFileName);
	
}
