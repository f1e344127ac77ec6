/*
 * Declares simulator lifecycle operations: checking support, booting with environment variables,
 * shutting down, listing, mapping OS versions to models, and creating, deleting and cleaning
 * simulators by udid. It extends Closeable, so each client must be closed after use.
 */
package com.torlelin.cloudagent.api;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public interface IosSimulatorLifeCycleService extends Closeable {

    Pair<Boolean, String> checkSimulatorsSupport();

    boolean bootSimulator(String udid, Map<String, String> environment) throws Exception;

    boolean shutdownSimulator(String udid) throws Exception;

    List<Map<String, String>> listSimulatorInfo() throws Exception;

    Map<String, Set<String>> getAvailableOSToModel() throws Exception;

    String createSim(String deviceName, String deviceModel, String os) throws Exception;

    void deleteSim(String udid) throws Exception;

    void cleanSim(String udid) throws Exception;
}
