package com.torlelin.image;

import java.io.File;

/**
 * The folder of the project the agent works with now.
 */
public class ProjectContext {
    private static final ProjectContext INSTANCE = new ProjectContext();

    private volatile File projectDirectory;

    public static ProjectContext getInstance() {
        return INSTANCE;
    }

    public File getProjectDirectory() {
        return projectDirectory;
    }

    public void setProjectDirectory(File projectDirectory) {
        this.projectDirectory = projectDirectory;
    }
}
