// Stand-in for the Paper server API (stubs/): only the materials that the plug-in, its bundled
// files and its tests name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, 64), CHEST(true, 64), TRAPPED_CHEST(true, 64), BARREL(true, 64), HOPPER(true, 64),
    STONE(true, 64), DIRT(true, 64),
    GRAY_STAINED_GLASS_PANE(true, 64), ARROW(false, 64), GOLD_INGOT(false, 64), IRON_INGOT(false, 64),
    DIAMOND(false, 64), WHEAT(false, 64), ENDER_PEARL(false, 16), DIAMOND_SWORD(false, 1);

    private final boolean block;
    private final int maxStackSize;

    Material(boolean block, int maxStackSize) { this.block = block; this.maxStackSize = maxStackSize; }

    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStackSize; }

    /** By name, ignoring case and a "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try { return valueOf(key.replace(' ', '_')); } catch (IllegalArgumentException unknown) { return null; }
    }
}
