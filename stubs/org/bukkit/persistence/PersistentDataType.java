// Stand-in for the Paper server API (stubs/): only the string type.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) { this.complexType = complexType; }

    C cast(Object value) { return complexType.isInstance(value) ? complexType.cast(value) : null; }
}
