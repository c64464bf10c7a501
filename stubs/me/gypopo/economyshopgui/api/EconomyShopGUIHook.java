// Stand-in for the shop plug-in's API (stubs/): the sell price of a stack, from the enabled
// EconomyShopGUI plug-in's price table.
package me.gypopo.economyshopgui.api;

import java.util.Optional;

import me.gypopo.economyshopgui.EconomyShopGUI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

public final class EconomyShopGUIHook {
    private EconomyShopGUIHook() {}

    /** Empty when the shop is not running or does not buy the stack's type. */
    public static Optional<SellPrice> getSellPrice(OfflinePlayer player, ItemStack stack) {
        if (!(Bukkit.getPluginManager().getPlugin("EconomyShopGUI") instanceof EconomyShopGUI shop) || !shop.isEnabled()) return Optional.empty();
        Double unit = shop.sellPrice(stack);
        return unit == null ? Optional.empty() : Optional.of(new SellPrice(shop, stack.clone(), unit * stack.getAmount()));
    }
}
