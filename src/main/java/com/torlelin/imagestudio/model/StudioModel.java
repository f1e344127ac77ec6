package com.torlelin.imagestudio.model;

import com.torlelin.environment.AppEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StudioModel {
    private static final StudioModel INSTANCE = new StudioModel();
    private static String productName = "the application";

    public static StudioModel getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the product's name from the name of its folder.
     */
    public static void initProductDir(String productDir) {
        productName = new File(productDir).getName();
    }

    public static String getProductName() {
        return productName;
    }

    /**
     * The studio properties: studio.properties in the application base folder, read at each call.
     */
    private static Properties properties() {
        Properties p = new Properties();
        File file = new File(AppEnvironment.getApplicationBaseDir(), "studio.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read " + file, e);
            }
        }
        return p;
    }

    public String getProperty(StudioPropertyKey key) {
        return properties().getProperty(key.toString());
    }

    public boolean isEnabled(ModelOptions option) {
        return Boolean.parseBoolean(properties().getProperty(option.toString()));
    }

    /**
     * On unless the studio properties set the feature to false.
     */
    public boolean isCaptureDeviceScreenAllowed(StudioFeature feature) {
        return !"false".equalsIgnoreCase(properties().getProperty(feature.toString()));
    }
}
