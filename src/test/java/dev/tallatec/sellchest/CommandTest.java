/*
 * Runs /sellchest subcommands from the console or from Steve against a freshly enabled plug-in in
 * a temporary folder, and compares the exact reply lines. The tests check that each subcommand
 * needs its permission node, cover help, give, list, reload, info, forcesell, diagnose, price and
 * recover, and cover tab completion. The private helpers make Steve op, place and target chests,
 * stock them through the buffer tick, pick them up and edit the bundled files. Placing keeps the
 * chest's serial in a field that later steps read.
 */
package dev.tallatec.sellchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /sellchest subcommands, typed by the console or by Steve into the enabled plug-in. */
class CommandTest {
    /**
     * Any subcommand run without its node must reply with exactly this one line.
     */
    private static final String NO_PERMISSION = "[TALLATEC] You do not have permission to do that.";
    @TempDir File folder;
    PluginHarness harness;
    /**
     * Overwritten by each placed() call, so a test that places two chests keeps the first serial
     * on its own.
     */
    String serial;

    @BeforeEach
    void enable() throws Exception { harness = new PluginHarness(folder).enable(); }

    @Test
    void everySubcommandNeedsItsNode() {
        // The empty line is bare /sellchest, which also needs a node.
        for (String line : List.of("", "give Steve basic", "list", "reload", "info", "forcesell", "diagnose", "price", "recover x Steve"))
            assertEquals(List.of(NO_PERMISSION), harness.command(harness.player, "sellchest " + line), line);
        harness.player.grant("tallatec.sellchest.admin.list");
        assertEquals("- basic | 45 slots | 1x | 60s ENABLED", harness.command(harness.player, "sellchest list").get(1));
    }

    @Test
    void helpShowsTheMessageLinesForUseOrAdmin() {
        harness.player.grant("tallatec.sellchest.admin");
        List<String> help = harness.command(harness.player, "sellchest");
        assertEquals(9, help.size());
        assertEquals("TALLATEC SellChest", help.get(0));
        assertEquals("/sellchest reload - reload the files", help.get(8));
        // An unknown subcommand shows the same nine help lines.
        assertEquals(help, harness.console("sellchest nonsense"), "an unknown subcommand shows the help");
    }

    @Test
    void giveHandsOutSeparatelySerialedChestsAndDropsWhatDoesNotFit() {
        // The lower-case name still finds Steve.
        assertEquals(List.of("[TALLATEC] Gave 3x Gold SellChest to Steve."), harness.console("sellchest give steve gold 3"));
        assertEquals(List.of("[TALLATEC] You received 3x Gold SellChest."), harness.player.getMessages());
        List<String> serials = new ArrayList<>();
        for (int slot = 0; slot < 3; slot++) {
            ItemStack item = harness.player.getInventory().getItem(slot);
            assertEquals(1, item.getAmount());
            assertEquals("§eGold SellChest", item.getItemMeta().getDisplayName());
            assertEquals(List.of("§7Stores §e180 §7slots.", "§7Sells every §e30s §7at §a1.5x§7."), item.getItemMeta().getLore());
            assertEquals("gold", tag(item, "chest_type"));
            serials.add(tag(item, "chest_serial"));
        }
        // Each of the three single items carries its own serial.
        assertEquals(3, serials.stream().distinct().count());

        harness.console("sellchest give Steve basic 64");
        // Three slots hold gold chests, so 33 of the 36 inventory slots are free and 64 - 33 = 31
        // items are dropped.
        assertEquals(64 - 33, harness.world.getDroppedItems().size(), "33 slots were left");
        assertEquals("basic", tag(harness.world.getDroppedItems().get(0), "chest_type"));
    }

    @Test
    void giveAnswersEachMistake() {
        assertEquals(List.of("[TALLATEC] That player is not online."), harness.console("sellchest give Alex basic"));
        // vip exists but is disabled, and stone is no type at all; both get the same reply.
        assertEquals(List.of("[TALLATEC] Unknown or disabled chest type: vip"), harness.console("sellchest give Steve vip"));
        assertEquals(List.of("[TALLATEC] Unknown or disabled chest type: stone"), harness.console("sellchest give Steve stone"));
        for (String amount : List.of("0", "65", "two"))
            assertEquals(List.of("[TALLATEC] The amount must be a number from 1 to 64."), harness.console("sellchest give Steve basic " + amount), amount);
        // No failed give put anything in the inventory.
        assertNull(harness.player.getInventory().getItem(0));
    }

    @Test
    void reloadRereadsFilesAndClosesAndSavesOpenMenus() throws Exception {
        Block block = placed("basic", 0);
        harness.server.getPluginManager().callEvent(new PlayerInteractEvent(harness.player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND));
        // The item is put straight into the open view, so only the reload's save can write it to
        // disk.
        harness.player.getOpenInventory().getTopInventory().setItem(5, new ItemStack(Material.WHEAT, 7));
        rewrite("chests.yml", "pages: 1", "pages: 2");
        // These edits double the pages, slow the buffer task to 1200 ticks and replace the price
        // list with stone alone at 4.
        rewrite("config.yml", "drain-period-ticks: 1", "drain-period-ticks: 1200");
        Files.writeString(harness.dataFolder.toPath().resolve("prices.yml"), "prices:\n  STONE: 4\n");

        assertEquals(List.of("[TALLATEC] SellChest files reloaded."), harness.console("sellchest reload"));
        assertFalse(harness.player.getOpenInventory().getTopInventory().getHolder() instanceof SellChestMenu.Holder, "menu closed");
        Object saved = YamlConfiguration.loadConfiguration(new File(harness.dataFolder, "data.yml")).get("chests." + serial + ".contents.5");
        assertEquals(new ItemStack(Material.WHEAT, 7), saved);
        // Two pages of 45 give 90 slots.
        assertEquals("- basic | 90 slots | 1x | 60s ENABLED", harness.console("sellchest list").get(1));
        harness.player.getInventory().setItemInMainHand(new ItemStack(Material.STONE, 2));
        // 2 stone at $4 each make $8 from the LOCAL price source.
        assertEquals(List.of("[TALLATEC] 2 items sell for $8 (LOCAL)."), harness.command(harness.player, "sellchest price"));

        ((Container) block.getState()).getInventory().addItem(new ItemStack(Material.STONE, 3));
        harness.tick(3);
        // With a period of 1200 ticks, nothing is moved within 3 ticks, so the stone is still in
        // slot 0.
        assertEquals(3, ((Container) block.getState()).getInventory().getItem(0).getAmount(), "the buffer task restarted with its new period");
    }

    @Test
    void infoShowsTheTargetedChest() {
        Block block = stocked();
        List<String> info = harness.command(harness.player, "sellchest info");
        assertEquals("Serial: " + serial, info.get(1));
        // Two stored stacks; 13 items, of which the 10 diamonds have a price.
        assertEquals(List.of("Type: basic", "Owner: " + harness.player.getUniqueId(), "Storage: 2/45", "Items: 13 (10 sellable)",
                "Total sold: 0", "Total earned: $0", "Next sale: 60s", "Economy: OK (net.milkbowl.vault.economy.Economy)"), info.subList(2, 10));

        // The block above the chest is no SellChest; the console has no target block at all.
        harness.player.setTargetBlock(block.getRelative(org.bukkit.block.BlockFace.UP));
        assertEquals(List.of("[TALLATEC] Look at a SellChest first."), harness.command(harness.player, "sellchest info"));
        assertEquals(List.of("This command requires an in-game target block."), harness.console("sellchest info"));
    }

    @Test
    void forcesellSellsTheTargetedChestNow() {
        stocked();
        // 10 diamonds at $100 each give $1,000, paid to the owner's balance.
        assertEquals(List.of("[TALLATEC] Sold 10 items for $1,000 (1x chest, 1x booster = 1x).", "[TALLATEC] The chest was sold."),
                harness.command(harness.player, "sellchest forcesell"));
        assertEquals(1000D, harness.economy.getBalance(harness.player));
        // The 3 stone stay, and none of them can be sold.
        assertEquals("Items: 3 (0 sellable)", harness.command(harness.player, "sellchest info").get(5));
        assertEquals(List.of("[TALLATEC] There is nothing to sell.", "[TALLATEC] The chest could not be sold now."),
                harness.command(harness.player, "sellchest forcesell"));
        harness.player.setTargetBlock(null);
        assertEquals(List.of("[TALLATEC] Look at a SellChest first."), harness.command(harness.player, "sellchest forcesell"));
    }

    @Test
    void diagnoseReportsRecordsEconomyAndWarnings() throws Exception {
        placed("basic", 0);
        // One chest stays placed and the other is picked up, which gives the 1 placed and 1
        // recoverable records.
        pickUp(placed("gold", 4));
        Path essentials = Files.createDirectories(folder.toPath().resolve("plugins/Essentials"));
        // The max-money value in this Essentials config is reported as the detected max balance.
        Files.writeString(essentials.resolve("config.yml"), "max-money: 50000\n");
        // The one type in this file has an id with illegal characters and a non-block material,
        // which yields the two warnings.
        Files.writeString(harness.dataFolder.toPath().resolve("chests.yml"), "chests:\n  'Big Chest!':\n    material: DIAMOND\n");
        harness.console("sellchest reload");

        assertEquals(List.of("TALLATEC SellChest Diagnostics", "Version: 1.0.0", "Paper target: 1.21.11 / Java 21", "Chest types: 1",
                "Registry: 2 records (1 placed, 1 recoverable/unplaced)", "Vault: CONNECTED (net.milkbowl.vault.economy.Economy)",
                "Detected max balance: $50,000",
                "Price providers: LegacyGens=false, EconomyShopGUI=false, EssentialsWorth=false, Local=true, priority=[LEGACY_GENS, ECONOMYSHOPGUI, ESSENTIALS, LOCAL]",
                "Config validation: 2 warning(s)", "- Chest id 'Big Chest!' was normalized to 'bigchest'.",
                "- Chest type 'bigchest' has invalid/non-block material; using CHEST."), harness.console("sellchest diagnose"));
    }

    @Test
    void priceQuotesTheHeldStack() {
        harness.player.grant("tallatec.sellchest.admin.price");
        harness.player.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 5));
        // 5 diamonds at $100 each.
        assertEquals(List.of("[TALLATEC] 5 items sell for $500 (LOCAL)."), harness.command(harness.player, "sellchest price"));
        harness.player.getInventory().setItemInMainHand(new ItemStack(Material.STONE, 5));
        assertEquals(List.of("[TALLATEC] This item has no sell price."), harness.command(harness.player, "sellchest price"));
        harness.player.getInventory().setItemInMainHand(null);
        // An empty hand gets the same reply as an item with no price.
        assertEquals(List.of("[TALLATEC] This item has no sell price."), harness.command(harness.player, "sellchest price"));
    }

    @Test
    void recoverReissuesAnUnplacedChestAndAnswersEachMistake() {
        placed("basic", 0);
        // Kept now because the next placed() call replaces serial with the gold chest's.
        String placedSerial = serial;
        pickUp(placed("gold", 4));
        // The inventory is cleared so the reissued item can only be in slot 0.
        harness.player.getInventory().clear();

        assertEquals(List.of("[TALLATEC] No SellChest with serial not-a-serial."), harness.console("sellchest recover not-a-serial Steve"));
        // A malformed serial and a well-formed unknown one get the same reply.
        assertEquals(List.of("[TALLATEC] No SellChest with serial 00000000-0000-0000-0000-000000000000."), harness.console("sellchest recover 00000000-0000-0000-0000-000000000000 Steve"));
        assertEquals(List.of("[TALLATEC] That SellChest is still placed and cannot be recovered."), harness.console("sellchest recover " + placedSerial + " Steve"));
        assertEquals(List.of("[TALLATEC] That player is not online."), harness.console("sellchest recover " + serial + " Alex"));
        // None of the refused attempts gave an item.
        assertNull(harness.player.getInventory().getItem(0));

        assertEquals(List.of("[TALLATEC] Reissued SellChest " + serial + " to Steve."), harness.console("sellchest recover " + serial + " Steve"));
        ItemStack item = harness.player.getInventory().getItem(0);
        assertEquals(serial, tag(item, "chest_serial"));
        assertEquals("gold", tag(item, "chest_type"));
    }

    @Test
    void tabCompletionFiltersByPrefix() {
        placed("basic", 0);
        pickUp(placed("gold", 4));
        String unplaced = serial;
        var console = harness.server.getConsoleSender();
        // Root suggestions come in this fixed order.
        assertEquals(List.of("give", "list", "info", "forcesell", "price", "diagnose", "recover", "reload"), harness.server.tabComplete(console, "sellchest "));
        assertEquals(List.of("give"), harness.server.tabComplete(console, "sellchest gi"));
        assertEquals(List.of("Steve"), harness.server.tabComplete(console, "sellchest give st"));
        assertEquals(List.of(), harness.server.tabComplete(console, "sellchest give x"));
        // The type prefix matches regardless of case.
        assertEquals(List.of("gold"), harness.server.tabComplete(console, "sellchest give Steve G"));
        // Only the unplaced serial is offered; the placed one is left out.
        assertEquals(List.of(unplaced), harness.server.tabComplete(console, "sellchest recover "));
        assertEquals(List.of("Steve"), harness.server.tabComplete(console, "sellchest recover " + unplaced + " S"));
        // list takes no arguments, so nothing is suggested.
        assertEquals(List.of(), harness.server.tabComplete(console, "sellchest list x"));
    }

    /** A chest of the type given to Steve (op) and placed by him at x, which he looks at; its serial is kept in serial. */
    private Block placed(String type, int x) {
        // Op lets Steve place and use every subcommand.
        harness.player.setOp(true);
        ItemStack item = harness.give(type);
        harness.player.getInventory().setItemInMainHand(null);
        serial = tag(item, "chest_serial");
        Block block = harness.world.getBlockAt(x, 64, 0);
        harness.place(harness.player, item, block);
        // info and forcesell act on this target block.
        harness.player.setTargetBlock(block);
        return block;
    }

    /** A placed basic chest holding 10 diamonds (sellable) and 3 stone (not), moved in by the buffer. */
    private Block stocked() {
        Block block = placed("basic", 0);
        ((Container) block.getState()).getInventory().addItem(new ItemStack(Material.DIAMOND, 10), new ItemStack(Material.STONE, 3));
        // The ticks let the buffer move both stacks into storage.
        harness.tick(2);
        return block;
    }

    private void pickUp(Block block) {
        harness.player.setSneaking(true);
        harness.server.getPluginManager().callEvent(new PlayerInteractEvent(harness.player, Action.LEFT_CLICK_BLOCK, block, EquipmentSlot.HAND));
        // Sneaking is switched off again so later interactions open the menu as usual.
        harness.player.setSneaking(false);
        assertNotEquals(Material.CHEST, block.getType());
    }

    private void rewrite(String name, String from, String to) throws Exception {
        Path file = harness.dataFolder.toPath().resolve(name);
        // A plain text replace; if from is not found, the file is written back unchanged.
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    private static String tag(ItemStack item, String key) {
        return item.getItemMeta().getPersistentDataContainer().get(NamespacedKey.fromString("tallatecsellchest:" + key), PersistentDataType.STRING);
    }
}
