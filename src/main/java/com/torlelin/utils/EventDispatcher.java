package com.torlelin.utils;

import com.google.common.eventbus.EventBus;

/**
 * The agent's one event bus: listeners register, events are posted to their @Subscribe methods.
 */
public final class EventDispatcher {

    private static final EventBus BUS = new EventBus("agent");

    private EventDispatcher() {
    }

    public static void register(Object listener) {
        BUS.register(listener);
    }

    public static void post(Object event) {
        BUS.post(event);
    }
}
