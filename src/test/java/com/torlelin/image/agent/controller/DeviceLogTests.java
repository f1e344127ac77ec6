/*
 * Checks device log commands: fetching the log into the open report's folder, clearing the
 * device's logcat.txt, recording the log to a given file between start and stop, and refusing to
 * record without a path.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The device log: getDeviceLog, clearDeviceLog, startLoggingDevice / stopLoggingDevice.
 */
public class DeviceLogTests extends StandInDevice {

	@Test
	public void getsClearsAndRecordsTheLog() throws Throwable {
		// With a report open, the log goes to its logs folder.
		run("setReporter xml " + tmp.getRoot() + " t1");
		File log = new File(run("getDeviceLog").get("path").toString());
		assertTrue(log.getPath().startsWith(tmp.getRoot().getPath()));
		assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("I/Tag( 12): hello"));
		assertEquals(true, run("clearDeviceLog").get("status"));
		// After clearing, the device's logcat.txt has no content.
		assertEquals(0, new File(dir, "logcat.txt").length());

		File recorded = new File(tmp.getRoot(), "recorded.log");
		assertEquals("Writing device log to " + recorded, run("startLoggingDevice " + recorded).get("text"));
		// Replaces the device log with a new line while recording; the 1.5 s sleep gives the
		// recorder time to pick it up before stop.
		FileUtils.write(new File(dir, "logcat.txt"), "01-01 10:00:01.000 I/Tag( 12): later\n", StandardCharsets.UTF_8);
		Thread.sleep(1500);
		assertEquals(recorded.getPath(), run("stopLoggingDevice").get("text"));
		assertTrue(FileUtils.readFileToString(recorded, StandardCharsets.UTF_8).contains("later"));
	}

	@Test
	public void loggingNeedsAPath() throws Throwable {
		// An empty quoted path is refused with a message rather than an exception.
		Map<?, ?> response = run("startLoggingDevice \"\"");
		assertTrue(response.get("errorMessage").toString().endsWith("Must provide path to file or directory"));
	}
}
