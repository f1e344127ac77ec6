package com.torlelin.image;

import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectLoader;
import com.torlelin.imagestudio.model.ZoneFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The zones of the projects read so far, read once per project folder.
 */
public class ZoneRegistry {
    private static final ZoneRegistry INSTANCE = new ZoneRegistry();

    private final Map<File, List<ZoneElement>> zones = new ConcurrentHashMap<>();

    public static ZoneRegistry getInstance() {
        return INSTANCE;
    }

    /** The project's zones; null stands for the current project (ProjectContext), none when no project is set. */
    public List<ZoneElement> getZones(Project project) {
        File dir = project != null ? project.getDirectory() : ProjectContext.getInstance().getProjectDirectory();
        if (dir == null) {
            return new ArrayList<>();
        }
        return zones.computeIfAbsent(dir, d -> {
            try {
                return ZoneFactory.create(project != null ? project : ProjectLoader.load(d), false);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
