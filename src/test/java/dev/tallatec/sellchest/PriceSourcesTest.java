/*
 * Checks how a sale and the price command choose among the shop plug-in, Essentials' worth.yml,
 * the gens generators.yml and the plug-in's own prices. withAllSources writes the two foreign
 * files and enables the shop stub before the harness enables, so every source exists at load. The
 * first test then changes two files and sells again; the second rewrites config.yml and reloads
 * before each price query.
 */
package dev.tallatec.sellchest;

import static dev.tallatec.sellchest.SellingTest.chestWith;
import static dev.tallatec.sellchest.SellingTest.harness;
import static dev.tallatec.sellchest.SellingTest.said;
import static dev.tallatec.sellchest.SellingTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import me.gypopo.economyshopgui.EconomyShopGUI;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Chest;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriceSourcesTest {
    @TempDir File folder;

    @Test
    void saleQuotesEachStackFromTheFirstSourceInPriorityAndRereadsChangedFiles() throws Exception {
        PluginHarness harness = withAllSources(harness(folder, "", null));
        harness.enable();
        // Two of each: untagged diamond, stone and wheat, plus wheat and stone carrying the two
        // drop_tier keys, both naming tier t1.
        ItemStack[] items = {new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.STONE, 2), new ItemStack(Material.WHEAT, 2),
                tagged(Material.WHEAT, "hungamers:drop_tier", "t1"), tagged(Material.STONE, "dreamgens:drop_tier", "t1")};
        chestWith(harness, items);
        said(harness, "sellchest forcesell");
        // Shop 2 x 50, Essentials 2 x 3, local 2 x 2, gens 2 x 4 and 2 x 4.
        assertEquals(126D, harness.economy.getBalance(harness.player));
        // Only the shop-priced diamonds update the shop's limits.
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 2)), shop(harness).getLimitedSales());

        changeFile(new File(folder, "plugins/HunGamersGens/generators.yml"), "generators:\n  t1:\n    drop:\n      sell-price: 10\n");
        changeFile(new File(folder, "plugins/Essentials/worth.yml"), "worth:\n  stone: 5\n");
        // Ticks let the plug-in notice the newer files before the chest is refilled.
        harness.tick(5);
        ((Chest) harness.player.getTargetBlockExact(5).getState()).getInventory().addItem(items);
        harness.tick(1);
        said(harness, "sellchest forcesell");
        // Second sale: diamond 2 x 50 from the shop, stone 2 x 5 from the new worth.yml, plain
        // wheat 2 x 2, and both t1 stacks 2 x 10 from the new generators.yml.
        assertEquals(126D + 100 + 10 + 4 + 20 + 20, harness.economy.getBalance(harness.player));
    }

    @Test
    void priorityOrderAndTheLegacyPreferredRule() throws Exception {
        PluginHarness harness = withAllSources(harness(folder, "", null));
        harness.enable();
        String unordered = "price-sources:\n  legacy-gens:\n    always-preferred-for-recognized-items: false\n  priority: [";
        // Each row is config.yml text, the drop_tier on the held diamonds (empty for none) and the
        // expected reply. Traced: t1 gives 2 x 4 = $8 from generators.yml even with priority
        // [local], while an unknown t9 gets no price at all until
        // always-preferred-for-recognized-items is false, where it falls through to Essentials' 2
        // x 7 = $14.
        List<List<String>> cases = List.of(
                List.of("", "t1", "$8 (LEGACY_GENS)"),
                List.of("", "t9", "This item has no sell price."),
                List.of("", "", "$100 (ECONOMYSHOPGUI)"),
                List.of("price-sources:\n  priority: [essentials, local]\n", "", "$14 (ESSENTIALS)"),
                List.of("price-sources:\n  priority: [local]\n", "t1", "$8 (LEGACY_GENS)"),
                List.of(unordered + "local, legacy-gens]\n", "t1", "$200 (LOCAL)"),
                List.of(unordered + "legacy-gens, essentials]\n", "t9", "$14 (ESSENTIALS)"),
                List.of(unordered + "legacy-gens, essentials]\n", "t1", "$8 (LEGACY_GENS)"));
        for (List<String> row : cases) {
            // Each row replaces the whole config.yml, so no setting from an earlier row carries
            // over after the reload.
            write(new File(harness.dataFolder, "config.yml"), row.get(0));
            harness.console("sellchest reload");
            ItemStack held = row.get(1).isEmpty() ? new ItemStack(Material.DIAMOND, 2) : tagged(Material.DIAMOND, "hungamers:drop_tier", row.get(1));
            harness.player.getInventory().setItemInMainHand(held);
            String answer = said(harness, "sellchest price");
            assertTrue(answer.contains(row.get(2)), row + " gave " + answer);
        }
    }

    /** The shop (diamond 50), Essentials' worth.yml (diamond 7, stone 3) and generators.yml (t1 4) beside prices.yml. */
    private static PluginHarness withAllSources(PluginHarness harness) throws Exception {
        write(new File(harness.folder, "plugins/HunGamersGens/generators.yml"), "generators:\n  t1:\n    drop:\n      sell-price: 4\n");
        write(new File(harness.folder, "plugins/Essentials/worth.yml"), "worth:\n  diamond: 7\n  stone: 3\n");
        EconomyShopGUI shop = harness.server.addPlugin(new EconomyShopGUI(), new PluginDescriptionFile("EconomyShopGUI", "1"));
        harness.server.getPluginManager().enablePlugin(shop);
        shop.setSellPrice(Material.DIAMOND, 50);
        return harness;
    }

    private static EconomyShopGUI shop(PluginHarness harness) {
        return (EconomyShopGUI) harness.server.getPluginManager().getPlugin("EconomyShopGUI");
    }

    private static ItemStack tagged(Material material, String key, String tier) {
        ItemStack stack = new ItemStack(material, 2);
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(NamespacedKey.fromString(key), PersistentDataType.STRING, tier);
        stack.setItemMeta(meta);
        return stack;
    }

    private static void changeFile(File file, String text) throws Exception {
        long before = file.lastModified();
        write(file, text);
        // The file's time is moved two seconds past its old value so the change shows in
        // lastModified even where the file system stores coarse times.
        file.setLastModified(before + 2000);
    }
}
