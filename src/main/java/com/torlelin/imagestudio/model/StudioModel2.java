package com.torlelin.imagestudio.model;

import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.ProjectContext;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

	/**
	 * The application properties: app.properties in the application base folder.
	 */
	public AppProperties getProperties() {
		Properties p = new Properties();
		File file = new File(AppEnvironment.getApplicationBaseDir(), "app.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return new AppProperties(p);
	}

	public static class AppProperties {
		private final Properties properties;

		AppProperties(Properties properties) {
			this.properties = properties;
		}

		private String get(AppProperty key) {
			String value = properties.getProperty(key.name());
			if (value == null) {
				throw new InternalException(null, "No value for " + key + " in app.properties", InternalException.INTERNAL_ERROR);
			}
			return value.trim();
		}

		/** "true" or "false"; throws when unset or neither. */
		public boolean getBoolean(AppProperty key) {
			String value = get(key);
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
				throw new InternalException(null, key + " is no boolean: " + value, InternalException.INTERNAL_ERROR);
			}
			return Boolean.parseBoolean(value);
		}

		public int getInt(AppProperty key) {
			try {
				return Integer.parseInt(get(key));
			} catch (NumberFormatException e) {
				throw new InternalException(e, key + " is no number", InternalException.INTERNAL_ERROR);
			}
		}
	}
}
