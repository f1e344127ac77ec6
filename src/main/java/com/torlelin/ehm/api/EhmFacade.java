/*
 * Declares the operations for creating, looking up and removing sessions by session id or device
 * id, and for reporting every session's state.
 */
package com.torlelin.ehm.api;

import java.util.Collection;

public interface EhmFacade extends ServerToAgentFacadeBase {
    String getVersion();
    EhmSessionState createStaForSessionId(EhmSessionInfo sessionInfo, Ehm2CloudConnectionInfo connectionInfo) throws EhmException;
    void removeStaBySessionId(String sessionId, String dhmHost);
    void removeAllSessions();
    /**
     * Redeclares the inherited method with a collection of session states as its result.
     */
    @Override
    Collection<EhmSessionState> getCurrentSate();
    EhmSessionState getEhmSessionPerDevice(String deviceId);
}
