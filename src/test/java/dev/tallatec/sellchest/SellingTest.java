/*
 * Drives timed and forced sales of a basic chest and checks the money paid through the Vault stub,
 * the messages and what stays in the chest. The static helpers harness, chestWith, said and write
 * are shared with the other test classes. harness writes the config before enable, chestWith
 * gives, places and fills one chest that Steve then looks at, and said runs a command as Steve and
 * returns the reply without colours.
 */
package dev.tallatec.sellchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import hungamers.gens.HunGamersGens;
import me.gypopo.economyshopgui.EconomyShopGUI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SellingTest {
    @TempDir File folder;

    @Test
    void dueChestSellsItsStacksAndPaysTheOwnerThroughVault() throws Exception {
        // An interval of one second lets the sleep below make the chest due.
        PluginHarness harness = harness(folder, "", "chests:\n  basic:\n    multiplier: 1.5\n    sell-interval-seconds: 1\n");
        HunGamersGens gens = harness.server.addPlugin(new HunGamersGens(), new PluginDescriptionFile("HunGamersGens", "1"));
        harness.server.getPluginManager().enablePlugin(gens);
        gens.setMoneyBooster(harness.player.getUniqueId(), 2);
        harness.enable();
        Block block = chestWith(harness, new ItemStack(Material.WHEAT, 10), new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.STONE, 5));
        // Six ticks right after placing are not enough: the one-second interval must pass on the
        // clock, hence the sleep before the next ticks.
        harness.tick(6);
        assertEquals(0D, harness.economy.getBalance(harness.player), "not due yet");

        Thread.sleep(1000);
        harness.tick(5);
        // (10 x 2 + 3 x 100) x 1.5 chest, then x 2 booster; the stone has no price and stays.
        assertEquals(960D, harness.economy.getBalance(harness.player));
        List<String> messages = harness.player.getMessages();
        // 1.5 x 2 = 3 is the combined factor in the message; the five stone are not counted in the
        // 13.
        assertEquals("[TALLATEC] Sold 13 items for $960 (1.5x chest, 2x booster = 3x).", ChatColor.stripColor(messages.get(messages.size() - 1)));
        String info = said(harness, "sellchest info");
        assertTrue(info.contains("Items: 5 (0 sellable)") && info.contains("Total sold: 13") && info.contains("Total earned: $960"), info);

        ((Chest) block.getState()).getInventory().addItem(new ItemStack(Material.WHEAT, 4));
        // No wait here, so the added wheat is not sold: the next sale is one interval after the
        // last one.
        harness.tick(6);
        assertEquals(960D, harness.economy.getBalance(harness.player), "the schedule moved on by the interval");
    }

    @Test
    void balanceCapOrMissingEconomyKeepsOrTrimsTheSale() throws Exception {
        String cap = "sales:\n  economy-overflow:\n    manual-max-balance: 100\n";
        String keep = "sales:\n  economy-overflow:\n    policy: KEEP_ITEMS\n    manual-max-balance: 100\n";
        // Columns: subfolder, config.yml, expected reply, balance, Items line. The full value is
        // $320 (10 wheat x 2, 3 diamonds x 100); a $100 cap sells only the $20 wheat, Essentials'
        // max-money 10 trims it to five wheat for $10, and KEEP_ITEMS sells nothing.
        List<List<String>> cases = List.of(
                List.of("none", "", "No economy is available; your items were kept.", "0", "Items: 13"),
                List.of("partial", cap, "Sold 10 items for $20", "20", "Items: 3"),
                List.of("essentials", cap, "only $10 was sold", "10", "Items: 8"),
                List.of("keep", keep, "The payout of $320 could not be made; your items were kept.", "0", "Items: 13"));
        for (List<String> row : cases) {
            // A fresh subfolder per row keeps each run's data files apart.
            PluginHarness harness = harness(new File(folder, row.get(0)), row.get(1), null);
            // Replaces the stub economy with null so the sale finds no economy.
            if (row.get(0).equals("none")) harness.server.getServicesManager().register(Economy.class, null);
            if (row.get(0).equals("essentials")) write(new File(harness.folder, "plugins/Essentials/config.yml"), "max-money: 10\n");
            harness.enable();
            chestWith(harness, new ItemStack(Material.WHEAT, 10), new ItemStack(Material.DIAMOND, 3));
            String sale = said(harness, "sellchest forcesell");
            assertTrue(sale.contains(row.get(2)), row.get(0) + ": " + sale);
            assertEquals(Double.parseDouble(row.get(3)), harness.economy.getBalance(harness.player), row.get(0));
            assertTrue(said(harness, "sellchest info").contains(row.get(4)), row.get(0));
        }
    }

    @Test
    void refusedDepositRestoresTheSlotsAndRetriesSooner() throws Exception {
        PluginHarness harness = harness(folder, "sales:\n  retry-on-error:\n    enabled: true\n    seconds: 5\n", null);
        EconomyShopGUI shop = harness.server.addPlugin(new EconomyShopGUI(), new PluginDescriptionFile("EconomyShopGUI", "1"));
        harness.server.getPluginManager().enablePlugin(shop);
        shop.setSellPrice(Material.DIAMOND, 40);
        // The stub refuses any deposit taking the balance past 100, and the sale is worth 3 x 40 +
        // 10 x 2 = $140.
        harness.economy.setMaxBalance(100);
        harness.enable();
        Block block = chestWith(harness, new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.WHEAT, 10));

        assertTrue(said(harness, "sellchest forcesell").contains("The payout of $140 could not be made"));
        assertEquals(0D, harness.economy.getBalance(harness.player));
        // Shop limits are updated only for a paid sale.
        assertTrue(shop.getLimitedSales().isEmpty(), "no shop limits for an unpaid sale");
        assertTrue(said(harness, "sellchest info").contains("Next sale: 5s"), "retry after retry-on-error.seconds");
        harness.server.getPluginManager().callEvent(new PlayerInteractEvent(harness.player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND));
        Inventory menu = harness.player.getOpenInventory().getTopInventory();
        // Both stacks come back in their original slots after the refused deposit.
        assertEquals(new ItemStack(Material.DIAMOND, 3), menu.getItem(0));
        assertEquals(new ItemStack(Material.WHEAT, 10), menu.getItem(1));
        harness.player.closeInventory();

        harness.economy.setMaxBalance(1000);
        assertTrue(said(harness, "sellchest forcesell").contains("Sold 13 items for $140"));
        // After the paid sale the shop records the diamond stack once.
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 3)), shop.getLimitedSales());
    }

    /** The harness with Steve as op and these config.yml and chests.yml (when given), not yet enabled. */
    static PluginHarness harness(File folder, String config, String chests) throws Exception {
        PluginHarness harness = new PluginHarness(folder);
        harness.player.setOp(true);
        // config.yml is written even when empty; chests.yml only when given, otherwise the plug-in
        // writes its own on enable.
        write(new File(harness.dataFolder, "config.yml"), config);
        if (chests != null) write(new File(harness.dataFolder, "chests.yml"), chests);
        return harness;
    }

    /** A basic chest placed by Steve, who looks at it, with the items put in and drained on a tick. */
    static Block chestWith(PluginHarness harness, ItemStack... items) {
        // A fixed block, so a second call in one harness reuses the same spot.
        Block block = harness.world.getBlockAt(5, 64, 5);
        harness.place(harness.player, harness.give("basic"), block);
        ((Chest) block.getState()).getInventory().addItem(items);
        harness.tick(1);
        harness.player.setTargetBlock(block);
        return block;
    }

    static String said(PluginHarness harness, String line) {
        // Joins every line the command sent with newlines, then strips colour codes.
        return ChatColor.stripColor(String.join("\n", harness.command(harness.player, line)));
    }

    static void write(File file, String text) throws Exception {
        // Parent folders are created first, since plugin and legacy folders may not exist yet.
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), text);
    }
}
