package com.torlelin.imagestudio.model;

import com.torlelin.image.ZoneElement;
import com.torlelin.image.ZoneRegistry;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Reads the zones of a project: each sub-folder of the project folder is a zone, each name.png / name.properties
 * in it an element.
 */
public class ZoneFactory {

    /** The zones of the current project (none when no project is set). */
    public static List<ZoneElement> createDefault() {
        return ZoneRegistry.getInstance().getZones(null);
    }

    /** The project's elements; with preload their images are read now, else when first used. */
    public static List<ZoneElement> create(Project project, boolean preload) {
        List<ZoneElement> elements = new ArrayList<>();
        File[] zones = project.getDirectory() == null ? null : project.getDirectory().listFiles(File::isDirectory);
        if (zones == null) {
            return elements;
        }
        for (File zone : zones) {
            TreeSet<String> names = new TreeSet<>();
            for (String file : zone.list()) {
                if (file.endsWith(".png") || file.endsWith(".properties")) {
                    names.add(file.substring(0, file.lastIndexOf('.')));
                }
            }
            for (String name : names) {
                Properties locators = new Properties();
                File file = new File(zone, name + ".properties");
                if (file.isFile()) {
                    try (Reader reader = new FileReader(file)) {
                        locators.load(reader);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                ZoneElement element = new ZoneElement(zone.getName(), name, new File(zone, name + ".png"), locators);
                if (preload) {
                    element.getImage();
                }
                elements.add(element);
            }
        }
        return elements;
    }
}
