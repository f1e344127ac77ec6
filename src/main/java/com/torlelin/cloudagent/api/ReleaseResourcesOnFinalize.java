/*
 * Ties a Closeable to the lifetime of another object. register stores the Closeable with a weak
 * reference to the owner, which is enqueued on a shared queue once cleared. A daemon thread,
 * started when the class loads, takes cleared references from that queue and closes the matching
 * Closeable, while activelyClose closes it early by owner. Both paths remove the map entry before
 * closing it.
 */
package com.torlelin.cloudagent.api;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple, albeit crude resources releaser policy.
 * We take any registered closeable objects, and call their close() methods when they are
 * removed from the heap, or in other words, their parent object is garbage-collected.
 */
public class ReleaseResourcesOnFinalize {
    private static final Log log = LogFactory.getLog(ReleaseResourcesOnFinalize.class);
    /**
     * Keys are WeakReference objects, which keep Object's identity equality, so the thread finds
     * an entry with the very reference the queue returns.
     */
    private static ConcurrentMap<Reference<?>, ClosableAndInfo> createdClients = new ConcurrentHashMap<>();
    private static ReferenceQueue<Object> clearedWeakRefs = new ReferenceQueue<>();

    static {
        new ClearServiceHttpClients().start();
    }

    private ReleaseResourcesOnFinalize() {
    }

    public static void register(Object object, Closeable closable) {
        // Registering the same owner twice makes two entries, and each Closeable is closed
        // separately.
        createdClients.put(new WeakReference<>(object, clearedWeakRefs), new ClosableAndInfo(closable));
    }

    public static void activelyClose(Object object) {
        createdClients
                .entrySet()
                .stream()
                .filter(ref2closable -> Objects.equals(ref2closable.getKey().get(), object))
                .forEach(ref2closable -> {
                    createdClients.remove(ref2closable.getKey());
                    close(ref2closable.getValue());
                });
    }

    public static class ClearServiceHttpClients extends Thread {
        public ClearServiceHttpClients() {
            super("ClearGarbageResources");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // remove blocks until the collector enqueues a reference. The map removal can
                    // return null when activelyClose already took the entry.
                    Reference<?> ref = clearedWeakRefs.remove();
                    if (ref != null) {
                        ClosableAndInfo closeable = createdClients.remove(ref);
                        if (closeable != null) {
                            log.warn("Closing resources for garbage collected object created at: " +
                                    Arrays.stream(closeable.getE().getStackTrace()).map(Object::toString).collect(Collectors.joining(", at ")));
                            close(closeable);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    public static class ClosableAndInfo implements Closeable {
        private Closeable closeable;
        private Exception e;

        public ClosableAndInfo(Closeable closeable) {
            this.closeable = closeable;
            // This Exception is never thrown. It records the call stack of register, which the
            // thread logs to show where a collected owner was created.
            this.e = new Exception();
        }

        @Override
        public void close() throws IOException {
            closeable.close();
        }

        public Exception getE() {
            return e;
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.warn("Closing " + closeable + "failed", e);
            }
        }
    }
}
