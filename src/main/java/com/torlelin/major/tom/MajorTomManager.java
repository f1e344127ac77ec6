package com.torlelin.major.tom;

import com.torlelin.major.tom.rpc.InvocationDispatch;

/**
 * A dispatch for services given by the caller, served by MajorTomServer.
 */
public class MajorTomManager {
    private final InvocationDispatch invocationDispatch = new InvocationDispatch();

    /**
     * Registered under the interface's full name, the key GroundControl.createService sends.
     */
    public <T> void registerArbitraryService(Class<T> iface, T impl) {
        invocationDispatch.registerObject(iface.getName(), impl);
    }

    public InvocationDispatch getInvocationDispatch() {
        return invocationDispatch;
    }
}
