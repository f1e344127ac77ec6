package com.torlelin.imagestudio.model;

import com.torlelin.image.ProjectContext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The application's model.
 */
public class StudioModel2 {
	private static final StudioModel2 INSTANCE = new StudioModel2();

	public static StudioModel2 getInstance() {
		return INSTANCE;
	}

	/**
	 * The name this product gives of itself (to the cloud server's licence endpoint).
	 */
	public String getProductName() {
		return "device-automation-engine";
	}

	/**
	 * The open project: the one in the current project folder, an empty one when none is set.
	 */
	public Project getProject() {
		File dir = ProjectContext.getInstance().getProjectDirectory();
		try {
			return dir == null ? new Project(null, new Properties()) : ProjectLoader.load(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
