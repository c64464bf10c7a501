/*
 * Drives the enabled plug-in through PluginHarness events and ticks to check how a placed
 * SellChest behaves in the world. It covers placement markers and the data.yml record, the 54-slot
 * menu, sneak pick-up, refusal of breaking, explosions, pistons and hoppers, the buffer tick that
 * moves block contents into storage, the floating text and repair after chunk loads or restarts.
 * Each test starts from a fresh harness in a temporary folder, with Steve granted place, open and
 * pickup. Results are read back from block and item persistent data, a freshly loaded data.yml and
 * the players' message lists. The helpers at the end build events and apply the slot changes the
 * game would make after an allowed click or drag.
 */
package dev.tallatec.sellchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12-16, 19 and 21: a chest placed in the world, its menu, pick-up, protection, buffer, hologram and chunk repair. */
class ChestInWorldTest {
    /**
     * JUnit gives each test a new empty directory, and the harness keeps the plug-in's files under
     * it, so tests share no saved state.
     */
    @TempDir File folder;
    PluginHarness harness;
    Player steve;
    World world;

    @BeforeEach
    void start() throws Exception {
        harness = new PluginHarness(folder);
        steve = harness.player;
        world = harness.world;
        // The nodes are granted before enable; any second player a test adds starts with none and
        // gets only the node that test needs.
        for (String node : List.of("place", "open", "pickup")) steve.grant("tallatec.sellchest." + node);
        harness.enable();
    }

    @Test
    void placingAChestItemMarksTheBlockAndRecordsTheOwner() {
        ItemStack item = place("gold", 0);
        Block block = block(0);
        // The item is a clone of the placed stack, so its serial can still be read after placing.
        String serial = serial(item);
        assertEquals(List.of(serial, "gold", steve.getUniqueId().toString()), List.of(marker(block, "block_serial"), marker(block, "block_type"), marker(block, "block_owner")));
        YamlConfiguration data = data();
        assertEquals(steve.getUniqueId().toString(), data.getString("chests." + serial + ".owner"));
        assertEquals(world.getUID().toString(), data.getString("chests." + serial + ".placed.world"));
        // next-sale holds epoch milliseconds; gold sells every 30s, so the value must lie more
        // than 29 seconds ahead, which leaves a second for the test itself.
        assertTrue(data.getLong("chests." + serial + ".next-sale") > System.currentTimeMillis() + 29_000L);
        assertEquals(1, holograms().size());
        assertEquals("[TALLATEC] SellChest placed. It sells every 30s.", last(steve));

        // block(1) is at x=1, right beside the chest at x=0, so the adjacency rule refuses even
        // another SellChest item and the block stays air.
        assertTrue(harness.place(steve, harness.give("basic"), block(1)).isCancelled());
        assertEquals("[TALLATEC] A SellChest cannot be placed next to another chest.", last(steve));
        assertEquals(Material.AIR, block(1).getType());
    }

    @Test
    void rightClickOpensTheStoredContentsAndClosingSavesThem() {
        String serial = serial(place("basic", 0));
        interact(steve, Action.RIGHT_CLICK_BLOCK, block(0));
        Inventory menu = steve.getOpenInventory().getTopInventory();
        // The basic type's 45 storage slots fit on one page, which is why the title reads page 1
        // of 1.
        assertEquals(54, menu.getSize());
        assertEquals("Basic SellChest [1/1]", ChatColor.stripColor(menu.getTitle()));
        assertTrue(click(steve, 0, ClickType.LEFT, new ItemStack(Material.STONE, 20)));
        // The drag helper puts one wheat in slot 1 and the remaining two in slot 2, the highest
        // slot, which is why contents.2 is expected to hold 2.
        assertTrue(drag(steve, new ItemStack(Material.WHEAT, 3), Set.of(1, 2)));

        Player alex = harness.server.addPlayer("Alex", world);
        alex.grant("tallatec.sellchest.open");
        // Alex holds the open node but is not the owner, so he gets the ownership refusal.
        interact(alex, Action.RIGHT_CLICK_BLOCK, block(0));
        assertEquals("[TALLATEC] This SellChest is not yours.", last(alex));

        // Closing writes the view to data.yml under contents.<slot>, and data() re-reads that file
        // from disk.
        steve.closeInventory();
        YamlConfiguration data = data();
        assertEquals(new ItemStack(Material.STONE, 20), data.get("chests." + serial + ".contents.0"));
        assertEquals(new ItemStack(Material.WHEAT, 2), data.get("chests." + serial + ".contents.2"));
    }

    @Test
    void sneakLeftClickReturnsTheSameSerialOnceEmpty() {
        String serial = serial(place("basic", 0));
        // The later pick-up works only after menu slots 0 and 1 are emptied, so these two stacks
        // are what blocks it here.
        physical(block(0)).addItem(new ItemStack(Material.WHEAT, 3), new ItemStack(Material.DIAMOND, 1));
        steve.setSneaking(true);
        interact(steve, Action.LEFT_CLICK_BLOCK, block(0));
        assertEquals("[TALLATEC] Empty the SellChest before picking it up.", last(steve));

        Player alex = harness.server.addPlayer("Alex", world);
        alex.grant("tallatec.sellchest.pickup");
        alex.setSneaking(true);
        interact(alex, Action.LEFT_CLICK_BLOCK, block(0));
        assertEquals("[TALLATEC] This SellChest is not yours.", last(alex));

        // Steve is still sneaking, yet the right-click opens the menu.
        interact(steve, Action.RIGHT_CLICK_BLOCK, block(0));
        click(steve, 0, ClickType.LEFT, null);
        click(steve, 1, ClickType.LEFT, null);
        steve.closeInventory();
        interact(steve, Action.LEFT_CLICK_BLOCK, block(0));
        assertEquals("[TALLATEC] SellChest picked up.", last(steve));
        assertEquals(Material.AIR, block(0).getType());
        // The returned item keeps the same serial, and the record keeps its type while its placed
        // section is removed.
        assertEquals(serial, serial(steve.getInventory().getItemInMainHand()));
        assertEquals("basic", data().getString("chests." + serial + ".type"));
        assertNull(data().get("chests." + serial + ".placed"));
        assertTrue(holograms().isEmpty());
    }

    @Test
    void breakingExplosionsPistonsAndHoppersLeaveTheChest() {
        place("basic", 0);
        Block stone = block(5);
        stone.setType(Material.STONE);
        // Breaking the chest is cancelled with no drops, and the player is told how to pick it up
        // instead.
        BlockBreakEvent breaking = fire(new BlockBreakEvent(block(0), steve));
        assertTrue(breaking.isCancelled());
        assertFalse(breaking.isDropItems());
        assertEquals("[TALLATEC] Sneak and left-click to pick up a SellChest.", last(steve));
        // The list must be mutable because the listener takes the chest out of the explosion's
        // block list in place, leaving only the stone.
        List<Block> blown = new ArrayList<>(List.of(block(0), stone));
        fire(new EntityExplodeEvent(stone.getLocation(), blown));
        assertEquals(List.of(stone), blown);
        // The chest is put back at the front so the block-explosion handler is tested on the same
        // list.
        blown.add(0, block(0));
        fire(new BlockExplodeEvent(stone, blown));
        assertEquals(List.of(stone), blown);
        assertTrue(fire(new BlockPistonExtendEvent(stone, List.of(block(0)))).isCancelled());
        assertTrue(fire(new BlockPistonRetractEvent(stone, List.of(block(0)))).isCancelled());
        // A piston at x=7 moving only the stone is allowed, so only pushes that involve the chest
        // are cancelled.
        assertFalse(fire(new BlockPistonExtendEvent(block(7), List.of(stone))).isCancelled());

        // The hopper sits at y=63, straight below the chest.
        Block hopper = world.getBlockAt(0, 63, 0);
        hopper.setType(Material.HOPPER);
        assertTrue(fire(new InventoryMoveItemEvent(physical(block(0)), new ItemStack(Material.WHEAT), physical(hopper))).isCancelled());
        // The setting is changed in memory without a reload, and the next events already follow
        // it: stone has no price and is refused, wheat is let in.
        harness.plugin.getConfig().set("storage.reject-unsellable-input", true);
        assertTrue(fire(new InventoryMoveItemEvent(physical(hopper), new ItemStack(Material.STONE), physical(block(0)))).isCancelled());
        assertFalse(fire(new InventoryMoveItemEvent(physical(hopper), new ItemStack(Material.WHEAT), physical(block(0)))).isCancelled());
    }

    @Test
    void itemsPutIntoTheBlockMoveIntoStorageOnTheBufferTick() {
        String serial = serial(place("basic", 0));
        Inventory physical = physical(block(0));
        physical.setItem(3, new ItemStack(Material.WHEAT, 40));
        physical.setItem(7, new ItemStack(Material.DIAMOND, 2));
        physical.setItem(9, new ItemStack(Material.WHEAT, 40));
        // One tick runs the buffer: slot 3's 40 wheat goes to stored slot 0, the diamonds to slot
        // 1, and slot 9's 40 wheat fills slot 0 up to 64 (24 moved) with the other 16 in slot 2.
        harness.tick(1);
        assertTrue(java.util.Arrays.stream(physical.getStorageContents()).allMatch(item -> item == null));
        List<Object> stored = List.of(new ItemStack(Material.WHEAT, 64), new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.WHEAT, 16));
        assertEquals(stored, contents(serial, 3));

        physical.setItem(0, new ItemStack(Material.DIAMOND, 1));
        harness.tick(1);
        assertNull(physical.getItem(0));
        // The diamond still leaves the block, but the store is not written again within the
        // minimum interval, so data.yml keeps the first three slots.
        assertEquals(stored, contents(serial, 3), "a second change within the minimum interval is not saved yet");
    }

    @Test
    void hologramShowsTheLinesAndGoesWithTheChunkAndThePickUp() {
        place("gold", 0);
        physical(block(0)).addItem(new ItemStack(Material.WHEAT, 70));
        // After 20 ticks the display text is refreshed: 70 wheat take two slots (64 + 6), and gold
        // offers 180 slots at 1.5x.
        harness.tick(20);
        assertEquals(List.of("Gold SellChest\nOwner: Steve\nStorage: 2/180 slots, 70 items\nMultiplier: 1.5x x booster 1x = 1.5x\nNext sale in 30s"), holograms());
        // The display stands 1.85 blocks above the chest's y of 64.
        assertEquals(64 + 1.85, world.getEntities().get(0).getLocation().getY(), 1e-9);

        // Unloading the chunk removes the display, reloading plus 20 ticks brings it back, and
        // disabling the plug-in removes it again.
        world.unloadChunk(0, 0);
        assertTrue(holograms().isEmpty());
        world.loadChunk(0, 0);
        harness.tick(20);
        assertEquals(1, holograms().size());
        harness.disable();
        assertTrue(holograms().isEmpty());
    }

    @Test
    void aChestWhoseBlockIsGoneAfterChunkLoadBecomesRecoverable() {
        // Both chests lie in chunk 0,0 (x >> 4 is 0 for x=0 and x=3), so one chunk load checks
        // both.
        String gone = serial(place("basic", 0));
        String kept = serial(place("basic", 3));
        world.unloadChunk(0, 0);
        // The chunk is unloaded while its blocks change: the first chest disappears and the second
        // stays a chest.
        block(0).setType(Material.AIR);
        block(3).setType(Material.CHEST);
        world.loadChunk(0, 0);
        assertNull(data().get("chests." + gone + ".placed"));
        assertEquals(3, data().getInt("chests." + kept + ".placed.x"));
        assertEquals(kept, marker(block(3), "block_serial"));
        // The record that lost its placed section can be reissued from the console by its serial.
        assertEquals(List.of("[TALLATEC] Reissued SellChest " + gone + " to Steve."), harness.console("sellchest recover " + gone + " Steve"));
    }

    @Test
    void placementRefusalsAndAFailedPlaceRefundingItsSerial() throws Exception {
        File chests = new File(harness.dataFolder, "chests.yml");
        String bundled = Files.readString(chests.toPath());
        // In the bundled chests.yml the vip type has enabled: false; turning it on and reloading
        // lets give produce a vip item, which Steve may not place without permission.
        Files.writeString(chests.toPath(), bundled.replace("enabled: false", "enabled: true"));
        harness.console("sellchest reload");
        ItemStack vip = place("vip", 9);
        assertEquals("[TALLATEC] You do not have permission to do that.", last(steve));
        Files.writeString(chests.toPath(), bundled);
        harness.console("sellchest reload");
        // After the file is restored and reloaded, the same vip item is refused as a disabled
        // type.
        assertTrue(harness.place(steve, vip, block(9)).isCancelled());
        assertEquals("[TALLATEC] Unknown or disabled chest type: vip", last(steve));

        Player alex = harness.server.addPlayer("Alex", world);
        ItemStack item = place("basic", 0);
        // A plain chest beside the SellChest is refused as well.
        assertTrue(harness.place(steve, new ItemStack(Material.CHEST), block(1)).isCancelled(), "a plain chest beside it");
        assertEquals("[TALLATEC] A SellChest cannot be placed next to another chest.", last(steve));
        assertTrue(harness.place(alex, item, block(5)).isCancelled());
        assertEquals("[TALLATEC] You do not have permission to do that.", last(alex));
        alex.grant("tallatec.sellchest.place");
        // Once Alex may place, the serial is still recorded as placed at x=0, so that refusal
        // comes first.
        assertTrue(harness.place(alex, item, block(5)).isCancelled());
        assertEquals("[TALLATEC] This SellChest is already placed somewhere else.", last(alex));
        steve.setSneaking(true);
        // Steve picks the empty chest up, which makes the record unplaced but still his, so Alex
        // now meets the ownership refusal.
        interact(steve, Action.LEFT_CLICK_BLOCK, block(0));
        assertTrue(harness.place(alex, item, block(5)).isCancelled());
        assertEquals("[TALLATEC] This SellChest belongs to another player.", last(alex));

        steve.getInventory().clear();
        // Both place events for the same serial are fired before any tick, with the blocks set to
        // chests first as the game would.
        for (int x : new int[] {0, 5}) { block(x).setType(Material.CHEST); fire(new BlockPlaceEvent(block(x), item, steve)); }
        // On the next tick the placement at x=5 is undone and the chest item with the same serial
        // is put back in Steve's emptied hand.
        harness.tick(1);
        assertEquals(Material.AIR, block(5).getType());
        assertEquals("[TALLATEC] This SellChest is already placed somewhere else.", last(steve));
        assertEquals(serial(item), serial(steve.getInventory().getItemInMainHand()));
    }

    @Test
    void oneViewerAtATimeAndPageArrowsOverThePagesSavedOnClose() {
        String serial = serial(place("gold", 0));
        Player alex = harness.server.addPlayer("Alex", world);
        // Being op lets Alex open the chest, so his refusal comes only from the one-viewer rule.
        alex.setOp(true);
        interact(steve, Action.RIGHT_CLICK_BLOCK, block(0));
        interact(alex, Action.RIGHT_CLICK_BLOCK, block(0));
        assertEquals("[TALLATEC] Someone else is using this SellChest.", last(alex));
        click(steve, 45, ClickType.LEFT, null);
        // Slots 45 and 53 are the page arrows; the page change shows only after a tick.
        click(steve, 53, ClickType.LEFT, null);
        harness.tick(1);
        assertEquals("Gold SellChest [2/4]", title(steve));
        click(steve, 0, ClickType.LEFT, new ItemStack(Material.DIAMOND, 5));
        steve.closeInventory();
        // On page 2, view slot 0 is stored slot 45, because each page holds 45 storage slots.
        assertEquals(new ItemStack(Material.DIAMOND, 5), data().get("chests." + serial + ".contents.45"));

        interact(alex, Action.RIGHT_CLICK_BLOCK, block(0));
        assertEquals("Gold SellChest [1/4]", title(alex));
        // Alex moves to page 2 and sees the diamonds Steve saved there.
        click(alex, 53, ClickType.LEFT, null);
        harness.tick(1);
        assertEquals(new ItemStack(Material.DIAMOND, 5), alex.getOpenInventory().getTopInventory().getItem(0));
    }

    @Test
    void theMenuRefusesMovingClickTypesControlSlotsAndUnsellableItems() {
        place("basic", 0);
        harness.plugin.getConfig().set("storage.reject-unsellable-input", true);
        interact(steve, Action.RIGHT_CLICK_BLOCK, block(0));
        // Each of these click types is refused even on a storage slot.
        for (ClickType type : List.of(ClickType.DOUBLE_CLICK, ClickType.NUMBER_KEY, ClickType.SWAP_OFFHAND, ClickType.DROP, ClickType.CONTROL_DROP)) assertFalse(click(steve, 0, type, null), type.name());
        // Slot 49 lies in the control row, so a plain left-click there is refused too.
        assertFalse(click(steve, 49, ClickType.LEFT, null));
        // Slot 45 is in the control row, so a drag that touches it is refused as a whole.
        assertFalse(drag(steve, new ItemStack(Material.WHEAT, 2), Set.of(44, 45)));
        assertTrue(click(steve, 0, ClickType.LEFT, new ItemStack(Material.WHEAT, 4)));
        assertFalse(click(steve, 1, ClickType.LEFT, new ItemStack(Material.STONE, 4)));
        steve.getInventory().setItem(9, new ItemStack(Material.STONE));
        // A shift-click from the player's part of the view (raw slots 54 and up) holding stone is
        // refused.
        assertFalse(click(steve, 54 + 9, ClickType.SHIFT_LEFT, null));
        assertFalse(drag(steve, new ItemStack(Material.STONE, 2), Set.of(1, 2)));
        // The stone click, the shift-click and the stone drag each send the refusal message once,
        // so it appears three times.
        assertEquals(3, steve.getMessages().stream().filter("[TALLATEC] This item cannot be sold, so it cannot be stored."::equals).count());
    }

    @Test
    void aStackThatOnlyPartlyFitsKeepsItsRestAndUnsellableItemsStayInTheBlock() {
        place("basic", 0);
        harness.plugin.getConfig().set("storage.reject-unsellable-input", true);
        Inventory physical = physical(block(0));
        for (int slot = 0; slot < 27; slot++) physical.setItem(slot, new ItemStack(Material.WHEAT, 64));
        // The first tick moves 27 wheat stacks into the 45 storage slots.
        harness.tick(1);
        // The second tick fills the stored slots from 27 on: 17 more wheat stacks take slots 27 to
        // 43, and 60 diamonds go into slot 44, the last free slot.
        for (int slot = 0; slot < 18; slot++) physical.setItem(slot, new ItemStack(slot < 17 ? Material.WHEAT : Material.DIAMOND, slot < 17 ? 64 : 60));
        harness.tick(1);
        physical.setItem(0, new ItemStack(Material.DIAMOND, 10));
        physical.setItem(1, new ItemStack(Material.STONE, 5));
        // Only 4 of the 10 diamonds fit, by topping slot 44 up to 64, so 6 stay in the block; the
        // stone has no price and stays as well.
        harness.tick(1);
        assertEquals(new ItemStack(Material.DIAMOND, 6), physical.getItem(0));
        assertEquals(new ItemStack(Material.STONE, 5), physical.getItem(1));
        interact(steve, Action.RIGHT_CLICK_BLOCK, block(0));
        assertEquals(new ItemStack(Material.DIAMOND, 64), steve.getOpenInventory().getTopInventory().getItem(44));
    }

    @Test
    void aBlockGoneWhileLoadedOrWhileStoppedLeavesARecoverableRecord() throws Exception {
        String first = serial(place("basic", 0));
        String second = serial(place("basic", 3));
        block(0).setType(Material.AIR);
        harness.tick(20);
        // After 20 ticks the first record has lost its placed section, and only the second chest's
        // display remains.
        assertNull(data().get("chests." + first + ".placed"));
        assertEquals(1, holograms().size());
        harness.disable();
        block(3).setType(Material.AIR);
        // The second chest vanishes while the plug-in is off, and the check at enable turns its
        // record into an unplaced one that keeps its type.
        harness.enable();
        assertNull(data().get("chests." + second + ".placed"));
        assertEquals("basic", data().getString("chests." + second + ".type"));
    }

    /** A chest item given by /sellchest give, taken from the hand and placed at x as the game would. */
    ItemStack place(String type, int x) {
        // The hand is cleared before placing, so later checks on the main hand see only what the
        // plug-in puts there.
        ItemStack item = harness.give(type).clone();
        steve.getInventory().setItemInMainHand(null);
        harness.place(steve, item, block(x));
        return item;
    }

    String title(Player player) { return ChatColor.stripColor(player.getOpenInventory().getTopInventory().getTitle()); }
    /**
     * Every test block lies on the row y=64, z=0, so small x values stay in chunk 0,0.
     */
    Block block(int x) { return world.getBlockAt(x, 64, 0); }
    /**
     * This is the block's own container inventory, separate from the stored slots that the menu
     * shows.
     */
    Inventory physical(Block block) { return ((Container) block.getState()).getInventory(); }
    String last(Player player) { return player.getMessages().get(player.getMessages().size() - 1); }
    /**
     * The file is reloaded on each call, so assertions see only what has been written to disk.
     */
    YamlConfiguration data() { return YamlConfiguration.loadConfiguration(new File(harness.dataFolder, "data.yml")); }
    List<Object> contents(String serial, int slots) { List<Object> list = new ArrayList<>(); for (int i = 0; i < slots; i++) list.add(data().get("chests." + serial + ".contents." + i)); return list; }
    /**
     * Every world entity is cast to TextDisplay, so this only works while the plug-in's displays
     * are the world's only entities.
     */
    List<String> holograms() { return world.getEntities().stream().map(entity -> ChatColor.stripColor(((TextDisplay) entity).getText())).toList(); }

    String serial(ItemStack item) { return item.getItemMeta().getPersistentDataContainer().get(NamespacedKey.fromString("tallatecsellchest:chest_serial"), PersistentDataType.STRING); }
    String marker(Block block, String key) { return ((TileState) block.getState()).getPersistentDataContainer().get(NamespacedKey.fromString("tallatecsellchest:" + key), PersistentDataType.STRING); }

    <T extends Event> T fire(T event) { harness.server.getPluginManager().callEvent(event); return event; }
    /**
     * Interactions are always made with the main hand.
     */
    void interact(Player player, Action action, Block block) { fire(new PlayerInteractEvent(player, action, block, EquipmentSlot.HAND)); }

    /** A click in the open view; when allowed, the cursor goes into the slot as the game would put it. */
    boolean click(Player player, int rawSlot, ClickType type, ItemStack cursor) {
        Inventory top = player.getOpenInventory().getTopInventory();
        boolean allowed = !fire(new InventoryClickEvent(player.getOpenInventory(), rawSlot, type, cursor)).isCancelled();
        // Raw slots at or beyond the top size belong to the player's inventory and are left
        // unchanged.
        if (allowed && rawSlot < top.getSize()) top.setItem(rawSlot, cursor);
        return allowed;
    }

    /** A drag spreading the cursor one item a slot; when allowed, the last slot takes the rest. */
    boolean drag(Player player, ItemStack cursor, Set<Integer> rawSlots) {
        Cancellable event = fire(new InventoryDragEvent(player.getOpenInventory(), cursor, rawSlots));
        if (event.isCancelled()) return false;
        for (int slot : rawSlots) player.getOpenInventory().getTopInventory().setItem(slot, new ItemStack(cursor.getType(), 1));
        // For 3 wheat over slots {1,2}, each slot first gets 1, then slot 2 is set to 3 - 2 + 1 =
        // 2.
        player.getOpenInventory().getTopInventory().setItem(rawSlots.stream().max(Integer::compare).get(), new ItemStack(cursor.getType(), cursor.getAmount() - rawSlots.size() + 1));
        return true;
    }
}
