/*
 * Restarts the plug-in within one harness to check what data.yml and data.yml.bak carry across a
 * disable and enable. The first test saves a chest that has had a sale and holds a named, tagged
 * diamond stack, then requires the second save to match the first byte for byte. The second test
 * damages data.yml and expects the chest back from the backup. The third seeds the legacy
 * HunGamersSellChest folder and legacy block and item tags before the first enable.
 */
package dev.tallatec.sellchest;

import static dev.tallatec.sellchest.SellingTest.chestWith;
import static dev.tallatec.sellchest.SellingTest.harness;
import static dev.tallatec.sellchest.SellingTest.said;
import static dev.tallatec.sellchest.SellingTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    @TempDir File folder;

    @Test
    void registryAndStoredItemsSurviveARestart() throws Exception {
        PluginHarness harness = harness(folder, "", null).enable();
        ItemStack named = new ItemStack(Material.DIAMOND, 3);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Shiny");
        meta.setLore(List.of("one", "two"));
        // The display name, lore and a foreign persistent tag are set so that the final byte
        // comparison also covers item metadata.
        meta.getPersistentDataContainer().set(NamespacedKey.fromString("hungamers:drop_tier"), PersistentDataType.STRING, "t1");
        named.setItemMeta(meta);
        Block block = chestWith(harness, new ItemStack(Material.WHEAT, 7), named);
        said(harness, "sellchest forcesell");
        harness.disable();
        File data = new File(harness.dataFolder, "data.yml");
        String saved = Files.readString(data.toPath());
        assertTrue(new File(harness.dataFolder, "data.yml.bak").isFile());

        harness.enable();
        String info = said(harness, "sellchest info");
        // 7 wheat earning $14 is $2 each, and the owner is shown by UUID, not by name.
        assertTrue(info.contains("Owner: " + harness.player.getUniqueId()) && info.contains("Total sold: 7") && info.contains("Total earned: $14"), info);
        harness.server.getPluginManager().callEvent(new PlayerInteractEvent(harness.player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND));
        // Slot 1 is expected because the sold wheat leaves slot 0 empty rather than the diamonds
        // moving up.
        assertEquals(named, harness.player.getOpenInventory().getTopInventory().getItem(1));
        harness.disable();
        // The second save must equal the first byte for byte, so any field lost or changed on load
        // fails here.
        assertEquals(saved, Files.readString(data.toPath()), "owner, place, schedule, totals and contents reloaded as saved");
    }

    @Test
    void missingOrBrokenDataFallsBackToTheBackup() throws Exception {
        PluginHarness harness = harness(folder, "", null).enable();
        chestWith(harness, new ItemStack(Material.STONE, 7));
        harness.disable();
        harness.enable();
        harness.disable();
        File data = new File(harness.dataFolder, "data.yml");
        // "chests: [broken" leaves a flow sequence unclosed, so the file exists but is not valid
        // YAML; either damage must fall back to the backup.
        for (String damage : List.of("missing", "chests: [broken")) {
            if (damage.equals("missing")) Files.delete(data.toPath());
            else write(data, damage);
            harness.enable();
            assertTrue(said(harness, "sellchest info").contains("Items: 7"), damage);
            harness.disable();
        }
    }

    @Test
    void firstRunImportsLegacyDataAndAcceptsLegacyTags() throws Exception {
        PluginHarness harness = harness(folder, "", null);
        String basic = "11111111-1111-1111-1111-111111111111", gold = "22222222-2222-2222-2222-222222222222";
        // The legacy folder sits beside the current TALLATECSellChest folder under plugins; only
        // the basic serial has an owner and contents, two diamonds in slot 3.
        File legacy = new File(folder, "plugins/HunGamersSellChest/data.yml");
        String legacyData = "chests:\n  " + basic + ":\n    type: basic\n    owner: " + harness.player.getUniqueId()
                + "\n    contents:\n      '3':\n        ==: ItemStack\n        type: DIAMOND\n        amount: 2\n  " + gold + ":\n    type: gold\n";
        write(legacy, legacyData);
        Block marked = harness.world.getBlockAt(1, 64, 1);
        marked.setType(Material.CHEST);
        Chest chest = (Chest) marked.getState();
        chest.getPersistentDataContainer().set(NamespacedKey.fromString("hungamerssellchest:block_serial"), PersistentDataType.STRING, basic);
        // update(true, false) forces the state onto the block without physics, so the legacy
        // serial tag is stored before the plug-in enables.
        chest.update(true, false);
        harness.enable();

        harness.player.setTargetBlock(marked);
        // Two imported diamonds selling for $200 shows the legacy contents were loaded and tied to
        // the block through its legacy serial tag.
        assertTrue(said(harness, "sellchest forcesell").contains("Sold 2 items for $200"));
        assertEquals(legacyData, Files.readString(legacy.toPath()), "the legacy file is left as it was");

        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        // Legacy type and serial keys on the item; placing it must reuse the imported gold serial
        // instead of making a new one.
        meta.getPersistentDataContainer().set(NamespacedKey.fromString("hungamerssellchest:chest_type"), PersistentDataType.STRING, "gold");
        meta.getPersistentDataContainer().set(NamespacedKey.fromString("hungamerssellchest:chest_serial"), PersistentDataType.STRING, gold);
        item.setItemMeta(meta);
        Block placed = harness.world.getBlockAt(9, 64, 9);
        harness.place(harness.player, item, placed);
        harness.player.setTargetBlock(placed);
        assertTrue(said(harness, "sellchest info").contains("Serial: " + gold), "the legacy item places its imported serial");
    }
}
