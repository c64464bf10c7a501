/*
 * Gives tier-based prices to items dropped by a gens plugin. The item's tier string is read from
 * its persistent data, and the price for that tier is read from that plugin's generators.yml.
 * reload() rebuilds the tier-to-price map and records the file's modification time;
 * refreshIfChanged() calls reload() whenever that time differs. The money booster methods ask the
 * gens plugin by reflection and fall back to a neutral result when it is missing or fails.
 */
package dev.tallatec.sellchest;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class GensBridge {
    private final TALLATECSellChestPlugin plugin;
    private final SellChestConfig config;
    /**
     * NamespacedKey.fromString returns null for an invalid key string, which is why dropTier()
     * checks the keys for null.
     */
    private final NamespacedKey dropKey = NamespacedKey.fromString("hungamers:drop_tier");
    private final NamespacedKey dreamKey = NamespacedKey.fromString("dreamgens:drop_tier");
    /**
     * Keyed by the tier section name; only finite, positive prices are stored.
     */
    private final Map<String, Double> prices = new HashMap<>();
    private File file;
    /**
     * Long.MIN_VALUE means no file has been loaded, so any existing file's time differs from it.
     */
    private long lastModified = Long.MIN_VALUE;

    GensBridge(TALLATECSellChestPlugin plugin, SellChestConfig config) {
        this.plugin = plugin;
        this.config = config;
        resolveFile();
    }

    // Prefers the standalone gens plugin folder, then the embedded one, defaulting to the standalone path.
    private void resolveFile() {
        File dataFolders = plugin.getDataFolder().getParentFile();
        File standalone = new File(new File(dataFolders, "HunGamersGens"), "generators.yml");
        File embedded = new File(new File(dataFolders, "HunGamers"), "generators.yml");
        // Example: if only the embedded file exists it is used; if neither exists the standalone
        // path is kept, so a file created there later is noticed by refreshIfChanged().
        file = standalone.isFile() ? standalone : embedded.isFile() ? embedded : standalone;
    }

    void reload() {
        // Prices are cleared before any early return, so disabling the feature or deleting the
        // file leaves no old prices in use.
        prices.clear();
        lastModified = Long.MIN_VALUE;
        resolveFile();
        if (!config.legacyGensEnabled()) return;
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection generators = yaml.getConfigurationSection("generators");
        if (generators != null) {
            for (String tier : generators.getKeys(false)) {
                ConfigurationSection section = generators.getConfigurationSection(tier);
                if (section == null) continue;
                // Example: generators.tier1.drop.sell-price: 2.5 maps "tier1" to 2.5; a tier with
                // a missing or zero price is skipped.
                double price = section.getDouble("drop.sell-price", 0D);
                if (Double.isFinite(price) && price > 0D) prices.put(tier, price);
            }
        }
        // The time is stored only after a full parse, and only when the file exists.
        lastModified = file.lastModified();
        if (!prices.isEmpty()) plugin.getLogger().info("Legacy Gens compatibility: loaded " + prices.size() + " generator prices.");
    }

    void refreshIfChanged() {
        if (!config.legacyGensEnabled() || !config.autoRefreshPrices()) return;
        // Any change in modification time triggers a reload, even one to an older time.
        if (file != null && file.isFile() && file.lastModified() != lastModified) reload();
    }

    String dropTier(ItemStack stack) {
        if (!config.legacyGensEnabled() || stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return null;
        PersistentDataContainer container = stack.getItemMeta().getPersistentDataContainer();
        String value = dropKey == null ? null : container.get(dropKey, PersistentDataType.STRING);
        // The dreamgens key is tried only when the primary key is absent and the config accepts
        // those drops.
        if (value == null && config.acceptLegacyDreamGensDrops() && dreamKey != null) value = container.get(dreamKey, PersistentDataType.STRING);
        return value;
    }

    double sellPrice(String tier) {
        // An unknown or null tier yields 0, which PriceResolver treats as unsellable.
        return tier == null ? 0D : prices.getOrDefault(tier, 0D);
    }

    boolean available() {
        return config.legacyGensEnabled() && !prices.isEmpty();
    }

    double moneyBooster(UUID owner) {
        // 1 is the neutral multiplier returned on every fallback path.
        if (!config.legacyGensMoneyBooster() || owner == null) return 1D;
        try {
            Plugin gens = Bukkit.getPluginManager().getPlugin("HunGamersGens");
            if (gens == null || !gens.isEnabled()) return 1D;
            Method method = gens.getClass().getMethod("getMoneyBoosterMultiplier", UUID.class);
            Object value = method.invoke(gens, owner);
            // The result is clamped to at least 1, so a reported 0.5 becomes 1 and the booster
            // never lowers a payout.
            if (value instanceof Number number && Double.isFinite(number.doubleValue())) return Math.max(1D, number.doubleValue());
            return 1D;
        } catch (Throwable ignored) {
            return 1D;
        }
    }

    double applyMoneyBooster(UUID owner, double amount) {
        // Every path returns the amount rounded by TextUtil.roundMoney; on any failure the
        // unboosted amount is used.
        if (!config.legacyGensMoneyBooster() || owner == null) return TextUtil.roundMoney(amount);
        try {
            Plugin gens = Bukkit.getPluginManager().getPlugin("HunGamersGens");
            if (gens == null || !gens.isEnabled()) return TextUtil.roundMoney(amount);
            Method method = gens.getClass().getMethod("applyMoneyBooster", UUID.class, double.class);
            Object value = method.invoke(gens, owner, amount);
            if (value instanceof Number number && Double.isFinite(number.doubleValue())) return TextUtil.roundMoney(number.doubleValue());
        } catch (Throwable ignored) {}
        return TextUtil.roundMoney(amount);
    }
}
