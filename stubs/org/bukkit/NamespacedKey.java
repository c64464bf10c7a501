// Stand-in for the Paper server API (stubs/).
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * The plug-in constructor lowercases both parts but never checks the key, unlike Bukkit, which
 * throws IllegalArgumentException for an invalid key.
 */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** "namespace:key", or "key" in the minecraft namespace; null when either part is not valid. */
    public static NamespacedKey fromString(String text) {
        String[] parts = text.split(":", -1);
        if (parts.length > 2) return null;
        String namespace = parts.length == 2 ? parts[0] : "minecraft";
        String key = parts[parts.length - 1];
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) return null;
        return new NamespacedKey(namespace, key);
    }

    @Override public boolean equals(Object other) { return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
