/*
 * Checks device locking between two controllers on the same stub device, and reservation through a
 * cloud server started in-process. A device is pre-reserved by writing the user name into the
 * server's devices/<serial>/reservedBy file. Locking it for one client refuses the other until the
 * device is released, which deletes that file. Malformed queries, unmatched queries and a missing
 * reservation each fail in their own way.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.AgentPaths;
import com.torlelin.image.agent.InternalException;
import com.torlelin.stubs.cloud.CloudServerApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Device locks between two clients of the stand-in device, and the cloud server's (stand-in) reservation.
 */
public class DeviceReservationTest extends StandInDeviceBase {
    private CloudServerApi cloud;

    @After
    public void stopCloud() throws Exception {
        // Removes the work folder left under AgentPaths.workDir for the client named other.
        FileUtils.deleteDirectory(new File(AgentPaths.workDir, "other"));
        System.clearProperty("cloud.server.host");
        // Only tests that call startCloud have a server to close.
        if (cloud != null) {
            cloud.close();
        }
    }

    private File startCloud() throws Exception {
        File state = tmp.newFolder("cloud");
        cloud = new CloudServerApi(state, 0);
        cloud.addUser("alice", "secret");
        new File(state, "devices/" + serial).mkdirs();
        System.setProperty("cloud.server.host", "127.0.0.1");
        System.setProperty("cloud.server.port", String.valueOf(cloud.getPort()));
        System.setProperty("cloud.server.user", "alice");
        System.setProperty("cloud.server.password", "secret");
        // The controller is created again after the properties are set so that it reaches the new
        // server.
        controller = ExampleStart.create(getClass().getSimpleName(), serial);
        // Returns the reservation file without creating it, so callers decide whether the device
        // is reserved.
        return new File(state, "devices/" + serial + "/reservedBy");
    }

    @Test
    public void preReservedDeviceIsLockedForOneClientUntilReleased() throws Throwable {
        File reservedBy = startCloud();
        FileUtils.write(reservedBy, "alice", StandardCharsets.UTF_8);
        ControllerInterface other = ExampleStart.create("other", serial);
        String query = "\"@serialnumber='" + serial + "'\"";

        Map<?, ?> locked = run("lockPreReservedDevice 5000");
        assertEquals(true, locked.get("status"));
        assertEquals(serial, locked.get("sn"));
        // The second client is refused while the first holds the lock.
        Map<?, ?> refused = (Map<?, ?>) ControllerStart.run(other, "lockDevice " + query);
        assertEquals("Every device matching @serialnumber='" + serial + "' is locked by another client", refused.get("errorMessage"));
        assertEquals(true, run("releaseDevice \"" + name + "\" true false true").get("status"));
        // Releasing deletes the reservation file and frees the device for the other client.
        assertFalse(reservedBy.exists());
        assertEquals(true, ((Map<?, ?>) ControllerStart.run(other, "lockDevice " + query)).get("status"));
    }

    @Test
    public void badQueriesAndNoReservation() throws Throwable {
        Map<?, ?> invalid = run("lockDevice \"@serialnumber=='\"");
        // A malformed query is reported through validXPath false.
        assertEquals(false, invalid.get("validXPath"));
        assertEquals("No device matches @os='ios'", run("lockDevice \"@os='ios'\"").get("errorMessage"));
        startCloud();
        // With a server but no reservedBy file, the command throws InternalException rather than
        // answering with a failed map.
        InternalException e = assertThrows(InternalException.class, () -> run("lockPreReservedDevice 5000"));
        assertEquals("Pre reserved device not found", e.getMessage());
    }
}
