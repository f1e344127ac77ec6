/*
 * Builds a Project from a folder and the settings in its project.properties.
 */
package com.torlelin.imagestudio.model;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Reads a project from its folder.
 */
public class ProjectLoader {

    public static Project load(File directory) throws IOException {
        // A missing path or a plain file fails here, but a folder without project.properties still
        // loads with empty settings.
        if (!directory.isDirectory()) {
            throw new IOException("No project folder: " + directory);
        }
        Properties properties = new Properties();
        File file = new File(directory, "project.properties");
        if (file.isFile()) {
            // FileReader decodes with the platform default charset.
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            }
        }
        return new Project(directory, properties);
    }
}
