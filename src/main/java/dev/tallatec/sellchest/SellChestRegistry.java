/*
 * Keeps every sell chest's state in memory, indexed by serial and by placed block, and stores it
 * in data.yml in the plugin folder. The constructor may first copy a legacy data file, once and
 * only when data.yml is absent. load rebuilds both maps from data.yml or its backup. save writes
 * every state to a temporary file, optionally copies the current file to data.yml.bak, then moves
 * the temporary file over data.yml. load, save and the accessors are synchronized, and place and
 * unplace keep byBlock in step with each state's location.
 */
package dev.tallatec.sellchest;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

final class SellChestRegistry {
    private final TALLATECSellChestPlugin plugin;
    private final SellChestConfig config;
    private final File file;
    private final File backup;
    /**
     * Insertion order is kept, so save writes chests in load or creation order.
     */
    private final Map<UUID, SellChestState> bySerial = new LinkedHashMap<>();
    /**
     * A reverse index from block to serial, filled by load and by place, and emptied by unplace.
     */
    private final Map<BlockKey, UUID> byBlock = new HashMap<>();

    SellChestRegistry(TALLATECSellChestPlugin plugin, SellChestConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.file = new File(plugin.getDataFolder(), "data.yml");
        this.backup = new File(plugin.getDataFolder(), "data.yml.bak");
        importLegacyDataIfNeeded();
    }

    private void importLegacyDataIfNeeded() {
        // The import only runs when there is no data.yml yet and it is enabled in config. The
        // legacy file is copied, never moved.
        if (file.exists() || !config.importHunGamersData()) return;
        File legacyFolder = new File(plugin.getDataFolder().getParentFile(), "HunGamersSellChest");
        File legacy = new File(legacyFolder, "data.yml");
        if (!legacy.isFile()) return;
        try {
            Files.createDirectories(plugin.getDataFolder().toPath());
            Files.copy(legacy.toPath(), file.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            plugin.getLogger().info("Imported legacy HunGamersSellChest data.yml into TALLATECSellChest. The original file was left untouched.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not import legacy SellChest data: " + ex.getMessage());
        }
    }

    synchronized void load() {
        // Both maps are cleared first, so a missing source or a missing chests section leaves the
        // registry empty.
        bySerial.clear();
        byBlock.clear();
        File source = chooseLoadSource();
        if (source == null) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(source);
        ConfigurationSection chests = yaml.getConfigurationSection("chests");
        if (chests == null) return;

        for (String raw : chests.getKeys(false)) {
            try {
                // An unparsable serial throws IllegalArgumentException, which is caught at the end
                // of the loop, and that chest is skipped.
                UUID serial = UUID.fromString(raw);
                String typeId = chests.getString(raw + ".type");
                if (typeId == null || typeId.isBlank()) {
                    plugin.getLogger().warning("Ignored stored SellChest " + raw + ": missing type.");
                    continue;
                }
                SellChestState state = new SellChestState(serial, typeId);
                String owner = chests.getString(raw + ".owner");
                if (owner != null && !owner.isBlank()) {
                    // A bad owner or world UUID is caught here and only loses that field; the
                    // chest itself is still loaded.
                    try {
                        state.owner = UUID.fromString(owner);
                    } catch (IllegalArgumentException ignored) {
                        plugin.getLogger().warning("Invalid owner UUID for SellChest " + raw);
                    }
                }
                String world = chests.getString(raw + ".placed.world");
                if (world != null && !world.isBlank()) {
                    try {
                        state.location = new BlockKey(
                                UUID.fromString(world),
                                chests.getInt(raw + ".placed.x"),
                                chests.getInt(raw + ".placed.y"),
                                chests.getInt(raw + ".placed.z")
                        );
                    } catch (IllegalArgumentException ignored) {
                        plugin.getLogger().warning("Invalid placed world UUID for SellChest " + raw);
                    }
                }
                // Negative counters are clamped to 0, and a NaN, infinite or negative earned total
                // becomes 0.
                state.nextSaleAt = Math.max(0L, chests.getLong(raw + ".next-sale", 0L));
                state.totalSold = Math.max(0L, chests.getLong(raw + ".total-sold", 0L));
                double earned = chests.getDouble(raw + ".total-earned", 0D);
                state.totalEarned = Double.isFinite(earned) && earned >= 0D ? earned : 0D;

                SellChestDefinition definition = config.definition(typeId);
                // The base capacity comes from the definition, or one page for an unknown type,
                // and is raised to cover the highest stored slot. For example, keys 0, 3 and 120
                // with a 45-slot capacity give 121.
                int desiredCapacity = Math.max(
                        definition == null ? config.slotsPerPage() : definition.capacity(config.slotsPerPage()),
                        highestStoredSlot(chests.getConfigurationSection(raw + ".contents")) + 1
                );
                state.ensureCapacity(desiredCapacity);

                ConfigurationSection contents = chests.getConfigurationSection(raw + ".contents");
                if (contents != null) {
                    for (String slotRaw : contents.getKeys(false)) {
                        try {
                            int slot = Integer.parseInt(slotRaw);
                            Object value = contents.get(slotRaw);
                            // Values that are not ItemStacks and negative slots are skipped;
                            // non-numeric keys are ignored.
                            if (value instanceof ItemStack stack && slot >= 0) {
                                state.set(slot, stack);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                bySerial.put(serial, state);
                // If two records share a block, the one loaded later owns the byBlock entry.
                if (state.location != null) byBlock.put(state.location, serial);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Ignored invalid SellChest serial in data.yml: " + raw);
            }
        }

        plugin.getLogger().info("Loaded " + bySerial.size() + " SellChest records from " + source.getName() + ".");
    }

    private int highestStoredSlot(ConfigurationSection contents) {
        // Returns -1 when there are no numeric keys, so the caller's +1 yields 0.
        if (contents == null) return -1;
        int highest = -1;
        for (String rawSlot : contents.getKeys(false)) {
            try {
                highest = Math.max(highest, Integer.parseInt(rawSlot));
            } catch (NumberFormatException ignored) {
            }
        }
        return highest;
    }

    private File chooseLoadSource() {
        if (file.isFile()) {
            YamlConfiguration probe = YamlConfiguration.loadConfiguration(file);
            // An empty file counts as healthy and loads no chests. A non-empty file without a
            // chests section falls back to the backup only when recovery is enabled and the backup
            // exists; otherwise it is still loaded as is.
            boolean healthy = file.length() == 0L || probe.getConfigurationSection("chests") != null;
            if (healthy) return file;
            if (config.autoRecoverBackup() && backup.isFile()) {
                plugin.getLogger().severe("data.yml does not contain a readable chest registry; loading data.yml.bak instead.");
                return backup;
            }
            return file;
        }
        if (config.autoRecoverBackup() && backup.isFile()) {
            plugin.getLogger().warning("data.yml is missing; loading data.yml.bak.");
            return backup;
        }
        return null;
    }

    synchronized boolean save() {
        try {
            Files.createDirectories(plugin.getDataFolder().toPath());
            YamlConfiguration yaml = new YamlConfiguration();
            // data-version is written but not read by load.
            yaml.set("data-version", 1);
            for (SellChestState state : bySerial.values()) {
                String path = "chests." + state.serial;
                yaml.set(path + ".type", state.typeId);
                // Setting null leaves no owner key, which load treats as no owner.
                yaml.set(path + ".owner", state.owner == null ? null : state.owner.toString());
                if (state.location != null) {
                    yaml.set(path + ".placed.world", state.location.worldId().toString());
                    yaml.set(path + ".placed.x", state.location.x());
                    yaml.set(path + ".placed.y", state.location.y());
                    yaml.set(path + ".placed.z", state.location.z());
                }
                yaml.set(path + ".next-sale", state.nextSaleAt);
                yaml.set(path + ".total-sold", state.totalSold);
                yaml.set(path + ".total-earned", state.totalEarned);
                for (int i = 0; i < state.size(); i++) {
                    ItemStack item = state.get(i);
                    // Only occupied slots are written, as sparse numeric keys. load restores the
                    // gaps through ensureCapacity.
                    if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
                    yaml.set(path + ".contents." + i, item);
                }
            }

            // Writing to a temporary file first means a failed write leaves the existing data.yml
            // in place.
            File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
            yaml.save(temporary);
            // The backup is copied from the previous data.yml before it is replaced, so it holds
            // the last completed save.
            if (config.createBackupBeforeSave() && file.isFile()) {
                Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
            try {
                Files.move(
                        temporary.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException ex) {
                // If the filesystem cannot move atomically, a plain replacing move is used
                // instead.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException ex) {
            // On failure the in-memory state is untouched and false is returned.
            plugin.getLogger().severe("SellChest data save failed: " + ex.getMessage());
            return false;
        }
    }

    synchronized SellChestState get(UUID serial) { return bySerial.get(serial); }

    synchronized SellChestState at(BlockKey location) {
        UUID serial = byBlock.get(location);
        return serial == null ? null : bySerial.get(serial);
    }

    synchronized Collection<SellChestState> all() { return new ArrayList<>(bySerial.values()); }

    synchronized SellChestState getOrCreate(UUID serial, String typeId) {
        // An existing state is returned as is, even if typeId differs from its stored type.
        return bySerial.computeIfAbsent(serial, value -> new SellChestState(value, typeId));
    }

    synchronized void place(SellChestState state, BlockKey location) {
        // The chest's old block is unindexed first, so moving a chest leaves no stale mapping.
        if (state.location != null) byBlock.remove(state.location);
        state.location = location;
        byBlock.put(location, state.serial);
    }

    synchronized void unplace(SellChestState state) {
        if (state.location != null) byBlock.remove(state.location);
        state.location = null;
    }

    /**
     * Returns chests that have no placed location, in registry order.
     */
    synchronized List<SellChestState> orphaned() {
        List<SellChestState> orphaned = new ArrayList<>();
        for (SellChestState state : bySerial.values()) {
            if (state.location == null) orphaned.add(state);
        }
        return orphaned;
    }
}
