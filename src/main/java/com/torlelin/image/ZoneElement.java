package com.torlelin.image;

import com.torlelin.device.DevicePlatform;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * An element of a repository zone: its image (name.png) and its locators (name.properties, keys
 * <platform>.property and <platform>.value, e.g. android.property=id, android.value=login, and web.property /
 * web.value). An element with locators is complex: found through them as well as by its image.
 */
public class ZoneElement {
    private final String zone;
    private final String name;
    private final File imageFile;
    private final Properties locators;
    private BufferedImage image;

    public ZoneElement(String zone, String name, File imageFile, Properties locators) {
        this.zone = zone;
        this.name = name;
        this.imageFile = imageFile;
        this.locators = locators;
    }

    public String getZone() {
        return zone;
    }

    public String getName() {
        return name;
    }

    /** The element's image, read once; null when it has none. */
    public synchronized BufferedImage getImage() {
        if (image == null && imageFile != null && imageFile.isFile()) {
            try {
                image = ImageIO.read(imageFile);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return image;
    }

    synchronized void clearImage() {
        image = null;
    }

    public boolean isComplex() {
        return locators.stringPropertyNames().stream().anyMatch(k -> k.endsWith(".property"));
    }

    public boolean hasNativeValues(DevicePlatform platform) {
        return getNativeKey(platform) != null && getNativeValue(platform) != null;
    }

    public String getNativeKey(DevicePlatform platform) {
        return locators.getProperty(platform.name().toLowerCase() + ".property");
    }

    public String getNativeValue(DevicePlatform platform) {
        return locators.getProperty(platform.name().toLowerCase() + ".value");
    }

    /** The native locator as key=value; null when the platform has none. */
    public String getNativeLocator(DevicePlatform platform) {
        return hasNativeValues(platform) ? getNativeKey(platform) + "=" + getNativeValue(platform) : null;
    }

    public boolean hasWebValues() {
        return getWebProperty() != null && getWebValue() != null;
    }

    public String getWebProperty() {
        return locators.getProperty("web.property");
    }

    public String getWebValue() {
        return locators.getProperty("web.value");
    }
}
