// Stand-in for the Paper server API (stubs/): values by key, as on an item or a block.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { return type.cast(values.get(key)); }
    /**
     * The type argument is ignored and a null value is stored, where Paper throws.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    public Set<NamespacedKey> getKeys() { return values.keySet(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override public boolean equals(Object other) { return other instanceof PersistentDataContainer that && values.equals(that.values); }
    @Override public int hashCode() { return values.hashCode(); }
}
