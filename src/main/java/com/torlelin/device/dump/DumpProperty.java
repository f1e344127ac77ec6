package com.torlelin.device.dump;

/**
 * One property of a dump node: its name (type) and value.
 */
public class DumpProperty {

    private final String type;
    private final String value;

    public DumpProperty(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
