// Stand-in for the Paper server API (stubs/): configuration read from and written to YAML through
// SnakeYAML. Item stacks are kept as maps marked "==: ItemStack".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {

    /** An empty configuration when the file is missing or not readable YAML. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            // The failure is swallowed without a log, unlike Bukkit, which logs a severe "Cannot
            // load" message first.
            yaml.values.clear();
        }
        return yaml;
    }

    public void loadFromString(String text) {
        values.clear();
        // A top level that is not a map leaves this empty, unlike Bukkit, which throws
        // InvalidConfigurationException.
        if (new Yaml().load(text) instanceof Map<?, ?> map) read(this, map);
    }

    private static void read(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) section.set(String.valueOf(entry.getKey()), convert(entry.getValue()));
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value) {
        if (!(value instanceof Map<?, ?> map)) return value;
        if ("ItemStack".equals(map.get("=="))) return ItemStack.deserialize((Map<String, Object>) map);
        ConfigurationSection section = new ConfigurationSection();
        read(section, map);
        return section;
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(write(this));
    }

    private static Map<String, Object> write(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) map.put(key, plain(section.get(key)));
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) return write(section);
        if (value instanceof ItemStack item) return item.serialize();
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object item : list) copy.add(plain(item));
            return copy;
        }
        return value;
    }
}
