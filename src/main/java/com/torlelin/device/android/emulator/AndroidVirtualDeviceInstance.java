/*
 * Describes a virtual device by name, path, target and a configuration map, and derives display
 * facts from them. Ordering looks only at configuration values and ignores the keys listed in
 * nonUniqueConfigProperties, so two devices whose remaining settings match compare equal even if
 * their names and paths differ. The OS version is mapped from an API level parsed out of the
 * target. Model, manufacturer and category read configuration keys and fall back to defaults when
 * a key is absent.
 */
package com.torlelin.device.android.emulator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AndroidVirtualDeviceInstance implements Comparable<AndroidVirtualDeviceInstance>, Serializable {
    private String name;
    private String path;
    private String target;
    private Map<String, String> config;
    /**
     * Keys skipped by compareTo, so differing values under these keys never change the ordering.
     */
    public static final String[] nonUniqueConfigProperties = {  "AvdId",
                                                                "avd.ini.displayname",
                                                                "sdcard.path",
                                                                "skin.path"};
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }

    /**
     * Values compare as strings, not numbers: hw.ramSize "2048" against "1536" returns positive
     * because '2' sorts after '1', and "512" sorts after "1024". A key present only in this config
     * makes the other side null, giving a positive result; a key present only in the other config
     * gives a negative one.
     */
    @Override
    public int compareTo(AndroidVirtualDeviceInstance o2AndroidVirtualDeviceInstance) {
        Set<String> nonUniqueConfigPropertiesSet = Arrays.asList(nonUniqueConfigProperties).stream().collect(Collectors.toSet());
        AndroidVirtualDeviceInstance o1 = this;
        AndroidVirtualDeviceInstance o2 = o2AndroidVirtualDeviceInstance;
        // A null config equals only another null config and sorts before any other.
        if (o2.getConfig() == null) {
            if (o1.config == null) {
                return 0;
            } else {
                return 1;
            }
        }
        if (o1.config == null) {
            return -1;
        }
        // The keys of both configs are compared in key order, and the first differing value
        // decides. A missing or null value sorts first.
        return Stream.concat(o1.config.keySet().stream(), o2.getConfig().keySet().stream())
                .filter(k -> !nonUniqueConfigPropertiesSet.contains(k))
                .sorted().distinct()
                .mapToInt(k -> Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(o1.config.get(k), o2.getConfig().get(k)))
                .filter(c -> c != 0)
                .findFirst().orElse(0);
    }

    /**
     * Returns null when the config is missing, lacks hw.ramSize, or holds a non-integer value; for
     * example "2048" gives 2048 and "2G" gives null.
     */
    public Integer getConfiguredRamSize() {
        if (config != null) {
            String ramSizeStr = config.get("hw.ramSize");
            if (ramSizeStr != null) {
                try {
                    return Integer.parseInt(ramSizeStr);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * API levels 14 to 26 map to version strings, with 19 and 20 both giving "4.4"; any other
     * level, lower or higher, falls back to "3".
     */
    String apiLevelToAndroidOsVersion(int apiLevel) {
        switch (apiLevel) {
            case 14:
                return "4.0.2";
            case 15:
                return "4.0.4";
            case 16:
                return "4.1";
            case 17:
                return "4.2";
            case 18:
                return "4.3";
            case 19:
                return "4.4";
            case 20:
                return "4.4";
            case 21:
                return "5.0";
            case 22:
                return "5.1";
            case 23:
                return "6.0";
            case 24:
                return "7.0";
            case 25:
                return "7.1";
            case 26:
                return "8.0";
            default:
                return "3";
        }
    }

    /**
     * Target "android-23" yields "6.0"; a null target, a different prefix, or a non-numeric suffix
     * such as "android-O" yields an empty string.
     */
    public String getOsVersion() {
        String target = getTarget();
        if (target != null && target.startsWith("android-")) {
            try {
                Integer apiLevel = Integer.parseInt(target.substring("android-".length()));
                if (apiLevel == null) {
                    return "";
                } else {
                    return apiLevelToAndroidOsVersion(apiLevel);
                }
            } catch (NumberFormatException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Reads the map directly, so the config must be non-null here; an absent key returns the given
     * default.
     */
    private String getConfigProperty(String propName, String defaultValue) {
        String value = config.get(propName);
        return value == null ? defaultValue : value;
    }

    public String getModel() {
        return getConfigProperty("hw.device.name", "");
    }

    public String getManufacturer() {
        return getConfigProperty("hw.device.manufacturer", "");
    }

    /**
     * Only an exact "Portrait" value or a missing key gives PHONE; any other value, including
     * lowercase "portrait", gives TABLET.
     */
    public String getCategory() {
        String initialOrientation = getConfigProperty("hw.initialOrientation", "Portrait");
        return "Portrait".equals(initialOrientation) ? "PHONE" : "TABLET";
    }

    @Override
    public String toString() {
        return "AndroidVirtualDeviceInstance{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", target='" + target + '\'' +
                ", config=" + config + '}';
    }
}
