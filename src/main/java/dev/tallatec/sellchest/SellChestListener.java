/*
 * Bukkit event handlers that route world and inventory events to SellChestService and
 * SellChestMenu. Placement first asks the service to identify the held item, then enforces the
 * chest adjacency rule before handing registration to the service. Any hand click on a registered
 * sell chest is cancelled and turned into either a sneak-left-click pickup or a right-click that
 * opens the menu at page 0, while breaking, explosions, pistons and hopper moves are blocked or
 * filtered according to config. Chunk load and unload events pass chunk coordinates to the service
 * for repair and hologram cleanup.
 */
package dev.tallatec.sellchest;

import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;

final class SellChestListener implements Listener {
    /**
     * Only the four horizontal neighbours are checked; blocks above or below are never considered
     * adjacent.
     */
    private static final BlockFace[] HORIZONTAL = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
    private final SellChestConfig config;
    private final SellChestService service;
    private final SellChestMenu menu;

    SellChestListener(SellChestConfig config, SellChestService service, SellChestMenu menu) { this.config = config; this.service = service; this.menu = menu; }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        SellChestService.ItemIdentity identity = service.identify(event.getItemInHand());
        Block block = event.getBlockPlaced();
        // For ordinary items the only rule is that a plain chest may not be placed beside an
        // existing sell chest.
        if (identity == null) {
            if (block.getState() instanceof Chest && adjacentSellChest(block)) { event.setCancelled(true); service.send(event.getPlayer(), "adjacent-chest", Map.of()); }
            return;
        }
        // A sell chest item is refused next to any chest, registered or not; the check applies
        // only when the placed block itself is a chest.
        if (block.getState() instanceof Chest && adjacentChest(block)) { event.setCancelled(true); service.send(event.getPlayer(), "adjacent-chest", Map.of()); return; }
        if (!service.canPlace(event.getPlayer(), identity)) { event.setCancelled(true); return; }
        service.schedulePlace(event.getPlayer(), block, identity);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Off-hand events are ignored so each click is handled once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        SellChestState state = service.state(block);
        if (state == null) return;
        // Every main-hand interaction with a sell chest is cancelled, so a plain left click does
        // nothing and vanilla behaviour never reaches the block.
        event.setCancelled(true);
        // Pickup checks only the pickup permission here; unlike opening, no canManage call is made
        // before service.pickup.
        if (event.getPlayer().isSneaking() && event.getAction() == Action.LEFT_CLICK_BLOCK) {
            if (!event.getPlayer().hasPermission("tallatec.sellchest.pickup")) { service.send(event.getPlayer(), "no-permission", Map.of()); return; }
            service.pickup(event.getPlayer(), block);
            return;
        }
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            if (!event.getPlayer().hasPermission("tallatec.sellchest.open")) { service.send(event.getPlayer(), "no-permission", Map.of()); return; }
            if (!service.canManage(event.getPlayer(), state)) { service.send(event.getPlayer(), "not-owner", Map.of()); return; }
            menu.open(event.getPlayer(), state, 0);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Breaking is always refused and drops are disabled; removal goes only through the
        // sneak-left-click pickup path.
        if (!service.isSellChest(event.getBlock())) return;
        event.setCancelled(true);
        event.setDropItems(false);
        service.send(event.getPlayer(), "use-shift-left", Map.of());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        SellChestState fromState = stateFromInventory(event.getSource());
        // Extraction from a sell chest is cancelled unless allowed; insertion is then vetted per
        // item by acceptsInput.
        if (fromState != null && !config.allowHopperExtraction()) { event.setCancelled(true); return; }
        SellChestState state = stateFromInventory(event.getDestination());
        if (state == null) return;
        if (!service.acceptsInput(state, event.getItem())) event.setCancelled(true);
    }
    private SellChestState stateFromInventory(Inventory inventory) {
        // Holders that are not block containers, such as player inventories, give null so the move
        // is left alone.
        if (inventory == null || !(inventory.getHolder() instanceof Container container)) return null;
        return service.state(container.getBlock());
    }

    /**
     * No ignoreCancelled here, so the menu sees every click and drag even if another handler
     * cancelled it.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void onClick(InventoryClickEvent event) { menu.click(event); }
    @EventHandler(priority = EventPriority.HIGHEST) public void onDrag(InventoryDragEvent event) { menu.drag(event); }
    @EventHandler(priority = EventPriority.MONITOR) public void onClose(InventoryCloseEvent event) { menu.close(event); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplosion(EntityExplodeEvent event) { if (config.protectExplosions()) event.blockList().removeIf(service::isSellChest); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplosion(BlockExplodeEvent event) { if (config.protectExplosions()) event.blockList().removeIf(service::isSellChest); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) { if (config.protectPistons() && event.getBlocks().stream().anyMatch(service::isSellChest)) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) { if (config.protectPistons() && event.getBlocks().stream().anyMatch(service::isSellChest)) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.MONITOR) public void onChunkLoad(ChunkLoadEvent event) { service.repairChunk(event.getWorld(), event.getChunk().getX(), event.getChunk().getZ()); }
    @EventHandler(priority = EventPriority.MONITOR) public void onChunkUnload(ChunkUnloadEvent event) { service.removeHologramsInChunk(event.getWorld(), event.getChunk().getX(), event.getChunk().getZ()); }

    private boolean adjacentSellChest(Block block) { for (BlockFace face : HORIZONTAL) if (service.isSellChest(block.getRelative(face))) return true; return false; }
    /**
     * Counts any chest, registered sell chests included, as a blocking neighbour.
     */
    private boolean adjacentChest(Block block) { for (BlockFace face : HORIZONTAL) if (block.getRelative(face).getState() instanceof Chest) return true; return false; }
}
