package com.torlelin.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metric keys in a fixed order, each with an optional alias under which a sample may carry it.
 */
public class MetricKeyMapper<T> {
    private final Map<T, T> aliases;

    private MetricKeyMapper(Map<T, T> aliases) {
        this.aliases = aliases;
    }

    public static <T> Builder<T> of(T key, T aliasKey) {
        return new Builder<T>().add(key, aliasKey);
    }

    public List<T> keys() {
        return new ArrayList<>(aliases.keySet());
    }

    /**
     * Copies each value found only under its alias to its key, in the given map.
     */
    public <V> void mapFrom(Map<T, V> map) {
        aliases.forEach((key, alias) -> {
            if (alias != null && !map.containsKey(key) && map.containsKey(alias)) {
                map.put(key, map.get(alias));
            }
        });
    }

    public static class Builder<T> {
        private final Map<T, T> aliases = new LinkedHashMap<>();

        public Builder<T> add(T key) {
            return add(key, null);
        }

        public Builder<T> add(T key, T aliasKey) {
            aliases.put(key, aliasKey);
            return this;
        }

        public MetricKeyMapper<T> build() {
            return new MetricKeyMapper<>(aliases);
        }
    }
}
