package com.torlelin.imagestudio.model;

import java.io.File;
import java.util.Properties;

/**
 * An object-repository project: a folder holding project.properties and one sub-folder per zone, each with its
 * elements (an element is a name.png image and/or a name.properties file of locators).
 */
public class Project {
    private final File directory;
    private final Properties properties;

    public Project(File directory, Properties properties) {
        this.directory = directory;
        this.properties = properties;
    }

    public File getDirectory() {
        return directory;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public boolean isOptionEnabled(ProjectOption option) {
        return Boolean.parseBoolean(properties.getProperty(option.key()));
    }
}
