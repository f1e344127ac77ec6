/*
 * An interface with one method returning a collection of session states.
 */
package com.torlelin.ehm.api;

import java.util.Collection;

public interface ServerToAgentFacadeBase {
    Collection<EhmSessionState> getCurrentSate();
}
