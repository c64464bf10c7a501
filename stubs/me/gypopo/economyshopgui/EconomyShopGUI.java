// Stand-in for the shop plug-in (stubs/): a plug-in named EconomyShopGUI holding the sell prices its
// host sets by material, and the sales whose limits were updated.
package me.gypopo.economyshopgui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class EconomyShopGUI extends JavaPlugin {
    private final Map<Material, Double> sellPrices = new HashMap<>();
    private final List<ItemStack> limitedSales = new ArrayList<>();

    /** Host: the sell price of one item of the material. */
    public void setSellPrice(Material material, double price) { sellPrices.put(material, price); }

    /** Host: the stacks whose sale updated the shop's limits, in order. */
    public List<ItemStack> getLimitedSales() { return limitedSales; }

    /** The price of one item of the stack's type, or null when the shop does not buy it. */
    public Double sellPrice(ItemStack stack) { return sellPrices.get(stack.getType()); }

    public void recordSale(ItemStack stack) { limitedSales.add(stack.clone()); }
}
