package com.torlelin.image.agent;

import com.torlelin.environment.AppEnvironment;

import java.io.File;

/**
 * Folders of the agent: its work folder, under the application base folder, holds a log folder per client.
 */
public class AgentPaths {

    public static final File workDir = new File(AppEnvironment.getApplicationBaseDir(), "work");
}
