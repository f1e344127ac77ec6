package com.torlelin.image.naming;

import com.torlelin.device.DevicePlatform;
import com.torlelin.image.agent.LanguageProperties;

/**
 * Adapts an element name a user gives to the name on the device: its translation, when the project's language
 * file has one.
 */
public class NameCorrectorFactory {

    public static NameCorrector create(DevicePlatform platform, LanguageProperties language) {
        return (kind, name, locale) -> language != null && language.hasTranslation(name)
                ? language.getTranslation(name) : name;
    }

    public interface NameCorrector {
        String correct(String kind, String name, String locale);
    }
}
