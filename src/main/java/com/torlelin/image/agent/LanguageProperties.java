/*
 * Keeps one set of name translations, replaced whole by each loadFile call; lookups answer from
 * the last file read without error.
 */
package com.torlelin.image.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Translations of element names, read from a properties file (name=translation).
 */
public class LanguageProperties {
    private final Properties translations = new Properties();

    public void loadFile(String path) throws IOException {
        // The file is read into a separate Properties first, so a failed read leaves the earlier
        // translations in place instead of an empty set.
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            loaded.load(in);
        }
        translations.clear();
        translations.putAll(loaded);
    }

    public boolean hasTranslation(String name) {
        return translations.containsKey(name);
    }

    public String getTranslation(String name) {
        return translations.getProperty(name);
    }
}
