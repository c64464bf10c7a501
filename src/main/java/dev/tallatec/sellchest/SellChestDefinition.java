/*
 * Immutable chest type built by SellChestConfig.reload(); capacity treats pages below one as one
 * page.
 */
package dev.tallatec.sellchest;

import java.util.List;

import org.bukkit.Material;

record SellChestDefinition(String id, boolean enabled, Material material, String name, List<String> lore, int pages, double multiplier, long intervalMillis, String permission, boolean glow, int customModelData) { int capacity(int slotsPerPage) { return Math.max(1, pages) * slotsPerPage; } }
