// Stand-in for the Vault economy API (stubs/): an in-memory economy that keeps balances by player
// name and refuses a deposit that would take a balance past the maximum its host sets.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;

public class Economy {
    private final Map<String, Double> balances = new HashMap<>();
    private double maxBalance = Double.POSITIVE_INFINITY;

    /** Host: the largest balance a deposit may reach. */
    public void setMaxBalance(double maximum) { maxBalance = maximum; }

    public double getBalance(String name) { return balances.getOrDefault(name, 0D); }
    public double getBalance(OfflinePlayer player) { return getBalance(nameOf(player)); }

    public EconomyResponse depositPlayer(String name, double amount) {
        double balance = getBalance(name);
        if (amount < 0D) return new EconomyResponse(amount, balance, "Cannot deposit a negative amount");
        if (balance + amount > maxBalance) return new EconomyResponse(amount, balance, "The balance would pass the maximum of " + maxBalance);
        balances.put(name, balance + amount);
        return new EconomyResponse(amount, balance + amount, null);
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return depositPlayer(nameOf(player), amount); }

    private static String nameOf(OfflinePlayer player) {
        return player.getName() == null ? player.getUniqueId().toString() : player.getName();
    }
}
