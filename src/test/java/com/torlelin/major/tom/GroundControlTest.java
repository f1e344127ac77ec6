/*
 * Starts a MajorTomServer on a free port with only StatusService and DeviceLogService registered,
 * then calls it through GroundControl clients. The tests check that a call returns the server's
 * answer and that a server-side exception reaches the caller while the connection stays usable.
 * They also check that getControlForDeviceSn returns one control per serial until it is closed,
 * and that two threads can share one proxy at once. The server is started once and shared by every
 * test through the static port.
 */
package com.torlelin.major.tom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torlelin.major.tom.interfaces.DeviceLogService;
import com.torlelin.major.tom.interfaces.StatusService;
import com.torlelin.major.tom.pipeline.DeviceLogServiceImpl;
import com.torlelin.major.tom.pipeline.StatusServiceImpl;
import com.torlelin.utils.SleepingBeauty;
import com.torlelin.utils.background.DurationInUnit;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class GroundControlTest {
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        MajorTomManager manager = new MajorTomManager();
        StatusServiceImpl status = new StatusServiceImpl(new EventBus());
        manager.registerArbitraryService(StatusService.class, status);
        // The log service is built with the same status service, so both answer about the same
        // device state.
        manager.registerArbitraryService(DeviceLogService.class, new DeviceLogServiceImpl(new EventBus(), status));
        port = MajorTomServer.getFreePort();
        MajorTomServer server = new MajorTomServer(port, manager);
        server.startServer("test server");
        // Polls isServing every 50 ms for up to 10 seconds, so no test connects before the server
        // accepts.
        SleepingBeauty.sleepWhileNotPassed(System.currentTimeMillis(), DurationInUnit.sec(10), DurationInUnit.ms(50), server::isServing);
        assertTrue(server.isServing());
    }

    @Test
    public void clientCallsServerOnFreePort() throws Exception {
        GroundControl control = new GroundControl(port);
        Map<String, String> status = control.createService(StatusService.class).getStatus();
        assertNull(status.get("sn"));
        // No device has been initialised, so the status has no serial and reads "DEAD".
        assertEquals("DEAD", status.get("status"));
        control.close();
        // After close the control reports it is no longer alive.
        assertFalse(control.isAlive());
    }

    @Test
    public void remoteExceptionReachesCaller() throws Exception {
        GroundControl control = new GroundControl(port);
        // No device was initialized, so the log service has no device type to pick a log from.
        assertThrows(NullPointerException.class, () -> control.createService(DeviceLogService.class).getLog());
        // The connection is still usable after a remote failure.
        assertEquals("DEAD", control.createService(StatusService.class).getStatus().get("status"));
        control.close();
    }

    @Test
    public void controlForDeviceIsReusedUntilClosed() {
        String sn = UUID.randomUUID().toString();
        GroundControl control = GroundControl.getControlForDeviceSn(sn);
        // A second lookup for the same serial returns the same instance.
        assertSame(control, GroundControl.getControlForDeviceSn(sn));
        control.close();
        // Closing drops the control, so the next lookup creates a new one.
        assertNotSame(control, GroundControl.getControlForDeviceSn(sn));
    }

    @Test
    public void oneControlServesTwoThreadsAtOnce() throws Exception {
        GroundControl control = new GroundControl(port);
        // One proxy is shared by both threads, so their calls go over the same control at the same
        // time.
        StatusService status = control.createService(StatusService.class);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<?>> calls = new ArrayList<>();
            for (int t = 0; t < 2; t++) {
                calls.add(pool.submit(() -> {
                    for (int i = 0; i < 200; i++) {
                        assertEquals("DEAD", status.getStatus().get("status"));
                    }
                    return null;
                }));
            }
            for (Future<?> call : calls) {
                // get rethrows an assertion failure from a worker wrapped in an
                // ExecutionException, and waits at most 60 seconds for each call.
                call.get(60, TimeUnit.SECONDS);
            }
        } finally {
            // shutdownNow and close run in finally, so a hung call cannot keep the pool or the
            // connection alive.
            pool.shutdownNow();
            control.close();
        }
    }
}
