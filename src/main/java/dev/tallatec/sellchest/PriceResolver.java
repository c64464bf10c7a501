/*
 * Decides what an item stack sells for by trying price sources in the configured priority order:
 * legacy gens tiers, EconomyShopGUI through reflection, Essentials' worth.yml, and local config
 * prices. The answer is a Quote holding the stack's total value, the source's name and a commit
 * action to run once the sale has completed; only EconomyShopGUI quotes do anything in commit.
 * reload() resolves and re-reads the worth file, and refreshIfChanged() re-reads the gens and
 * worth files when their modification times change. Prices pass through sanePrice or safeMoney, so
 * non-finite or non-positive values become 0, and Quote.sellable() rejects them.
 */
package dev.tallatec.sellchest;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

final class PriceResolver {
    private final TALLATECSellChestPlugin plugin;
    private final SellChestConfig config;
    private final GensBridge gens;
    private YamlConfiguration essentialsWorth;
    private File essentialsWorthFile;

    /**
     * baseValue covers the whole stack; for EconomyShopGUI the price returned for the whole stack
     * is used without multiplying by the amount.
     */
    record Quote(double baseValue, String source, Runnable commit) {
        static Quote none() { return new Quote(0D, "NONE", () -> {}); }
        boolean sellable() { return Double.isFinite(baseValue) && baseValue > 0D; }
        /**
         * Exceptions from the commit action are swallowed and never reach the caller.
         */
        void commitSafely() {
            try { commit.run(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Long.MIN_VALUE means no worth file is loaded.
     */
    private long essentialsLastModified = Long.MIN_VALUE;

    PriceResolver(TALLATECSellChestPlugin plugin, SellChestConfig config, GensBridge gens) {
        this.plugin = plugin;
        this.config = config;
        this.gens = gens;
        // The constructor loads at once, so quotes work right after construction;
        // providerSummary() reads gens.available(), which depends on gens already being loaded.
        reload();
    }

    void reload() {
        resolveEssentialsFile();
        reloadEssentialsWorth();
        logProviders();
    }

    void refreshIfChanged() {
        gens.refreshIfChanged();
        // The worth file is watched only while Essentials pricing is enabled and the file exists.
        if (!config.essentialsEnabled() || essentialsWorthFile == null || !essentialsWorthFile.isFile()) return;
        if (essentialsWorthFile.lastModified() != essentialsLastModified) reloadEssentialsWorth();
    }

    // Tries each configured provider in priority order and returns the first sellable quote.
    Quote quote(UUID owner, ItemStack original) {
        // Null, air or empty stacks are worth nothing.
        if (original == null || original.getType().isAir() || original.getAmount() <= 0) return Quote.none();
        Quote legacy = Quote.none();
        boolean legacyApplies = false;
        if (config.legacyGensEnabled()) {
            String tier = gens.dropTier(original);
            if (tier != null) {
                legacyApplies = true;
                double unit = gens.sellPrice(tier);
                // Example: unit price 2.5 on a stack of 64 gives 160.
                if (unit > 0D) legacy = new Quote(safeMoney(unit * original.getAmount()), "LEGACY_GENS", () -> {});
                // When legacy is always preferred, a tagged drop returns its legacy quote even if
                // that quote is unsellable, so no other source is asked.
                if (config.legacyGensAlwaysPreferred()) return legacy;
            }
        }
        for (String source : config.priceOrder()) {
            Quote candidate = switch (source) {
                // The legacy quote counts only for items carrying a tier tag, and only at this
                // position in the order.
                case "LEGACY_GENS" -> legacyApplies ? legacy : Quote.none();
                case "ECONOMYSHOPGUI" -> quoteEconomyShopGUI(owner, original);
                case "ESSENTIALS" -> quoteEssentials(original);
                case "LOCAL" -> quoteLocal(original);
                // Unknown source names in the order are ignored.
                default -> Quote.none();
            };
            // The first sellable quote wins; sources that return zero are passed over.
            if (candidate.sellable()) return candidate;
        }
        return Quote.none();
    }

    boolean couldAccept(UUID owner, ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return false;
        // With rejection turned off, any non-air stack is accepted even if nothing can price it.
        if (!config.rejectUnsellableInput()) return true;
        return quote(owner, stack).sellable();
    }

    String providerSummary() {
        return "LegacyGens=" + gens.available()
                + ", EconomyShopGUI=" + economyShopGuiPresent()
                + ", EssentialsWorth=" + (essentialsWorth != null)
                + ", Local=" + config.localPricesEnabled()
                + ", priority=" + config.priceOrder();
    }

    private Quote quoteLocal(ItemStack stack) {
        double unit = config.localPrice(stack.getType());
        if (unit <= 0D) return Quote.none();
        return new Quote(safeMoney(unit * stack.getAmount()), "LOCAL", () -> {});
    }

    private Quote quoteEssentials(ItemStack stack) {
        if (!config.essentialsEnabled() || essentialsWorth == null) return Quote.none();
        double unit = lookupEssentialsUnit(stack);
        if (unit <= 0D) return Quote.none();
        return new Quote(safeMoney(unit * stack.getAmount()), "ESSENTIALS", () -> {});
    }

    private double lookupEssentialsUnit(ItemStack stack) {
        String raw = stack.getType().name().toLowerCase(Locale.ROOT);
        // Example: GOLD_INGOT is tried as "gold_ingot", "goldingot" and "minecraft:gold_ingot".
        List<String> keys = List.of(raw, raw.replace("_", ""), "minecraft:" + raw);
        ConfigurationSection worth = essentialsWorth.getConfigurationSection("worth");
        for (String key : keys) {
            // For each key form the top level is checked before the "worth" section.
            Object value = essentialsWorth.get(key);
            if (value == null && worth != null) value = worth.get(key);
            // A numeric value ends the search even if sanePrice turns it into 0; later key forms
            // are not tried.
            if (value instanceof Number number) return sanePrice(number.doubleValue());
            if (value instanceof String string) {
                // An unparseable string moves on to the next key form.
                try { return sanePrice(Double.parseDouble(string)); } catch (NumberFormatException ignored) {}
            }
        }
        return 0D;
    }

    private Quote quoteEconomyShopGUI(UUID owner, ItemStack stack) {
        if (!config.economyShopGuiEnabled() || !economyShopGuiPresent()) return Quote.none();
        try {
            Class<?> api = Class.forName("me.gypopo.economyshopgui.api.EconomyShopGUIHook");
            Method getSellPrice = api.getMethod("getSellPrice", OfflinePlayer.class, ItemStack.class);
            // getSellPrice is static and receives a clone of the stack.
            Object optional = getSellPrice.invoke(null, Bukkit.getOfflinePlayer(owner), stack.clone());
            if (!(optional instanceof Optional<?> maybePrice) || maybePrice.isEmpty()) return Quote.none();
            Object itemPrice = maybePrice.get();
            double vault = findVaultPrice(itemPrice);
            if (vault <= 0D) return Quote.none();
            // updateLimits is resolved now, so a missing method makes the quote fail here rather
            // than after the sale.
            Method updateLimits = itemPrice.getClass().getMethod("updateLimits");
            // Shop limits are only updated once the sale has actually completed.
            Runnable commit = () -> {
                try { updateLimits.invoke(itemPrice); } catch (Throwable throwable) {
                    plugin.getLogger().warning("EconomyShopGUI limit update failed after a completed sale: " + throwable.getMessage());
                }
            };
            return new Quote(safeMoney(vault), "ECONOMYSHOPGUI", commit);
        } catch (ClassNotFoundException ignored) {
            return Quote.none();
        } catch (Throwable throwable) {
            if (config.verboseProviderErrors()) {
                plugin.getLogger().warning("EconomyShopGUI price lookup failed: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
            return Quote.none();
        }
    }

    /**
     * Looks for a getPrice method taking one parameter whose type has a static getFromString
     * factory, then calls it with "VAULT". Failing that, it uses the getPrices map: first an entry
     * whose key contains "VAULT", then the only entry when there is just one. Example: {COINS=5}
     * gives 5.
     */
    private double findVaultPrice(Object itemPrice) throws Exception {
        for (Method method : itemPrice.getClass().getMethods()) {
            if (!method.getName().equals("getPrice") || method.getParameterCount() != 1) continue;
            Class<?> keyType = method.getParameterTypes()[0];
            try {
                Method factory = keyType.getMethod("getFromString", String.class);
                Object vault = factory.invoke(null, "VAULT");
                if (vault == null) continue;
                Object value = method.invoke(itemPrice, vault);
                // The first numeric answer is returned even when it becomes 0; non-numeric answers
                // try the next method.
                if (value instanceof Number number) return sanePrice(number.doubleValue());
            } catch (NoSuchMethodException ignored) {}
        }
        Object prices = itemPrice.getClass().getMethod("getPrices").invoke(itemPrice);
        if (!(prices instanceof Map<?, ?> map) || map.isEmpty()) return 0D;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String name = String.valueOf(entry.getKey()).toUpperCase(Locale.ROOT);
            if (name.contains("VAULT") && entry.getValue() instanceof Number number) return sanePrice(number.doubleValue());
        }
        if (map.size() == 1) {
            Object value = map.values().iterator().next();
            if (value instanceof Number number) return sanePrice(number.doubleValue());
        }
        return 0D;
    }

    private void resolveEssentialsFile() {
        String configured = config.essentialsWorthPath();
        // A blank path defaults to worth.yml in the Essentials folder beside this plugin.
        if (configured == null || configured.isBlank()) {
            essentialsWorthFile = new File(new File(plugin.getDataFolder().getParentFile(), "Essentials"), "worth.yml");
            return;
        }
        File direct = new File(configured);
        // A relative path resolves against the plugins folder, so "Essentials/worth.yml" reaches
        // the same default file.
        essentialsWorthFile = direct.isAbsolute() ? direct : new File(plugin.getDataFolder().getParentFile(), configured);
    }

    private void reloadEssentialsWorth() {
        // When Essentials pricing is disabled or the file is missing, the data is cleared, so
        // quoteEssentials() returns none.
        if (!config.essentialsEnabled() || essentialsWorthFile == null || !essentialsWorthFile.isFile()) {
            essentialsWorth = null;
            essentialsLastModified = Long.MIN_VALUE;
            return;
        }
        essentialsWorth = YamlConfiguration.loadConfiguration(essentialsWorthFile);
        essentialsLastModified = essentialsWorthFile.lastModified();
    }

    private boolean economyShopGuiPresent() {
        // Either plugin name counts, but only when that plugin is enabled.
        return pluginPresent("EconomyShopGUI") || pluginPresent("EconomyShopGUI-Premium");
    }

    private boolean pluginPresent(String name) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    private void logProviders() {
        plugin.getLogger().info("Price providers: " + providerSummary());
    }

    private double safeMoney(double value) {
        // Zero, negative or non-finite totals become 0; valid ones are rounded by
        // TextUtil.roundMoney.
        if (!Double.isFinite(value) || value <= 0D) return 0D;
        return TextUtil.roundMoney(value);
    }

    private double sanePrice(double value) {
        return Double.isFinite(value) && value > 0D ? value : 0D;
    }
}
