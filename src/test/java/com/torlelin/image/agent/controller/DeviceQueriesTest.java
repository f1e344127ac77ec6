/*
 * Checks device property, device list and SMS commands on the stub device, plus the keyboard
 * state, which is read straight from device.json after that file is edited.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Device queries and SMS on the stand-in device.
 */
public class DeviceQueriesTest extends StandInDeviceBase {

    @Test
    public void propertiesDevicesAndSms() throws Throwable {
        assertEquals("C phone", run("getDeviceProperty ro.product.model").get("text"));
        // app.path is answered with the stubs folder's absolute path, the base folder set for the
        // app.
        assertEquals(new File("stubs").getAbsolutePath(), run("getDeviceProperty app.path").get("text"));
        // An unknown property answers an empty string instead of failing.
        assertEquals("", run("getDeviceProperty no.such.property").get("text"));
        String devices = String.valueOf(run("getDevicesInformation").get("text"));
        assertTrue(devices.contains("name=\"" + name + "\"") && devices.contains("serialnumber=\"" + serial + "\""));
        assertEquals("hi there", run("getLastSMS 1000").get("text"));
        Map<?, ?> all = run("getAllSms 1000");
        assertEquals("\nSms number : 1\nhi there\n", all.get("text"));
        assertEquals(true, run("clearAllSms").get("status"));
        assertTrue(state("device.json").contains("\"sms\":[]"));
        // With no messages left, the listing is just its leading newline.
        assertEquals("\n", run("getAllSms 1000").get("text"));
    }

    @Test
    public void keyboardState() throws Throwable {
        assertEquals(false, run("isKeyboardOpen").get("passed"));
        // Flips the keyboard flag in device.json, and the next query reads the new value.
        FileUtils.write(new File(dir, "device.json"), state("device.json").replace("\"keyboard\":false", "\"keyboard\":true"), StandardCharsets.UTF_8);
        assertEquals(true, run("isKeyboardOpen").get("passed"));
    }
}
