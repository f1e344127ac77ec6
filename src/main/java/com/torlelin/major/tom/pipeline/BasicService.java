/*
 * Base for services sharing one EventBus. Registering in the constructor lets any @Subscribe
 * method of a subclass receive events, and post sends an event to every registered service.
 */
package com.torlelin.major.tom.pipeline;

import com.google.common.eventbus.EventBus;

import org.apache.log4j.Logger;

public class BasicService {
    private EventBus eventBus;
    protected Logger log = Logger.getLogger(getClass());

    public BasicService(EventBus eventBus) {
        this.eventBus = eventBus;
        eventBus.register(this);
    }

    protected <T> void post(T t) {
        eventBus.post(t);
    }
}
