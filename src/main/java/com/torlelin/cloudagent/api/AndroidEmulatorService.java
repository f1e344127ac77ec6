/*
 * Declares emulator control over Android virtual devices. It covers listing AVD instances as a
 * List or as a Set, looking one up by name and duplicating it. It also checks and starts an
 * emulator by AVD name, stops one by udid and polls readiness.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.device.android.emulator.AndroidAvdEmulator;
import com.torlelin.device.android.emulator.AndroidVirtualDeviceInstance;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

public interface AndroidEmulatorService extends Closeable { //System API
	List<AndroidVirtualDeviceInstance> getAvdInstances();

	Set<AndroidVirtualDeviceInstance> getUniqueAvdInstances();

	AndroidVirtualDeviceInstance getAvdInfo(String avdName);

	String duplicateAvd(String avnName);

	boolean canStartEmulatorWithAvd(String avdName);

	String startEmulator(String avdName);

	void stopEmulator(String udid);

	List<AndroidAvdEmulator> getRunningAvdEmulators();

	boolean isEmulatorReady(String udid);
}
