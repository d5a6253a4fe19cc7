/*
 * Stand-in for the game server's configuration section: a YAML mapping read with dotted paths,
 * keys kept in file order. Only the reads this plugin makes.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values;
    private final String path;

    protected ConfigurationSection(Map<?, ?> values, String path) {
        this.values = new LinkedHashMap<>();
        values.forEach((k, v) -> this.values.put(String.valueOf(k), v));
        this.path = path;
    }

    /** The value at a dotted path, or null. */
    public Object get(String key) {
        Object at = values;
        for (String part : key.split("\\.")) {
            if (!(at instanceof Map<?, ?> m)) {
                return null;
            }
            at = lookup(m, part);
        }
        return at;
    }

    private static Object lookup(Map<?, ?> m, String part) {
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (String.valueOf(e.getKey()).equals(part)) {
                return e.getValue();
            }
        }
        return null;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String fallback) {
        Object v = get(key);
        return v == null || v instanceof Map || v instanceof List ? fallback : String.valueOf(v);
    }

    public List<String> getStringList(String key) {
        List<String> out = new ArrayList<>();
        if (get(key) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null && !(o instanceof Map) && !(o instanceof List)) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    public int getInt(String key, int fallback) {
        Object v = get(key);
        if (v instanceof Number n) {
            return n.intValue();
        }
        try {
            return v == null ? fallback : Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean getBoolean(String key, boolean fallback) {
        return get(key) instanceof Boolean b ? b : fallback;
    }

    public boolean isConfigurationSection(String key) {
        return get(key) instanceof Map;
    }

    public ConfigurationSection getConfigurationSection(String key) {
        return get(key) instanceof Map<?, ?> m
                ? new ConfigurationSection(m, path.isEmpty() ? key : path + "." + key) : null;
    }

    /** The keys of this section, in file order; deep listing is not offered. */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    /** The dotted path of this section from the root, "" for the root. */
    public String getCurrentPath() {
        return path;
    }
}
