/*
 * Checks screen capture commands on the stub device by reading the saved report.json to find the
 * capture step's image and testing its pixels, and checks that coordinates and sizes beyond the
 * screen are refused with fixed messages.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.torlelin.imagestudio.model.StudioModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Screenshots and capture: capture, captureElement, getCoordinateColor.
 */
public class CaptureTests extends StandInDevice {

	@Test
	public void capturesTheScreenAnElementAndAColor() throws Throwable {
		// setReporter answers with the report folder, which is where generateReport writes
		// report.json and where step image paths are resolved.
		File folder = new File(run("setReporter xml " + tmp.getRoot() + " t1").get("text").toString());
		assertEquals(true, run("capture shot").get("status"));
		assertTrue(run("getCoordinateColor 300 10").get("text").toString().contains("(0xFF R: 0, G: 0, B: 255)"));
		assertEquals(true, run("captureElement el 190 0 50 30 90").get("status"));
		run("generateReport false");

		Map<?, ?> step = (Map<?, ?>) ((List<?>) new Gson().fromJson(
				FileUtils.readFileToString(new File(folder, "report.json"), StandardCharsets.UTF_8), Map.class).get("steps")).get(1);
		assertEquals("shot", step.get("description"));
		BufferedImage shot = ImageIO.read(new File(folder, step.get("image").toString()));
		assertEquals(0xff0000, shot.getRGB(10, 10) & 0xffffff);
		// capturedElements is a static list, here holding the one element captured by
		// captureElement above.
		assertEquals(1, StudioModel.capturedElements.size());
	}

	@Test
	public void coordinatesAndSizesOutsideTheScreenFail() throws Throwable {
		// Reading x 300 worked above but 400 fails, so the screen width is over 300 and no more
		// than 400.
		Map<?, ?> response = run("getCoordinateColor 400 10");
		assertEquals(false, response.get("status"));
		assertEquals("X coordinate is out of bounds ", response.get("errorMessage"));
		assertEquals("Y coordinate is out of bounds", run("captureElement el 0 800 10 10 90").get("errorMessage"));
		// A zero width is refused as well.
		assertEquals("Width is out of bounds", run("captureElement el 0 0 0 10 90").get("errorMessage"));
	}
}
