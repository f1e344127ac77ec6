/*
 * Records video of the open device through startVideoRecord and stopVideoRecord, and checks where
 * each file lands under the folder returned by setReporter. Files are numbered in order: the first
 * recording is video_0.mp4, and the one that generateReport ends is video_1.mp4. A second test
 * checks that stopping without a recording gives status false.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Video recording: startVideoRecord / stopVideoRecord over the frames of the open device, encoded by the video
 * report service; generateReport stops a recording still running.
 */
public class VideoRecordTests extends StandInDevice {

	@After
	public void close() throws Throwable {
		// The device is closed after every test, so the next one starts with no device open.
		run("closeDevice");
	}

	@Test
	public void recordsTheOpenDeviceIntoTheReport() throws Throwable {
		// setReporter answers with the report folder in "text", and the video paths are built from
		// it.
		File folder = new File(run("setReporter xml " + tmp.getRoot() + " t1").get("text").toString());
		run("openDevice");
		assertEquals(true, run("startVideoRecord").get("status"));
		run("sendText a");
		Map<?, ?> response = run("stopVideoRecord");
		assertEquals(true, response.get("status"));
		File video = new File(response.get("text").toString());
		assertEquals(new File(folder, "video/video_0.mp4"), video);
		// A non-empty file shows that the frames captured around sendText were encoded.
		assertTrue(video.length() > 0);

		run("startVideoRecord");
		run("sendText b");
		// No stopVideoRecord precedes this call, so generateReport has to end the second recording
		// for video_1.mp4 to exist.
		run("generateReport false");
		assertTrue(new File(folder, "video/video_1.mp4").length() > 0);
	}

	@Test
	public void stoppingWithoutARecordingGivesNoVideo() throws Throwable {
		Map<?, ?> response = run("stopVideoRecord");
		assertEquals(false, response.get("status"));
		// With no recording there is no path, so "text" is null rather than an empty string.
		assertNull(response.get("text"));
	}
}
