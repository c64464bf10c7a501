/*
 * Loads chests.yml, messages.yml and prices.yml from the plugin data folder alongside the main
 * config, turns each entry under 'chests' into a SellChestDefinition with bounded values, and
 * exposes typed accessors for the other settings. reload() must run before message(),
 * messageList() or localPrice(), since the three YAML fields stay null until then. Warnings
 * gathered during reload() are logged together at its end and stay readable through
 * validationWarnings() until the next reload. Most accessors read the live main config on each
 * call and clamp numbers into fixed ranges, so an out-of-range value is pulled to a bound instead
 * of failing.
 */
package dev.tallatec.sellchest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class SellChestConfig {
    /**
     * Fixed page size returned by slotsPerPage() and fed to SellChestDefinition.capacity; a type
     * with 4 pages holds 4 * 45 = 180 slots.
     */
    static final int SLOTS_PER_PAGE = 45;

    private final TALLATECSellChestPlugin plugin;
    /**
     * Keyed by normalized id and kept in the order of chests.yml; a later entry that normalizes to
     * an existing key replaces its value but keeps the earlier position.
     */
    private final Map<String, SellChestDefinition> definitions = new LinkedHashMap<>();
    /**
     * Cleared at the start of every reload(), so it only ever holds the warnings of the latest
     * load.
     */
    private final List<String> validationWarnings = new ArrayList<>();
    private YamlConfiguration chests;
    private YamlConfiguration messages;
    private YamlConfiguration localPrices;

    SellChestConfig(TALLATECSellChestPlugin plugin) { this.plugin = plugin; }

    void reload() {
        // The main config is refreshed first because the validation below reads price-sources and
        // anti-dupe from it.
        plugin.reloadConfig();
        chests = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "chests.yml"));
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        localPrices = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "prices.yml"));
        validationWarnings.clear();
        // The map is rebuilt from scratch, so a type deleted from chests.yml disappears after
        // reload instead of lingering.
        definitions.clear();

        ConfigurationSection types = chests.getConfigurationSection("chests");
        if (types == null) {
            warn("chests.yml does not contain a 'chests:' section. No SellChest type can be given or placed.");
        }

        // An empty set stands in for a missing section so the loop is skipped instead of
        // dereferencing null.
        for (String id : types == null ? Set.<String>of() : types.getKeys(false)) {
            ConfigurationSection section = types.getConfigurationSection(id);
            // Keys whose value is a scalar rather than a section are skipped without a warning.
            if (section == null) continue;
            // Lowercases and then strips every character outside a-z, 0-9, underscore and hyphen,
            // so "Gold Chest!" becomes "goldchest".
            String normalizedId = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
            if (normalizedId.isBlank()) {
                warn("Ignored chest type with invalid id: " + id);
                continue;
            }
            // Only removed characters trigger this warning; a difference in case alone, such as
            // "Gold" becoming "gold", is accepted silently.
            if (!normalizedId.equals(id.toLowerCase(Locale.ROOT))) {
                warn("Chest id '" + id + "' was normalized to '" + normalizedId + "'.");
            }
            // Defaults to CHEST when the key is absent; unknown names and non-block materials such
            // as items fall back to CHEST below.
            Material material = Material.matchMaterial(section.getString("material", "CHEST"));
            if (material == null || !material.isBlock()) {
                warn("Chest type '" + normalizedId + "' has invalid/non-block material; using CHEST.");
                material = Material.CHEST;
            }
            // Out-of-range page counts are pulled to the nearest bound, so 0 becomes 1 and 500
            // becomes 100.
            int pages = clamp(section.getInt("pages", 4), 1, 100);
            // Zero, negative, NaN or infinite multipliers are replaced by 1.0.
            double multiplier = finitePositive(section.getDouble("multiplier", 1.0D), 1.0D);
            // Interval is bounded from one second to one day and converted to milliseconds in the
            // constructor call, so 60 becomes 60000.
            long seconds = clampLong(section.getLong("sell-interval-seconds", 60L), 1L, 86_400L);
            int customModelData = Math.max(0, section.getInt("custom-model-data", 0));
            definitions.put(normalizedId, new SellChestDefinition(normalizedId, section.getBoolean("enabled", true), material, section.getString("name", "&6SellChest"), section.getStringList("lore"), pages, multiplier, seconds * 1000L, section.getString("permission", ""), section.getBoolean("glow", false), customModelData));
        }
        if (definitions.isEmpty()) warn("No valid SellChest types were loaded from chests.yml.");
        // Warns when priceOrder() yields nothing, which also happens when every configured name is
        // unknown.
        validateProviderOrder();
        // The setting is reported but has no effect, because antiDupe() always returns true.
        if (!plugin.getConfig().getBoolean("anti-dupe.enabled", true)) {
            warn("anti-dupe.enabled=false is ignored. Serial uniqueness is a mandatory registry invariant in TALLATEC SellChest.");
        }
        for (String message : validationWarnings) plugin.getLogger().warning("Config: " + message);
    }

    private void validateProviderOrder() {
        if (priceOrder().isEmpty()) warn("No valid price source is present in price-sources.priority.");
    }

    private void warn(String message) { validationWarnings.add(message); }
    /**
     * Returns a copy, so later reloads do not change a list a caller already holds.
     */
    List<String> validationWarnings() { return List.copyOf(validationWarnings); }

    /**
     * Read-only view over the live map, so it reflects the next reload rather than a snapshot.
     */
    Collection<SellChestDefinition> definitions() { return Collections.unmodifiableCollection(definitions.values()); }
    /**
     * Only lowercases the lookup key and does not strip characters, so "Gold Chest" will not match
     * "goldchest"; a null id gives null.
     */
    SellChestDefinition definition(String id) { return id == null ? null : definitions.get(id.toLowerCase(Locale.ROOT)); }
    int slotsPerPage() { return SLOTS_PER_PAGE; }
    String thousandsSeparator() { return plugin.getConfig().getString("formatting.thousands-separator", ","); }
    String currencySymbol() { return plugin.getConfig().getString("formatting.currency-symbol", "$"); }
    boolean currencySymbolAfter() { return plugin.getConfig().getBoolean("formatting.currency-symbol-after", false); }
    boolean rejectUnsellableInput() { return plugin.getConfig().getBoolean("storage.reject-unsellable-input", false); }
    boolean pickupRequiresEmpty() { return plugin.getConfig().getBoolean("storage.pickup-requires-empty", true); }
    boolean physicalBuffer() { return plugin.getConfig().getBoolean("physical-buffer.enabled", true); }
    boolean allowHopperExtraction() { return plugin.getConfig().getBoolean("physical-buffer.allow-hopper-extraction", false); }
    long bufferPeriod() { return clampLong(plugin.getConfig().getLong("physical-buffer.drain-period-ticks", 1L), 1L, 1_200L); }
    long savePeriod() { return clampLong(plugin.getConfig().getLong("data.save-period-ticks", 100L), 20L, 72_000L); }
    /**
     * Ticks are converted at 50 ms each after clamping to 20..1200 ticks, so the default 20 ticks
     * gives 1000 ms.
     */
    long activeBufferSaveMinIntervalMillis() { return clampLong(plugin.getConfig().getLong("data.active-buffer-save-min-interval-ticks", 20L), 20L, 1_200L) * 50L; }
    boolean createBackupBeforeSave() { return plugin.getConfig().getBoolean("data.create-backup-before-save", true); }
    boolean autoRecoverBackup() { return plugin.getConfig().getBoolean("data.auto-recover-backup", true); }
    long salePeriod() { return clampLong(plugin.getConfig().getLong("sales.task-period-ticks", 5L), 1L, 1_200L); }
    boolean retryOnErrorEnabled() { return plugin.getConfig().getBoolean("sales.retry-on-error.enabled", false); }
    /**
     * Seconds clamped to 1..3600 and converted to milliseconds, so the default 10 gives 10000.
     */
    long retryMillis() { return clampLong(plugin.getConfig().getLong("sales.retry-on-error.seconds", 10L), 1L, 3_600L) * 1000L; }
    boolean announceSale() { return plugin.getConfig().getBoolean("sales.announce-to-owner-if-online", true); }
    /**
     * Trims and uppercases the setting; only KEEP_ITEMS is recognized, so " keep_items " gives
     * KEEP_ITEMS while a missing or unknown value such as "drop" gives PARTIAL_SELL.
     */
    String overflowPolicy() {
        String value = plugin.getConfig().getString("sales.economy-overflow.policy", "PARTIAL_SELL");
        value = value == null ? "PARTIAL_SELL" : value.trim().toUpperCase(Locale.ROOT);
        return value.equals("KEEP_ITEMS") ? "KEEP_ITEMS" : "PARTIAL_SELL";
    }
    boolean detectEssentialsMaxMoney() { return plugin.getConfig().getBoolean("sales.economy-overflow.detect-essentials-max-money", true); }
    /**
     * Negative or non-finite values collapse to 0.0.
     */
    double manualMaxBalance() { return finiteNonNegative(plugin.getConfig().getDouble("sales.economy-overflow.manual-max-balance", 0.0D), 0.0D); }

    boolean legacyGensEnabled() { return plugin.getConfig().getBoolean("price-sources.legacy-gens.enabled", true); }
    boolean legacyGensAlwaysPreferred() { return plugin.getConfig().getBoolean("price-sources.legacy-gens.always-preferred-for-recognized-items", true); }
    boolean legacyGensMoneyBooster() { return plugin.getConfig().getBoolean("price-sources.legacy-gens.money-booster-integration", true); }
    boolean economyShopGuiEnabled() { return plugin.getConfig().getBoolean("price-sources.economyshopgui.enabled", true); }
    boolean economyShopGuiVaultOnly() { return plugin.getConfig().getBoolean("price-sources.economyshopgui.vault-currency-only", true); }
    boolean essentialsEnabled() { return plugin.getConfig().getBoolean("price-sources.essentials.enabled", true); }
    String essentialsWorthPath() { return plugin.getConfig().getString("price-sources.essentials.worth-file", ""); }
    boolean localPricesEnabled() { return plugin.getConfig().getBoolean("price-sources.local.enabled", true); }
    /**
     * The built-in order is used only when the configured list is empty; otherwise each entry is
     * trimmed, uppercased and has hyphens turned into underscores, unknown names are dropped and
     * repeats keep their first position, so ["local", "legacy-gens", "LOCAL", "vault"] gives
     * [LOCAL, LEGACY_GENS].
     */
    List<String> priceOrder() {
        List<String> configured = plugin.getConfig().getStringList("price-sources.priority");
        if (configured.isEmpty()) configured = List.of("LEGACY_GENS", "ECONOMYSHOPGUI", "ESSENTIALS", "LOCAL");
        List<String> result = new ArrayList<>();
        for (String raw : configured) {
            if (raw == null) continue;
            String normalized = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            if (Set.of("LEGACY_GENS", "ECONOMYSHOPGUI", "ESSENTIALS", "LOCAL").contains(normalized) && !result.contains(normalized)) {
                result.add(normalized);
            }
        }
        return result;
    }
    /**
     * Looks up prices.<MATERIAL NAME> in prices.yml, accepting numbers or numeric strings; a
     * disabled source, null material, missing key, unparsable text, negative or non-finite value
     * all give 0.0.
     */
    double localPrice(Material material) {
        if (!localPricesEnabled() || material == null) return 0.0D;
        Object value = localPrices.get("prices." + material.name());
        if (value instanceof Number number) return finiteNonNegative(number.doubleValue(), 0.0D);
        if (value instanceof String text) {
            try { return finiteNonNegative(Double.parseDouble(text), 0.0D); } catch (NumberFormatException ignored) { return 0.0D; }
        }
        return 0.0D;
    }

    boolean hologramEnabled() { return plugin.getConfig().getBoolean("hologram.enabled", true); }
    long hologramPeriod() { return clampLong(plugin.getConfig().getLong("hologram.update-period-ticks", 20L), 5L, 1_200L); }
    double hologramHeight() { return plugin.getConfig().getDouble("hologram.height", 1.85D); }
    boolean hologramShadow() { return plugin.getConfig().getBoolean("hologram.shadow", true); }
    boolean hologramSeeThrough() { return plugin.getConfig().getBoolean("hologram.see-through", false); }
    List<String> hologramLines() { return plugin.getConfig().getStringList("hologram.lines"); }

    boolean autoRefreshPrices() { return plugin.getConfig().getBoolean("legacy-gens-integration.auto-refresh-prices", true); }
    boolean acceptLegacyDreamGensDrops() { return plugin.getConfig().getBoolean("legacy-gens-integration.accept-dreamgens-drop-key", true); }
    /**
     * Hard-wired to true regardless of anti-dupe.enabled; reload() warns when the setting tries to
     * disable it.
     */
    boolean antiDupe() { return true; }
    boolean bindOwner() { return plugin.getConfig().getBoolean("anti-dupe.bind-owner-on-first-place", true); }
    boolean protectExplosions() { return plugin.getConfig().getBoolean("anti-dupe.protect-from-explosions", true); }
    boolean protectPistons() { return plugin.getConfig().getBoolean("anti-dupe.protect-from-pistons", true); }
    boolean importHunGamersData() { return plugin.getConfig().getBoolean("migration.import-hungamers-data-on-first-run", true); }
    boolean acceptHunGamersItemPdc() { return plugin.getConfig().getBoolean("migration.accept-hungamers-item-pdc", true); }
    boolean verboseProviderErrors() { return plugin.getConfig().getBoolean("debug.verbose-provider-errors", false); }

    /**
     * Copies the placeholder map so the caller's map is not modified, adds %prefix%, and falls
     * back to a visible "Missing message" text naming the key; placeholders must not be null
     * because the HashMap copy constructor rejects it.
     */
    String message(String key, Map<String, String> placeholders) {
        String prefix = messages.getString("prefix", "&8[&6&lTALLATEC&8] &r");
        Map<String, String> all = new HashMap<>(placeholders);
        all.put("%prefix%", prefix);
        String fallback = "&cMissing message: " + key;
        return TextUtil.color(TextUtil.replace(messages.getString(key, fallback), all));
    }
    List<String> messageList(String key) {
        List<String> list = messages.getStringList(key);
        // A missing or empty list yields a single colored default line instead of an empty result.
        if (list.isEmpty()) return List.of(TextUtil.color("&6&lTALLATEC SellChest"));
        return TextUtil.color(list);
    }
    private int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private long clampLong(long value, long min, long max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Rejects zero as well as negatives, NaN and infinity; finiteNonNegative below accepts zero.
     */
    private double finitePositive(double value, double fallback) { return Double.isFinite(value) && value > 0.0D ? value : fallback; }
    private double finiteNonNegative(double value, double fallback) { return Double.isFinite(value) && value >= 0.0D ? value : fallback; }
}
