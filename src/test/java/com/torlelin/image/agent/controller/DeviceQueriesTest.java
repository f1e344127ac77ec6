package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/**
 * Device queries and SMS on the stand-in device.
 */
public class DeviceQueriesTest extends StandInDeviceBase {

    @Test
    public void propertiesDevicesAndSms() throws Throwable {
        assertEquals("C phone", run("getDeviceProperty ro.product.model").get("text"));
        assertEquals(new File("stubs").getAbsolutePath(), run("getDeviceProperty app.path").get("text"));
        assertEquals("", run("getDeviceProperty no.such.property").get("text"));
        String devices = String.valueOf(run("getDevicesInformation").get("text"));
        assertTrue(devices.contains("name=\"" + name + "\"") && devices.contains("serialnumber=\"" + serial + "\""));
        assertEquals("hi there", run("getLastSMS 1000").get("text"));
        Map<?, ?> all = run("getAllSms 1000");
        assertEquals("\nSms number : 1\nhi there\n", all.get("text"));
        assertEquals(true, run("clearAllSms").get("status"));
        assertTrue(state("device.json").contains("\"sms\":[]"));
        assertEquals("\n", run("getAllSms 1000").get("text"));
    }
}
