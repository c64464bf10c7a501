// Stand-in for the shop plug-in's API (stubs/): the price of one stack, by currency; updateLimits
// records the sale with the shop.
package me.gypopo.economyshopgui.api;

import java.util.Map;

import me.gypopo.economyshopgui.EconomyShopGUI;
import org.bukkit.inventory.ItemStack;

public class SellPrice {
    private final EconomyShopGUI shop;
    private final ItemStack stack;
    private final double price;

    SellPrice(EconomyShopGUI shop, ItemStack stack, double price) {
        this.shop = shop;
        this.stack = stack;
        this.price = price;
    }

    /** The price in the currency, or 0 for a currency the shop does not pay in. */
    public double getPrice(Currency currency) { return currency == Currency.VAULT ? price : 0D; }

    public Map<Currency, Double> getPrices() { return Map.of(Currency.VAULT, price); }

    public void updateLimits() { shop.recordSale(stack); }
}
