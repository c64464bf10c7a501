/*
 * Connects to a Vault economy service found by reflection, then uses it to pay chest owners and to
 * work out how much more money an owner may receive. hook() must run first; until it finds a
 * provider and at least one depositPlayer overload, available() is false, deposit() fails and
 * balance() returns NaN. depositHeadroom() joins maxBalance(), a cap taken from config and
 * Essentials' max-money and cached for five seconds, with the owner's current balance. deposit()
 * and balance() prefer the OfflinePlayer overloads and fall back to name-based ones. Every
 * reflective failure is turned into a result value instead of an exception.
 */
package dev.tallatec.sellchest;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;

final class EconomyBridge {
    private final TALLATECSellChestPlugin plugin;
    private final SellChestConfig config;
    /**
     * The Vault Economy implementation; null means no economy, and only hook() ever sets it to a
     * value.
     */
    private Object provider;
    private Class<?> economyClass;
    private Method depositOffline;
    /**
     * The name-based overloads are used only when the matching OfflinePlayer overload could not be
     * resolved.
     */
    private Method depositName;
    private Method balanceOffline;
    private Method balanceName;

    /**
     * error is an empty string on success and a readable reason on failure.
     */
    record DepositResult(boolean success, String error) {}

    /**
     * NaN means nothing is cached; maxBalance() recomputes whenever the cached value is not
     * finite.
     */
    private double cachedMaxBalance = Double.NaN;
    private long cachedMaxBalanceAt;

    EconomyBridge(TALLATECSellChestPlugin plugin, SellChestConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    // Vault is resolved reflectively so the plugin loads without it on the classpath.
    void hook() {
        // Every handle is cleared first, so a re-hook that no longer finds Vault leaves no stale
        // methods behind, and the next maxBalance() re-reads Essentials.
        provider = null;
        economyClass = null;
        depositOffline = null;
        depositName = null;
        balanceOffline = null;
        balanceName = null;
        cachedMaxBalance = Double.NaN;
        cachedMaxBalanceAt = 0L;
        try {
            // If Vault is absent this throws ClassNotFoundException; the outer catch leaves
            // provider null and logs only in verbose mode.
            economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(economyClass);
            if (registration == null) return;
            provider = registration.getClass().getMethod("getProvider").invoke(registration);
            if (provider == null) return;
            // Each overload is probed on its own, so a provider missing one of them still works
            // through the others.
            try {
                depositOffline = economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class);
            } catch (NoSuchMethodException ignored) {}
            try {
                depositName = economyClass.getMethod("depositPlayer", String.class, double.class);
            } catch (NoSuchMethodException ignored) {}
            try {
                balanceOffline = economyClass.getMethod("getBalance", OfflinePlayer.class);
            } catch (NoSuchMethodException ignored) {}
            try {
                balanceName = economyClass.getMethod("getBalance", String.class);
            } catch (NoSuchMethodException ignored) {}
            // Without any deposit method the provider is useless for payouts, so it is dropped and
            // available() becomes false.
            if (depositOffline == null && depositName == null) {
                provider = null;
                return;
            }
            if (available()) plugin.getLogger().info("Vault economy connected: " + provider.getClass().getName());
        } catch (Throwable throwable) {
            provider = null;
            if (config.verboseProviderErrors()) {
                plugin.getLogger().warning("Vault hook failed: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
        }
    }

    boolean available() {
        return provider != null && (depositOffline != null || depositName != null);
    }

    String providerName() {
        return available() ? provider.getClass().getName() : "NONE";
    }

    double balance(UUID owner) {
        // NaN means the balance is unknown; depositHeadroom() treats that as no limit.
        if (!available() || owner == null) return Double.NaN;
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(owner);
        try {
            Object response;
            if (balanceOffline != null) {
                response = balanceOffline.invoke(provider, offlinePlayer);
            } else if (balanceName != null) {
                String name = offlinePlayer.getName();
                if (name == null || name.isBlank()) return Double.NaN;
                response = balanceName.invoke(provider, name);
            } else {
                return Double.NaN;
            }
            // Non-numeric or non-finite answers from the provider are reported as unknown rather
            // than passed on.
            if (response instanceof Number number && Double.isFinite(number.doubleValue())) return number.doubleValue();
            return Double.NaN;
        } catch (Throwable throwable) {
            return Double.NaN;
        }
    }

    // Effective balance cap: the smaller of the manual limit and Essentials' max-money, cached for five seconds.
    double maxBalance() {
        long now = System.currentTimeMillis();
        // Example: a cap computed at t=1000 ms is reused up to t=5999 and recomputed at t=6000.
        if (Double.isFinite(cachedMaxBalance) && now - cachedMaxBalanceAt < 5_000L) return cachedMaxBalance;
        double manual = config.manualMaxBalance();
        double essentials = 0D;
        if (config.detectEssentialsMaxMoney()) {
            try {
                // Essentials' config is looked up in its own folder beside this plugin's data
                // folder.
                File file = new File(new File(plugin.getDataFolder().getParentFile(), "Essentials"), "config.yml");
                if (file.isFile()) {
                    essentials = YamlConfiguration.loadConfiguration(file).getDouble("max-money", 0D);
                    // A missing, zero, negative or non-finite max-money means Essentials sets no
                    // cap.
                    if (!Double.isFinite(essentials) || essentials <= 0D) essentials = 0D;
                }
            } catch (Throwable ignored) {
                essentials = 0D;
            }
        }
        // Zero means no cap; otherwise the tighter positive limit wins. Example: manual 1,000,000
        // and Essentials 500,000 give 500,000; manual 0 and Essentials 500,000 give 500,000; both
        // 0 give 0.
        cachedMaxBalance = manual > 0D && essentials > 0D ? Math.min(manual, essentials) : manual > 0D ? manual : essentials;
        cachedMaxBalanceAt = now;
        return cachedMaxBalance;
    }

    double depositHeadroom(UUID owner) {
        double maximum = maxBalance();
        // Without a cap the owner can always receive more.
        if (maximum <= 0D) return Double.POSITIVE_INFINITY;
        double balance = balance(owner);
        if (!Double.isFinite(balance)) return Double.POSITIVE_INFINITY;
        // Example: cap 1000 and balance 950 give 50; a balance of 1200 gives 0, never a negative
        // value.
        return Math.max(0D, maximum - balance);
    }

    DepositResult deposit(UUID owner, double amount) {
        // A zero or negative payout succeeds without touching Vault, so it does not fail even when
        // no economy is hooked.
        if (amount <= 0D) return new DepositResult(true, "");
        if (!available()) return new DepositResult(false, "No Vault economy provider");
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(owner);
        try {
            Object response;
            if (depositOffline != null) {
                response = depositOffline.invoke(provider, offlinePlayer, amount);
            } else {
                String name = offlinePlayer.getName();
                if (name == null || name.isBlank()) return new DepositResult(false, "Offline player has no known name");
                response = depositName.invoke(provider, name, amount);
            }
            if (response == null) return new DepositResult(false, "Vault returned no response");
            // Success requires transactionSuccess() to return Boolean true; any other value counts
            // as a rejection.
            boolean success = response.getClass().getMethod("transactionSuccess").invoke(response) instanceof Boolean value && value;
            return new DepositResult(success, success ? "" : responseError(response));
        } catch (Throwable throwable) {
            return new DepositResult(false, throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    private String responseError(Object response) {
        try {
            // errorMessage is read as a public field of the response object.
            Object value = response.getClass().getField("errorMessage").get(response);
            // A null or blank message is replaced by a generic text, so callers always get a
            // non-empty reason.
            if (value == null || String.valueOf(value).isBlank()) return "Vault transaction rejected";
            return String.valueOf(value);
        } catch (Throwable ignored) {
            return "Vault transaction rejected";
        }
    }
}
