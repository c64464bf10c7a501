// Stand-in for the Paper server API (stubs/): values by dotted path, with typed getters that fall
// back to defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    /**
     * The deep flag is ignored, so only this section's own top-level keys come back, unlike
     * Bukkit, where true also lists every nested path.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

    public Object get(String path) {
        int dot = path.indexOf('.');
        Object value;
        if (dot < 0) value = values.get(path);
        else value = values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** A null value removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        ConfigurationSection child = values.get(head) instanceof ConfigurationSection section ? section : null;
        if (child == null) {
            if (value == null) return;
            child = new ConfigurationSection();
            values.put(head, child);
        }
        child.set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection section ? section : null; }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? fallback : String.valueOf(value);
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int fallback) { return get(path) instanceof Number number ? number.intValue() : fallback; }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long fallback) { return get(path) instanceof Number number ? number.longValue() : fallback; }
    public double getDouble(String path) { return getDouble(path, 0D); }
    public double getDouble(String path, double fallback) { return get(path) instanceof Number number ? number.doubleValue() : fallback; }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean value ? value : fallback; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object item : list) if (item != null) result.add(String.valueOf(item));
        return result;
    }
}
