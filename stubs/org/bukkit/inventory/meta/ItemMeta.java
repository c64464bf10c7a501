// Stand-in for the Paper server API (stubs/): name, lore, custom model data, glint and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Boolean glint;
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public void setCustomModelData(Integer data) { customModelData = data; }
    public void setEnchantmentGlintOverride(Boolean value) { glint = value; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.customModelData = customModelData;
        copy.glint = glint;
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && Objects.equals(customModelData, that.customModelData) && Objects.equals(glint, that.glint) && data.equals(that.data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData, glint); }
    @Override public String toString() { return serialize().toString(); }

    /**
     * The keys written here, such as name and data, are this stub's own and differ from those
     * Paper's item meta writes.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (glint != null) map.put("glint", glint);
        Map<String, Object> values = new LinkedHashMap<>();
        for (NamespacedKey key : data.getKeys()) values.put(key.toString(), data.get(key, PersistentDataType.STRING));
        if (!values.isEmpty()) map.put("data", values);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(Map<String, Object> map) {
        ItemMeta meta = new ItemMeta();
        meta.displayName = (String) map.get("name");
        meta.setLore((List<String>) map.get("lore"));
        meta.customModelData = (Integer) map.get("custom-model-data");
        meta.glint = (Boolean) map.get("glint");
        if (map.get("data") instanceof Map<?, ?> values) {
            values.forEach((key, value) -> meta.data.set(NamespacedKey.fromString(String.valueOf(key)), PersistentDataType.STRING, String.valueOf(value)));
        }
        return meta;
    }
}
